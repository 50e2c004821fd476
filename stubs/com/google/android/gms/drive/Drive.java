// Stand-in for Google Play services (drive.Drive). Drive here is a folder on the device: every account has
// its own tree under the app's files dir (drive/<account name>/), holding real files, folders and metadata.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api<Void> API = new Api<>("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();
}
