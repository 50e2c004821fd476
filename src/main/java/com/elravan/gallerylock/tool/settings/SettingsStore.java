/*
 * Reads integer switches from the Analytics config Bundle; both overloads return 0 for a null
 * config or an absent key.
 */
package com.elravan.gallerylock.tool.settings;

import android.content.Context;
import android.os.Bundle;

import com.android.client.Analytics;

/**
 * Reads integer switches from the SDK's remote config. A value the config does not hold reads as 0.
 */
public class SettingsStore {

    public static int getInt(Context context, String key) {
        return getInt(Analytics.getConfig(), key);
    }

    public static int getInt(Bundle config, String key) {
        // A stored 0 and a missing key read the same, so 0 has to mean off.
        return config == null ? 0 : config.getInt(key, 0);
    }
}
