/*
 * Hides gallery files into the vault end to end, and also checks the import rules of VaultService
 * and MediaScanUtil directly. Gallery files come from addMedia in VaultHost and are listed through
 * its media provider. hideFirstFolder walks the vault, the folder list and the grid, hands each
 * result back by hand and returns the ImportDialog that tracks the copy. The tests then wait on
 * the worker with await and check the database rows, the safe box folder, the originals and the
 * toasts. FailingMedia swaps in a provider whose delete throws for one chosen file.
 */
package com.elravan.gallerylock;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elravan.gallerylock.dialog.DeleteConfirmDialog;
import com.elravan.gallerylock.dialog.ImportDialog;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.media.MediaScanUtil;
import com.elravan.gallerylock.tool.media.VaultService;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VaultHideTest extends VaultHost {

    /**
     * Lays the list out on a 1080 by 8000 area so every item gets a view holder;
     * findViewHolderForAdapterPosition returns null for items that were never laid out.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
    }

    /**
     * The import button, the gallery's first folder, every item of it, the lock button; the
     * results go back through the folder list to the vault, which starts the import.
     */
    private static ImportDialog hideFirstFolder(MainActivity main) {
        main.findViewById(R.id.operateImport).performClick();
        Intent toFolders = shadowOf(main).getNextStartedActivityForResult().intent;
        // The vault asks for folders with key main, the album that receives the import.
        assertEquals("main", toFolders.getStringExtra("key"));
        MediaListActivity folders = Robolectric.buildActivity(MediaListActivity.class, toFolders).setup().get();
        final RecyclerView folderList = (RecyclerView) folders.findViewById(R.id.recycleView);
        // The folder list fills asynchronously, so the wait ends when its single folder appears.
        await(() -> folderList.getAdapter().getItemCount() == 1);
        layout(folderList);
        folderList.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent toGrid = shadowOf(folders).getNextStartedActivityForResult().intent;
        MediaGridActivity grid = Robolectric.buildActivity(MediaGridActivity.class, toGrid).setup().get();
        RecyclerView cells = (RecyclerView) grid.findViewById(R.id.recycleView);
        layout(cells);
        // Taps every cell's image to select the whole folder before locking.
        for (int i = 0; i < cells.getAdapter().getItemCount(); i++) {
            cells.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.imageView).performClick();
        }
        grid.findViewById(R.id.lockBtn).performClick();

        ShadowActivity gridShadow = shadowOf(grid);
        // Robolectric does not pass results between these separately built activities. The grid's
        // result therefore goes to the folder list, and the folder list's result to the vault, by
        // hand and against the intent that started each one.
        shadowOf(folders).receiveResult(toGrid, gridShadow.getResultCode(), gridShadow.getResultIntent());
        ShadowActivity foldersShadow = shadowOf(folders);
        shadowOf(main).receiveResult(toFolders, foldersShadow.getResultCode(), foldersShadow.getResultIntent());
        // The vault answers the result by showing the ImportDialog, which must already be up.
        ImportDialog dialog = (ImportDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void awaitDone(final ImportDialog dialog) {
        // Waits for the dialog to be showing with its done button visible. After the background
        // button has hidden it, this holds only once the dialog comes back.
        await(() -> dialog.isShowing() && dialog.findViewById(R.id.importDone).getVisibility() == View.VISIBLE);
    }

    private static ArrayList<Vault> rows(MainActivity main) {
        return App.getDbHelper(main).getAllItems(App.getDatabase(main), "table_vault");
    }

    @Test
    public void hiddenPhotosAndVideosAreCopiedIntoTheVaultAndTheOriginalsLeaveTheGallery() throws Exception {
        File photo = addMedia("DCIM/Camera/a.jpg", false);
        File video = addMedia("DCIM/Camera/b.mp4", true);
        final MainActivity main = startVault();
        ImportDialog dialog = hideFirstFolder(main);

        // Background hides the dialog while the vault's top status bar carries the progress, which
        // ends at 100%.
        dialog.findViewById(R.id.importBackground).performClick();
        assertFalse(dialog.isShowing());
        await(() -> main.findViewById(R.id.main_top_lin).getVisibility() == View.VISIBLE);
        awaitDone(dialog);
        assertEquals(main.getString(R.string.shareImported), ((TextView) dialog.findViewById(R.id.importMessage)).getText());
        assertEquals("100%", ((TextView) main.findViewById(R.id.main_top_statue)).getText());

        ArrayList<Vault> rows = rows(main);
        assertEquals(2, rows.size());
        for (Vault vault : rows) {
            File hidden = new File(vault.encryptPath);
            // Each copy sits in the safe box under the prefixed name with the original's 5000
            // bytes. Its name ends in video exactly when the source was an mp4.
            assertEquals(safeBox(), hidden.getParentFile());
            assertTrue(hidden.getName().startsWith("!!!Calculator_file!!!_"));
            assertEquals(5000, hidden.length());
            assertEquals("main", vault.folder);
            assertEquals(vault.path.endsWith(".mp4"), hidden.getName().endsWith("video"));
        }
        assertEquals("Photos 2", tile(main, 0));
        // Originals stay until the done button's delete confirmation is accepted; then both files
        // and their media rows go.
        assertTrue(photo.exists());

        dialog.findViewById(R.id.importDone).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof DeleteConfirmDialog);
        confirm.findViewById(R.id.deleteConfirm).performClick();
        await(() -> !photo.exists() && !video.exists());
        assertTrue(media.rows.isEmpty());
    }

    @Test
    public void cancelStopsTheImport() throws Exception {
        addMedia("DCIM/Camera/a.jpg", false);
        addMedia("DCIM/Camera/b.jpg", false);
        MainActivity main = startVault();
        ImportDialog dialog = hideFirstFolder(main);
        ShadowToast.reset();

        dialog.findViewById(R.id.importCancel).performClick();
        assertFalse(dialog.isShowing());
        // The vault's toast, then the worker's once it has seen the cancel.
        await(() -> ShadowToast.shownToastCount() == 2);
        // After the cancel, no row, no safe box file and no count remain, and the continue flag is
        // back to true for the next job.
        assertEquals(main.getString(R.string.AlreadCancelOperation), ShadowToast.getTextOfLatestToast());
        assertTrue(rows(main).isEmpty());
        assertArrayEquals(new String[0], safeBox().list());
        assertEquals("Photos 0", tile(main, 0));
        assertTrue(AppUtils.isContinueAllowed());
    }

    /** The host's MediaStore failing to drop one file's row. */
    public static class FailingMedia extends MediaProvider {
        /**
         * Static, so the test can pick the failing path after the provider instance has been
         * registered.
         */
        static String failOn;

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Compares only the first selection argument, so failOn must hold the exact path the
            // delete is made with.
            if (args[0].equals(failOn)) throw new IllegalStateException("media store busy");
            return super.delete(uri, selection, args);
        }
    }

    private MediaItem item(String relativePath) throws Exception {
        File file = addMedia(relativePath, false);
        // Wraps a new gallery file as a 640 by 480 MediaItem at its own path.
        return new MediaItem(0, file.getPath(), file.getName(), 640, 480, false, false);
    }

    @Test
    public void aFailedSecondItemGoesBackToItsOwnPlaceAndEmptySelectionsDoNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Replaces VaultHost's media provider under the same authority.
        media = Robolectric.setupContentProvider(FailingMedia.class, "media");
        ArrayList<MediaItem> items = new ArrayList<>(Arrays.asList(item("DCIM/a.jpg"), item("DCIM/b.jpg")));
        FailingMedia.failOn = items.get(1).path;
        // importMediaFiles gets a copy of the list and the list itself. When the second media
        // delete throws, the first file has moved and the second is still at its own path.
        VaultService.importMediaFiles(context, new ArrayList<>(items), items, "main", null, 2);
        assertFalse(new File(items.get(0).path).exists());
        assertTrue(new File(items.get(1).path).exists());

        items = new ArrayList<>(Arrays.asList(item("DCIM/c.jpg"), item("DCIM/d.jpg")));
        FailingMedia.failOn = items.get(1).path;
        // shareMediaToVault keeps the same rule. After both calls the table and the safe box each
        // hold two entries, one first item from each call.
        VaultService.shareMediaToVault(context, items, "main", null, null);
        assertFalse(new File(items.get(0).path).exists());
        assertTrue(new File(items.get(1).path).exists());
        assertEquals(2, App.getDbHelper(context).getAllItems(App.getDatabase(context), "table_vault").size());
        assertEquals(2, safeBox().list().length);

        ArrayList<MediaItem> none = new ArrayList<>();
        // With an empty selection, restore and import return the list they were given, and
        // encryption returns an empty list; the busy flag stays off.
        assertEquals(items, VaultService.restoreMediaFiles(context, items, none, "main", null, 0));
        assertEquals(items, VaultService.importMediaFiles(context, items, none, "main", null, 0));
        assertTrue(VaultService.encryptEntriesWithProgress(context, new ArrayList<Vault>(), new ArrayList<Vault>(), null, "main").isEmpty());
        assertFalse(AppUtils.isBusy());
    }

    @Test
    public void aMoveFinishedWhenTheUserCancelsGoesBack() throws Exception {
        ArrayList<MediaItem> items = new ArrayList<>(Arrays.asList(item("DCIM/a.jpg")));
        // The user cancels as the last part of the file is copied.
        VaultService.importMediaFiles(RuntimeEnvironment.getApplication(), new ArrayList<>(items), items, "main",
                progress -> AppUtils.setContinueAllowed(progress <= 1), 1);
        // The callback allows continuing only while progress is at most 1, so the cancel falls
        // after the last part. The original stays whole at 5000 bytes, the safe box stays empty
        // and the continue flag is reset to true.
        assertEquals(5000, new File(items.get(0).path).length());
        assertArrayEquals(new String[0], safeBox().list());
        assertTrue(AppUtils.isContinueAllowed());
    }

    @Test
    public void aGalleryRowWithoutAFolderIsSkipped() throws Exception {
        File photo = addMedia("DCIM/a.jpg", false);
        addMedia("DCIM/b.mp4", true);
        // A media row whose path c.jpg has no parent folder is left out, so one folder with two
        // items remains.
        media.rows.add(new String[]{"images", "c.jpg"});
        Map<String, ArrayList<MediaItem>> folders = MediaScanUtil.getAllMedia(RuntimeEnvironment.getApplication());
        assertEquals(1, folders.size());
        assertEquals(2, folders.get(photo.getParent()).size());
    }

    @Test
    public void onlyOriginalsThatWereCopiedAreDeletedAndOnlyWhenTheSettingIsOn() throws Exception {
        File photo = addMedia("DCIM/Camera/a.jpg", false);
        File unreadable = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/b.jpg");
        // mkdirs makes b.jpg a directory that the media row still lists as an image; the import
        // stores only one vault row.
        unreadable.mkdirs();
        media.rows.add(new String[]{"images", unreadable.getAbsolutePath()});
        MainActivity main = startVault();
        ImportDialog dialog = hideFirstFolder(main);
        awaitDone(dialog);
        assertEquals(1, rows(main).size());

        dialog.findViewById(R.id.importDone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteConfirm).performClick();
        await(() -> !photo.exists());
        // The directory that was not copied survives the deletion of originals.
        assertTrue(unreadable.exists());

        File other = addMedia("DCIM/Camera/c.jpg", false);
        // After main.onDelete(null), a second import's done button brings no delete confirmation,
        // and the new original stays.
        main.onDelete(null);
        dialog = hideFirstFolder(main);
        awaitDone(dialog);
        dialog.findViewById(R.id.importDone).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof DeleteConfirmDialog);
        assertTrue(other.exists());
    }
}
