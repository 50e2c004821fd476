/*
 * Copies, moves and deletes files in storage and keeps the MediaStore index in step. copyFile is
 * the core: it copies in 1024-byte chunks, reports progress to a listener and to ProgressNotifier,
 * and stops when AppUtils says continuing is no longer allowed. moveFile, moveFileAndUnindex and
 * copyFileDirect wrap it, differing only in whether the destination may be redirected, whether the
 * source is deleted, and whether the destination is scanned or the source's index rows are
 * removed. Media scans go through MediaScanner.
 */
package com.elravan.gallerylock.tool.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;
import android.util.Log;

import com.elravan.gallerylock.tool.event.ProgressNotifier;
import com.elravan.gallerylock.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * 文件操作助手类
 */
public class FileOperation {
    public static FileOperation instance = null;

    private FileOperation() {
    }

    public static FileOperation getInstance() {
        if (instance == null) {
            synchronized (FileOperation.class) {
                if (instance == null) {
                    instance = new FileOperation();
                }
            }
        }
        return instance;
    }

    public void deleteFile(Context context, String path) {
        File file = new File(path);
        // Index rows are removed only after the file itself is deleted. Both the image table and
        // the video table are tried, because the file's type is not known here.
        boolean isDel = file.delete();
        if (isDel) {
            removeImageRecord(context, path);
            removeVideoRecord(context, path);
        }
    }

    public void scanFiles(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScanner.getInstance().scanFiles(context, paths, mimeTypes, listener);
    }

    public void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null for a directory it cannot read; that directory and its
            // children are then left in place.
            if (children == null) {
                return;
            }

            for (File child : children) {
                deleteRecursively(child);
            }
        }
        else {
            file.delete();
        }

        // After the loop the directory is empty, so this delete removes it. For a plain file it
        // repeats the earlier delete and returns false.
        file.delete();
    }


    public boolean moveFile(Context context, String srcFilePath, String destFilePath, int baseProgress,
                            int taskId, String taskTitle, VaultService.ProgressListener listener) {
        // Passing false lets copyFile redirect a destination outside the SD card path into
        // Restore.
        boolean isSuccess = copyFile(srcFilePath, destFilePath, false, listener, baseProgress, taskId, taskTitle);
        if (isSuccess) {
            File srcFile = new File(srcFilePath);
            deleteRecursively(srcFile);
            Log.e("FileOperation", "srcFile:" + srcFilePath);
            // Scanning makes the media index pick up the new file.
            scanFiles(context, new String[]{destFilePath}, null, null);
            return true;
        }

        return false;
    }

    public boolean moveFileAndUnindex(Context context, String srcFilePath,
                                      String destFilePath, VaultService.ProgressListener listener, int baseProgress, int taskId, String taskTitle) {
        // The destination is kept as given and is not scanned, and the source's index rows are
        // removed, so the moved file drops out of the gallery index.
        boolean isSuccess = copyFile(srcFilePath, destFilePath, true, listener, baseProgress, taskId, taskTitle);
        if (isSuccess) {
            File srcFile = new File(srcFilePath);
            deleteRecursively(srcFile);
            removeImageRecord(context, srcFilePath);
            removeVideoRecord(context, srcFilePath);
            return true;
        }
        return false;
    }

    /**
     * 复制文件到指定路径
     *
     * @param filePath 老文件的路径
     * @param newPath  新文件的路径
     */
    public boolean copyFileDirect(Context context, String filePath, String newPath, VaultService.ProgressListener listener,
                                  int baseProgress, int taskId, String taskTitle) {
        boolean isSuccess = copyFile(filePath, newPath, true, listener, baseProgress, taskId, taskTitle);
        if (isSuccess) {
            return true;
        }
        return false;
    }

    /**
     * 复制文件
     *
     * @param filePath 老文件的路径
     * @param newPath  新文件的路径
     */
    public boolean copyFile(String filePath, String newPath, boolean isFullPath, VaultService.ProgressListener listener, int baseProgress, int taskId, String taskTitle) {
        int byteread = 0;
        FileOutputStream fs = null;
        FileInputStream inStream = null;
        try {
            File newFile = new File(newPath);
            // With isFullPath false, a destination outside the SD card path keeps only its file
            // name and goes into Restore/, whose name is appended directly after getSdCardPath().
            if (!isFullPath && !newPath.startsWith(AppUtils.getSdCardPath())) {
                newPath = AppUtils.getSdCardPath() + "Restore/" + newFile.getName();
                newFile = new File(newPath);
            }

            if (!newFile.getParentFile().exists()) {
                newFile.getParentFile().mkdirs();
            }

            // createNewFile returns false for an existing file; the stream opened next then
            // truncates it.
            newFile.createNewFile();
            fs = new FileOutputStream(newFile);
            inStream = new FileInputStream(new File(filePath));
            byte[] buffer = new byte[1024];
            // The integer division happens before widening to double. For example, 20,480
            // available bytes give 20 chunks of 1024 bytes; a file under 1024 bytes counts as one.
            double allTimes = Math.max(1, inStream.available() / buffer.length);

            int times = 0;
            int delta = 1;
            if (allTimes > 10) {
                // Reports about ten times per file. For example, 20,480 bytes give 20 chunks and
                // delta 2, so reports come at chunks 2, 4 through 20, showing baseProgress plus
                // 0.1 through plus 1.0. Files of ten chunks or fewer report every chunk.
                delta = ((int) ((double) inStream.available() / (double) buffer.length)) / 10;
            }

            while ((byteread = inStream.read(buffer)) > 0) {
                // The user cancelled (MainActivity clears the flag): the part written is removed.
                if (!AppUtils.isContinueAllowed()) {
                    newFile.delete();
                    return false;
                }
                fs.write(buffer, 0, byteread);
                times++;
                if (times % delta == 0 && listener != null) {
                    // Locale.US keeps a dot as the decimal separator, so parseDouble can read the
                    // two-decimal string back.
                    listener.onProgress(Double.parseDouble(String.format(Locale.US, "%.2f", baseProgress + ((double) times / allTimes))));
                    ProgressNotifier.getInstance().notifyProgress(
                            taskId,
                            Double.parseDouble(String.format(Locale.US, "%.2f", baseProgress + ((double) times / allTimes))),
                            taskTitle);
                }
            }

            inStream.close();
            fs.close();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any I/O error makes the copy return false; the finally block closes whichever
            // streams were opened.
            return false;
        } finally {
            try {
                if (inStream != null) inStream.close();
                if (fs != null) fs.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeImageRecord(Context context, String path) {
        // Deletes rows whose _data column equals the exact path string; nothing happens when no
        // row matches.
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                "_data=?", new String[]{path});
    }

    public void removeVideoRecord(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                "_data=?", new String[]{path});
    }

}
