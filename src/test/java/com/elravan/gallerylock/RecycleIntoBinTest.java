/*
 * Checks that deleting an album of hidden files on the main screen moves them into the recycle
 * bin. Each test starts with the static vault helper cleared and an empty MediaStore. It writes
 * vault files with their table_vault rows, taps the album's delete and confirms the dialog, then
 * waits for RecycleManager to list the items. Each bin file is expected in a folder named after
 * today's date, as img_<id>, holding the hidden file's content.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.data.model.RecycleItem;
import com.android.recycle.data.RecycleManager;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.model.Vault;
import com.elravan.tool.gallerylock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import static com.elravan.gallerylock.RecycleTestHost.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RecycleIntoBinTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Formatted once, when the test object is made, in the yyyy-MM-dd form the bin's day folders
     * are checked against.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    @Before
    public void freshVaultDatabase() {
        // Drops the helper kept in the static field before each test.
        VaultDatabaseHelper.instance = null;
        mediaStore();
    }

    /** A hidden vault file of the album with its row, as hiding leaves it. */
    private Vault hidden(String name, String album) throws Exception {
        // The vault file holds the name as its content, so its copy in the bin can be matched to
        // it.
        File inVault = file("picture/.safeBox/!!!Calculator_file!!!_" + name + "_picture", name);
        // Three parents up from the vault file is the storage root, so the gallery path is
        // <root>/DCIM/<name>.jpg; that file is never created.
        File gallery = new File(inVault.getParentFile().getParentFile().getParentFile(), "DCIM/" + name + ".jpg");
        Vault vault = new Vault(gallery.getPath(), gallery.getParent(), 10, 10, inVault.getPath(), "picture", 1L, "0", album);
        App.getDbHelper(app).insertItem(App.getDatabase(app), "table_vault", vault);
        return vault;
    }

    private void assertInBin(RecycleItem item, String content) throws Exception {
        File binFile = new File(item.binPath);
        assertEquals("picture", item.type);
        assertEquals(today, binFile.getParentFile().getName());
        assertEquals("img_" + item.id, binFile.getName());
        assertEquals(content, text(binFile));
    }

    @Test
    public void deletingAnAlbumPutsItsFilesIntoTheBin() throws Exception {
        Vault one = hidden("one", "trip");
        Vault two = hidden("two", "trip");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView albums = (RecyclerView) main.findViewById(R.id.mRecycleView);
        waitUntil(() -> albums.getAdapter() != null && albums.getAdapter().getItemCount() > 0);
        View trip = null;
        // Stops at the first tile labelled trip; if there is none, trip stays null and the tap
        // below throws.
        for (int i = 0; trip == null && i < albums.getAdapter().getItemCount(); i++) {
            View tile = row(albums, i);
            trip = "trip".equals(((TextView) tile.findViewById(R.id.albumName)).getText().toString()) ? tile : null;
        }
        // The delete asks for confirmation, given by the latest dialog's positive button.
        trip.findViewById(R.id.albumDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The move finishes later, so waitUntil keeps the looper turning until both items are
        // listed.
        waitUntil(() -> RecycleManager.getInstance(app).getRecycleItems().size() == 2);
        ArrayList<RecycleItem> bin = RecycleManager.getInstance(app).getRecycleItems();
        // Latest first: two was moved after one, so it heads the list.
        assertEquals(two.path, bin.get(0).path);
        assertInBin(bin.get(0), "two");
        assertInBin(bin.get(1), "one");
        // The hidden file has left the vault folder.
        assertFalse(new File(one.path).exists());
    }
}
