/*
 * Wraps Google Sign-In behind a singleton that holds one GoogleApiClient. signIn tears down any
 * previous client, builds a new one that the given activity auto-manages, and starts the sign-in
 * screen with request code 9001. The activity's onActivityResult must turn the returned data into
 * a GoogleSignInResult and pass it to handleSignInResult, which reports the email and photo URL,
 * or a failure, through LoginCallback. signOut works only after signIn has created a client, and
 * afterwards it disconnects and drops that client.
 */
package com.elravan.gallerylock.tool.login;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.elravan.tool.gallerylock.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

/**
 * Google登录工具类(单例,不适宜多开,整个APP中,同一时间只能有一个APP的页面执行登录操作)
 */
public class GoogleLoginUtil {
    /**
     * Set by each signIn and cleared by signOut; it stays null if building the client throws.
     */
    private GoogleApiClient apiClient = null;
    public static GoogleLoginUtil instance = null;

    private GoogleLoginUtil() {
    }

    public static GoogleLoginUtil getInstance() {
        if (instance == null) {
            synchronized (GoogleLoginUtil.class) {
                if (instance == null) {
                    instance = new GoogleLoginUtil();
                }
            }
        }
        return instance;
    }

    /**
     * 登录google，需要使用Activity的onActivityResult来接收结果
     */
    public void signIn(final FragmentActivity activity) {
        try {
            // enableAutoManage throws when the activity already auto-manages a client with the
            // same id, so the old client stops auto-management before a new one is built.
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    apiClient.stopAutoManage(activity);
                    apiClient.disconnect();
                }
                apiClient = null;
            }
            Log.e("GoogleLoginUtil","login=");
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .build();
            apiClient = new GoogleApiClient.Builder(activity)
                    .enableAutoManage(activity, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            // An unresolvable error has occurred and Google APIs (including Sign-In) will not
                            // be available.
                            Log.e("GoogleLoginUtil", "登陆失败");
                            // Runs only for connection failures; a cancelled or refused sign-in
                            // arrives instead through handleSignInResult.
                            Toast.makeText(activity, activity.getString(R.string.connectFailed), Toast.LENGTH_LONG).show();
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
            // The activity's onActivityResult must match this request code to pick up the result.
            activity.startActivityForResult(signInIntent, 9001/*RC_SIGN_IN*/);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 处理登录的结果（处理回调结果需要自己处理）
     * @param result 登录结果
     * @param callback 回调对象
     */
    public void handleSignInResult(GoogleSignInResult result, LoginCallback callback){
        // Without a callback there is no one to report to, so the result is ignored.
        if (callback == null){
            return;
        }

        if (result == null){
            if (callback != null){
                callback.onFailure();
            }
            return;
        }

        if (result.isSuccess()) {
            // Signed in successfully, show authenticated UI.
            GoogleSignInAccount acct = result.getSignInAccount();
            if (callback != null){
                // The email is present because signIn asked for it with requestEmail.
                callback.onSuccess(acct.getEmail(), acct.getPhotoUrl());
            }
        } else {
            // Signed out, show unauthenticated UI.
            if (callback != null){
                callback.onFailure();
            }
        }
    }
    /**
     * 注销google帐户
     */
    public void signOut(final FragmentActivity activity) {
        try {
            Log.e("GoogleLoginUtil","signOut=");
            if(apiClient==null){
                return;
            }
            Log.e("GoogleLoginUtil","signOut= =====");
            // The request runs asynchronously, and its status only reaches the log.
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    logStatus((Status) result);
                }

                private void logStatus(Status status) {
                    Log.e("GoogleLoginUtil", "signOut status=" + status);
                }
            });
            // Runs right after the sign-out request is issued, without waiting for its result.
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    apiClient.stopAutoManage(activity);
                    apiClient.disconnect();
                }
                apiClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 登录的回调接口
     */
    public interface LoginCallback{
        /**
         * 登录成功（返回邮箱）
         * @param email 邮箱
         * @param photoUrl 头像地址
         */
        void onSuccess(String email, Uri photoUrl);

        /**
         * 登录失败调用
         */
        void onFailure();
    }
}
