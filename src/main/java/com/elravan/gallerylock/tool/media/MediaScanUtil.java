/*
 * Builds the gallery's folder listing from MediaStore: it queries external images, then videos,
 * turns each row into a MediaItem and groups the items in a map keyed by folder path. Images come
 * in newest-first by date taken, and videos are then appended newest-first. A folder holding both
 * kinds therefore has two sorted runs, not one. Items in any folder named invaders are left out.
 */
package com.elravan.gallerylock.tool.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.elravan.gallerylock.model.MediaItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @Title: MediaScanUtil
 * @Description: 媒体信息扫描工具
 */
public class MediaScanUtil {

    public static Map<String, ArrayList<MediaItem>> getAllMedia(Context context) {
        if (context == null) {
            // A null context gives null, not an empty map, so callers must check for it.
            return null;
        }
        Log.d("MediaScanUtil", " getAllResource start="+System.currentTimeMillis());
        // The map is a HashMap, so the order of folders in the result is unspecified.
        HashMap<String, ArrayList<MediaItem>> folders = new HashMap<>();

        Cursor cursor = null;
        Cursor videoCursor = null;
        ContentResolver cr = context.getContentResolver();

        try {

            // A null projection returns every column of each row.
            cursor = cr.query(MediaStore.Images.Media
                    .EXTERNAL_CONTENT_URI, null, null, null, "datetaken DESC");
            if (cursor != null) {
                MediaItem item;
                while (cursor.moveToNext()) {
                    item = new MediaItem();
                    item.imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    item.path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // A row with no path, or a path with no folder, is skipped instead of ending
                    // the scan.
                    if (item.path == null || new File(item.path).getParentFile() == null) continue;
                    item.name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    item.width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    item.height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                    item.date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    item.isVideo = false;
                    // GIFs are detected by file extension with a case-insensitive check, so
                    // ANIM.GIF counts too.
                    if (item.path.toLowerCase().endsWith(".gif")) {
                        item.isGif = true;
                    }
                    else {
                        item.isGif = false;
                    }
                    addToFolder(folders, item.path, item);
                }
            }

            // The Images.Media column constants used below name the same columns as the video
            // table (_id, _data, _display_name, width, height, datetaken), which is why video rows
            // can be read with them.
            videoCursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null,
                    null, null, "datetaken desc");
            if (videoCursor != null) {
                MediaItem item;
                while (videoCursor.moveToNext()) {
                    item = new MediaItem();
                    item.imageId = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Images.Media._ID));
                    item.path = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (item.path == null || new File(item.path).getParentFile() == null) continue;
                    item.name = videoCursor.getString(videoCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    item.width = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    item.height = videoCursor.getInt(videoCursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                    item.date = videoCursor.getLong(videoCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    item.isVideo = true;
                    addToFolder(folders, item.path, item);
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null){
                cursor.close();
            }
            if (videoCursor != null){
                videoCursor.close();
            }
        }
        Log.d("MediaScanUtil", " getAllResource end="+System.currentTimeMillis());
        return folders;
    }

    private static void addToFolder(Map<String, ArrayList<MediaItem>> folders, String path, MediaItem item) {
        // The parent is never null here, because getAllMedia skips such rows first. This check
        // hides the photos CameraManager saves into invaders.
        if (TextUtils.equals((new File(path)).getParentFile().getName(),"invaders")){
            return;
        }

        // The key is everything before the last separator; for example, /sdcard/DCIM/Camera/a.jpg
        // is filed under /sdcard/DCIM/Camera.
        String folderPath = path.substring(0, path.lastIndexOf(File.separator));
        if (folders.containsKey(folderPath)) {
            folders.get(folderPath).add(item);
        }
        else {
            ArrayList<MediaItem> mediaItems = new ArrayList<>();
            mediaItems.add(item);
            folders.put(folderPath, mediaItems);
        }
    }
}
