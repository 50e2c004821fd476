/*
 * Stores album lists as Java-serialized files in files/albums, one file per key, with an in-memory
 * map in front of them. get reads a key's file at most once and caches the result, including null
 * for a missing or unreadable file. put updates the cache and then overwrites the file, and
 * removeAlbum drops both. All public methods synchronize on the single instance, so reads and
 * writes from different threads do not interleave.
 */
package com.elravan.gallerylock.tool.store;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the album lists across restarts: "keys" holds the album order, each album key holds its
 * list of Vault items, newest first. Each key is one serialized file under the app's files dir.
 */
public class AlbumStore {
    /**
     * Created lazily by getInstance; the first caller's context fixes the directory, and later
     * contexts are ignored.
     */
    private static AlbumStore instance;
    private final File dir;
    private final Map<String, Object> cache = new HashMap<>();

    private AlbumStore(Context context) {
        // Only the directory path is kept, taken from the application context, not the caller's
        // context.
        dir = new File(context.getApplicationContext().getFilesDir(), "albums");
        dir.mkdirs();
    }

    public static synchronized AlbumStore getInstance(Context context) {
        if (instance == null) {
            instance = new AlbumStore(context);
        }
        return instance;
    }

    /**
     * Returns the stored list, or null when nothing was saved under the key.
     */
    public synchronized Object get(String key) {
        // Uses containsKey rather than a null check, so a cached null for a missing file is not
        // read from disk again.
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        Object value = null;
        File file = fileOf(key);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                value = in.readObject();
            } catch (Exception e) {
                Log.e("AlbumStore", "read " + key + " error=" + e.getMessage());
            }
        }
        cache.put(key, value);
        return value;
    }

    public synchronized void put(String key, ArrayList<?> list) {
        // The cache holds the caller's own list, so later changes to that list show up in get
        // without another put, but they are not written to disk.
        cache.put(key, list);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileOf(key)))) {
            out.writeObject(list);
        } catch (Exception e) {
            Log.e("AlbumStore", "write " + key + " error=" + e.getMessage());
        }
    }

    public synchronized void removeAlbum(String key) {
        cache.remove(key);
        fileOf(key).delete();
    }

    private File fileOf(String key) {
        try {
            // URL-encoding maps any key to one file name with no separators; for example, "a/b"
            // becomes "a%2Fb".
            return new File(dir, URLEncoder.encode(key, "UTF-8"));
        } catch (Exception e) {
            // Falls back to the key's hash code as the file name.
            return new File(dir, String.valueOf(key.hashCode()));
        }
    }
}
