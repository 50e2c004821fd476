/*
 * Android service that owns an embedded HTTP server on port 8880. The server serves files from
 * picture/.safeBox/ on external storage and has handlers registered under data and upload. The
 * server is built in onCreate, and each start intent either shuts it down or starts it, depending
 * on the isShouldStop extra. Server lifecycle events are relayed through the static send methods
 * of ServerCommandReceiver.
 */
package com.elravan.gallerylock.server;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.elravan.gallerylock.server.handler.DataHandler;
import com.elravan.gallerylock.server.handler.UploadHandler;
import com.elravan.gallerylock.server.util.AssetUnzipper;
import com.b.a.HttpServer;
import com.b.a.Server;

import java.io.File;
import java.io.IOException;

public class CoreService extends Service {
    /**
     * Built in onCreate, so later restartServer calls find it non-null. It is not cleared on
     * shutdown.
     */
    private Server server;

    private Server.Listener serverListener = new Server.Listener() {
        @Override
        public void onStarted() {
            Log.e("TEST", "onStarted");
            ServerCommandReceiver.sendStartCommand(CoreService.this);
        }

        @Override
        public void onStopped() {
            Log.e("TEST", "onStopped");
            ServerCommandReceiver.sendRefreshCommand(CoreService.this);
        }

        @Override
        public void onError(Exception e) {
            Log.e("TEST", "onError e=" + e.getMessage());
            ServerCommandReceiver.sendResetCommand(CoreService.this);
        }
    };

    private void startServer() {
        try {
            // The web.zip asset is unpacked into the same directory the website serves. An
            // IOException is only logged, and the server is still built.
            AssetUnzipper.unzip(this, "web.zip", Environment.getExternalStorageDirectory().getAbsolutePath() + "/picture/.safeBox/", true);
        } catch (IOException e) {
            Log.e("UnzipFromAssets", "error=" + e.getMessage());
        }

        // Building does not start the server; startup is called from restartServer.
        server = new HttpServer.Builder()
                .port(8880)
                .timeout(10 * 1000)
                .registerHandler("data", new DataHandler(this))
                .registerHandler("upload", new UploadHandler(this))
                .website(new StorageWebsite(new File(Environment.getExternalStorageDirectory(), "/picture/.safeBox/").getAbsolutePath()))
                .listener(serverListener)
                .build()
                .createServer();
    }

    /**
     * A running server is not restarted here: a stop command is sent and the method returns. A
     * stopped server gets a fresh StorageWebsite for the same directory before startup.
     */
    private void restartServer() {
        if (server != null) {
            if (server.isRunning()) {
                ServerCommandReceiver.sendStopCommand(this);
                return;
            } else {
                server.setWebsite(new StorageWebsite(new File(Environment.getExternalStorageDirectory(), "/picture/.safeBox/").getAbsolutePath()));
            }
        } else {
            startServer();
        }
        server.startup();
    }

    private void stopServer() {
        if (server != null) {
            server.shutdown();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        startServer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates this sticky service. Only a refresh
        // command is sent, and the server is left as it is.
        if (intent == null) {
            ServerCommandReceiver.sendRefreshCommand(this);
            return Service.START_STICKY;
        }
        // A missing extra counts as false, so a plain start intent starts the server.
        boolean isShouldStop = intent.hasExtra("isShouldStop") && intent.getBooleanExtra("isShouldStop", false);
        if (isShouldStop) {
            stopServer();
        } else {
            restartServer();
        }
        return Service.START_STICKY;
    }
}
