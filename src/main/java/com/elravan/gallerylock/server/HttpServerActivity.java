/*
 * Screen that lets the user start and stop the CoreService web server and shows the address to
 * open from the same Wi-Fi network. Commands go to CoreService as start intents carrying the
 * isShouldStop extra. The public onServer methods switch the connect view between its loading,
 * success and error states and track serverRunning. A ServerCommandReceiver is registered for the
 * activity's lifetime, and destroying the screen always sends a stop command. An unpaid user whose
 * remaining trial days are out of range sees TipDialog instead of a server start.
 */
package com.elravan.gallerylock.server;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.b.b.a.NetUtils;
import com.elravan.gallerylock.AdvancedActivity;
import com.elravan.gallerylock.App;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.dialog.TipDialog;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.server.view.ConnectView;
import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.tool.event.EventManager;
import com.elravan.tool.gallerylock.R;

public class HttpServerActivity extends BaseActivity implements View.OnClickListener, EventManager.Listener {
    private ConnectView connectView;
    private TextView wifiNameView;
    private TextView pathView;
    private TextView operateSwitch;
    private TextView tryTipText;
    private LinearLayout tryTipLayout;
    private LinearLayout progressLayout;
    private ProgressBar progressBar;

    /**
     * Set by the onServer callbacks; it decides whether the switch stops or starts the server.
     */
    private boolean serverRunning = false;
    /**
     * Set by updateTryTip. When true, startServer shows TipDialog instead of sending commands.
     */
    private boolean tipRequired = false;

    private ServerCommandReceiver serverController;

    /**
     * CoreService reads the extra: true shuts the server down, and false calls its restartServer.
     */
    private void sendServiceCommand(boolean isShouldStop) {
        Intent intent = new Intent(this, CoreService.class);
        intent.putExtra("isShouldStop", isShouldStop);
        startService(intent);
    }

    /**
     * Paid users have the tip hidden. Otherwise the text shows the remaining days, forced to 0
     * when AppUtils.isOutOfRange is true, and that same condition blocks server start.
     */
    private void updateTryTip() {
        if (PaymentState.isPaid(this)) {
            tipRequired = false;
            tryTipLayout.setVisibility(View.GONE);
        } else {
            int remainingDays = AppUtils.getRemainingDays(this);
            tipRequired = AppUtils.isOutOfRange(remainingDays);

            if (tipRequired)
                remainingDays = 0;
            tryTipText.setText(getString(R.string.tryTip, remainingDays));
        }
    }

    private void bindListeners() {
        operateSwitch.setOnClickListener(this);
    }

    public void onBack(View view) {
        finish();
    }

    private boolean isWifiConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // Any exception, or a missing Wi-Fi NetworkInfo, counts as not connected.
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                return networkInfo.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showServerAddress() {
        String ip = NetUtils.getLocalIPAddress();
        String address = "";
        if (!TextUtils.isEmpty(ip)) {
            address = "http://" + ip + ":8880/";
        }
        pathView.setText(address);
        wifiNameView.setText(getWifiSsid());
        operateSwitch.setVisibility(View.GONE);
    }

    @SuppressLint("WifiManagerLeak")
    private String getWifiSsid() {
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            return wifiInfo.getSSID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void onBackPressed() {
        // Sets the shared PaymentState.unlocked flag before the normal back handling finishes the
        // activity.
        PaymentState.unlocked = true;
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.operateSwitch:
                if (serverRunning) {
                    stopServer();
                } else {
                    // Starting requires Wi-Fi, since the address shown is the local network IP.
                    // Without Wi-Fi only a dialog appears.
                    if (isWifiConnected()) {
                        startServer();
                    } else {
                        new AlertDialog.Builder(this).setMessage(R.string.noWifiConnected).setPositiveButton(R.string.sure, null).create().show();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void startServer() {
        if (tipRequired) {
            new TipDialog(this).show().setListener(new TipDialog.TipDialogListener() {
                @Override
                public void onConfirm() {
                    onTip(null);
                }
            });
            return;
        }

        // Stop is sent before start, and CoreService handles the two intents in that order. Any
        // server still running is therefore shut down by the first intent before the second
        // reaches restartServer.
        connectView.startLoading();
        sendServiceCommand(true);
        sendServiceCommand(false);
        // The switch stays hidden until onServerStopped or onServerStopReported makes it visible
        // again.
        operateSwitch.setVisibility(View.GONE);
    }

    public void stopServer() {
        // The view shows the error state at once; serverRunning changes only when a stop callback
        // arrives.
        connectView.showError();
        sendServiceCommand(true);
        operateSwitch.setVisibility(View.GONE);
    }

    @Override
    protected void initContent() {
        connectView = (ConnectView) findView(R.id.connectView);
        // Starts in the error state until a start callback reports success.
        connectView.showError();

        wifiNameView = (TextView) findView(R.id.wifiName);
        pathView = (TextView) findView(R.id.path);

        tryTipText = (TextView) findView(R.id.tryTipText);
        tryTipLayout = (LinearLayout) findView(R.id.layoutTryTip);

        progressLayout = (LinearLayout) findView(R.id.layoutProgress);
        progressBar = (ProgressBar) findView(R.id.my_progress);

        operateSwitch = (TextView) findView(R.id.operateSwitch);

        // Trial state is computed once here. onResume can only hide the tip after payment; it does
        // not recount days.
        updateTryTip();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server);
        App.getInstance().addActivity(this);

        EventManager.getInstance().register(this);

        serverController = new ServerCommandReceiver(this);
        // Registered before the views are set up and unregistered in onDestroy.
        serverController.register();

        initContent();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);

        EventManager.getInstance().unregister(this);

        super.onDestroy();
        serverController.unregister();
        // A stop command is sent on every destroy, so leaving this screen shuts the server down.
        sendServiceCommand(true);
        connectView.stopLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PaymentState.isPaid(this)) {
            tipRequired = false;
            tryTipLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the same UI update as onServerStarted: success view, address and Wi-Fi name, and the
     * running flag set.
     */
    public void onServerAlreadyStarted() {
        Log.e("TEST", "serverHasStarted");
        connectView.showSuccess();
        showServerAddress();
        serverRunning = true;
        operateSwitch.setVisibility(View.GONE);
    }

    public void onServerStarted() {
        Log.e("TEST", "serverStart");
        connectView.showSuccess();
        showServerAddress();
        serverRunning = true;
        operateSwitch.setVisibility(View.GONE);
    }

    public void onServerStopped() {
        Log.e("TEST", "serverStop");
        pathView.setText("");
        connectView.showError();
        serverRunning = false;
        operateSwitch.setVisibility(View.VISIBLE);
    }

    /**
     * Does the same as onServerStopped.
     */
    public void onServerStopReported() {
        Log.e("TEST", "serverStop");
        pathView.setText("");
        connectView.showError();
        serverRunning = false;
        operateSwitch.setVisibility(View.VISIBLE);
    }

    /**
     * Called with a null view from the TipDialog confirm handler, so it must not use view.
     */
    public void onTip(View view) {
        startActivity(new Intent(this, AdvancedActivity.class).putExtra("TAG", "tag"));
    }
}
