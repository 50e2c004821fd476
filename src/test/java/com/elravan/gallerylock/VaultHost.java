/*
 * Sets up, for each vault test, what the device would supply around the app: mounted external
 * storage, a content provider that answers MediaStore queries from rows the test adds, and waiting
 * for the vault's background work. startHost mounts storage, resets the app's in-memory state
 * through newProcess, then registers MediaProvider under the "media" authority. addMedia writes a
 * file and appends its row, so the app's gallery queries see it. startVault builds MainActivity
 * and blocks in await until the album grid has items, tile lays the grid out before reading a
 * tile's text, and stopVault tears down whatever activity startVault left in controller.
 */
package com.elravan.gallerylock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.event.ImportEventHub;
import com.elravan.gallerylock.tool.event.ProgressNotifier;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * The host's part for the vault tests: mounted external storage, a MediaStore provider holding
 * rows for the files a test made, and waits for the vault's worker threads. The app's singletons
 * outlive a test inside Robolectric's sandbox, so each test starts them afresh.
 */
public abstract class VaultHost {

    /** Stands for the system's MediaStore: rows for the files a test made, newest last. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each row is {kind, absolute path}, where kind is "video" or "images"; addMedia appends
         * rows, delete removes them, and the test reads the list directly through package access.
         */
        final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Any URI path containing "/video/" selects video rows; every other URI selects "images"
         * rows.
         */
        private static String kind(Uri uri) {
            return uri.getPath().contains("/video/") ? "video" : "images";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Projection, selection, args and sort are ignored, so every query returns these six
            // columns in this order.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "_display_name", "width", "height", "datetaken"});
            // Walks from the end so the newest row comes first. _id is the 1-based list position
            // and datetaken is 1000 plus the index; for example, the third row added gets _id 3
            // and datetaken 1002.
            for (int i = rows.size() - 1; i >= 0; i--) {
                String[] row = rows.get(i);
                if (row[0].equals(kind(uri))) {
                    cursor.addRow(new Object[]{i + 1, row[1], new File(row[1]).getName(), 640, 480, 1000L + i});
                }
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int count = 0;
            // Loops over a copy so rows.remove cannot disturb the iteration. Every row of the
            // URI's kind whose path equals args[0] goes, so duplicates are all removed and
            // counted; args needs at least one element.
            for (String[] row : new ArrayList<>(rows)) {
                if (row[0].equals(kind(uri)) && row[1].equals(args[0])) {
                    rows.remove(row);
                    count++;
                }
            }
            return count;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Matches on the absolute path across both kinds.
         */
        boolean has(File file) {
            for (String[] row : rows) {
                if (row[1].equals(file.getAbsolutePath())) {
                    return true;
                }
            }
            return false;
        }
    }

    protected MediaProvider media;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startHost() throws Exception {
        // Storage is mounted first, so the app sees a mounted external directory from its first
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newProcess();
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Drops what a process holds in memory, as a restart of the app does. */
    protected static void newProcess() throws Exception {
        VaultDatabaseHelper.instance = null;
        // AlbumStore's instance field is private, so reflection nulls it, and the next getInstance
        // builds a fresh store.
        Field store = AlbumStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        // Each hub keeps a private "listeners" list; clearing it stops screens from earlier tests
        // still receiving events in this one.
        for (Object hub : new Object[]{ProgressNotifier.getInstance(), ImportEventHub.getInstance(), AlbumCache.getInstance()}) {
            Field listeners = hub.getClass().getDeclaredField("listeners");
            listeners.setAccessible(true);
            ((java.util.List<?>) listeners.get(hub)).clear();
        }
        // Puts the AppUtils flags back to their starting values, as a fresh process would have
        // them.
        AppUtils.setContinueAllowed(true);
        AppUtils.setBusy(false);
        AppUtils.setFinishPending(false);
    }

    @After
    public void stopVault() {
        // controller stays null when a test never called startVault.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** A file in the gallery: bytes on external storage and a MediaStore row. */
    protected File addMedia(String relativePath, boolean video) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 5000 zero bytes, so the file is not empty.
            out.write(new byte[5000]);
        }
        // The row is added only after the bytes are written, so a query never lists a path that
        // has no file yet.
        media.rows.add(new String[]{video ? "video" : "images", file.getAbsolutePath()});
        return file;
    }

    protected static File safeBox() {
        // The vault's own folder under external storage; it is shared with the recovery tests,
        // which put files there before starting.
        return new File(Environment.getExternalStorageDirectory(), "picture/.safeBox");
    }

    /** Unlocks into the vault and waits until the album grid is filled. */
    protected MainActivity startVault() {
        // setup() runs create, start and resume; album loading may go on afterwards on worker
        // threads.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        // Returns only once the adapter is set and holds at least one item; otherwise await fails
        // the test.
        await(() -> tiles(main).getAdapter() != null && tiles(main).getAdapter().getItemCount() > 0);
        return main;
    }

    protected static RecyclerView tiles(MainActivity main) {
        return (RecyclerView) main.findViewById(R.id.mRecycleView);
    }

    /** The name and count shown on the album tile at index. */
    protected static String tile(MainActivity main, int index) {
        RecyclerView grid = tiles(main);
        // Measuring and laying out at an exact 1080 by 8000 makes the RecyclerView bind view
        // holders; without a layout it has no children for findViewHolderForAdapterPosition to
        // return. The tall height lets many tiles bind at once.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 8000);
        View item = grid.findViewHolderForAdapterPosition(index).itemView;
        // Name and size are joined by one space; for example, "Photos" and "2" give "Photos 2".
        return ((TextView) item.findViewById(R.id.albumName)).getText() + " "
                + ((TextView) item.findViewById(R.id.albumSize)).getText();
    }

    /** Runs the main looper and lets worker threads go on until done holds (at most 20 s). */
    protected static void await(BooleanSupplier done) {
        // Up to 200 rounds, each idling 200 ms of looper time and sleeping 100 ms of real time,
        // for about 20 s in all. The condition is checked before each round, so if it already
        // holds, the loop does no rounds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        // One last idle runs callbacks posted by the final round of worker activity before the
        // condition is asserted.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(done.getAsBoolean());
    }
}
