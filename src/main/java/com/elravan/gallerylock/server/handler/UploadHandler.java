/*
 * Takes a multipart POST and stores each accepted picture, gif or video in the hidden vault folder
 * with a database row. handle parses the body into temporary files, reads the album, and passes
 * each file to importFile. If at least one file was saved, it posts an album refresh to the main
 * thread and answers with the saved names. Every response, success or error, is built by reply as
 * {code, msg?, saved?}.
 */
package com.elravan.gallerylock.server.handler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elravan.gallerylock.App;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.media.FileOperation;
import com.elravan.gallerylock.tool.media.VaultService;
import com.elravan.gallerylock.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.HashMap;

import fi.iki.elonen.NanoHTTPD;

/**
 * Answers POST /upload (multipart: "file" repeated, "album" optional, "main" by default). Each
 * picture or video lands like an import (VaultService.importMediaFiles): a hidden copy in .safeBox,
 * its "table_vault" row, first place in the album's list, and the album redrawn. Its original
 * path, where a restore puts it back, is "Upload/<name>" on the SD card.
 */
public class UploadHandler extends BaseRequestHandler {

    public UploadHandler(Context context) {
        super(context);
    }

    @Override
    public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws IOException {
        // Filled by parseBody with the form field name and the path of the temporary file. The
        // names the client sent arrive as parameters under the same field.
        Map<String, String> files = new HashMap<>();
        try {
            session.parseBody(files);
        } catch (NanoHTTPD.ResponseException e) {
            // Body parse errors keep NanoHTTPD's status and message, with code 1.
            return reply(e.getStatus(), 1, e.getMessage(), null);
        }
        Map<String, List<String>> parameters = session.getParameters();
        // Only the first album value counts, and a missing or empty album means main.
        String album = parameters.containsKey("album") ? parameters.get("album").get(0) : "";
        if (TextUtils.isEmpty(album)) album = "main";

        JSONArray saved = new JSONArray();
        for (Map.Entry<String, String> entry : files.entrySet()) {
            List<String> names = parameters.get(entry.getKey());
            // getName drops any folders in the client's name, so "a/b/c.jpg" becomes "c.jpg".
            String name = names == null || names.isEmpty() ? "" : new File(names.get(0)).getName();
            // Skips a part that has no file name.
            if (TextUtils.isEmpty(name)) continue;
            if (importFile(entry.getValue(), name, album)) saved.put(name);
        }
        // One saved file is enough for success, even if others were rejected.
        if (saved.length() == 0) {
            return reply(NanoHTTPD.Response.Status.BAD_REQUEST, 1, "no file", null);
        }
        final String key = album;
        // AlbumCache listeners then run on the main looper, not on the server's request thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlbumCache.getInstance().refresh(key);
            }
        });
        return reply(NanoHTTPD.Response.Status.OK, 0, null, saved);
    }

    private boolean importFile(String tempPath, String name, String album) {
        String mime = NanoHTTPD.getMimeTypeForFile(name);
        String type;
        if (mime.startsWith("video/")) {
            type = "video";
        } else if (mime.equals("image/gif")) {
            type = "gif";
        } else if (mime.startsWith("image/")) {
            type = "picture";
        } else {
            return false;
        }
        String sdCard = AppUtils.getSdCardPath();
        VaultDatabaseHelper helper = App.getDbHelper(context);
        SQLiteDatabase database = App.getDatabase(context);
        // Nothing is written when the SD card path or the database is not available.
        if (TextUtils.isEmpty(sdCard) || helper == null || database == null) return false;
        if (!helper.tableExists(database, "table_vault")) {
            helper.createVaultTable(database, "table_vault");
        }

        // The hidden name is the prefix plus the md5 of a random 16-character string, so it
        // carries nothing of the original name.
        String dstPath = sdCard + "picture/.safeBox/" + "!!!Calculator_file!!!_" + AppUtils.md5(AppUtils.randomString(16));
        // The suffix is what StorageWebsite reads to choose the MIME type. Pictures get no suffix.
        if (!type.equals("picture")) dstPath = dstPath + type;
        // The row is added only after the copy succeeds.
        if (!FileOperation.getInstance().copyFileDirect(context, tempPath, dstPath, null, 0, 0, name)) return false;

        String folder = sdCard + "Upload/";
        String path = folder + name;
        // Picks an unused original path: photo.jpg, then 1_photo.jpg, 2_photo.jpg and so on. Both
        // the disk and existing rows are checked, so a later restore does not collide.
        for (int i = 1; new File(path).exists() || helper.itemExists(database, "table_vault", path); i++) {
            path = folder + i + "_" + name;
        }
        // The folder is passed without its trailing slash.
        VaultService.addEntry(context, path, folder.substring(0, folder.length() - 1), dstPath, type, album);
        return true;
    }

    /**
     * Every reply is JSON. If building it fails, the message goes out as plain text, and a null
     * message shows as "null".
     */
    private static NanoHTTPD.Response reply(NanoHTTPD.Response.IStatus status, int code, String message, JSONArray saved) {
        try {
            JSONObject json = new JSONObject().put("code", code);
            if (message != null) json.put("msg", message);
            if (saved != null) json.put("saved", saved);
            return NanoHTTPD.newFixedLengthResponse(status, "application/json; charset=utf-8", json.toString());
        } catch (JSONException e) {
            return NanoHTTPD.newFixedLengthResponse(status, NanoHTTPD.MIME_PLAINTEXT, String.valueOf(message));
        }
    }
}
