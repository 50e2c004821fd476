/*
 * End-to-end Robolectric tests of the Wi-Fi transfer, run over real HTTP through the WifiHost
 * helpers. They switch the server on from the screen, serve the page and its script, list vault
 * items as JSON and download them, upload into an album, and stop the server when the screen goes.
 * State is set up directly in the safeBox folder, the vault table and AlbumStore. Service work
 * runs through runServiceCommands wherever a step depends on it.
 */
package com.elravan.gallerylock.server;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.elravan.gallerylock.App;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.tool.gallerylock.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest extends WifiHost {

    @Test
    public void tappingTheSwitchStartsTheServerAndServesThePage() throws Exception {
        // Wi-Fi is connected first; otherwise the switch stops at the no-Wi-Fi dialog, as
        // WifiRulesTest shows.
        connectWifi("HomeNet");
        HttpServerActivity activity = openFromDrawer();
        activity.findViewById(R.id.operateSwitch).performClick();
        // Service work is run here, before the address, Wi-Fi name and switch state are read.
        runServiceCommands();

        String address = ((TextView) activity.findViewById(R.id.path)).getText().toString();
        assertTrue(address, address.isEmpty() ? com.b.b.a.NetUtils.getLocalIPAddress() == null : address.matches("http://[0-9.]+:8880/"));
        assertTrue(((TextView) activity.findViewById(R.id.wifiName)).getText().toString().contains("HomeNet"));
        // Once the server runs, the switch is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.operateSwitch).getVisibility());

        HttpURLConnection page = get("/");
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        // The page must be HTML that refers to static/app.js, and that script must itself be
        // served with 200.
        assertTrue(new String(body(page), "UTF-8").contains("static/app.js"));
        assertEquals(200, get("/static/app.js").getResponseCode());
        // Beside index.html only folders, which the first-run recovery leaves alone.
        for (File file : safeBox.listFiles()) {
            // The file name is the failure message, so any stray file left in safeBox is named.
            assertTrue(file.getName(), file.isDirectory() || file.getName().equals("index.html"));
        }
    }

    @Test
    public void browserListsVaultItemsAndDownloadsThem() throws Exception {
        safeBox.mkdirs();
        // A three-byte file with the hidden-file prefix stands in safeBox as the stored copy of
        // the vault row inserted below.
        File hidden = new File(safeBox, "!!!Calculator_file!!!_0a1bvideo");
        FileOutputStream out = new FileOutputStream(hidden);
        out.write(new byte[]{1, 2, 3});
        out.close();
        VaultDatabaseHelper helper = App.getDbHelper(app);
        SQLiteDatabase database = App.getDatabase(app);
        // The row ties the original path /sdcard/DCIM/trip.mp4 to the hidden file and to album
        // trip, which /data must report back.
        helper.insertItem(database, "table_vault", new Vault("/sdcard/DCIM/trip.mp4", "/sdcard/DCIM", 320, 240,
                hidden.getAbsolutePath(), "video", 5L, "0", "trip"));
        // Of the keys main, trip and recycleBin, the /data album list must keep only main and
        // trip, in that order.
        AlbumStore.getInstance(app).put("keys", new ArrayList<>(Arrays.asList("main", "trip", "recycleBin")));
        startFromScreen();

        HttpURLConnection data = get("/data");
        JSONObject json = new JSONObject(new String(body(data), "UTF-8"));
        // The array is compared as a string, so both order and content count: ["main","trip"],
        // with recycleBin dropped.
        assertEquals("[\"main\",\"trip\"]", json.getJSONArray("albums").toString());
        assertEquals(1, json.getJSONArray("items").length());
        JSONObject item = json.getJSONArray("items").getJSONObject(0);
        // The name shown is the last segment of the original path, not the hidden file's name.
        assertEquals("trip.mp4", item.getString("name"));
        assertEquals("trip", item.getString("album"));

        // The item's url is relative and is requested under "/"; the response must be typed
        // video/mp4 and return the three stored bytes unchanged.
        HttpURLConnection file = get("/" + item.getString("url"));
        assertEquals("video/mp4", file.getContentType());
        assertArrayEquals(new byte[]{1, 2, 3}, body(file));
    }

    @Test
    public void uploadLandsInTheChosenAlbumLikeAnImport() throws Exception {
        final ArrayList<String> redrawn = new ArrayList<>();
        // Records each album key passed to onAlbumSelected; the other events are ignored, so the
        // last check counts only album redraws.
        AlbumCache.getInstance().addListener(new AlbumCache.ExportEventListener() {
            public void onAlbumSelected(String key) {
                redrawn.add(key);
            }

            public void onPagerKeyChanged(String key) {
            }

            public void onRecycleBinOpened() {
            }
        });
        startFromScreen();

        // Uploads three bytes as beach.jpg into album trip.
        HttpURLConnection response = upload("trip", "beach.jpg", new byte[]{9, 8, 7});
        assertEquals(200, response.getResponseCode());
        // A body with code 0 marks the upload as accepted.
        assertEquals(0, new JSONObject(new String(body(response), "UTF-8")).getInt("code"));
        // Service work is run before the vault table and AlbumStore are read.
        runServiceCommands();

        ArrayList<Vault> rows = App.getDbHelper(app).getAllItems(App.getDatabase(app), "table_vault");
        assertEquals(1, rows.size());
        Vault vault = rows.get(0);
        assertEquals("trip", vault.folder);
        assertEquals("picture", vault.type);
        // The .jpg upload must be typed picture, and its recorded path must end in
        // Upload/beach.jpg.
        assertTrue(vault.path, vault.path.endsWith("Upload/beach.jpg"));
        File hidden = new File(vault.encryptPath);
        // Canonical files are compared so that relative or linked forms of the same folder still
        // count as equal.
        assertEquals(safeBox.getCanonicalFile(), hidden.getParentFile().getCanonicalFile());
        assertTrue(hidden.getName().startsWith("!!!Calculator_file!!!_"));
        // Length 3 matches the three bytes sent.
        assertEquals(3, hidden.length());
        // The album list in AlbumStore must start with the new item, pointing at the same hidden
        // file as the row.
        ArrayList<Vault> album = (ArrayList<Vault>) AlbumStore.getInstance(app).get("trip");
        assertEquals(vault.encryptPath, album.get(0).encryptPath);
        // Exactly one redraw, for trip: no other album and no repeat.
        assertEquals(Arrays.asList("trip"), redrawn);
    }

    @Test
    public void leavingTheScreenStopsTheServerAndFreesThePort() throws Exception {
        startFromScreen();
        assertEquals(200, get("/").getResponseCode());

        // Pausing, stopping and destroying the screen must bring the server down once the service
        // work runs.
        screen.pause().stop().destroy();
        runServiceCommands();

        try {
            get("/").getResponseCode();
            // Reaching this line means a request still got an answer; only a ConnectException
            // (nothing listening) passes.
            fail("server still answers");
        } catch (ConnectException expected) {
        }
        // Binding 8880 throws if the port is still held, failing the test; the socket is closed at
        // once so the port stays free afterwards.
        new ServerSocket(8880).close();
    }
}
