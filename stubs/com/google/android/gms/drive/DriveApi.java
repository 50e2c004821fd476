// Stand-in for Google Play services (drive.DriveApi) over the on-device Drive store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class DriveApi {

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    DriveApi() {
    }

    /**
     * The client is ignored in this stub, so every call gets a folder with an empty id, while Play
     * services gives the root folder of the client's signed-in account.
     */
    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(""));
    }

    /** New, empty contents in a temporary file; DriveFolder.createFile moves them into the store. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        Status status = DriveStore.check(client);
        DriveContents contents = null;
        if (status.isSuccess()) {
            try {
                contents = new DriveContents(File.createTempFile("drive", ".contents", client.getContext().getCacheDir()));
            } catch (Exception e) {
                status = new Status(8, e.toString());
            }
        }
        return contentsResult(status, contents);
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    static PendingResult<DriveContentsResult> contentsResult(final Status status, final DriveContents contents) {
        return new PendingResult<DriveContentsResult>(new DriveContentsResult() {
            @Override
            public DriveContents getDriveContents() {
                return contents;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }
}
