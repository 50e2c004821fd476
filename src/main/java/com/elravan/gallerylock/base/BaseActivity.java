/*
 * Connects to Google Drive on an account the user picks and passes connection events to
 * overridable hooks, as a base for activities. chooseAccount lists the device's com.google
 * accounts in a dialog and stores the pick in account. connectDrive then builds and connects a
 * fresh GoogleApiClient and shows a progress dialog. The client's callbacks forward to
 * handleConnected, handleConnectionSuspended and handleConnectionFailed, which do nothing here.
 * Lifecycle methods forward to Analytics and register a receiver for the close-system-dialogs
 * broadcast; onDestroy removes the receiver, the client and any dialog.
 */
package com.elravan.gallerylock.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.client.Analytics;
import com.elravan.gallerylock.App;
import com.elravan.gallerylock.dialog.AccountSelectDialog;
import com.elravan.gallerylock.fragment.VaultFragment;
import com.elravan.tool.gallerylock.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {

    protected VaultFragment vaultFragment;
    /**
     * Registered in onCreate and unregistered in onDestroy; each CLOSE_SYSTEM_DIALOGS broadcast is
     * handed to the App singleton.
     */
    BroadcastReceiver closeDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            App.getInstance().onCloseSystemDialogs();
        }
    };

    /**
     * Starts true and is only ever cleared, by callbacks d and g below; nothing in this class sets
     * it back to true.
     */
    protected boolean connectionAllowed = true;
    /**
     * Of these overrides, only b reaches subclasses, and always with true; a just defers to the
     * superclass.
     */
    private com.android.client.SessionCallback sessionCallback = new com.android.client.SessionCallback() {

        @Override
        public void a() {
            super.a();
        }

        @Override
        public void b() {
            super.b();
            BaseActivity.this.onClientStateChanged(true);
        }

        @Override
        public void d() {
            super.d();
            BaseActivity.this.connectionAllowed = false;
        }

        @Override
        public void g() {
            super.g();
            BaseActivity.this.connectionAllowed = false;
        }
    };
    /**
     * Set only from the account dialog in chooseAccount; connectDrive reads its name, so it must
     * be non-null before that call.
     */
    protected Account account = null;
    protected GoogleApiClient googleApiClient;
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Log.d("BaseActivity", "onConnected bundle=" + bundle);
            BaseActivity.this.handleConnected(bundle);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d("BaseActivity", "onConnectionSuspended cause=" + cause);
            BaseActivity.this.handleConnectionSuspended(cause);
        }
    };
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.d("BaseActivity", "onConnectionFailed");
            BaseActivity.this.handleConnectionFailed(connectionResult);
        }
    };
    /**
     * hideProgress dismisses this dialog and clears the field, so a second hideProgress call does
     * nothing.
     */
    protected ProgressDialog progressDialog;

    protected void handleConnected(Bundle bundle) {
    }

    protected void handleConnectionFailed(ConnectionResult connectionResult) {
    }

    protected void showProgress(String title, String message) {
        this.progressDialog = ProgressDialog.show(this, title, message);
    }

    protected void onClientStateChanged(boolean allowed) {
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void handleConnectionSuspended(int cause) {
    }

    protected abstract void initContent();

    /**
     * Unchecked cast: the caller's target type decides T, so a mismatched view type surfaces as a
     * ClassCastException at the caller's assignment.
     */
    protected <T extends View> T findView(int findId) {
        return (T) findViewById(findId);
    }

    protected void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = null;
    }

    /**
     * Any existing client is disconnected and dropped first, so only one client is live. If
     * account is null, the exception from account.name is caught and printed, which leaves
     * googleApiClient null and shows no progress dialog.
     */
    protected void connectDrive() {
        try {
            if (this.googleApiClient != null) {
                try {
                    this.googleApiClient.disconnect();
                    this.googleApiClient = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.googleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).setAccountName(this.account.name).addScope(Drive.SCOPE_FILE).addConnectionCallbacks(this.connectionCallbacks).addOnConnectionFailedListener(this.connectionFailedListener).build();
            this.googleApiClient.connect();
            // The dialog stays up until hideProgress is called by a subclass or by onDestroy.
            showProgress("", getString(R.string.connecting));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void chooseAccount() {
        Account[] accounts = AccountManager.get(this).getAccounts();
        ArrayList<Account> googleAccounts = new ArrayList<>();
        for (Account candidate : accounts) {
            // The type is lower-cased before comparing, so a mixed-case type still counts as a
            // Google account.
            if (TextUtils.equals(candidate.type.toLowerCase(), "com.google")) {
                googleAccounts.add(candidate);
            }
        }
        // The dialog is shown even when the list is empty; picking an account stores it and starts
        // connectDrive.
        new AccountSelectDialog(this).setAccounts(googleAccounts).setLayout(R.layout.layout_account_select).setOnAccountSelectedListener(new AccountSelectDialog.OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(Account account) {
                BaseActivity.this.account = account;
                BaseActivity.this.connectDrive();
            }
        }).show();
    }

    /**
     * Reconnects the existing client with its current account; does nothing if no client was built
     * or disconnectDrive has cleared it.
     */
    public void reconnect() {
        try {
            if (googleApiClient != null) googleApiClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(this);
        registerReceiver(this.closeDialogReceiver, new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
    }

    @Override
    protected void onDestroy() {
        Analytics.onDestroy();
        unregisterReceiver(this.closeDialogReceiver);
        // The client and the dialog are released before super.onDestroy, so neither outlives the
        // activity.
        disconnectDrive();
        hideProgress();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Analytics.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Analytics.onResume(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.onStop();
    }

    /**
     * After this call, reconnect does nothing until connectDrive builds a new client.
     */
    public void disconnectDrive() {
        try {
            if (googleApiClient != null) {
                googleApiClient.disconnect();
                googleApiClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
