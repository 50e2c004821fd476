/*
 * Gives the recycle tests mounted external storage, files and generated pictures on it, and a
 * minimal MediaStore provider that lists the paths a test hands it. waitUntil turns the main
 * looper in simulated 100 ms steps while real time passes for worker threads. row lays out a
 * RecyclerView tall enough to reach any row the tests read. Tests call file or picture before the
 * screens look at storage, since file is what sets the mounted state.
 */
package com.elravan.gallerylock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The host's parts the recycle tests need: mounted storage, a MediaStore with the pictures a test made. */
class RecycleTestHost {
    /**
     * Patterns for picture(): a grey ramp, its mirror, or vertical stripes.
     */
    static final int RISING = 0, FALLING = 1, STRIPES = 2;

    /** MediaStore's image table, with the _data column only. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Paths in the order added; query and delete read and change this list.
         */
        final ArrayList<String> paths = new ArrayList<>();

        public boolean onCreate() { return true; }

        /**
         * Ignores uri, projection, selection and sort: every query gets all paths in a single
         * _data column.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        public int delete(Uri uri, String selection, String[] args) {
            // Only the external images URI deletes, and args is read only then; ArrayList.remove
            // drops the first path equal to args[0], returning 1, or 0 when nothing matched.
            return uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) && paths.remove(args[0]) ? 1 : 0;
        }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Rows in date-taken order. */
    static MediaProvider mediaStore(File... pictures) {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Creating it with MediaStore.AUTHORITY registers it, so queries on that authority reach
        // this provider.
        MediaProvider provider = Robolectric.buildContentProvider(MediaProvider.class).create(info).get();
        for (File picture : pictures) {
            provider.paths.add(picture.getAbsolutePath());
        }
        return provider;
    }

    /** A file under the mounted external storage. */
    static File file(String path, String content) throws Exception {
        // Sets the mounted state on every call, so any test that writes a file has storage
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // Files.write creates or overwrites the file; its folders come from mkdirs above.
        return Files.write(file.toPath(), content.getBytes("UTF-8")).toFile();
    }

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** A noisy PNG (needs native graphics): a grey ramp rising or falling left to right, or 9 stripes. */
    static File picture(String name, int pattern, int width, long seed) throws Exception {
        // A 4:3 frame: width 300 gives 225 rows, 400 gives 300.
        int height = width * 3 / 4;
        int[] pixels = new int[width * height];
        Random noise = new Random(seed);
        for (int i = 0; i < pixels.length; i++) {
            int x = i % width;
            // Stripes: x * 9 / width is the band, 0 to 8, with even bands at 220 and odd at 30; at
            // width 300, x = 40 is band 1, so 30. The ramp runs from 20 at x = 0 up to 229 at x =
            // 299 of 300.
            int grey = pattern == STRIPES ? (x * 9 / width % 2 == 0 ? 220 : 30) : 20 + x * 210 / width;
            // Falling mirrors the ramp; noise of -6 to 6 from the seeded Random makes pictures
            // differ yet repeat across runs, and the clamp keeps grey in 0 to 255.
            grey = Math.max(0, Math.min(255, (pattern == FALLING ? 255 - grey : grey) + noise.nextInt(13) - 6));
            // Opaque alpha with equal red, green and blue: a grey pixel.
            pixels[i] = 0xFF000000 | grey << 16 | grey << 8 | grey;
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        // Creates the empty file and its folder under DCIM; the PNG then overwrites it.
        File file = file("DCIM/" + name, "");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the pixels written are the ones built above.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Runs the main looper (and its delayed posts) until the workers have done what the test waits for. */
    static void waitUntil(Callable<Boolean> done) throws Exception {
        // Each round advances the looper's clock 100 ms and runs what is due, then sleeps 10 ms of
        // real time for the workers; 300 rounds allow 30 simulated seconds.
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.call());
    }

    /** The row shown at that position, laid out. */
    static View row(RecyclerView list, int position) {
        // Exact bounds of 1080 by 20000 give every row the tests reach a view holder; a position
        // not laid out would return null and throw below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
