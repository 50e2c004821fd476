// Stand-in for Google Play services (drive.Metadata): an item's metadata, read from its ".meta" file.
package com.google.android.gms.drive;

import java.util.Properties;

public class Metadata {
    private final DriveId driveId;
    private final Properties properties;

    Metadata(DriveId driveId, Properties properties) {
        this.driveId = driveId;
        this.properties = properties;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return properties.getProperty("title");
    }

    public String getDescription() {
        return properties.getProperty("description");
    }

    public String getMimeType() {
        return properties.getProperty("mimeType");
    }

    public boolean isFolder() {
        return DriveStore.FOLDER_MIME_TYPE.equals(getMimeType());
    }
}
