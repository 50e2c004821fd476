// Stand-in for Google Play services (drive.OpenFileActivityBuilder): an IntentSender that opens the stand-in
// Drive file picker (OpenFileActivity) for the client's account.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
    public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

    OpenFileActivityBuilder() {
    }

    /**
     * Has no connected-client check or MIME filter, unlike the Play services builder.
     */
    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent(client.getContext(), OpenFileActivity.class)
                .putExtra(OpenFileActivity.EXTRA_ACCOUNT_NAME, client.getAccountName());
        return PendingIntent.getActivity(client.getContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }
}
