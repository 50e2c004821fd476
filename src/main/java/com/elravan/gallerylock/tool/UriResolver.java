/*
 * Resolves a Uri to a path. A file Uri gives its own path, a content Uri is queried for the media
 * DATA column, and any other scheme gives "".
 */
package com.elravan.gallerylock.tool;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

/**
 * Turns a shared file:// or content:// Uri into a file-system path. "" means it cannot be
 * resolved.
 */
public class UriResolver {

    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Only the first row's DATA column is read. No row, or an empty value, gives "".
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(0);
                    return TextUtils.isEmpty(path) ? "" : path;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including the early return.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "";
    }
}
