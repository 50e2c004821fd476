/*
 * Sets a static self-reference in onCreate, so getInstance returns null until the application
 * object has been created. Screens add themselves to an ordered list in onCreate and remove
 * themselves in onDestroy. finishAllActivities closes every listed screen and empties the list.
 * The first start also seeds the new-photos timestamp setting and starts FindNewPhotosService.
 * Listener registration is relayed to ProgressNotifier and ImportEventHub, and database access
 * goes through the VaultDatabaseHelper singleton.
 */
package com.elravan.gallerylock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.tracker.ActivityTracker;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.server.FindNewPhotosService;
import com.elravan.gallerylock.tool.event.ImportEventHub;
import com.elravan.gallerylock.tool.event.MediaEventListener;
import com.elravan.gallerylock.tool.event.ProgressNotifier;
import com.elravan.gallerylock.util.AppUtils;

import java.util.ArrayList;

/**
 * The application: tracks the live screens so that leaving the app finishes them all (the next
 * launch starts at the calculator again), and hands out the vault database.
 */
public class App extends Application {
    private static App instance;
    private final ArrayList<Activity> activities = new ArrayList<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ActivityTracker.track(this);
        // The new-photos scan compares with the last scan time; the first start sets it to now.
        if (TextUtils.isEmpty((String) AppUtils.getSetting(this, "find_new_images_last_time_date", ""))) {
            AppUtils.saveSetting(this, "find_new_images_last_time_date", "" + System.currentTimeMillis());
        }
        // Started only after the timestamp is seeded, so the service's first run already finds a
        // stored value.
        startService(new Intent(this, FindNewPhotosService.class));
    }

    public void addActivity(Activity activity) {
        // The contains check keeps a screen from being listed twice, so the single remove in
        // onDestroy always drops it fully.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public void finishAllActivities() {
        // Iterates a copy of the list, so the list itself can be changed while the loop runs.
        for (Activity activity : new ArrayList<>(activities)) {
            // Screens already closing are skipped, so each one gets at most one finish call from
            // here.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is emptied at once, so the removeActivity calls from the later onDestroy
        // callbacks find nothing and do nothing.
        activities.clear();
    }

    /**
     * Home or recents was pressed: the vault locks by closing every screen.
     */
    public void onCloseSystemDialogs() {
        finishAllActivities();
    }

    public void addListener(MediaEventListener listener) {
        ProgressNotifier.getInstance().addListener(listener);
    }

    /**
     * Removes from both hubs, while addListener registers only with ProgressNotifier, so a
     * listener added to ImportEventHub elsewhere is also dropped here.
     */
    public void removeListener(Object listener) {
        ProgressNotifier.getInstance().removeListener(listener);
        ImportEventHub.getInstance().removeListener(listener);
    }

    public static VaultDatabaseHelper getDbHelper(Context context) {
        // The helper is always requested with the application context, never with the activity
        // that happens to ask.
        return VaultDatabaseHelper.getInstance(context.getApplicationContext());
    }

    /**
     * The writable vault database, opened again after closeDatabase(); null when it can't be opened.
     */
    public static SQLiteDatabase getDatabase(Context context) {
        try {
            // Any failure while opening is logged and turned into null, so every caller has to
            // check the result.
            return getDbHelper(context).getWritableDatabase();
        } catch (Exception e) {
            Log.e("App", "getDatabase error=" + e.getMessage());
            return null;
        }
    }

    public static void closeDatabase() {
        // Reads the helper's static field directly; if no helper was ever created, there is
        // nothing to close.
        if (VaultDatabaseHelper.instance != null) {
            VaultDatabaseHelper.instance.close();
        }
    }
}
