/*
 * Builds one JSON answer for the web page from the saved album keys and the "table_vault" rows.
 * Albums start from the saved list, with the recycle bin left out. An item is listed only when its
 * hidden file exists directly in the .safeBox folder on external storage, so that the file name
 * alone can serve as its URL.
 */
package com.elravan.gallerylock.server.handler;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.elravan.gallerylock.App;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.store.AlbumStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import fi.iki.elonen.NanoHTTPD;

/**
 * Answers /data with the albums (in the saved order, without the recycle bin) and the vault items
 * whose hidden copy the website serves, newest first: {"code":0,"albums":[..],"items":[..]}.
 * Each item's "url" is the hidden file's name under the website root.
 */
public class DataHandler extends BaseRequestHandler {

    public DataHandler(Context context) {
        super(context);
    }

    @Override
    public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) throws IOException {
        try {
            JSONArray albums = new JSONArray();
            ArrayList<String> keys = (ArrayList<String>) AlbumStore.getInstance(context).get("keys");
            // "main" always appears. It is added first when the saved list lacks it, and otherwise
            // sits in its saved place. For example, keys [trip, main, recycleBin] give [trip,
            // main].
            if (keys == null || !keys.contains("main")) {
                albums.put("main");
            }
            if (keys != null) {
                for (String key : keys) {
                    if (!"recycleBin".equals(key)) albums.put(key);
                }
            }

            JSONArray items = new JSONArray();
            // File.equals compares path strings, so encryptPath must be spelled exactly like this
            // folder for its row to be listed.
            File root = new File(Environment.getExternalStorageDirectory(), "/picture/.safeBox/");
            VaultDatabaseHelper helper = App.getDbHelper(context);
            SQLiteDatabase database = App.getDatabase(context);
            // A missing table gives an empty items array rather than an error.
            if (helper.tableExists(database, "table_vault")) {
                for (Vault vault : helper.getAllItems(database, "table_vault")) {
                    File file = new File(vault.encryptPath);
                    if (!file.isFile() || !root.equals(file.getParentFile())) continue;
                    items.put(new JSONObject()
                            .put("name", new File(vault.path).getName())
                            .put("url", file.getName())
                            .put("type", vault.type)
                            .put("album", vault.folder)
                            .put("size", file.length())
                            .put("date", vault.date)
                            .put("width", vault.width)
                            .put("height", vault.height));
                }
            }
            String json = new JSONObject().put("code", 0).put("albums", albums).put("items", items).toString();
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", json);
        } catch (JSONException e) {
            // JSON errors leave handle as its declared IOException.
            throw new IOException(e);
        }
    }
}
