/*
 * Sends and receives server commands as broadcasts. The static send methods put an integer code
 * under "CMD_KEY" on an intent with the andserver receiver action. A registered instance maps each
 * code to a callback on the HttpServerActivity it holds. register() must run before any broadcast
 * can reach onReceive, and unregister() removes the receiver from that same activity.
 */
package com.elravan.gallerylock.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ServerCommandReceiver extends BroadcastReceiver {
    private HttpServerActivity server;

    public ServerCommandReceiver(HttpServerActivity server) {
        this.server = server;
    }

    /**
     * The sender and the IntentFilter in register() must use the same action string, or the
     * broadcast never matches.
     */
    private static void sendCommand(Context context, int command) {
        Intent intent = new Intent("com.yanzhenjie.andserver.receiver");
        intent.putExtra("CMD_KEY", command);
        context.sendBroadcast(intent);
    }

    public static void sendStartCommand(Context context) {
        sendCommand(context, 1);
    }

    public static void sendStopCommand(Context context) {
        sendCommand(context, 2);
    }

    public static void sendRefreshCommand(Context context) {
        sendCommand(context, 3);
    }

    public static void sendResetCommand(Context context) {
        sendCommand(context, 4);
    }

    public void register() {
        IntentFilter filter = new IntentFilter("com.yanzhenjie.andserver.receiver");
        server.registerReceiver(this, filter);
    }

    public void unregister() {
        server.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.yanzhenjie.andserver.receiver".equals(intent.getAction())) {
            // A missing extra reads as 0, which matches no case, so such intents are ignored, as
            // are codes above 4.
            int command = intent.getIntExtra("CMD_KEY", 0);
            switch (command) {
                case 1: {
                    server.onServerStarted();
                    break;
                }
                case 2: {
                    server.onServerAlreadyStarted();
                    break;
                }
                case 3: {
                    server.onServerStopped();
                    break;
                }
                case 4: {
                    server.onServerStopReported();
                    break;
                }
            }
        }
    }
}
