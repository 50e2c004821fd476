// Stand-in for Google Play services (drive.DriveFolder): a directory of the on-device Drive store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;

public class DriveFolder extends DriveResource {

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    /**
     * Has no getDriveFile, unlike Play services, so createFile never returns the new file's id.
     */
    public interface DriveFileResult extends Result {
    }

    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    /** On failure the buffer is empty, never null. */
    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        Status status = DriveStore.check(client);
        ArrayList<Metadata> children = new ArrayList<>();
        if (status.isSuccess()) {
            try {
                children = DriveStore.children(driveId, DriveStore.fileOf(client, driveId));
            } catch (Exception e) {
                status = new Status(8, e.toString());
            }
        }
        final Status resultStatus = status;
        final MetadataBuffer buffer = new MetadataBuffer(children);
        return new PendingResult<DriveApi.MetadataBufferResult>(new DriveApi.MetadataBufferResult() {
            @Override
            public MetadataBuffer getMetadataBuffer() {
                return buffer;
            }

            @Override
            public Status getStatus() {
                return resultStatus;
            }
        });
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        Status status = DriveStore.check(client);
        DriveId created = null;
        if (status.isSuccess()) {
            try {
                created = DriveStore.create(client, driveId, changeSet, null);
            } catch (Exception e) {
                status = new Status(8, e.toString());
            }
        }
        final Status resultStatus = status;
        final DriveFolder folder = created == null ? null : new DriveFolder(created);
        return new PendingResult<DriveFolderResult>(new DriveFolderResult() {
            @Override
            public DriveFolder getDriveFolder() {
                return folder;
            }

            @Override
            public Status getStatus() {
                return resultStatus;
            }
        });
    }

    /** Stores the contents (written through DriveContents.getOutputStream) as a new file of this folder. */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        Status status = DriveStore.check(client);
        if (status.isSuccess()) {
            try {
                DriveStore.create(client, driveId, changeSet, contents.file);
            } catch (Exception e) {
                status = new Status(8, e.toString());
            }
        }
        final Status resultStatus = status;
        return new PendingResult<DriveFileResult>(new DriveFileResult() {
            @Override
            public Status getStatus() {
                return resultStatus;
            }
        });
    }
}
