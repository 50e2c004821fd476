/*
 * Prepares each Wi-Fi transfer test the way a new process would: it clears the database helper,
 * the album store and the AlbumCache listeners, mounts storage, and records a countDown setting.
 * Tests call connectWifi to report a Wi-Fi connection, open HttpServerActivity directly or through
 * the vault's drawer, and call runServiceCommands after any tap that starts the service, because
 * the intents only queue. get, upload and body then talk HTTP to the server on port 8880 and read
 * its replies. stopService destroys the single CoreService, if one was created.
 */
package com.elravan.gallerylock.server;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.elravan.gallerylock.MainActivity;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the Wi-Fi transfer tests: the Wi-Fi state, and running the service
 * commands the screen sends (Robolectric records startService without running it). Requests go to
 * 127.0.0.1 only.
 */
public abstract class WifiHost {
    protected Application app;
    protected File safeBox;
    protected ActivityController<HttpServerActivity> screen;
    /**
     * Created by the first CoreService intent and reused for later ones; it stays null if the test
     * never started the service.
     */
    private ServiceController<CoreService> service;
    /**
     * Pre-incremented, so the first command gets id 1 and each later command a new id.
     */
    private int startId;

    @Before
    public void setUpHost() throws Exception {
        // A new process: the database and the album store open in this test's folders.
        VaultDatabaseHelper.instance = null;
        // AlbumStore's instance field is private, so reflection clears it.
        Field store = AlbumStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        // Screens a previous test left open no longer hear of uploads, and no import is cancelled.
        Field listeners = AlbumCache.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(AlbumCache.getInstance())).clear();
        AppUtils.setContinueAllowed(true);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The same vault folder the app writes into, so tests can check uploaded files there.
        safeBox = new File(Environment.getExternalStorageDirectory(), "picture/.safeBox");
        // Day 0 of the trial, as the calculator and the vault screen record before this screen.
        AppUtils.saveSetting(app, "countDown", System.currentTimeMillis());
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    protected void connectWifi(String ssid) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a TYPE_WIFI network, connected and available, with subtype 0.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID goes into a WifiInfo handed to the WifiManager shadow as its connection info.
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    protected HttpServerActivity openScreen() {
        screen = Robolectric.buildActivity(HttpServerActivity.class).setup();
        return screen.get();
    }

    /** Opens the screen as a user does: the vault's drawer entry "Wi-Fi transfer". */
    protected HttpServerActivity openFromDrawer() {
        MainActivity vault = Robolectric.buildActivity(MainActivity.class).setup().get();
        ArrayList<View> rows = new ArrayList<>();
        // Finds drawer rows by their visible text and clicks the first match, so the drawer must
        // contain the "Wi-Fi transfer" label.
        vault.findViewById(R.id.navigationViewContainer).findViewsWithText(rows, "Wi-Fi transfer", View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        // The click only records an intent. It must target HttpServerActivity, and the screen is
        // then built from that intent.
        Intent opened = shadowOf(vault).getNextStartedActivity();
        assertEquals(HttpServerActivity.class.getName(), opened.getComponent().getClassName());
        screen = Robolectric.buildActivity(HttpServerActivity.class, opened).setup();
        return screen.get();
    }

    /** On Wi-Fi, opens the screen and taps the switch. */
    protected HttpServerActivity startFromScreen() {
        connectWifi("HomeNet");
        HttpServerActivity activity = openScreen();
        // The switch only queues a startService intent; runServiceCommands is what runs it.
        activity.findViewById(R.id.operateSwitch).performClick();
        runServiceCommands();
        return activity;
    }

    /** Hands each startService intent to the one CoreService, then delivers its broadcasts. */
    protected void runServiceCommands() {
        Intent intent;
        // Drains every queued service intent, skipping any that are not for CoreService.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(CoreService.class.getName())) continue;
            // Created with the first intent so onCreate runs once; later commands go to the same
            // instance.
            if (service == null) service = Robolectric.buildService(CoreService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Idling runs whatever the service posted to the main looper, such as broadcast deliveries
        // to the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static HttpURLConnection get(String path) throws IOException {
        // Opening does not send anything yet; the request goes out when the caller writes a body
        // or reads the response.
        return (HttpURLConnection) new URL("http://127.0.0.1:8880" + path).openConnection();
    }

    /** POSTs a multipart form to /upload: an "album" field and one "file" part. */
    protected static HttpURLConnection upload(String album, String fileName, byte[] content) throws IOException {
        HttpURLConnection connection = get("/upload");
        // Enabling output makes the request a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=WifiBoundary");
        OutputStream out = connection.getOutputStream();
        // Each part starts with "--WifiBoundary", and its headers end with a blank line (CRLF
        // CRLF). The file bytes follow raw, and the body ends with the boundary plus "--". For
        // example, album "main" and file "a.jpg" give an album part, then a file part named a.jpg.
        out.write(("--WifiBoundary\r\nContent-Disposition: form-data; name=\"album\"\r\n\r\n" + album + "\r\n"
                + "--WifiBoundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(content);
        out.write("\r\n--WifiBoundary--\r\n".getBytes("UTF-8"));
        // Closing the stream completes the body; the server's reply is read when the caller asks
        // for the response code.
        out.close();
        return connection;
    }

    protected static byte[] body(HttpURLConnection connection) throws IOException {
        // For a status of 400 or above, the error stream is read, so error bodies come back as
        // bytes too.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks, gathered in memory.
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }
}
