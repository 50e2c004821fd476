// Stand-in for Google Play services (drive.DriveId): names an item of the on-device Drive store by its path
// below the account's root ("" is the root folder). Parcelable, so a picker can hand it back in an Intent.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Has no equals or hashCode, so two ids of the same path compare unequal, unlike Play services'
 * DriveId.
 */
public class DriveId implements Parcelable {
    final String path;

    DriveId(String path) {
        this.path = path;
    }

    DriveId child(String id) {
        return new DriveId(path.isEmpty() ? id : path + "/" + id);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public String toString() {
        return "DriveId:" + path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
