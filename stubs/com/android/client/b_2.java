/*
 * Stand-in for the obfuscated lifecycle/analytics facade of the maker's SDK: each call forwards to
 * Analytics, or does nothing where the SDK only followed the activity's lifecycle.
 */
package com.android.client;

import android.app.Activity;
import android.content.Intent;

public class b_2 {
    public static void a(Activity activity) {
    }

    public static void a() {
    }

    public static void b(Activity activity) {
        Analytics.onResume(activity);
    }

    public static void c() {
    }

    public static void b() {
    }

    public static void d() {
    }

    public static void a(String category, String action, String label, int value) {
        Analytics.logEvent(category, action, label, value);
    }

    public static void a(int requestCode, int resultCode, Intent data) {
        Analytics.onActivityResult(requestCode, resultCode, data);
    }
}
