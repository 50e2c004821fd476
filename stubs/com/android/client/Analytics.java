/*
 * Stand-in for the maker's ads, analytics, payment and remote-config SDK, which can't be had here.
 * Events are logged, ads show nothing, payment answers unpaid (nothing is ever bought through it),
 * and the remote config holds no values, so every value reads as 0.
 */
package com.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";
    private static Context context;
    private static final Bundle config = new Bundle();

    public static class Builder {
        private AnalyticsCallback callback;

        public Builder setCallback(AnalyticsCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static void init(Activity activity, Builder builder) {
        context = activity.getApplicationContext();
        Log.d(TAG, "init");
    }

    public static void logEvent(String category, String action, String label, int value) {
        Log.d(TAG, category + "/" + action + "/" + label + "/" + value);
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "resume " + activity.getClass().getSimpleName());
    }

    /** The SDK followed the activity's lifecycle here; the stand-in has nothing to do. */
    public static void onCreate(Activity activity) {
    }

    public static void onStart() {
    }

    public static void onPause() {
    }

    public static void onStop() {
    }

    public static void onDestroy() {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "activity result " + requestCode + "/" + resultCode);
    }

    public static void showFullAd(String placement) {
        Log.d(TAG, "no full ad for " + placement);
    }

    public static void logPlacement(String placement) {
        Log.d(TAG, "placement " + placement);
    }

    /** The payment screen of the SDK: nothing can be bought here, the user stays unpaid. */
    public static void showPayment(int billId) {
        Log.d(TAG, "payment " + billId + " unavailable: unpaid");
    }

    public static void openReview() {
        Log.d(TAG, "review");
    }

    public static void showPrivacy() {
        Log.d(TAG, "privacy");
    }

    public static Context getContext() {
        return context;
    }

    /** The remote config; the stand-in holds no values. */
    public static Bundle getConfig() {
        return config;
    }
}
