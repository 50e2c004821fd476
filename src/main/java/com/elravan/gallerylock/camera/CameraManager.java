/*
 * Wraps the legacy android.hardware.Camera and MediaRecorder behind one process-wide instance,
 * held by a WeakReference, so a new instance is built once the old one has been collected.
 * openCamera stores the surface holder and opens the back camera. applyParameters then sets JPEG
 * output, picture and preview sizes matched to the screen's aspect ratio, the focus mode and a 90
 * degree orientation. The sizes are chosen once per opened camera and cleared by releaseCamera.
 * takePhoto, startRecording and stopRecording write to paths from EncryptedFileWriter and report
 * each kept file to the single CaptureListener. The camera field is read by the UI thread and by
 * the one-shot autofocus thread.
 */
package com.elravan.gallerylock.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elravan.gallerylock.util.DisplayUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 拍照和录像
 */
public class CameraManager {
    /**
     * Weak, so the manager can be collected; a caller holding no strong reference may get a fresh
     * instance with no camera open.
     */
    private static WeakReference<CameraManager> instance = null;

    private Context context = null;
    private CameraSource cameraSource = null;
    private Camera camera = null;
    private SurfaceHolder surfaceHolder = null;
    /**
     * Screen size in pixels, read from DisplayUtils at construction and used only for the
     * aspect-ratio and exact-match checks in size selection.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Set by takePhoto() and cleared in pictureCallback after saving, so taps during a capture are
     * ignored.
     */
    private boolean isCapturing = false;
    private CaptureListener captureListener = null;
    /**
     * Cached until releaseCamera(); null means the next applyParameters() chooses a size again.
     */
    private Camera.Size pictureSize = null;
    private Camera.Size previewSize = null;
    private MediaRecorder mediaRecorder = null;
    /**
     * Set by startRecording(). It is set to null when prepare, start or stop fails, and a null
     * value stops onVideoSaved from being called.
     */
    private String videoPath;
    private String videoName;
    
    /**
     * onPhotoSaved gets the written path, the generated base name and the dimensions after the
     * quarter turn; onVideoSaved gets the recorder's output path and base name.
     */
    public interface CaptureListener {
        void onPhotoSaved(String jpgPath, String pictureName, int width, int height);
        void onVideoSaved(String mp4Path, String videoName);
    }
    
    private CameraManager(Context context) {
        this.context = context;
        screenWidth = DisplayUtils.getScreenWidth(context);
        screenHeight = DisplayUtils.getScreenHeight(context);
        cameraSource = new DefaultCameraSource();
    }
    
    /**
     * Synchronized, so concurrent first calls share one instance; the Context of the call that
     * builds the instance is kept.
     */
    public synchronized static CameraManager getInstance(Context context) {
        if (instance == null || instance.get() == null) {
            instance = new WeakReference<>(new CameraManager(context));
        }
        return instance.get();
    }
    
