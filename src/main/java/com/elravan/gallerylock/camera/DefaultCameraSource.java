/*
 * Walks camera ids from 0 upward and opens the first one whose facing matches. It records that
 * facing in openFacing so that the query methods can answer later.
 */
package com.elravan.gallerylock.camera;

import android.hardware.Camera;

/**
 * Opens the first camera of the wanted facing. Neither facing is reported when the last open
 * failed.
 */
public class DefaultCameraSource implements CameraSource {
    /**
     * -1 matches neither CAMERA_FACING_BACK nor CAMERA_FACING_FRONT, so before any open both
     * queries are false.
     */
    private int openFacing = -1;

    @Override
    public Camera openBackCamera() {
        return openFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    @Override
    public Camera openFrontCamera() {
        return openFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private Camera openFacing(int facing) {
        // Reset first, so a failed or fruitless search never leaves the previous camera's facing
        // in place.
        openFacing = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                // Only the first matching id is tried; if it fails to open, null is returned
                // without trying a later camera of the same facing.
                try {
                    Camera camera = Camera.open(id);
                    openFacing = facing;
                    return camera;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isFrontCamera() {
        return openFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackCamera() {
        return openFacing == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public boolean isBackFacing() {
        // The same as isBackCamera here, so it is also false when no camera is open.
        return isBackCamera();
    }
}
