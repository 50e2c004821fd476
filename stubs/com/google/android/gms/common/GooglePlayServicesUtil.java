// Stand-in for Google Play services (common.GooglePlayServicesUtil): an error dialog naming the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Ignores requestCode, which Play services uses to launch its repair action from the
        // dialog.
        return new AlertDialog.Builder(activity)
                .setMessage("Google services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
