/*
 * getFilePath builds a destination under the vault folder on external storage, creating the folder
 * if needed and returning "" on failure. writeImage decodes a captured JPEG, rotates it by the
 * given degrees and writes it out again as JPEG.
 */
package com.elravan.gallerylock.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.elravan.gallerylock.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Places camera captures in the vault folder. Every reader opens these files as they are, so the
 * photo is written as a plain JPEG.
 */
public class EncryptedFileWriter {

    /**
     * Returns the path in the vault folder, or "" when there is no SD card or the folder cannot
     * be made.
     */
    public String getFilePath(String name) {
        String sdCardPath = AppUtils.getSdCardPath();
        if (sdCardPath == null) {
            return "";
        }
        // The path is built by plain concatenation, so the SD card path must end with a separator,
        // e.g. "/sdcard/" gives "/sdcard/picture/.safeBox/".
        File dir = new File(sdCardPath + "picture/.safeBox/");
        // mkdirs also creates missing parent folders; when the folder already exists, no creation
        // is attempted.
        if (!dir.exists() && !dir.mkdirs()) {
            return "";
        }
        return sdCardPath + "picture/.safeBox/" + name;
    }

    public void writeImage(byte[] jpeg, File out, int degrees) throws IOException {
        // The whole frame is decoded, rotated with a Matrix and re-encoded; filtering smooths the
        // rotated pixels. E.g. degrees 90 turns a 4000x3000 frame into 3000x4000.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        FileOutputStream outputStream = new FileOutputStream(out);
        try {
            // Quality 90 of 100. Any existing file at out is overwritten, and the stream is closed
            // even if compress throws.
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        } finally {
            outputStream.close();
        }
    }
}
