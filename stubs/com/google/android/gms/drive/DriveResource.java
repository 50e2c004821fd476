// Stand-in for Google Play services (drive.DriveResource): a file or folder of the on-device Drive store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public abstract class DriveResource {

    public interface MetadataResult extends Result {
        Metadata getMetadata();
    }

    final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        // Reads the metadata on the calling thread before returning, unlike Play services, whose
        // getMetadata queues the request and delivers its result later.
        Status status = DriveStore.check(client);
        Metadata metadata = null;
        if (status.isSuccess()) {
            try {
                metadata = DriveStore.read(driveId, DriveStore.fileOf(client, driveId));
            } catch (Exception e) {
                status = new Status(8, e.toString());
            }
        }
        final Status resultStatus = status;
        final Metadata resultMetadata = metadata;
        return new PendingResult<MetadataResult>(new MetadataResult() {
            @Override
            public Metadata getMetadata() {
                return resultMetadata;
            }

            @Override
            public Status getStatus() {
                return resultStatus;
            }
        });
    }
}
