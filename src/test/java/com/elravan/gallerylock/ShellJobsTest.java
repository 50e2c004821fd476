/*
 * Drives the calculator shell and the vault screens end to end under Robolectric, one user task
 * per test. Before each test, freshVault drops the database handle, the helper singleton and the
 * held code, and grants the runtime permissions. Tests then build activities, press their views
 * and follow the screens each one starts through next(). next() pops each started intent from the
 * shadow's queue. The static helpers calculator, type, storeCode, storedCode, assertCodeOpens and
 * pad are also used by ShellRulesTest, so changing them changes both classes. Time moves only
 * through idle and frames, which advance the main looper's clock.
 */
package com.elravan.gallerylock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.client.Analytics;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.server.FindNewPhotosService;
import com.elravan.gallerylock.tool.PasswordHolder;
import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each task of the calculator shell, run from the launcher (Calculator) or the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * Indexed by digit value, so the order must run from 0 to 9: '7' - '0' is 7 and picks
     * num_seven.
     */
    private static final int[] DIGITS = {R.id.num_zero, R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_four,
            R.id.num_five, R.id.num_six, R.id.num_seven, R.id.num_eight, R.id.num_nine};
    /**
     * An operator's index here picks the view id at the same index of KEY_IDS, so both must be
     * edited together. A character that is neither a digit nor in KEYS gives index -1 and makes
     * type throw ArrayIndexOutOfBoundsException.
     */
    private static final String KEYS = "+-×÷%.=±<";
    private static final int[] KEY_IDS = {R.id.plus_btn, R.id.subtract_btn, R.id.multiply_btn, R.id.divide_btn,
            R.id.percent_btn, R.id.dot_btn, R.id.equal_btn, R.id.delete_btn, R.id.ac_btn};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test so no open database, helper instance or held first entry carries over
     * from an earlier test. The camera, storage and account permissions are granted up front.
     */
    @Before
    public void freshVault() {
        App.closeDatabase();
        VaultDatabaseHelper.instance = null;
        PasswordHolder.password = null;
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Builds a Calculator through create, start and resume with the given intent; null gives the
     * plain launcher start.
     */
    static Calculator calculator(Intent intent) {
        return Robolectric.buildActivity(Calculator.class, intent).setup().get();
    }

    /** Presses calculator keys: digits, the operators of KEYS, "<" for the backspace key. */
    static void type(Activity calculator, String keys) {
        for (char key : keys.toCharArray()) {
            // Digits index DIGITS by their value; any other key is looked up by its position in
            // KEYS, e.g. '×' sits at 2 and presses multiply_btn.
            int id = Character.isDigit(key) ? DIGITS[key - '0'] : KEY_IDS[KEYS.indexOf(key)];
            calculator.findViewById(id).performClick();
        }
    }

    /**
     * Creates table_password before inserting, so the insert also works on a database that has
     * never held a code.
     */
    static void storeCode(Context context, String code) {
        SQLiteDatabase db = App.getDatabase(context);
        App.getDbHelper(context).createPasswordTable(db, "table_password");
        App.getDbHelper(context).insertPassword(db, "table_password", code);
    }

    /**
     * Returns the row as the helper reads it; the tests expect "" once a code has been deleted.
     */
    static String storedCode(Context context) {
        return App.getDbHelper(context).getPassword(App.getDatabase(context), "table_password");
    }

    /** The code is stored hashed, not as typed, and opens the vault from the calculator. */
    static void assertCodeOpens(String code) {
        // An equal value would mean the code was kept exactly as typed.
        assertNotEquals(code, storedCode(RuntimeEnvironment.getApplication()));
        Calculator calculator = calculator(null);
        type(calculator, code);
        assertEquals(SplashActivity.class.getName(), next(calculator));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each start is seen once and a
     * second call gives null unless another start follows. Explicit intents report their class
     * name, implicit ones their action.
     */
    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Stores 2580 first so MainActivity opens on a vault that already has a code.
     */
    private MainActivity vault() {
        storeCode(app, "2580");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The drawer row of layout_side that shows this text. */
    private static View row(MainActivity main, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches only the drawer container by visible text and uses the first match; a text that
        // is not there throws IndexOutOfBoundsException on get(0). When the text view has no click
        // listener of its own, its parent row receives the click.
        main.findViewById(R.id.navigationViewContainer).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        return view.hasOnClickListeners() ? view : (View) view.getParent();
    }

    /**
     * Presses the positive button of the newest AlertDialog, then idles zero seconds so tasks
     * already due on the main looper run before the next assertion.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void idle(long seconds) {
        // Advances the main looper's clock by this many seconds and runs every task that falls
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void firstStartStoresTheCodeTypedTwiceThenOpensSplash() {
        // With no stored code the setup layout shows and typed digits become the code. The first
        // four digits prompt for a second entry; a matching second entry opens the splash and
        // finishes the calculator.
        Calculator calculator = calculator(null);
        assertEquals(View.VISIBLE, calculator.findViewById(R.id.layoutPassword).getVisibility());
        type(calculator, "1234");
        assertEquals(app.getString(R.string.enterPwdAgain), toast());
        type(calculator, "1234");
        assertEquals(SplashActivity.class.getName(), next(calculator));
        assertTrue(calculator.isFinishing());
        assertCodeOpens("1234");
    }

    @Test
    public void storedCodeUnlocksAndAnythingElseIsArithmetic() {
        storeCode(app, "2580");
        Calculator calculator = calculator(null);
        assertEquals(View.GONE, calculator.findViewById(R.id.layoutPassword).getVisibility());
        // With a code stored the keys are arithmetic: 12 + 3 shows 15, and a wrong four-digit run
        // opens nothing.
        type(calculator, "12+3=");
        assertEquals("15", ((TextView) calculator.findViewById(R.id.result_text)).getText().toString());
        type(calculator, "1111");
        assertNull(next(calculator));
        // The stored code still opens the splash when typed after the '<' presses that follow the
        // earlier input.
        type(calculator, "<<<<2580");
        assertEquals(SplashActivity.class.getName(), next(calculator));
    }

    @Test
    public void drawerSettingReplacesTheCode() {
        MainActivity main = vault();
        // The Change password row starts an intent that, fed back into a Calculator, shows the
        // setup layout again.
        row(main, "Change password").performClick();
        Intent reset = shadowOf(main).getNextStartedActivity();
        Calculator calculator = calculator(reset);
        assertEquals(View.VISIBLE, calculator.findViewById(R.id.layoutPassword).getVisibility());
        type(calculator, "1357");
        type(calculator, "1357");
        // Unlike the first start, a code change opens no screen; the calculator only finishes.
        assertNull(next(calculator));
        assertTrue(calculator.isFinishing());
        assertCodeOpens("1357");
    }

    @Test
    public void googleAccountOfTheVaultUnlocks() {
        storeCode(app, "2580");
        AppUtils.saveSetting(app, "accountEmail", "owner@example.com");
        Calculator calculator = calculator(null);
        // Three sign-in answers in turn: cancelled, a different account, then the account saved as
        // accountEmail. Only the last opens the splash.
        String[] answers = {null, "stranger@example.com", "owner@example.com"};
        for (String email : answers) {
            // A long press on the percent key starts the sign-in for a result with request code
            // 9001.
            calculator.findViewById(R.id.percent_btn).performLongClick();
            ShadowActivity.IntentForResult signIn = shadowOf(calculator).getNextStartedActivityForResult();
            assertEquals(9001, signIn.requestCode);
            // The for-result start is also queued as a plain start; popping it here leaves next()
            // below to see only what the result opens.
            shadowOf(calculator).getNextStartedActivity();
            // A null answer arrives as RESULT_CANCELED with no data; the others arrive as
            // RESULT_OK with the account in the email extra.
            shadowOf(calculator).receiveResult(signIn.intent, email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    email == null ? null : new Intent().putExtra("email", email));
            if (email == null) {
                assertEquals(app.getString(R.string.loginFailed), toast());
            }
            assertEquals(answers[2].equals(email) ? SplashActivity.class.getName() : null, next(calculator));
        }
    }

    @Test
    public void homeOrRecentsFinishesEveryTrackedScreen() {
        storeCode(app, "2580");
        Calculator calculator = calculator(null);
        type(calculator, "2580");
        // Each screen is built from the intent the previous one started, so the calculator, splash
        // and vault chain is the one the app produces.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                shadowOf(calculator).getNextStartedActivity()).setup().get();
        splash.findViewById(R.id.layoutCancel).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // The premium screen is built on its own, outside that chain, and must be finished as
        // well.
        AdvancedActivity premium = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
        // ACTION_CLOSE_SYSTEM_DIALOGS is the broadcast Android sends on Home or Recents. One
        // second of idling lets it reach its receivers and lets whatever they post run.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle(1);
        assertTrue(main.isFinishing());
        assertTrue(premium.isFinishing());
        // A calculator built afterwards still hides the setup layout, so finishing the screens
        // leaves the stored code in place.
        assertEquals(View.GONE, calculator(null).findViewById(R.id.layoutPassword).getVisibility());
    }

    @Test
    public void lockScreenSetsChecksAndDeletesTheCode() {
        // With no stored code, LockActivity takes the same code twice to set it and then finishes.
        LockActivity lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        pad(lock, "4321");
        pad(lock, "4321");
        assertNotEquals("4321", storedCode(app));
        assertTrue(lock.isFinishing());
        // A second lock screen checks the code: a wrong one toasts wrongPwd and keeps the screen
        // open, and the right one finishes it.
        lock = Robolectric.buildActivity(LockActivity.class).setup().get();
        pad(lock, "9999");
        assertEquals(app.getString(R.string.wrongPwd), toast());
        assertFalse(lock.isFinishing());
        pad(lock, "4321");
        assertTrue(lock.isFinishing());
        // With the reset extra set to true, the right code deletes the stored one, so storedCode
        // then reads "".
        lock = Robolectric.buildActivity(LockActivity.class, new Intent().putExtra("reset", true)).setup().get();
        pad(lock, "4321");
        assertEquals(app.getString(R.string.resetPwdSuccess), toast());
        assertEquals("", storedCode(app));
    }

    static void pad(Activity lock, String code) {
        for (char digit : code.toCharArray()) {
            // Each digit key in lockContainer carries its digit as a String tag. findViewWithTag
            // returns null for a tag it cannot find, so a non-digit character throws
            // NullPointerException here.
            lock.findViewById(R.id.lockContainer).findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    @Test
    public void splashAnimatesUntilTheJumpAndSkipGoesStraightToTheVault() {
        // Frames wait for the clock, so the animations run frame by frame as time passes.
        ShadowChoreographer.setPaused(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // frames(3000) runs 188 steps of 16 ms, 3008 ms, which is enough for the animations and
        // the timed jump to MainActivity.
        frames(3000);
        assertNotNull(splash.findViewById(R.id.loadingProgress).getAnimation());
        assertEquals(MainActivity.class.getName(), next(splash));
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Skip is tapped while the subtitle still slides in.
        frames(500);
        splash.findViewById(R.id.layoutCancel).performClick();
        // Skipping clears the progress animation and opens the vault at once.
        assertNull(splash.findViewById(R.id.loadingProgress).getAnimation());
        assertEquals(MainActivity.class.getName(), next(splash));
        // Three more seconds start nothing, so the skip also cancels the pending timed jump.
        frames(3000);
        assertNull(next(splash));
        // A turn of the phone destroys the screen while the subtitle slides in: it opens nothing.
        ActivityController<SplashActivity> turned = Robolectric.buildActivity(SplashActivity.class).setup();
        frames(500);
        turned.pause().stop().destroy();
        frames(3000);
        assertNull(next(turned.get()));
    }

    private static void frames(long millis) {
        // Steps in 16 ms frames so each choreographer frame gets its own turn. The loop rounds up
        // to whole frames: 500 gives 32 steps, 512 ms.
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void backInTheVaultAsksToLeave() {
        MainActivity main = vault();
        // Back in the vault starts ExitActivity. Its No button finishes only itself; its Yes
        // button finishes the vault too.
        main.onBackPressed();
        Intent ask = shadowOf(main).getNextStartedActivity();
        ExitActivity exit = Robolectric.buildActivity(ExitActivity.class, ask).setup().get();
        exit.findViewById(R.id.exitNo).performClick();
        assertTrue(exit.isFinishing());
        assertFalse(main.isFinishing());
        // A fresh ExitActivity is built from the same intent to try the Yes path.
        exit = Robolectric.buildActivity(ExitActivity.class, ask).setup().get();
        exit.findViewById(R.id.exitYes).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void updatePromptOnlyForANewerRemoteVersion() {
        // A first calculator with no remote version set shows no AlertDialog.
        calculator(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Sets a remote version of 99. The finally block removes it so the value cannot reach
        // later tests, even when an assertion fails.
        Analytics.getConfig().putInt("version", 99);
        try {
            Calculator calculator = calculator(null);
            // Confirming the prompt opens a store link whose data ends in id= followed by this
            // app's package.
            confirm();
            assertTrue(shadowOf(calculator).getNextStartedActivity().getDataString().endsWith("id=" + app.getPackageName()));
        } finally {
            Analytics.getConfig().remove("version");
        }
    }

    @Test
    public void praiseOnTheSecondVaultStartThenTheStoreLink() {
        // The first vault start shows no praise dialog and the second one does; confirming it
        // stores praise as true.
        vault();
        assertFalse(praiseShown());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(praiseShown());
        confirm();
        assertTrue((Boolean) AppUtils.getSetting(app, "praise", false));
        // Rate us opens the same kind of store link.
        row(main, "Rate us").performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().endsWith("id=" + app.getPackageName()));
    }

    private boolean praiseShown() {
        // True only when the newest AlertDialog exists and carries the praise title, so any other
        // dialog shown last does not count.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && app.getString(R.string.praiseTitle).equals(shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void redeemRefusesEveryCode() {
        MainActivity main = vault();
        row(main, "Redeem code").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Counts toasts from here: one for the empty entry and one for the typed code, hence
        // toasts + 2.
        int toasts = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.redeemConfirm).performClick();
        assertEquals(app.getString(R.string.errorRedemptionCode), toast());
        ((EditText) dialog.findViewById(R.id.redeemCode)).setText("VIP-2024-GOLD");
        dialog.findViewById(R.id.redeemConfirm).performClick();
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        // Neither attempt marks the app as paid.
        assertFalse(PaymentState.isPaid(main));
    }

    @Test
    public void premiumFromTheDrawerAndTheTrialTipStaysUnpaid() {
        MainActivity main = vault();
        row(main, "Premium").performClick();
        AdvancedActivity premium = Robolectric.buildActivity(AdvancedActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The upgrade button alone leaves the app unpaid.
        premium.findViewById(R.id.upgrade).performClick();
        assertFalse(PaymentState.isPaid(main));
        // Backdates the invader trial by 9 days (777,600,000 ms), past its 7 days, so the switch
        // leads to the purchase tip instead of turning on.
        AppUtils.saveSetting(app, "invaderTryTime", System.currentTimeMillis() - 9 * 24 * 3600 * 1000L);
        InvaderActivity invaders = Robolectric.buildActivity(InvaderActivity.class).setup().get();
        invaders.findViewById(R.id.invaderSwitchKey).performClick();
        confirm();
        // After the confirmation, the tip opens AdvancedActivity with TAG set to tag, and the
        // invader setting stays off.
        Intent tip = shadowOf(invaders).getNextStartedActivity();
        assertEquals(AdvancedActivity.class.getName(), tip.getComponent().getClassName());
        assertEquals("tag", tip.getStringExtra("TAG"));
        assertFalse((Boolean) AppUtils.getSetting(app, "invader", false));
    }

    @Test
    public void drawerSharesMailsAndSwitchesFollowTheSettings() {
        MainActivity main = vault();
        row(main, "Share").performClick();
        // Share starts a chooser; the shared text sits in its EXTRA_INTENT and ends with the store
        // link.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + app.getPackageName()));
        row(main, "Contact us").performClick();
        // Contact us opens a mailto link.
        assertEquals("mailto:support@vault.example", shadowOf(main).getNextStartedActivity().getDataString());
        row(main, "Mute videos").performClick();
        row(main, "Delete originals").performClick();
        // Each switch row turns its setting from on to off. Reading with a default of true shows
        // that false was actually written.
        assertFalse((Boolean) AppUtils.getSetting(app, "video_mute", true));
        assertFalse((Boolean) AppUtils.getSetting(app, "delete_origin", true));
        ImageView mute = (ImageView) main.findViewById(R.id.setting_mute);
        assertEquals(R.mipmap.switch_close, shadowOf(mute.getDrawable()).getCreatedFromResId());
        // A fresh MainActivity still shows the delete switch closed, so the icon follows the
        // stored setting.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView delete = (ImageView) main.findViewById(R.id.setting_delete);
        assertEquals(R.mipmap.switch_close, shadowOf(delete.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void appStartSeedsTheScanDateAndStartsTheNewPhotosScan() {
        // No activity is launched here: starting the application alone must seed the last-scan
        // date and start FindNewPhotosService.
        assertFalse(((String) AppUtils.getSetting(app, "find_new_images_last_time_date", "")).isEmpty());
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(FindNewPhotosService.class.getName(), scan.getComponent().getClassName());
    }

    @Test
    public void aLaterScansNotificationCarriesItsOwnNewPhotos() throws Exception {
        // The VaultHost media provider is registered under the authority media and serves the
        // gallery rows the scan reads.
        VaultHost.MediaProvider media = Robolectric.setupContentProvider(VaultHost.MediaProvider.class, "media");
        for (String photo : new String[]{"/sdcard/DCIM/a.jpg", "/sdcard/DCIM/b.jpg"}) {
            media.rows.add(new String[]{"images", photo});
            // Resetting the scan date to "0" before each scan means the second scan finds both
            // rows, not only the newest one.
            AppUtils.saveSetting(app, "find_new_images_last_time_date", "0");
            FindNewPhotosService scan = Robolectric.buildService(FindNewPhotosService.class).create().get();
            // Polls up to 300 times 100 ms, 30 s in all, until the service stops itself. The loop
            // only waits, so the scan has to finish on its own thread.
            for (int i = 0; i < 300 && !shadowOf(scan).isStoppedBySelf(); i++) {
                Thread.sleep(100);
            }
        }
        // Both scans notify under id 1, so the manager holds the second notification. Its content
        // intent opens Calculator with a new_image_list of 2.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Calculator.class.getName(), open.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) open.getSerializableExtra("new_image_list")).size());
    }
}
