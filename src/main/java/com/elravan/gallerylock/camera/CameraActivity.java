/*
 * Runs a camera screen that takes photos or records video through the shared CameraManager and
 * files each saved item into an album list chosen by galleryKey. onCreate wires the views, reads
 * the intent and asks for camera and microphone permission. startCamera opens the camera only once
 * both permissions are held, and only after the SurfaceView is attached. Clicks drive the manager:
 * flash, camera switch, shutter and recording. The manager then calls back onPhotoSaved or
 * onVideoSaved, which prepend a Vault record to the AlbumStore list, refresh AlbumCache, insert
 * the record into the database and show a thumbnail. isPhotoMode, isRecording and mediaSaved are
 * the UI state shared by these handlers.
 */
package com.elravan.gallerylock.camera;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.elravan.gallerylock.App;
import com.elravan.gallerylock.Calculator;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.media.ThumbnailUtil;
import com.elravan.tool.gallerylock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 拍照
 */
public class CameraActivity extends Activity implements View.OnClickListener,
        CameraManager.CaptureListener {
    private SurfaceView surfaceView;
    private ImageView flashLight;
    private Chronometer videoTimer;
    private ImageView cameraExchange;
    private ImageView cameraAction;
    private ImageView actionType;
    private ImageView picturePhoto;

    /**
     * Cached handle to the process-wide manager. It is null until ensureCameraManager() runs, and
     * onDestroy and releaseCamera() reset it to null so the next use fetches the instance and
     * registers the listener again.
     */
    private CameraManager cameraManager = null;
    /**
     * Chooses what the shutter button does: true takes a photo, false starts or stops recording.
     */
    private boolean isPhotoMode = true;
    /**
     * True between a start tap and a stop tap in video mode; while it is set, the mode toggle is
     * ignored.
     */
    private boolean isRecording = false;
    /**
     * True when the launching intent has a "from" extra, whatever its value; back and thumbnail
     * taps then open Calculator before finishing.
     */
    private boolean fromCalculator = false;
    /**
     * Set by onVideoSaved and cleared at the start of a stop tap; while it is set, camera
     * switching is ignored.
     */
    private boolean mediaSaved = false;
    /**
     * Album key used for the AlbumStore list, the database row and the cache refresh; it is "main"
     * when the intent has no "key" extra.
     */
    private String galleryKey;
    private SurfaceHolder surfaceHolder;


    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);
        setContentView(R.layout.activity_camera);
        App.getInstance().addActivity(this);
        // On the close-system-dialogs broadcast, closeDialogReceiver finishes every activity App
        // tracks; onDestroy unregisters it.
        registerReceiver(closeDialogReceiver, new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        // The manager and listener exist before any click, but the camera itself is opened only
        // after the permission check.
        ensureCameraManager();
        initViews();
        readIntent();
        bindListeners();
        // Runs last because startCamera() uses surfaceView, which initViews() must already have
        // set.
        requestPermissions();

    }


    @Override
    protected void onDestroy() {
        // Detaching the listener first keeps late capture callbacks from reaching this finishing
        // activity.
        if (cameraManager != null) {
            cameraManager.setCaptureListener(null);
            cameraManager = null;
        }
        App.getInstance().removeActivity(this);
        unregisterReceiver(closeDialogReceiver);
        super.onDestroy();
        // Releases the shared camera even though cameraManager is already null, because
        // releaseCamera() looks the manager up by itself.
        releaseCamera();
        if (videoTimer != null) {
            videoTimer.stop();
        }
    }

    /**
     * Starts the camera at once when both CAMERA and RECORD_AUDIO are held; otherwise it asks for
     * both with request code 1000 and leaves the decision to onRequestPermissionsResult.
     */
    private void requestPermissions() {
        // 先检查权限
        if (ContextCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.CAMERA) == android.content.pm.PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(CameraActivity.this, Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(CameraActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1000 must match the request code used in requestPermissions(). Without both permissions
        // the screen closes instead of opening the camera.
        if (requestCode == 1000) {
            // An empty result array counts as denied, and any single denial clears granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == android.content.pm.PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                startCamera();
            } else {
                finish();
            }
        }
    }

    private void startCamera() {
        // Posting to the view runs the open later on the UI thread, once surfaceView is attached,
        // instead of inside onCreate.
        surfaceView.post(new Runnable() {
            @Override
            public void run() {
                if (surfaceHolder == null) {
                    surfaceHolder = surfaceView.getHolder();
                }
                ensureCameraManager();
                cameraManager.openCamera(surfaceHolder);
                cameraManager.applyParameters();
                updateFlashIcon();
            }
        });
        // Each surface size change schedules an autofocus one second later; surface creation and
        // destruction do nothing here.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                ensureCameraManager();
                cameraManager.scheduleAutoFocus();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }

    private void releaseCamera() {
        // Not ensureCameraManager(): that would register this destroyed activity as the listener
        // again.
        CameraManager.getInstance(getApplicationContext()).releaseCamera();
        // Cleared so the next ensureCameraManager() fetches the instance again and registers this
        // activity.
        cameraManager = null;
    }

    private void readIntent() {
        Intent intent = getIntent();
        fromCalculator = intent != null && intent.hasExtra("from");
        galleryKey = intent != null && intent.hasExtra("key") ? intent.getStringExtra("key") : "main";
    }

    private void bindListeners() {
        findViewById(R.id.back).setOnClickListener(this);
        flashLight.setOnClickListener(this);
        cameraExchange.setOnClickListener(this);
        cameraAction.setOnClickListener(this);
        cameraAction.setOnClickListener(this);
        actionType.setOnClickListener(this);
        picturePhoto.setOnClickListener(this);
    }

    private void ensureCameraManager() {
        if (cameraManager == null) {
            cameraManager = CameraManager.getInstance(getApplicationContext());
            cameraManager.setCaptureListener(this);
        }
    }

    /**
     * Shows the icon for the current flash mode. An empty mode (no open camera) or any mode other
     * than on, off or auto leaves the icon unchanged.
     */
    private void updateFlashIcon() {
        ensureCameraManager();
        String flashMode = cameraManager.getFlashMode();
        if (TextUtils.isEmpty(flashMode)) {
            return;
        }
        if (TextUtils.equals(Camera.Parameters.FLASH_MODE_ON, flashMode)) {
            flashLight.setImageResource(R.mipmap.flash_open);
        } else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
            flashLight.setImageResource(R.mipmap.flash_close);
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
            flashLight.setImageResource(R.mipmap.flash_auto);
        } else {
            return;
        }
    }

    /**
     * Cycles off, then on, then auto, then off, skipping modes the camera does not list; on drops
     * to off when auto is missing. Nothing changes without a mode, without a supported list, or
     * when the next mode is not listed. Example: with supported [off, on] and current on, the next
     * mode is off.
     */
    private void toggleFlash() {
        ensureCameraManager();
        String currentFlashMode = cameraManager.getFlashMode();
        List<String> supportedModes = cameraManager.getSupportedFlashModes();
        if (TextUtils.isEmpty(currentFlashMode)) {
            return;
        }
        if (supportedModes == null) {
            return;
        }
        if (TextUtils.equals(Camera.Parameters.FLASH_MODE_OFF, currentFlashMode) && supportedModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
            cameraManager.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            flashLight.setImageResource(R.mipmap.flash_open);
        } else if (Camera.Parameters.FLASH_MODE_ON.equals(currentFlashMode)) {
            if (supportedModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                cameraManager.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                flashLight.setImageResource(R.mipmap.flash_auto);
            } else if (supportedModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                cameraManager.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashLight.setImageResource(R.mipmap.flash_close);
            } else {
                return;
            }
        } else if (Camera.Parameters.FLASH_MODE_AUTO.equals(currentFlashMode)) {
            if (supportedModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                cameraManager.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                flashLight.setImageResource(R.mipmap.flash_close);
            } else {
                return;
            }
        }
    }

    private void playShutterAnimation() {
        // The pivot is the centre, so the preview shrinks evenly toward the middle.
        surfaceView.setPivotX(surfaceView.getWidth() / 2);
        surfaceView.setPivotY(surfaceView.getHeight() / 2);

        ObjectAnimator zoomOutX = ObjectAnimator.ofFloat(surfaceView, View.SCALE_X, 1.0f, 0.95f);
        ObjectAnimator zoomOutY = ObjectAnimator.ofFloat(surfaceView, View.SCALE_Y, 1.0f, 0.95f);

        ObjectAnimator zoomInX = ObjectAnimator.ofFloat(surfaceView, View.SCALE_X, 0.95f, 1.0f);
        ObjectAnimator zoomInY = ObjectAnimator.ofFloat(surfaceView, View.SCALE_Y, 0.95f, 1.0f);
        AnimatorSet animatorSet = new AnimatorSet();
        // After a 100 ms delay the preview shrinks to 95%, then grows back. setDuration(200)
        // applies to every child animation, so each half takes 200 ms and the whole effect lasts
        // 500 ms.
        animatorSet.play(zoomOutX).with(zoomOutY).after(100).before(zoomInX);
        animatorSet.play(zoomInX).with(zoomInY);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(200);

        animatorSet.start();
    }

    protected void initViews() {
        surfaceView = (SurfaceView) findViewById(R.id.mSurfaceView);
        flashLight = (ImageView) findViewById(R.id.mFlashLight);
        videoTimer = (Chronometer) findViewById(R.id.videoTimer);
        cameraExchange = (ImageView) findViewById(R.id.cameraExchange);
        cameraAction = (ImageView) findViewById(R.id.cameraAction);
        actionType = (ImageView) findViewById(R.id.actionType);
        picturePhoto = (ImageView) findViewById(R.id.picturePhoto);
    }

    @Override
    public void onVideoSaved(String path, String videoName) {
        PaymentState.unlocked = true;
        mediaSaved = true;
        // The record's main path is rebuilt from videoName under the SD card's Camera folder.
        // path, the file actually written, is passed separately and used for the thumbnail; width
        // and height are recorded as 0 for videos.
        String mp4Path = AppUtils.getSdCardPath() + "Camera/" + videoName + ".mp4";
        File file = new File(mp4Path);
        Vault vault = new Vault(mp4Path, file.getParentFile().getAbsolutePath(), 0, 0, path, "video", System.currentTimeMillis(), "0", galleryKey);
        // The stored list is cast to ArrayList and the new item inserted at index 0, so index 0 is
        // always the newest; a missing list starts empty.
        ArrayList<Vault> list = (ArrayList) AlbumStore.getInstance(this).get(galleryKey);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(0, vault);
        AlbumStore.getInstance(this).put(galleryKey, list);
        AlbumCache.getInstance().refresh(galleryKey);
        // Only a NullPointerException from the insert is caught, and by then the list and cache
        // have already been updated.
        try {
            App.getDbHelper(CameraActivity.this).insertItem(App.getDatabase(this), "table_vault", vault);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            ThumbnailUtil.loadVideoThumbnail(CameraActivity.this, path, picturePhoto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPhotoSaved(final String path, String pictureName, final int width, final int height) {
        // Runs on every saved photo; a failed file write is not reported here.
        playShutterAnimation();
        PaymentState.unlocked = true;
        String jpgPath = AppUtils.getSdCardPath() + "Camera/" + pictureName + ".jpg";
        File file = new File(jpgPath);
        // width and height come from the manager's picture size, not from the JPEG itself.
        Vault vault = new Vault(jpgPath, file.getParentFile().getAbsolutePath(), width, height, path, "picture", System.currentTimeMillis(), "0", galleryKey);
        ArrayList<Vault> list = (ArrayList) AlbumStore.getInstance(this).get(galleryKey);
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(0, vault);
        AlbumStore.getInstance(this).put(galleryKey, list);
        AlbumCache.getInstance().refresh(galleryKey);
        try {
            App.getDbHelper(this).insertItem(App.getDatabase(this), "table_vault", vault);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        try {
            // place_picture is the placeholder, and any exception from loading is only logged.
            ThumbnailUtil.loadThumbnail(CameraActivity.this, path, picturePhoto, R.mipmap.place_picture);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Makes sure a manager exists, since a click may come after releaseCamera() cleared the
        // field.
        ensureCameraManager();
        switch (v.getId()) {
            case R.id.mFlashLight:
                toggleFlash();
                break;

            case R.id.cameraExchange:
                // Ignored while mediaSaved is set. Only onVideoSaved sets it, and only the start
                // of a stop tap clears it.
                if (mediaSaved) {
                    return;
                }
                cameraManager.switchCamera();
                break;

            case R.id.cameraAction:
                if (isPhotoMode) {
                    cameraManager.takePhoto();
                } else {
                    if (isRecording) {
                        // mediaSaved is cleared before stopRecording(), which calls onVideoSaved
                        // synchronously when a file was kept, so a saved video leaves it true.
                        isRecording = false;
                        mediaSaved = false;
                        cameraAction.setImageResource(R.mipmap.video_pause);
                        cameraManager.stopRecording();
                        videoTimer.stop();
                        // Setting the base to now while the timer is stopped makes it read zero
                        // for the next recording.
                        videoTimer.setBase(SystemClock.elapsedRealtime());
                    } else {
                        isRecording = true;
                        cameraAction.setImageResource(R.mipmap.video_on);
                        cameraManager.startRecording();
                        videoTimer.setBase(SystemClock.elapsedRealtime());
                        videoTimer.start();
                    }
                }
                break;

            case R.id.actionType:
                // The mode cannot change during a recording, so the shutter never tries a photo
                // while the recorder holds the camera.
                if (isRecording) {
                    return;
                }
                if (isPhotoMode) {
                    isPhotoMode = false;
                    videoTimer.setVisibility(View.VISIBLE);
                    cameraAction.setImageResource(R.drawable.btn_video);
                    actionType.setImageResource(R.mipmap.videoicon);
                } else {
                    isPhotoMode = true;
                    videoTimer.setVisibility(View.GONE);
                    cameraAction.setImageResource(R.drawable.btn_photo);
                    actionType.setImageResource(R.mipmap.camera);
                }
                break;
            // Back and the thumbnail both leave the screen, first opening Calculator when the
            // screen was launched with a "from" extra.
            case R.id.back:
                if (fromCalculator) {
                    Intent intent = new Intent(this, Calculator.class);
                    startActivity(intent);
                }
                finish();
                break;
            case R.id.picturePhoto:
                if (fromCalculator) {
                    Intent intent = new Intent(this, Calculator.class);
                    startActivity(intent);
                }
                finish();
                break;
        }
    }


    /**
     * Registered in onCreate. On each broadcast it finishes every activity tracked by App, not
     * only this one.
     */
    BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            App.getInstance().finishAllActivities();
        }
    };
}