    /**
     * 设置拍摄方向
     */
    private void applyRotation(Camera.Parameters parameters, Camera camera) {
        // From FROYO on, the display is rotated through reflection; before FROYO, only the JPEG
        // rotation parameter is set.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.FROYO) {
            setDisplayOrientation(camera, 90);
        } else {
            parameters.setRotation(90);
        }
    }
    
    private void setDisplayOrientation(Camera camera, int angle) {
        Method method;
        try {
            // Reflection finds the public method by name, and any failure is only logged.
            method = camera.getClass().getMethod("setDisplayOrientation", new Class[]{int.class});
            if (method != null) {
                method.invoke(camera, new Object[]{angle});
            }
        } catch (Exception e) {
            Log.e("Came_e", "图像出错");
        }
    }
    
    /**
     * Used after a camera switch: it reattaches the stored holder and reapplies the parameters,
     * which chooses new sizes because releaseCamera() cleared them.
     */
    private void restartPreview() {
        try {
            if (camera != null) {
                camera.setPreviewDisplay(surfaceHolder);
                applyParameters();
                camera.startPreview();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    private void ensurePictureSize() {
        if (pictureSize != null) {
            return;
        }
        pictureSize = choosePictureSize();
    }
    
    private void ensurePreviewSize() {
        if (previewSize != null) {
            return;
        }
        previewSize = choosePreviewSize();
    }
    
    /**
     * 选择最合适的图像大小
     */
    private Camera.Size choosePictureSize() {
        // Returns null without a camera, so applyParameters() leaves the picture size unset.
        if (camera == null) {
            return null;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> supportedSizes = parameters.getSupportedPictureSizes();
        
        StringBuilder builder = new StringBuilder();
        for (Camera.Size size : supportedSizes) {
            builder.append(size.width);
            builder.append('x');
            builder.append(size.height);
            builder.append(" ");
        }
        
        Camera.Size maxSize = parameters.getPictureSize();
        List<Camera.Size> pickedSizes = new ArrayList<>(supportedSizes);
        // Sorted by pixel count, largest first.
        Collections.sort(pickedSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                int i = lhs.height * lhs.width;
                int j = rhs.height * rhs.width;
                if (j < i) {
                    return -1;
                }
                if (j > i) {
                    return 1;
                }
                return 0;
            }
        });
        
        // Keeps sizes whose short-side to long-side ratio is within 0.15 of the screen's
        // width-to-height ratio. Example: on a 1080x1920 screen the target is 0.5625; 4000x3000
        // gives 0.75 and is dropped, while 1920x1080 gives 0.5625 and stays.
        double ratio = (double)screenWidth / screenHeight;
        for (Iterator<Camera.Size> iterator = pickedSizes.iterator(); iterator.hasNext(); ) {
            Camera.Size size = iterator.next();
            int width = size.width;
            int height = size.height;
            if (width > height) {
                width = height;
                height = size.width;
            }
            double xishu = (double)width / (double)height;
            if (Math.abs(xishu - ratio) > 0.15D) {
                iterator.remove();
            }
        }
        
        if (pickedSizes.isEmpty()) {
            return maxSize;
        } else {
            // Picks the second-largest match when there are at least two, otherwise the only
            // match; with no match it falls back to the camera's current picture size.
            return pickedSizes.get(pickedSizes.size() < 2 ? 0 : 1);
        }
    }
    
    /**
     * 选择最合适的预览大小
     */
    private Camera.Size choosePreviewSize() {
        if (camera == null) {
            return null;
        }
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size maxPreviewSize = parameters.getPreviewSize();
        List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
        // A camera that lists no preview sizes keeps its current one.
        if (supportedSizes == null) {
            return maxPreviewSize;
        }
        List<Camera.Size> pickedSizes = new ArrayList<>(supportedSizes);
        Collections.sort(pickedSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                int i = lhs.height * lhs.width;
                int j = rhs.height * rhs.width;
                if (j < i) {
                    return -1;
                }
                if (j > i) {
                    return 1;
                }
                return 0;
            }
        });

        StringBuilder builder = new StringBuilder();
        for (Camera.Size size : pickedSizes) {
            builder.append(size.width);
            builder.append('x');
            builder.append(size.height);
            builder.append(' ');
        }

        double ratio = (double)screenWidth / screenHeight;
        for (Iterator<Camera.Size> iterator = pickedSizes.iterator(); iterator.hasNext(); ) {
            Camera.Size size = iterator.next();
            int width = size.width;
            int height = size.height;
            int pixelCount = width * height;
            // Drops sizes under 153,600 pixels (480x320).
            if (pixelCount < (480 * 320)) {
                iterator.remove();
                continue;
            }
            
            int xWidth = width > height ? height : width;
            int xHeight = width > height ? width : height;
            double xishu = (double)xWidth / (double)xHeight;
            if (Math.abs(xishu - ratio) > 0.15D) {
                iterator.remove();
                continue;
            }
            // An exact match to the screen, after the sides are put in portrait order, returns at
            // once; otherwise the largest surviving size is used. Example: on 1080x1920, a listed
            // 1920x1080 wins even when larger sizes of similar ratio pass.
            if (xWidth == screenWidth && xHeight == screenHeight) {
                return size;
            }
        }
        
        if (pickedSizes.isEmpty()) {
            return maxPreviewSize;
        } else {
            return pickedSizes.get(0);
        }
    }
    
    /**
     * Opens the back camera. It returns null when no camera opened or the preview display could
     * not be set. The holder is stored first so applyParameters() and restartPreview() can use it.
     */
    public Camera openCamera(SurfaceHolder holder) {
        this.surfaceHolder = holder;
        camera = cameraSource.openBackCamera();
        if (camera == null) {
            return null;
        }
        try {
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            applyParameters();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return camera;
    }
    
    /**
     * 切换摄像头
     */
    public void switchCamera() {
        if (camera == null) {
            return;
        }
        // Releasing first frees the device and clears the cached sizes, so sizes are chosen again
        // for the other camera; a failed open leaves camera null, and restartPreview() then does
        // nothing.
        if (cameraSource.isFrontCamera()) {
            releaseCamera();
            camera = cameraSource.openBackCamera();
        } else if (cameraSource.isBackCamera()) {
            releaseCamera();
            camera = cameraSource.openFrontCamera();
        } else {
            return;
        }
        restartPreview();
    }
    
    public void setCaptureListener(CaptureListener listener) {
        this.captureListener = listener;
    }
    
    /**
     * 设置闪光灯模式
     */
    public void setFlashMode(String flashMode) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            return;
        }
        // toggleFlash() checks the supported list before it calls this.
        parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }
    
    /**
     * 获取闪光灯模式
     */
    public String getFlashMode() {
        // Returns null when no camera is open or when reading the parameters throws a
        // RuntimeException; the callers treat null as empty and make no change.
        try {
            if (camera == null) {
                return null;
            }
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                return parameters.getFlashMode();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * 获取支持的闪光灯模式
     */
    public List<String> getSupportedFlashModes() {
        if (camera == null) {
            return null;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters != null) {
            return parameters.getSupportedFlashModes();
        }
        return null;
    }
    
    /**
     * 设置相机参数
     */
    public void applyParameters() {
        // Needs both an open camera and a stored holder, so it does nothing before openCamera().
        if (camera == null) {
            return;
        }
        if (surfaceHolder == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPictureFormat(ImageFormat.JPEG);
            // JPEG quality 90 is set through the raw parameter key.
            parameters.set("jpeg-quality", 90);

            ensurePictureSize();
            ensurePreviewSize();

            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
            }

            // Continuous-picture focus from ICE_CREAM_SANDWICH on, plain auto focus before it.
            String autoFocusName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO;
            parameters.setFocusMode(autoFocusName);
            
            applyRotation(parameters, camera);
            camera.setParameters(parameters);
            // Starts the preview and cancels any pending autofocus. Any exception, for instance
            // from setParameters, is only logged.
            camera.startPreview();
            camera.cancelAutoFocus();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * 拍照回调
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            // A null buffer returns before anything is written.
            if (bytes == null) {
                return;
            }
            String path = "";
            String pictureName = "";
            try {
                try {
                    EncryptedFileWriter writer = new EncryptedFileWriter();
                    // The name is made unique by the current time in milliseconds, and the same
                    // base name is passed on to the listener.
                    pictureName = "!!!Calculator_file!!!_" + System.currentTimeMillis() + "_picture";
                    path = writer.getFilePath(pictureName);
                    if (TextUtils.isEmpty(path)) {
                        throw new IOException("No vault folder for " + pictureName);
                    }
                    // The rotation is 90 degrees for the back-facing camera and 270 degrees
                    // otherwise.
                    writer.writeImage(bytes, new File(path), (cameraSource.isBackFacing() ? 90 : 270));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Nothing was saved, so the listener is not told of a photo.
                    path = null;
                }

                // The JPEG is the picture size turned a quarter, so its width is that size's height.
                if (captureListener != null && pictureSize != null && path != null) {
                    captureListener.onPhotoSaved(path, pictureName, pictureSize.height, pictureSize.width);
                }

                // The preview stops after a capture, so it is restarted before isCapturing is
                // cleared for the next tap.
                if (CameraManager.this.camera != null) {
                    CameraManager.this.camera.startPreview();
                }
                isCapturing = false;
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * 拍照
     */
    public void takePhoto() {
        try {
            // Ignores the call while a capture is pending or no camera is open. isCapturing is set
            // before takePicture, so a second tap cannot start another capture.
            if (isCapturing) {
                return;
            }
            if (camera == null) {
                return;
            }
            isCapturing = true;
            camera.takePicture(null, null, pictureCallback);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 进行自动对焦
     */
    public void scheduleAutoFocus() {
        // Waits one second on a new thread, then starts autofocus if a camera is open; a
        // successful focus reapplies all parameters.
        Thread focusThread = new Thread() {
            public void run() {
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (camera == null) {
                    return;
                }
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    public void onAutoFocus(boolean success, Camera camera) {
                        if (success) {
                            applyParameters();
                        }
                    }
                });
            }
        };
        focusThread.start();
    }
    
    /**
     * 销毁相机
     */
    public void releaseCamera() {
        // Does nothing to the camera when none is open, but always clears both cached sizes so the
        // next applyParameters() chooses them again.
        try {
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pictureSize = null;
        previewSize = null;
    }
    
    /**
     * 开始录像
     */
    public void startRecording() {
        if (camera == null) {
            return;
        }
        try {
            // The camera is unlocked so MediaRecorder.setCamera can use it; stopRecording() locks
            // it again.
            camera.unlock();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        // Tags the output with a 90 degree rotation, matching the portrait preview.
        mediaRecorder.setOrientationHint(90);
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            // The audio and video sources are set before setProfile, and a failure among these
            // calls is only logged.
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        EncryptedFileWriter writer = new EncryptedFileWriter();
        videoName = "!!!Calculator_file!!!_" + System.currentTimeMillis() + "_video";
        // The output path comes from EncryptedFileWriter, using the same naming scheme as photos
        // with a _video suffix.
        videoPath = writer.getFilePath(videoName);
        mediaRecorder.setOutputFile(videoPath);
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
        
        try {
            // prepare() must succeed before start(); after a failure in either, stopRecording()
            // reports no video.
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            videoPath = null;
        }
    }
    
    /**
     * 停止录像
     */
    public void stopRecording() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
                // stop() throws when no valid video was recorded: no video is reported.
                videoPath = null;
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }

        // Locked after the recorder is done with the camera, which leaves it unlocked.
        try {
            if (camera != null) {
                camera.lock();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        // Reports only when both a path and a name remain. A failed start or stop leaves videoPath
        // null, so nothing is reported; otherwise onVideoSaved runs synchronously on the caller's
        // thread.
        if (captureListener != null && !TextUtils.isEmpty(videoPath) && !TextUtils.isEmpty(videoName)) {
            captureListener.onVideoSaved(videoPath, videoName);
        }
    }
}
