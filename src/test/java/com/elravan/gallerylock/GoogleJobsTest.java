/*
 * Robolectric tests for Google account sign-in, Drive backup of vault albums and restore from
 * Drive into the main album, each reached from MainActivity's drawer. openVault resets the
 * database and AlbumStore singletons and creates a password and an empty table_vault. vaultItem
 * then adds rows with hidden copies, and startVault opens MainActivity and idles. Drive content is
 * checked by walking the app's files directory, where each item sits beside a .meta properties
 * file holding its title and description. Accounts are chosen through AccountSelectDialog, and
 * picker screens answer with their first list row.
 */
package com.elravan.gallerylock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elravan.gallerylock.adapter.DriveAdapter;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.dialog.AccountSelectDialog;
import com.elravan.gallerylock.googleDrive.GoogleDriveDataListActivity;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.drive.OpenFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google sign-in, Drive backup and Drive restore, reached from the vault's drawer. */
@RunWith(RobolectricTestRunner.class)
public class GoogleJobsTest {
    private static final String EMAIL = "owner@gmail.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before
    public void openVault() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Closes the database, clears the helper singleton and, through reflection, AlbumStore's
        // private static instance, so that no test sees albums cached by an earlier one.
        App.closeDatabase();
        VaultDatabaseHelper.instance = null;
        Field store = AlbumStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        // The password table, with code 2580, and an empty vault table are created through the
        // helper before any screen starts.
        SQLiteDatabase db = App.getDatabase(app);
        App.getDbHelper(app).createPasswordTable(db, "table_password");
        App.getDbHelper(app).insertPassword(db, "table_password", "2580");
        App.getDbHelper(app).createVaultTable(db, "table_vault");
        // The vault was opened before: its one-time scan of the vault folder is done.
        AppUtils.saveSetting(app, "recovery", 2);
    }

    /** The host's part: a Google account on the device. */
    private void addAccount() {
        // Adds a com.google account to the shadow AccountManager; without one the account dialog
        // lists nobody, as withoutAnAccountNothingConnects checks.
        shadowOf(AccountManager.get(app)).addAccount(new Account(EMAIL, "com.google"));
    }

    /** A vault item as an import leaves it: a row, and (unless missing) its hidden copy. */
    private Vault vaultItem(String name, String album, boolean withFile) throws Exception {
        // The hidden copy's name ends with name.hashCode(), so distinct names get distinct files,
        // and its content is the name itself, which lets Drive contents be matched to items.
        File copy = new File(Environment.getExternalStorageDirectory(), "picture/.safeBox/!!!Calculator_file!!!_" + name.hashCode());
        copy.getParentFile().mkdirs();
        if (withFile) {
            try (FileOutputStream out = new FileOutputStream(copy)) {
                out.write(name.getBytes());
            }
        }
        // Nothing is written at the DCIM path; only the hidden copy exists on disk.
        String path = Environment.getExternalStorageDirectory() + "/DCIM/" + name;
        Vault vault = new Vault(path, new File(path).getParent(), 4, 3, copy.getPath(), "picture", name.length(), "0", album);
        App.getDbHelper(app).insertItem(App.getDatabase(app), "table_vault", vault);
        return vault;
    }

    private static void idle() {
        // Five 200 ms steps give one second of simulated time in slices, so tasks posted by
        // earlier tasks also get a turn.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void startVault() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private View drawerRow(String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any drawer view whose text contains the string, ignoring
        // case. The first match is returned, and a label that is not found throws
        // IndexOutOfBoundsException.
        main.findViewById(R.id.navigationViewContainer).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static void pickAccount() {
        // The latest dialog must be AccountSelectDialog; clicking the first child of its account
        // list chooses the first account, and idle lets the connection proceed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AccountSelectDialog);
        ((ViewGroup) dialog.findViewById(R.id.accountList)).getChildAt(0).performClick();
        idle();
    }

    private GoogleDriveDataListActivity backupScreen() {
        drawerRow("Google Drive backup").performClick();
        // The drawer row starts GoogleDriveDataListActivity; the captured intent is used to build
        // that screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(GoogleDriveDataListActivity.class, intent).setup().get();
    }

    private static View row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // Measures and lays out the list at 1080x1920 so that its view holders exist; a position
        // that is not laid out gives null and throws on itemView.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Every file on the account's Drive as "folder/.../title", read from the stand-in's folder. */
    private List<String> driveFiles() throws Exception {
        List<String> files = new ArrayList<>();
        // Each account's Drive lives under drive/<account email> in the app's files directory.
        walk(new File(app.getFilesDir(), "drive/" + EMAIL), "", files);
        Collections.sort(files);
        return files;
    }

    private static void walk(File folder, String prefix, List<String> files) throws Exception {
        File[] items = folder.listFiles();
        // Only .meta files are read, and a folder that cannot be listed counts as empty.
        for (File meta : items == null ? new File[0] : items) {
            if (!meta.getName().endsWith(".meta")) continue;
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream(meta)) {
                properties.load(in);
            }
            // The item is the meta path without .meta. A directory adds its title to the prefix,
            // while a file adds title=content@description; for example, a.jpg in main gives
            // CalculatorVault/main/a.jpg=a.jpg@ followed by its DCIM path.
            File item = new File(meta.getPath().replace(".meta", ""));
            if (item.isDirectory()) {
                walk(item, prefix + properties.getProperty("title") + "/", files);
            } else {
                files.add(prefix + properties.getProperty("title") + "=" + new String(Files.readAllBytes(item.toPath()))
                        + "@" + properties.getProperty("description"));
            }
        }
    }

    /** The first row of a stand-in picker screen (a title above a list): tapped, and its answer. */
    private static Intent pickFirst(Activity picker) {
        // The list is taken as the second child of the content view's first child, which matches a
        // title-above-list layout; any other layout fails the cast.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Clicks position 0 with a null view, after which the picker must finish with RESULT_OK.
        list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    /** The drawer's restore row: account, Drive connects, the picker (request 1500) answers its first file. */
    private void restoreFirstDriveFile() {
        drawerRow("Restore from Google Drive").performClick();
        pickAccount();
        // The restore starts an IntentSender request with code 1500. Sending it starts
        // OpenFileActivity, and that screen's first-row answer is fed back to onActivityResult
        // with the same code.
        ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
        assertEquals(1500, request.requestCode);
        request.send();
        Intent answer = pickFirst(Robolectric.buildActivity(OpenFileActivity.class, shadowOf(app).getNextStartedActivity()).setup().get());
        main.onActivityResult(1500, Activity.RESULT_OK, answer);
        idle();
    }

    @Test
    public void drawerHeadSignsInAndGuideExplains() {
        addAccount();
        startVault();
        main.findViewById(R.id.head).performClick();
        // Tapping the head starts sign-in for a result with request code 9001; the picker's answer
        // is then delivered back to MainActivity as RESULT_OK.
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        Intent answer = pickFirst(Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get());
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, answer);
        assertEquals(app.getString(R.string.loginSuccess), toast());
        // A successful sign-in stores the email under accountEmail and shows it in the drawer's
        // account view.
        assertEquals(EMAIL, AppUtils.getSetting(app, "accountEmail", null));
        assertEquals(EMAIL, text(main.findViewById(R.id.navigationViewContainer), R.id.account));

        main.findViewById(R.id.head).performClick();
        signIn = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled result with no data must produce the loginFailed toast.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.loginFailed), toast());

        // The subtitle opens a guide dialog, and its cancel button dismisses it.
        main.findViewById(R.id.subTitle).performClick();
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.cancel).performClick();
        assertFalse(guide.isShowing());
    }

    @Test
    public void backupUploadsAnAlbumThenAllSkippingFilesAlreadyThere() throws Exception {
        addAccount();
        vaultItem("a.jpg", "main", true);
        vaultItem("b.jpg", "trip", true);
        // More albums than the screen has rows for.
        for (int i = 0; i < 9; i++) {
            vaultItem("c" + i, "album" + i, true);
        }
        startVault();
        GoogleDriveDataListActivity screen = backupScreen();
        pickAccount();
        // Eleven albums (main, trip, album0..album8) give one row each.
        assertEquals(11, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        View first = row(screen, 0);
        // The main album is shown under the nameMainAlbum string, with its single file counted as
        // "1 files".
        assertEquals(app.getString(R.string.nameMainAlbum) + " 1 files", text(first, R.id.name) + " " + text(first, R.id.upSize));
        assertEquals("trip", text(row(screen, 1), R.id.name));

        first.findViewById(R.id.upload).performClick();
        // While uploading, the row swaps its upload button for a progress circle; after idling,
        // the button returns.
        assertEquals(View.VISIBLE, first.findViewById(R.id.circleProgress).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.upload).getVisibility());
        idle();
        assertEquals(View.VISIBLE, first.findViewById(R.id.upload).getVisibility());
        // The expected entry is the path CalculatorVault/main/a.jpg, with the content a.jpg (the
        // hidden copy's bytes) and the item's original path as its description.
        String a = "CalculatorVault/main/a.jpg=a.jpg@" + Environment.getExternalStorageDirectory() + "/DCIM/a.jpg";
        assertEquals(Collections.singletonList(a), driveFiles());
        assertEquals(app.getString(R.string.uploadSuccess), toast());

        screen.findViewById(R.id.uploadAll).performClick();
        idle();
        String b = "CalculatorVault/trip/b.jpg=b.jpg@" + Environment.getExternalStorageDirectory() + "/DCIM/b.jpg";
        String c8 = "CalculatorVault/album8/c8=c8@" + Environment.getExternalStorageDirectory() + "/DCIM/c8";
        List<String> files = driveFiles();
        // Upload all adds the other ten items without sending a.jpg again, so the total is 11, not
        // 12.
        assertEquals(11, files.size());
        assertTrue(files.containsAll(Arrays.asList(a, b, c8)));
    }

    @Test
    public void restoreCopiesTheDriveFileIntoMainAndReportsOneAlreadyThere() throws Exception {
        addAccount();
        Vault lost = vaultItem("a.jpg", "trip", true);
        startVault();
        GoogleDriveDataListActivity screen = backupScreen();
        pickAccount();
        // The trip item is backed up first; then its row and hidden copy are deleted, so only
        // Drive still holds it.
        row(screen, 0).findViewById(R.id.upload).performClick();
        idle();
        SQLiteDatabase db = App.getDatabase(app);
        App.getDbHelper(app).deleteItem(db, "table_vault", lost);
        new File(lost.encryptPath).delete();

        restoreFirstDriveFile();
        assertEquals(app.getString(R.string.loadSuccess), toast());
        List<Vault> rows = App.getDbHelper(app).getAllItems(db, "table_vault");
        // Restore creates exactly one row, at the original path but in the main album, whose new
        // hidden copy holds the Drive content.
        assertEquals(1, rows.size());
        Vault restored = rows.get(0);
        assertEquals(lost.path + " main", restored.path + " " + restored.folder);
        assertEquals("a.jpg", new String(Files.readAllBytes(new File(restored.encryptPath).toPath())));
        // AlbumStore's main list must also hold the restored item, so restore updates the cached
        // store as well as the table.
        assertEquals(restored.encryptPath, ((List<Vault>) AlbumStore.getInstance(app).get("main")).get(0).encryptPath);

        // Restoring the same file again must report loadExist and add no row.
        restoreFirstDriveFile();
        assertEquals(app.getString(R.string.loadExist), toast());
        assertEquals(1, App.getDbHelper(app).getAllItems(db, "table_vault").size());
    }

    @Test
    public void uploadOfAMissingVaultFileFails() throws Exception {
        addAccount();
        // No hidden copy is written, so the upload has nothing to read.
        vaultItem("gone.jpg", "main", false);
        startVault();
        GoogleDriveDataListActivity screen = backupScreen();
        pickAccount();
        View first = row(screen, 0);
        first.findViewById(R.id.upload).performClick();
        idle();
        // A failed upload shows uploadFailed, brings back the upload button, hides the progress
        // circle and leaves Drive empty.
        assertEquals(app.getString(R.string.uploadFailed), toast());
        assertEquals(View.VISIBLE, first.findViewById(R.id.upload).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.circleProgress).getVisibility());
        assertEquals(Collections.emptyList(), driveFiles());
    }

    @Test
    public void driveDroppingBeforeTheAppFolderIsMadeAndRowsWithoutItemsCrashNothing() throws Exception {
        addAccount();
        vaultItem("a.jpg", "main", true);
        startVault();
        GoogleDriveDataListActivity screen = backupScreen();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.accountList)).getChildAt(0).performClick();
        Dialog connecting = ShadowDialog.getLatestDialog();
        while (connecting.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Connected and the Drive root listed; the connection ends before the app's folder is made.
        screen.disconnectDrive();
        idle();
        DriveAdapter adapter = (DriveAdapter) ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter();
        // The list still shows main's row. Upload all without a connection must open the account
        // dialog again.
        assertEquals(1, adapter.getItemCount());
        screen.findViewById(R.id.uploadAll).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AccountSelectDialog);

        // setData with a trip album and null item data must show "0 files" instead of throwing,
        // even after startAutoUpload.
        adapter.startAutoUpload();
        adapter.setData(new ArrayList<>(Collections.singletonList("trip")), null, null);
        assertEquals("0 files", text(row(screen, 0), R.id.upSize));
    }

    @Test
    public void withoutAnAccountNothingConnects() throws Exception {
        vaultItem("a.jpg", "main", true);
        startVault();
        GoogleDriveDataListActivity screen = backupScreen();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no account the dialog shows the noAccount view and an empty list, and the screen
        // shows no album rows.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.noAccount).getVisibility());
        assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.accountList)).getChildCount());
        idle();
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        // Upload all opens a fresh account dialog, and nothing has been written under the drive
        // folder.
        screen.findViewById(R.id.uploadAll).performClick();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AccountSelectDialog);
        assertFalse(new File(app.getFilesDir(), "drive").exists());
    }
}
