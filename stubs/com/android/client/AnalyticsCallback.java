/*
 * Stand-in for the callback type of the maker's ads/analytics SDK (see Analytics).
 */
package com.android.client;

public interface AnalyticsCallback {
    void onEvent();
}
