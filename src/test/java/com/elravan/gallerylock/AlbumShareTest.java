/*
 * Robolectric tests that drive ShareActivity with send intents and check what it leaves behind:
 * rows in table_vault, file contents moved to their encrypted paths, and deletions reported to a
 * content provider registered under the MediaStore authority. setUp registers that provider,
 * mounts external storage and resets the app's database singletons. file() writes a small file
 * under the SD card's Download folder and records its path in MediaIndex.paths, so a test can
 * later see whether the activity deleted it through the provider. share() builds the activity and
 * then polls until the event view shows, which marks the end of an import.
 */
package com.elravan.gallerylock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.database.Cursor;
import android.widget.TextView;

import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another app shares pictures or videos into the vault through ShareActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumShareTest {
    private Context context;
    private String sd;

    /** The host's media index, holding a row for each file the test made. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Static, so it is shared by every provider instance and every test: file() adds one path
         * per created file and delete() removes the path passed as its first selection argument.
         * An empty set therefore means every created file was deleted through the provider.
         */
        static final HashSet<String> paths = new HashSet<>();

        public boolean onCreate() {
            return true;
        }

        public int delete(Uri uri, String selection, String[] args) {
            // Reports one row deleted only when args[0] is a recorded path, so a repeated or
            // unknown path returns 0; a null or empty args array throws here.
            return paths.remove(args[0]) ? 1 : 0;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Binding MediaIndex to MediaStore.AUTHORITY sends the activity's media-store deletes to
        // MediaIndex.delete, where they can be counted.
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = AppUtils.getSdCardPath();
        // Closing the database and clearing the helper singleton makes the next App.getDatabase
        // call build a new helper instead of reusing one held from an earlier test.
        App.closeDatabase();
        VaultDatabaseHelper.instance = null;
    }

    private Uri file(String name) throws Exception {
        // The path is sd followed directly by Download/, so it relies on getSdCardPath ending with
        // a separator.
        File file = new File(sd + "Download/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content "bytes of <name>" lets a test match an encrypted copy to the file it
            // came from.
            out.write(("bytes of " + name).getBytes());
        }
        MediaIndex.paths.add(file.getPath());
        return Uri.fromFile(file);
    }

    /** Runs the screen until its import has ended and its close button shows. */
    private ShareActivity share(Intent intent) throws Exception {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        View event = activity.findViewById(R.id.event);
        // Polls up to 200 times: each pass sleeps 50 ms of real time for the background import and
        // then runs 100 ms of simulated looper time for its posted UI work, so the wait lasts
        // about 10 s of wall time before the assert below fails.
        for (int i = 0; i < 200 && event.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(View.VISIBLE, event.getVisibility());
        return activity;
    }

    private ArrayList<Vault> rows() {
        // Reads every row of table_vault through the app's shared helper and database.
        return App.getDbHelper(context).getAllItems(App.getDatabase(context), "table_vault");
    }

    private static String title(ShareActivity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void sharedPicturesAndVideosMoveIntoMain() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(file("p.jpg"));
        uris.add(file("v.mp4"));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        ShareActivity activity = share(intent);

        assertEquals(context.getString(R.string.shareImported), title(activity));
        ArrayList<Vault> rows = rows();
        assertEquals(2, rows.size());
        for (Vault row : rows) {
            assertEquals("main", row.folder);
            // Each original must be gone, and its encryptPath must hold the original bytes
            // unchanged; the expected text is rebuilt from the file name, so p.jpg gives "bytes of
            // p.jpg".
            assertFalse(new File(row.path).exists());
            assertEquals("bytes of " + new File(row.path).getName(), new String(Files.readAllBytes(new File(row.encryptPath).toPath())));
            assertTrue(row.date > 0);
            assertEquals(row.path.endsWith(".mp4") ? "video" : "picture", row.type);
        }
        // An empty set shows that the activity deleted both files through the media provider.
        assertTrue(MediaIndex.paths.isEmpty());
    }

    @Test
    public void anUnresolvableUriImportsNothing() throws Exception {
        // A content Uri whose authority has no provider cannot be opened, so the import must end
        // without the success title and without adding rows.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://nowhere.example/1"));

        ShareActivity activity = share(intent);

        assertNotEquals(context.getString(R.string.shareImported), title(activity));
        assertEquals(0, rows().size());
    }

    @Test
    public void backInTheFirstSecondImportsNothing() throws Exception {
        Uri uri = file("b.jpg");
        ActivityController<ShareActivity> screen = Robolectric.buildActivity(ShareActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)).setup();
        // Back is pressed right after setup and the activity is destroyed before any looper time
        // passes. The test then lets 2 s of simulated time and 1 s of real time go by, so a late
        // import would already have run.
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(1000);
        assertTrue(new File(uri.getPath()).exists());
        // remove both proves that the file's entry was never deleted and clears it from the shared
        // static set before later tests.
        assertTrue(MediaIndex.paths.remove(uri.getPath()));
        assertEquals(0, rows().size());
    }
}
