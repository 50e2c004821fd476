// Stand-in for the maker's recycle-bin and similar-photo library (no registry serves it): finds
// look-alike pictures among those in MediaStore, taken in date order, by a 64-bit difference hash.
package com.android.media.recycle;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;

import com.android.data.model.RecycleItem;

import java.io.File;
import java.util.ArrayList;

public class SimilarScanner {
    /** Pictures whose hashes differ in at most this many of 64 bits look alike. */
    private static final int MAX_DISTANCE = 10;

    public interface ScanListener {
        void onStart();

        void onProgress(int resultCode, ArrayList<RecycleItem> list);

        void onGroupFound(int resultCode, ArrayList<RecycleItem> list, ArrayList<ArrayList<RecycleItem>> results, long totalImageSize);

        void onComplete(ArrayList<RecycleItem> list, ArrayList<ArrayList<RecycleItem>> results, long totalImagesSize, long totalCount);

        void onPartialResult(int resultCode, ArrayList<RecycleItem> list);
    }

    private final ArrayList<ArrayList<RecycleItem>> results = new ArrayList<>();
    private long totalSize;

    /**
     * Runs on the calling thread. Each picture joins the group before it while it looks like the
     * group's first picture; every group of two or more is reported at once, its largest picture
     * marked as the one to keep. onComplete always ends the scan.
     */
    public void scan(Context context, ScanListener listener) {
        ArrayList<RecycleItem> pictures = new ArrayList<>();
        listener.onStart();
        try {
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_TAKEN + " ASC");
            if (cursor == null) {
                return;
            }
            ArrayList<RecycleItem> group = new ArrayList<>();
            long groupHash = 0;
            try {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    Long hash = path == null ? null : hash(path);
                    if (hash == null) {
                        continue;
                    }
                    File file = new File(path);
                    RecycleItem item = new RecycleItem(path, 0, file.getName(), file.length(),
                            path.toLowerCase().endsWith(".gif") ? "gif" : "picture");
                    pictures.add(item);
                    if (group.isEmpty() || Long.bitCount(groupHash ^ hash) > MAX_DISTANCE) {
                        report(group, listener);
                        group = new ArrayList<>();
                        groupHash = hash;
                    }
                    group.add(item);
                }
                report(group, listener);
            } finally {
                cursor.close();
            }
        } finally {
            listener.onComplete(pictures, results, totalSize, pictures.size());
        }
    }

    private void report(ArrayList<RecycleItem> group, ScanListener listener) {
        if (group.size() < 2) {
            return;
        }
        RecycleItem keep = group.get(0);
        for (RecycleItem item : group) {
            totalSize += item.size;
            if (item.size > keep.size) {
                keep = item;
            }
        }
        keep.normal = true;
        results.add(group);
        listener.onGroupFound(0, group, results, totalSize);
    }

    /** Difference hash: the picture shrunk to 9x8, one bit a pixel, set where it is brighter than its right neighbour. */
    private static Long hash(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 64);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 9, 8, true);
        long hash = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                hash <<= 1;
                if (grey(small.getPixel(x, y)) > grey(small.getPixel(x + 1, y))) {
                    hash |= 1;
                }
            }
        }
        bitmap.recycle();
        small.recycle();
        return hash;
    }

    private static int grey(int color) {
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114;
    }
}
