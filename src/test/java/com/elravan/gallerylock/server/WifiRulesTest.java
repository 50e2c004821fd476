/*
 * Robolectric tests of the rules the Wi-Fi transfer screen and server keep. A path nobody stored
 * must give 404, and an upload with no file must give 400 and leave the vault table empty. Turning
 * the switch on is blocked first when no Wi-Fi is connected and then by an unpaid trial's tip, and
 * CoreService is never started in either case. The tip's positive button leads to AdvancedActivity
 * instead.
 */
package com.elravan.gallerylock.server;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.elravan.gallerylock.AdvancedActivity;
import com.elravan.gallerylock.App;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric simulates views, dialogs, the main looper and recorded intents on the JVM; the
 * server and screen helpers used below come from WifiHost.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiRulesTest extends WifiHost {

    @Test
    public void anUnknownFileIs404() throws Exception {
        startFromScreen();
        // The name carries the prefix of hidden vault files, but no file by it is made in this
        // test, so the server must answer 404 rather than a page or an error.
        assertEquals(404, get("/!!!Calculator_file!!!_missing").getResponseCode());
    }

    @Test
    public void anUploadWithoutAFileIsRefused() throws Exception {
        startFromScreen();
        // What a browser sends when no file was chosen: an empty part with an empty name.
        HttpURLConnection response = upload("main", "", new byte[0]);
        assertEquals(400, response.getResponseCode());
        // A refused upload must write nothing: the vault table stays empty.
        assertTrue(App.getDbHelper(app).getAllItems(App.getDatabase(app), "table_vault").isEmpty());
    }

    @Test
    public void startIsGatedByWifiAndTheTrial() throws Exception {
        HttpServerActivity activity = openScreen();
        // No Wi-Fi has been connected yet, so the click must end at the noWifiConnected dialog.
        activity.findViewById(R.id.operateSwitch).performClick();
        AlertDialog noWifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noWifiConnected), shadowOf(noWifi).getMessage().toString());
        assertNoServiceStarted();

        // Unpaid, ten days after the trial began.
        AppUtils.saveSetting(app, "countDown", System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);
        // countDown now lies 864,000,000 ms (10 × 24 × 60 × 60 × 1000) in the past; with Wi-Fi
        // connected on a fresh screen, only the trial gate is left to stop the start.
        connectWifi("HomeNet");
        activity = openScreen();
        activity.findViewById(R.id.operateSwitch).performClick();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog would still return the no-Wi-Fi dialog if nothing new showed, so
        // the tip must be a different dialog and must be on screen.
        assertTrue(tip != noWifi && tip.isShowing());
        assertNoServiceStarted();

        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the click queued on the main thread, so an activity start that was posted
        // rather than made at once is still seen below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent upgrade = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvancedActivity.class.getName(), upgrade.getComponent().getClassName());
        assertEquals("tag", upgrade.getStringExtra("TAG"));
    }

    /**
     * Drains every service start recorded on the application and fails if any targets CoreService;
     * the queue is consumed, so a second call sees only starts made since the first.
     */
    private void assertNoServiceStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(intent.getComponent().getClassName().equals(CoreService.class.getName()));
        }
    }
}
