/*
 * Stand-in for the ad listener of the maker's ads/analytics SDK (see Analytics). The stand-in shows
 * no ads, so none of these is ever called by it.
 */
package com.android.client;

public class SessionCallback {
    public void a() {
    }

    public void b() {
    }

    public void d() {
    }

    public void g() {
    }
}
