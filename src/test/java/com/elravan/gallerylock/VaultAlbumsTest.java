/*
 * Checks how the vault builds its album list from table_vault rows and the album order saved in
 * AlbumStore under keys, and which reserved albums it appends. It also checks that deleting an
 * album survives the vault being destroyed midway. Rows go straight into the database before
 * startVault from VaultHost opens the vault, and tile reads an album tile's text by position.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.content.Context;

import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.tool.gallerylock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VaultAlbumsTest extends VaultHost {

    /**
     * Inserts one picture row into the given album folder; hidden also becomes the row's
     * encryptPath, which the first test reads back.
     */
    private void row(String folder, String hidden, long date) {
        Context context = RuntimeEnvironment.getApplication();
        App.getDbHelper(context).insertItem(App.getDatabase(context), "table_vault",
                new Vault("/sdcard/DCIM/" + hidden + ".jpg", "/sdcard/DCIM", 640, 480, hidden, "picture", date, "0", folder));
    }

    @Test
    public void albumsComeFromTheTableInTheSavedOrderWithTheReservedAlbums() {
        // Saves trip as the only known album, so it leads the order.
        AlbumStore.getInstance(RuntimeEnvironment.getApplication()).put("keys", new ArrayList<>(Arrays.asList("trip")));
        row("main", "old", 1000);
        row("work", "w", 2000);
        row("main", "new", 3000);
        row("trip", "t", 1500);
        // A file restored with no parent folder, star or album recorded.
        Context context = RuntimeEnvironment.getApplication();
        App.getDbHelper(context).insertItem(App.getDatabase(context), "table_vault",
                new Vault("/sdcard/Download/restored.jpg", null, 0, 0, "r", "picture", 500, null, null));

        MainActivity main = startVault();

        // Saved albums come first, albums found only in rows follow, then the reserved video,
        // important and recycleBin.
        assertEquals(Arrays.asList("trip", "main", "work", "video", "important", "recycleBin"),
                AlbumStore.getInstance(main).get("keys"));
        assertEquals("trip 1", tile(main, 0));
        // Photos counts 3 although only two rows name main: the row with a null folder joins it.
        assertEquals("Photos 3", tile(main, 1));
        assertEquals("work 1", tile(main, 2));
        assertEquals("Videos 0", tile(main, 3));
        assertEquals("Important 0", tile(main, 4));
        assertEquals("Recycle bin 0", tile(main, 5));
        // The main album's first entry is new (dated 3000), ahead of old (1000) and the restored
        // row (500), so newest comes first.
        assertEquals("new", ((ArrayList<Vault>) AlbumStore.getInstance(main).get("main")).get(0).encryptPath);
    }

    @Test
    public void reservedAlbumsAreAddedOnTheFirstRunOnly() {
        MainActivity main = startVault();
        assertEquals(Arrays.asList("main", "video", "important", "recycleBin"), AlbumStore.getInstance(main).get("keys"));
        // The first vault is destroyed before the saved order is replaced and a second vault
        // starts.
        controller.pause().stop().destroy();

        AlbumStore.getInstance(main).put("keys", new ArrayList<>(Arrays.asList("important", "main")));
        main = startVault();
        // With important and main already saved, only recycleBin is appended; video is not added
        // back.
        assertEquals(Arrays.asList("important", "main", "recycleBin"), AlbumStore.getInstance(main).get("keys"));
        assertEquals("Recycle bin 0", tile(main, 2));
    }

    @Test
    public void leavingTheVaultWhileAnAlbumIsDeletedIsNoCrash() {
        AlbumStore.getInstance(RuntimeEnvironment.getApplication()).put("keys", new ArrayList<>(Arrays.asList("trip")));
        row("trip", "t", 1500);
        MainActivity main = startVault();
        tile(main, 0);
        // Deletes the trip album from its tile, then confirms.
        tiles(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.albumDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The vault is destroyed right after confirming, while the deletion may still run. The
        // test then waits for the rows to go and idles 2 s, so late callbacks run against the
        // destroyed screen and must not throw.
        controller.pause().stop().destroy();
        controller = null;
        await(() -> App.getDbHelper(main).getAllItems(App.getDatabase(main), "table_vault").isEmpty());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
