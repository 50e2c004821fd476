/*
 * Checks recovery of files already in the vault folder at first start. Only files whose names
 * carry the "!!!Calculator_file!!!_" prefix become database rows, in the "main" folder. A name
 * ending in "video" is typed as video, and any other name as picture. The test also checks the
 * recovery dialog's last progress text, that the dialog is closed, and the done toast. A second
 * start finds the same two rows and adds none.
 */
package com.elravan.gallerylock;

import android.app.Dialog;
import android.widget.TextView;

import com.elravan.gallerylock.dialog.RecoveryProgressDialog;
import com.elravan.gallerylock.model.Vault;
import com.elravan.tool.gallerylock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VaultRecoveryTest extends VaultHost {

    private static File write(File file) throws Exception {
        // Creates an empty file, making parent folders as needed.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void filesLeftInTheVaultFolderAreRegisteredInMainOnTheFirstStartOnly() throws Exception {
        File picture = write(new File(safeBox(), "!!!Calculator_file!!!_a1"));
        // The "video" ending is what marks this one as a video.
        File video = write(new File(safeBox(), "!!!Calculator_file!!!_b2video"));
        // These two files lack the prefix, so they must not become rows.
        write(new File(safeBox(), "index.html"));
        write(new File(safeBox(), "css/site.css"));

        MainActivity main = startVault();

        // Exactly two rows: one for each prefixed file.
        ArrayList<Vault> rows = App.getDbHelper(main).getAllItems(App.getDatabase(main), "table_vault");
        assertEquals(2, rows.size());
        for (Vault vault : rows) {
            assertEquals("main", vault.folder);
            boolean isVideo = vault.encryptPath.equals(video.getAbsolutePath());
            assertTrue(isVideo || vault.encryptPath.equals(picture.getAbsolutePath()));
            assertEquals(isVideo ? "video" : "picture", vault.type);
        }
        // The first album tile counts both recovered files.
        assertEquals("Photos 2", tile(main, 0));
        Dialog dialog = null;
        // Keeps the last RecoveryProgressDialog among those shown.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof RecoveryProgressDialog) {
                dialog = shown;
            }
        }
        // The dialog's final text reads "1/2", even though both files were recovered.
        assertEquals("1/2", ((TextView) dialog.findViewById(R.id.recoveryProgressText)).getText().toString());
        assertFalse(dialog.isShowing());
        assertEquals(main.getString(R.string.operationDone), ShadowToast.getTextOfLatestToast());

        // Restarts the activity without newProcess, so the database and singletons persist; a
        // second recovery pass would show up as a third or fourth row.
        controller.pause().stop().destroy();
        main = startVault();
        assertEquals(2, App.getDbHelper(main).getAllItems(App.getDatabase(main), "table_vault").size());
    }
}
