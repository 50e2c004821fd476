/*
 * Streams each entry of a zip in the app's assets into a target folder, creating folders as it
 * goes.
 */
package com.elravan.gallerylock.server.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip from the app's assets into a folder, keeping the entries' sub-folders.
 */
public class AssetUnzipper {

    /**
     * Existing files are replaced only when overwrite is true.
     */
    public static void unzip(Context context, String assetName, String outputDirectory, boolean overwrite) throws IOException {
        File directory = new File(outputDirectory);
        directory.mkdirs();
        ZipInputStream zipInputStream = new ZipInputStream(context.getAssets().open(assetName));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Entry names are treated as paths under directory, so "web/css/a.css" lands in
                // directory/web/css/a.css.
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A skipped entry's unread data is passed over by the next getNextEntry call.
                if (file.exists() && !overwrite) {
                    continue;
                }
                // A zip may list a file without its folder entry, so the parent folder is made
                // here.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one file.
                    while ((count = zipInputStream.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zipInputStream.close();
        }
    }
}
