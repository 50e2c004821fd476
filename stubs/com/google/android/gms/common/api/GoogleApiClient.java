// Stand-in for Google Play services (common.api.GoogleApiClient). connect() answers on the main thread after
// it returns: a client with Drive.API connects when it has an account name, otherwise it fails with
// SIGN_IN_REQUIRED; a sign-in client (enableAutoManage) counts as connected from build() on.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.Drive;

import java.util.ArrayList;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final ArrayList<Api<?>> apis;
    private final String accountName;
    private final ArrayList<ConnectionCallbacks> connectionCallbacks;
    private final ArrayList<OnConnectionFailedListener> failedListeners;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        accountName = builder.accountName;
        connectionCallbacks = builder.connectionCallbacks;
        failedListeners = builder.failedListeners;
        connected = builder.autoManage;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (apis.contains(Drive.API) && TextUtils.isEmpty(accountName)) {
                    connected = false;
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                    }
                    return;
                }
                connected = true;
                for (ConnectionCallbacks callback : connectionCallbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Does nothing, unlike Play services, which stops managing the client and disconnects it, so
     * the client stays connected here.
     */
    public void stopAutoManage(FragmentActivity activity) {
    }

    public Context getContext() {
        return context;
    }

    /** Stand-in only: the account whose Drive folder the drive stand-in uses. */
    public String getAccountName() {
        return accountName;
    }

    public static final class Builder {
        private final Context context;
        private final ArrayList<Api<?>> apis = new ArrayList<>();
        private String accountName;
        private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private boolean autoManage;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        /**
         * The options are dropped, unlike Play services, which hands them to the API.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        /**
         * The scope is dropped, so no consent is ever asked for, unlike Play services.
         */
        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        /**
         * The activity's lifecycle is ignored, so nothing connects or disconnects on its start and
         * stop, as Play services would.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            autoManage = true;
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
