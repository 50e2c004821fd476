// Stand-in for the maker's recycle-bin and similar-photo library (no registry serves it).
// Files really move: into <external storage>/.recycleBin/<yyyy-MM-dd>/img_<id> (hidden from galleries
// by .nomedia), back out to <external storage>/Recover/, and are dropped 7 days after their day.
package com.android.recycle.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.data.model.RecycleItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RecycleManager {
    private static final int KEEP_DAYS = 7;
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final String TABLE = "recycle";

    private static RecycleManager instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    private RecycleManager(Context context) {
        this.context = context;
        helper = new SQLiteOpenHelper(context, "recycle.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT, time TEXT, type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized RecycleManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new RecycleManager(application);
        }
        return instance;
    }

    /** Today as the name of the bin's day folder, yyyy-MM-dd. */
    public String getRecycleTime() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** The bin folder of that day, made if missing; the file of record id goes in it as img_<id>. */
    public synchronized String getRecycleDir(String time) {
        File root = new File(Environment.getExternalStorageDirectory(), ".recycleBin");
        File dir = new File(root, time);
        dir.mkdirs();
        try {
            new File(root, ".nomedia").createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dir.getAbsolutePath();
    }

    /** Adds the record of a file about to be moved into the bin; returns its id, or -1. */
    public synchronized long insertRecord(String path, String time, String type) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("time", time);
        values.put("type", type);
        return helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /** Moves the file at item.path into today's bin folder and drops it from the media index. */
    public synchronized void addItem(RecycleItem item) {
        File source = new File(item.path);
        if (!source.exists()) {
            return;
        }
        String time = getRecycleTime();
        item.id = insertRecord(item.path, time, item.type);
        if (item.id < 0) {
            return;
        }
        item.binPath = getRecycleDir(time) + "/img_" + item.id;
        if (moveFile(source, new File(item.binPath))) {
            String[] args = new String[]{item.path};
            context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", args);
            context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_data=?", args);
        } else {
            delete(item);
        }
    }

    /**
     * The bin, newest first. Records past their 7 days are deleted; one whose file is not in the bin
     * (yet: VaultService adds the record before it moves the file) is left out.
     */
    public synchronized ArrayList<RecycleItem> getRecycleItems() {
        ArrayList<RecycleItem> items = new ArrayList<>();
        ArrayList<RecycleItem> expired = new ArrayList<>();
        File root = new File(Environment.getExternalStorageDirectory(), ".recycleBin");
        Cursor cursor = helper.getWritableDatabase().query(TABLE, new String[]{"_id", "path", "time", "type"},
                null, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                String time = cursor.getString(2);
                RecycleItem item = new RecycleItem(path, cursor.getLong(0), new File(path).getName(), 0, cursor.getString(3));
                File file = new File(new File(root, time), "img_" + item.id);
                item.binPath = file.getAbsolutePath();
                item.size = file.length();
                if (daysSince(time) >= KEEP_DAYS) {
                    expired.add(item);
                } else if (file.exists()) {
                    items.add(item);
                }
            }
        } finally {
            cursor.close();
        }
        for (RecycleItem item : expired) {
            delete(item);
        }
        return items;
    }

    /** Moves the file out of the bin to <external storage>/Recover/<name> and drops its record. */
    public synchronized void recover(RecycleItem item) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Recover");
        String name = item.name;
        if (name.indexOf('.') < 0) {
            name += "video".equals(item.type) ? ".mp4" : "gif".equals(item.type) ? ".gif" : ".jpg";
        }
        File target = new File(dir, name);
        if (target.exists()) {
            target = new File(dir, "img_" + item.id + "_" + name);
        }
        if (moveFile(new File(item.binPath), target)) {
            delete(item);
            MediaScannerConnection.scanFile(context, new String[]{target.getAbsolutePath()}, null, null);
        }
    }

    /** Deletes the item's bin file, if any, and its record, for good. */
    public synchronized void delete(RecycleItem item) {
        if (item.binPath != null) {
            File file = new File(item.binPath);
            file.delete();
            // The day folder goes with its last file.
            file.getParentFile().delete();
        }
        helper.getWritableDatabase().delete(TABLE, "_id=?", new String[]{String.valueOf(item.id)});
    }

    private long daysSince(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return Math.round((format.parse(getRecycleTime()).getTime() - format.parse(time).getTime()) / (double) DAY);
        } catch (ParseException e) {
            return 0;
        }
    }

    private static boolean moveFile(File source, File target) {
        target.getParentFile().mkdirs();
        if (source.renameTo(target)) {
            return true;
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            target.delete();
            return false;
        }
        return source.delete();
    }
}
