/*
 * Two open methods return a Camera or null, and the query methods report the facing of the camera
 * last opened through the source, which is how the caller chooses how to rotate captures.
 */
package com.elravan.gallerylock.camera;

import android.hardware.Camera;

/**
 * Opens the back or front camera for CameraManager and tells which one is open.
 */
public interface CameraSource {
    /**
     * Returns null when the device has no back camera or it cannot be opened.
     */
    Camera openBackCamera();

    Camera openFrontCamera();

    boolean isFrontCamera();

    boolean isBackCamera();

    /**
     * Picks the JPEG rotation: 90 for the back camera, 270 for the front one.
     */
    boolean isBackFacing();
}
