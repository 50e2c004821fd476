package com.elravan.gallerylock.server;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.elravan.gallerylock.server.handler.DataHandler;
import com.elravan.gallerylock.server.handler.UploadHandler;
import com.elravan.gallerylock.server.util.AssetUnzipper;
import com.b.a.a_2;
import com.b.a.g;

import java.io.File;
import java.io.IOException;

public class CoreService extends Service {
    private g server;

    private g.a_2 serverListener = new g.a_2() {
        @Override
        public void a() {
            Log.e("TEST", "onStarted");
            ServerCommandReceiver.sendStartCommand(CoreService.this);
        }

        @Override
        public void b() {
            Log.e("TEST", "onStopped");
            ServerCommandReceiver.sendRefreshCommand(CoreService.this);
        }

        @Override
        public void a(Exception e) {
            Log.e("TEST", "onError e=" + e.getMessage());
            ServerCommandReceiver.sendResetCommand(CoreService.this);
        }
    };

    private void startServer() {
        try {
            AssetUnzipper.unzip(this, "web.zip", Environment.getExternalStorageDirectory().getAbsolutePath() + "/picture/.safeBox/", true);
        } catch (IOException e) {
            Log.e("UnzipFromAssets", "error=" + e.getMessage());
        }

        server = new a_2.a_3()
                .a(8880)
                .b(10 * 1000)
                .a("data", new DataHandler(this))
                .a("upload", new UploadHandler(this))
                .a(new StorageWebsite(new File(Environment.getExternalStorageDirectory(), "/picture/.safeBox/").getAbsolutePath()))
                .a(serverListener)
                .a()
                .a();
    }

    private void restartServer() {
        if (server != null) {
            if (server.c()) {
                ServerCommandReceiver.sendStopCommand(this);
                return;
            } else {
                server.a(new StorageWebsite(new File(Environment.getExternalStorageDirectory(), "/picture/.safeBox/").getAbsolutePath()));
            }
        } else {
            startServer();
        }
        server.a();
    }

    private void stopServer() {
        if (server != null) {
            server.b();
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
        if (intent == null) {
            ServerCommandReceiver.sendRefreshCommand(this);
            return Service.START_STICKY;
        }
        boolean isShouldStop = intent.hasExtra("isShouldStop") && intent.getBooleanExtra("isShouldStop", false);
        if (isShouldStop) {
            stopServer();
        } else {
            restartServer();
        }
        return Service.START_STICKY;
    }
}
