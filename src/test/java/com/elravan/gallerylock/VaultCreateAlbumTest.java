/*
 * Creates albums through the vault's add dialog and checks where a new name lands in AlbumStore's
 * keys order, that it survives a restart, and which names are refused. createAlbum opens the
 * dialog, types the name, confirms and idles the main looper so the list updates before the
 * assertions.
 */
package com.elravan.gallerylock;

import android.app.Dialog;
import android.widget.EditText;

import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.tool.gallerylock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VaultCreateAlbumTest extends VaultHost {

    private static void createAlbum(MainActivity main, String name) {
        main.findViewById(R.id.operateAddAlbum).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.albumNameInput)).setText(name);
        dialog.findViewById(R.id.createAlbumOk).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newAlbumGoesBeforeTheRecycleBinAndIsKeptAcrossRestarts() throws Exception {
        MainActivity main = startVault();
        // The name " Trip " is trimmed to Trip and inserted before recycleBin, at index 3 of 5.
        createAlbum(main, " Trip ");
        List<String> expected = Arrays.asList("main", "video", "important", "Trip", "recycleBin");
        assertEquals(expected, AlbumStore.getInstance(main).get("keys"));
        assertEquals(5, tiles(main).getAdapter().getItemCount());
        assertEquals("Trip 0", tile(main, 3));

        // The activity is destroyed and newProcess from VaultHost runs before the restart, so the
        // order has to come back from storage.
        controller.pause().stop().destroy();
        newProcess();
        main = startVault();
        assertEquals(expected, AlbumStore.getInstance(main).get("keys"));
        assertEquals("Trip 0", tile(main, 3));
    }

    @Test
    public void emptyExistingAndReservedNamesAddNoAlbum() {
        MainActivity main = startVault();
        List<String> keys = Arrays.asList("main", "video", "important", "recycleBin");
        // Resetting clears the toast count and the latest toast, so each case sees only its own.
        ShadowToast.reset();

        // A blank name adds nothing and shows no toast.
        createAlbum(main, "  ");
        assertEquals(keys, AlbumStore.getInstance(main).get("keys"));
        assertEquals(0, ShadowToast.shownToastCount());

        // An existing album and the store's own keys entry are both refused with the alumExist
        // toast.
        for (String name : new String[]{"important", "keys"}) {
            ShadowToast.reset();
            createAlbum(main, name);
            assertEquals(keys, AlbumStore.getInstance(main).get("keys"));
            assertEquals(main.getString(R.string.alumExist), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(4, tiles(main).getAdapter().getItemCount());
    }
}
