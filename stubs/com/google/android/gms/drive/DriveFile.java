// Stand-in for Google Play services (drive.DriveFile): a file of the on-device Drive store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveFile extends DriveResource {
    public static final int MODE_READ_ONLY = 268435456;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    /** Opens the file's bytes for reading (DriveContents.getInputStream). */
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        // The mode and listener are ignored, so no progress is reported, unlike Play services'
        // download callbacks.
        Status status = DriveStore.check(client);
        File file = null;
        if (status.isSuccess()) {
            file = DriveStore.fileOf(client, driveId);
            if (!file.isFile()) {
                status = new Status(8, "no file " + driveId);
            }
        }
        return DriveApi.contentsResult(status, file == null ? null : new DriveContents(file));
    }
}
