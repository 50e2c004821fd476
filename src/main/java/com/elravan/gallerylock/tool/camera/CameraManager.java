/*
 * Takes one photo with camera id 1 and saves it as a rotated JPEG in the invaders folder under the
 * SD card path. A caller first calls openCamera with a surface holder, which starts a preview, and
 * then takePicture, which posts the shot to the handler. The picture callback decodes, rotates and
 * writes the image, then releases the camera in its finally block. The singleton holds the only
 * Camera and Context as shared state, so every new photo needs a fresh openCamera call first.
 */
package com.elravan.gallerylock.tool.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elravan.gallerylock.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraManager {
    /**
     * The open camera, or null when none is open; openCamera sets it and releaseCamera clears it.
     */
    private Camera camera;

    private Context context;
    /**
     * Built without a Looper argument, so it binds to the looper of the thread that first calls
     * getInstance, and that thread must have one.
     */
    private Handler handler = new Handler();
    /**
     * MediaScanUtil.addToFolder skips items whose parent folder is named invaders, so photos saved
     * here stay out of the gallery listing.
     */
    public static final String savePath = AppUtils.getSdCardPath()+"invaders";
    private static CameraManager instance = null;

    public static synchronized CameraManager getInstance(){
        if (instance == null){
            instance = new CameraManager();
        }
        return instance;
    }

    private CameraManager(){
    }

    /**
     * Takes one intruder photo with the camera that openCamera() started, on the next loop turn.
     */
    public void takePicture() {
        handler.post(takePictureTask);
    }

    private Runnable takePictureTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Reached when openCamera failed or an earlier shot already released the camera;
                // the request is dropped and no callback follows.
                if (CameraManager.this.camera == null) {
                    return;
                }
                // Only the third (JPEG) callback is given, so processPicture receives compressed
                // bytes rather than raw data.
                CameraManager.this.camera.takePicture(null, null, new PhotoCallback(camera));
            } catch (final RuntimeException e) {
                e.printStackTrace();
            }
        }
    };

    public class PhotoCallback implements Camera.PictureCallback
    {
        public PhotoCallback(Camera camera)
        {

        }

        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            processPicture(data);
        }
    }

    private void saveBitmap(Bitmap bitmap, File photoFile) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(photoFile);
            // The bitmap is recycled right after it is written, so it must not be used again once
            // saveBitmap returns.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            bitmap.recycle();
            fileOutputStream.close();
            Log.i("CameraManager","拍摄成功！");
        } catch (Exception e) {
            Log.e("CameraManager","拍摄失败");
            e.printStackTrace();
        }
    }

    private void processPicture(byte[] data) {
        // A failed capture still frees the camera, so it is not left locked.
        if (data == null) {
            releaseCamera();
            return;
        }

        try {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                Matrix matrix = new Matrix();
                // The rotation is a fixed 270 degrees, whatever the device orientation is when the
                // shot is taken.
                matrix.preRotate(270);
                // 该语句创建一个新的位图，该位图具有质量由输入位图决定的颜色
                Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap
                        .getHeight(), matrix, true);

                File file = new File(savePath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                // File names have one-second resolution, so two shots in the same second share a
                // name, and the later write replaces the earlier file.
                file = new File(savePath, generateFileName());
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                saveBitmap(bmp, file);
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        finally {
            releaseCamera();
        }
    }

    public static String generateFileName() {
        // The quoted word stays literal, giving names of the form invaders_yyyyMMdd_HHmmss.jpg in
        // the device's local time.
        SimpleDateFormat sdf = new SimpleDateFormat("'invaders'_yyyyMMdd_HHmmss");
        Date date = new Date(System.currentTimeMillis());
        String fileName= sdf.format(date) + ".jpg";

        return fileName;
    }

    public Camera openCamera(Context context,SurfaceHolder holder) {
        // On Android 6.0 and later, returns null without the runtime CAMERA permission and leaves
        // any camera that is already open untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        try {
            if (camera != null) {
                // Camera.open fails while a camera is still held, so the previous instance is
                // freed first.
                releaseCamera();
            }
            this.context = context;
            // Open throws a RuntimeException when id 1 does not exist or is busy; the catch below
            // turns that into a null return.
            this.camera = Camera.open(1);

            try {
                // A failed surface attach is only logged, and startPreview still runs.
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
            camera.startPreview();
        } catch (RuntimeException e) {
            // A camera that opened but could not start its preview is released, not kept locked.
            releaseCamera();
            this.camera = null;
        }
        return this.camera;
    }

    /**
     * If stopPreview or release throws, the error is logged and the field keeps its value; the
     * context is cleared in every case.
     */
    public void releaseCamera() {
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        context = null;
    }

}
