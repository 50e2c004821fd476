/*
 * Service that, as soon as it is created, scans all device media for items dated after the
 * timestamp stored in find_new_images_last_time_date and before now. It records now as the next
 * stamp. If anything qualifies, it posts a notification that opens Calculator with those items
 * under new_image_list. Posting happens on a Timer after delayMillis. The service stops itself
 * after posting, on an empty result, or when no valid stamp is stored, and onDestroy cancels the
 * Timer.
 */
package com.elravan.gallerylock.server;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.elravan.gallerylock.Calculator;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.tool.media.MediaScanUtil;
import com.elravan.tool.gallerylock.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ImportFile extends Service {

    /**
     * Maps each folder key to its media list, as returned by MediaScanUtil.getAllMedia; it is only
     * used to build allPhotos.
     */
    private Map<String, ArrayList<MediaItem>> photosByFolder;
    private ArrayList<MediaItem> allPhotos = new ArrayList<>();
    private ArrayList<MediaItem> newPhotos = new ArrayList<>();
    /**
     * 7200, passed to Timer.schedule as milliseconds, gives a delay of 7.2 seconds before the
     * notification.
     */
    private long delayMillis = 120 * 60;
    private NotificationManager notificationManager;
    private Timer timer;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e("-------", "FindNewPhotoService_onCreate");
        findNewImages();

    }

    private void findNewImages() {
        Log.e("-------", "FindNewPhotoService_findNewImages");

        String lastTimeDate = (String) AppUtils.getSetting(ImportFile.this, "find_new_images_last_time_date", "");

        // Without a stored stamp nothing is scanned or saved, so a stamp must already exist for
        // this service to do anything.
        if (TextUtils.isEmpty(lastTimeDate)) {
            Log.e("--------", "FindNewPhotoServices_findNewImages_无上次扫描时间戳");
            stopSelf();
            return;
        } else {
            Log.e("--------", "FindNewPhotoServices_findNewImages_本地有上次扫描时间戳：" + lastTimeDate);
        }

        // Only digit strings are parsed. Any other stored value stops the service and stays
        // unchanged.
        if (lastTimeDate.matches("[0-9]+")) {
            long lastTimeStamp = Long.parseLong(lastTimeDate);
            long newTimeStamp = System.currentTimeMillis();
            // Saving before the scan moves the window forward even when nothing is found, so items
            // reported now fall outside the next window.
            AppUtils.saveSetting(ImportFile.this, "find_new_images_last_time_date", "" + newTimeStamp);
            Log.e("--------", "FindNewPhotoServices_findNewImages_记录本次扫描时间戳：" + newTimeStamp);
            photosByFolder = MediaScanUtil.getAllMedia(ImportFile.this);
            Object[] foldersKey = photosByFolder.keySet().toArray();

            allPhotos.clear();
            for (Object key : foldersKey) {
                ArrayList<MediaItem> images = photosByFolder.get(key);
                if (images != null && images.size() > 0) {
                    for (MediaItem item : images) {
                        allPhotos.add(item);

                    }
                }

            }
            Log.e("-------", "FindNewPhotoService_findNewImage_allDatalist.size:" + allPhotos.size());

            newPhotos.clear();
            if (allPhotos != null && allPhotos.size() > 0) {

                for (MediaItem image : allPhotos) {
                    // The comparison is strict on both sides. With stamps 1000 and 5000, dates
                    // 1000 and 5000 are excluded and 4999 is included.
                    if ((lastTimeStamp < image.date) && (image.date < newTimeStamp)) {

                        newPhotos.add(image);
                    }

                }

            }
            Log.e("-------", "FindNewPhotoService_findNewImage_newDatalist.size:" + newPhotos.size());

            if (newPhotos != null && newPhotos.size() > 0) {

                scheduleNotification(delayMillis);

            } else {
                stopSelf();
            }

        } else {
            stopSelf();
        }
    }
    private void scheduleNotification(long delayMillis) {
        Log.e("-------", "FindNewPhotoService_sleeptimes");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {

                showNotification();
            }
        };

        // The task runs on the Timer's own thread once the delay has passed.
        timer = new Timer();
        timer.schedule(timerTask, delayMillis);
    }

    @SuppressLint("NewApi")
    private void showNotification() {
        Log.e("-------", "FindNewPhotoService_startNotification");

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(ImportFile.this);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setTicker(getString(R.string.app_name));
        builder.setContentTitle(String.format(getString(R.string.Scannewphoto), newPhotos.size()));
        builder.setContentText(getString(R.string.Clicktoimportnewphoto));
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setAutoCancel(true);
        Intent notifyIntent = new Intent(ImportFile.this, Calculator.class);
        Log.e("-------", "FindNewPhotoService_startNotification_newDataList:" + newPhotos.size());

        // newPhotos goes in as a Serializable extra, read after the Timer fired.
        notifyIntent.putExtra("new_image_list", newPhotos);
        // Request code 0 with FLAG_UPDATE_CURRENT makes a repeated notification reuse the pending
        // intent with the latest list.
        PendingIntent intent = PendingIntent.getActivity(ImportFile.this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(intent);
        Notification notification = builder.build();
        // The fixed id 1 means a new notification replaces the previous one.
        notificationManager.cancel(1);
        notificationManager.notify(1, notification);
        stopSelf();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("-------", "FindNewPhotoService_onStartCommand");
        // Scanning is tied to onCreate only; a start request to a running instance just logs.
        return super.onStartCommand(intent, flags, startId);


    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // timer stays null when nothing was scheduled, hence the check.
        if (timer != null) {
            timer.cancel();
        }
        Log.e("-------", "FindNewPhotoService_onDestroy");


    }

    @Override
    public ComponentName startService(Intent intent) {
        return super.startService(intent);
    }
}
