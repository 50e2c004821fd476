/*
 * Robolectric tests that drive the album screen the way a user reaches it. Each test writes hidden
 * files and vault rows with hide, opens the vault once through startVault, taps an album tile, and
 * builds FolderActivity from the intent that tap started. The tests then check the list, the
 * layout modes, the preview pager, the video player, selection mode, and the unhide, delete and
 * share actions. Results are checked on screen and in the files, database rows, recycle bin and
 * the vault's album tiles.
 */
package com.elravan.gallerylock;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.data.model.RecycleItem;
import com.android.recycle.data.RecycleManager;
import com.elravan.gallerylock.dialog.ImportDialog;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.DataHolder;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.videoplay.VideoActivity;
import com.elravan.tool.gallerylock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The album screen as a vault album tile opens it: browse, preview, play, unhide, delete, share.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumFolderTest extends VaultHost {
    /**
     * The application context the activities also use, so settings and rows written here are the
     * ones they read.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private String sd;
    /**
     * Counts down with each hide, so a file hidden earlier carries a later date and comes first in
     * the newest-first album.
     */
    private long date = 1000000;
    /**
     * Kept so that every open call in one test reuses the same vault screen, whose album tiles
     * later asserts read.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // Root for both the hidden copies and the original paths the rows point back to.
        sd = AppUtils.getSdCardPath();
        // The vault was opened before: its one-time scan of the vault folder is done.
        AppUtils.saveSetting(context, "recovery", 2);
    }

    private Vault hide(String name, String type) throws IOException {
        return hide(name, type, "trip");
    }

    /**
     * A hidden vault file with its row, as an import leaves it (album "trip" unless named). Each file
     * hidden later is dated earlier, so the album lists them in the order hidden.
     */
    private Vault hide(String name, String type, String album) throws IOException {
        // The hidden copy goes in the .safeBox folder; its marker content is compared again after
        // unhide, delete and share.
        File hidden = new File(sd + "picture/.safeBox/!!!Calculator_file!!!_" + name);
        hidden.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(hidden)) {
            out.write(("bytes of " + name).getBytes());
        }
        // The original path is always under DCIM/Camera with a .jpg name, whatever the type; the
        // 800x600 size and "0" are the same for every row.
        Vault vault = new Vault(sd + "DCIM/Camera/" + name + ".jpg", sd + "DCIM/Camera", 800, 600,
                hidden.getPath(), type, date--, "0", album);
        // The row is written straight to the vault table, not through an import.
        App.getDbHelper(context).insertItem(App.getDatabase(context), "table_vault", vault);
        // The host's media info for the video file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hidden.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        return vault;
    }

    /** Opens the vault (once), taps the album tile at index and builds the screen that the tap starts. */
    private FolderActivity open(int index) {
        if (main == null) {
            main = startVault();
        }
        tile(main, index); // lays the album grid out
        tiles(main).findViewHolderForAdapterPosition(index).itemView.performClick();
        // The intent the tile click started is fed into a freshly built FolderActivity, so the
        // screen receives exactly what the tap sent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(FolderActivity.class, intent).setup().get();
    }

    private static RecyclerView list(FolderActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // Measuring and laying out at 1080x1600 creates view holders for the visible positions;
        // without it, findViewHolderForAdapterPosition may return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list;
    }

    private static View item(FolderActivity activity, int position) {
        // Lays the list out again on every call, so the holder reflects the adapter after a mode
        // change or a selection.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(FolderActivity activity) {
        return ((TextView) activity.findViewById(R.id.albumName)).getText().toString();
    }

    private int rows() {
        // Counts every vault row across all albums, not only the open one.
        return App.getDbHelper(context).getAllItems(App.getDatabase(context), "table_vault").size();
    }

    @Test
    public void opensTheAlbumHandedOver() throws Exception {
        hide("a", "picture");
        hide("clip", "video");
        hide("m", "picture", "main");
        // Tile 0 is the trip album, so the row m saved to main must not appear in it.
        FolderActivity activity = open(0);

        assertEquals("trip", title(activity));
        // Two items: the picture a and the video clip; m belongs to the main album.
        assertEquals(2, list(activity).getAdapter().getItemCount());
        // Position 1 is clip, hidden second; its 125000 ms length is shown as 02:05.
        assertEquals("02:05", ((TextView) item(activity, 1).findViewById(R.id.times)).getText().toString());
        // The reserved albums are titled with their tiles' names.
        assertEquals(context.getString(R.string.nameMainAlbum), title(open(1)));
    }

    @Test
    public void layoutModesRebuildTheItems() throws Exception {
        hide("a", "picture");
        FolderActivity activity = open(0);
        // Each click on the mode button switches to the next of three item layouts and returns to
        // the first after the third.
        View mode = activity.findViewById(R.id.layoutMode);

        assertNotNull(item(activity, 0).findViewById(R.id.times));
        mode.performClick();
        // The second layout shows the name, a.jpg, taken from the last segment of the row's
        // original path.
        assertEquals("a.jpg", ((TextView) item(activity, 0).findViewById(R.id.name)).getText().toString());
        mode.performClick();
        // The third layout has neither a name view nor a times view.
        assertNull(item(activity, 0).findViewById(R.id.name));
        assertNull(item(activity, 0).findViewById(R.id.times));
        mode.performClick();
        assertNotNull(item(activity, 0).findViewById(R.id.times));
    }

    @Test
    public void previewShowsPicturesGifsAndPlaysVideosMuted() throws Exception {
        hide("a", "picture");
        hide("anim", "gif");
        Vault video = hide("clip", "video");
        FolderActivity activity = open(0);
        ViewPager pager = activity.findViewById(R.id.viewPager);

        // Outside selection mode, tapping the gif at position 1 opens the pager at that item.
        item(activity, 1).performClick();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        // Measuring the pager builds the pages around the current item, so their views can be
        // searched.
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        View gifPage = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only the page that shows the gif makes its gifView visible.
            if (pager.getChildAt(i).findViewById(R.id.gifView).getVisibility() == View.VISIBLE) {
                gifPage = pager.getChildAt(i);
            }
        }
        assertNotNull(gifPage);

        // Moves to the video at position 2 without animation, so its page is built at once.
        pager.setCurrentItem(2, false);
        View playButton = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.playBtn).getVisibility() == View.VISIBLE) {
                playButton = pager.getChildAt(i).findViewById(R.id.playBtn);
            }
        }
        playButton.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        // Play opens the in-app VideoActivity rather than an outside player.
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());

        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        ShadowVideoView videoView = shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView));
        // The player receives the hidden copy's path, not the original path.
        assertEquals(video.encryptPath, videoView.getVideoPath());
        // A fresh player at full volume, so a drop to 0 proves the listener muted it; video_mute
        // was never saved here, so its default of true applies.
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(1f, 1f);
        videoView.getOnPreparedListener().onPrepared(mediaPlayer);
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);

        // With the preview open, back closes the pager instead of finishing the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
    }

    @Test
    public void aVideoOpensInThePlayerAppFromAnyContext() throws Exception {
        Vault video = hide("clip", "video");
        // openVideo is given the application context, not an activity.
        AppUtils.openVideo(context, video.encryptPath);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The video goes out as a content URI; the read grant lets the receiving app open it, and
        // NEW_TASK is required when starting from a non-activity context.
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void videoPlaysWithSoundWhenMuteIsOff() {
        // Saving false overrides the mute default.
        AppUtils.saveSetting(context, "video_mute", false);
        // The path does not need to exist, since only the prepared listener is exercised.
        Intent play = new Intent(context, VideoActivity.class).putExtra("video_path", sd + "v");
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(1f, 1f);
        shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(mediaPlayer);
        assertEquals(1f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
    }

    @Test
    public void selectionTurnsOnWithALongPressAndOffWithBack() throws Exception {
        hide("a", "picture");
        hide("b", "picture");
        FolderActivity activity = open(0);
        View bar = activity.findViewById(R.id.layoutOperate);

        // A long press enters selection mode, shows the action bar and the checkboxes, and selects
        // the pressed item.
        item(activity, 0).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, item(activity, 0).findViewById(R.id.checkBox).getVisibility());
        // In selection mode a click toggles the item, and the title becomes the select string
        // followed by the count: 2 here, then 1 after item 0 is deselected.
        item(activity, 1).performClick();
        assertEquals(context.getString(R.string.select) + 2, title(activity));
        item(activity, 0).performClick();
        assertEquals(context.getString(R.string.select) + 1, title(activity));
        // Clicks during selection never open the preview pager.
        assertEquals(View.GONE, ((ViewPager) activity.findViewById(R.id.viewPager)).getVisibility());

        // The first back leaves selection mode and restores the album title; only the second back
        // finishes the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, item(activity, 1).findViewById(R.id.checkBox).getVisibility());
        assertEquals("trip", title(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unhideMovesTheSelectionBackAndTheVaultShowsTheExport() throws Exception {
        final Vault a = hide("a", "picture");
        Vault b = hide("b", "picture");
        FolderActivity activity = open(0);

        item(activity, 0).performLongClick();
        // Unhides only a, the item selected by the long press.
        activity.findViewById(R.id.unhide).performClick();

        // The album screen closes at once, and the vault screen's main_top_lin and
        // main_top_destory views become visible.
        assertTrue(activity.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_top_lin).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_top_destory).getVisibility());
        // Polls until an ImportDialog is the latest dialog and is showing, which marks the end of
        // the export.
        await(() -> ShadowDialog.getLatestDialog() instanceof ImportDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.ExportSuccess),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.importMessage)).getText().toString());
        assertEquals("100%", ((TextView) main.findViewById(R.id.main_top_statue)).getText().toString());
        // a's bytes are back at its original path, and its hidden copy is gone.
        assertEquals("bytes of a", new String(java.nio.file.Files.readAllBytes(new File(a.path).toPath())));
        assertFalse(new File(a.encryptPath).exists());
        // Only b's row remains, and the trip tile's count drops to 1.
        assertEquals(1, rows());
        assertEquals("trip 1", tile(main, 0));
        // The shared image list now starts with b, the only remaining vault item.
        assertEquals(b.encryptPath, DataHolder.getInstance().getImageList().get(0).encryptPath);
    }

    @Test
    public void deleteMovesTheSelectionToTheRecycleBin() throws Exception {
        final Vault a = hide("a", "picture");
        hide("b", "picture");
        final FolderActivity activity = open(0);

        item(activity, 0).performLongClick();
        // Deletes only a, the item selected by the long press.
        activity.findViewById(R.id.delete).performClick();

        // Waits until the action bar hides, which marks the end of the delete.
        await(() -> activity.findViewById(R.id.layoutOperate).getVisibility() == View.GONE);
        assertFalse(new File(a.encryptPath).exists());
        assertEquals(1, rows());
        assertEquals(1, list(activity).getAdapter().getItemCount());
        // The bin records the hidden path as path and keeps the bytes in a separate copy at
        // binPath.
        ArrayList<RecycleItem> bin = RecycleManager.getInstance(context).getRecycleItems();
        assertEquals(1, bin.size());
        assertEquals(a.encryptPath, bin.get(0).path);
        assertEquals("bytes of a", new String(java.nio.file.Files.readAllBytes(new File(bin.get(0).binPath).toPath())));
        assertEquals("trip 1", tile(main, 0));
        // Tile 4 is the recycle bin, now counting one item.
        assertEquals("Recycle bin 1", tile(main, 4));
    }

    @Test
    public void shareSendsOneOrSeveralItemsToTheChooser() throws Exception {
        Vault a = hide("a", "picture");
        Vault b = hide("b", "picture");
        FolderActivity activity = open(0);
        // Makes sure the DCIM folder exists before anything is shared.
        new File(sd + "DCIM").mkdirs();

        item(activity, 0).performLongClick();
        activity.findViewById(R.id.share).performClick();
        // The started intent is a chooser; the actual send intent is carried in its EXTRA_INTENT.
        Intent one = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        // The single send carries a "self" extra, and its stream points to a readable file holding
        // a's bytes.
        assertTrue(one.hasExtra("self"));
        File shared = new File(((Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("bytes of a", new String(java.nio.file.Files.readAllBytes(shared.toPath())));

        // Selects a with a long press, then adds b with a click.
        item(activity, 0).performLongClick();
        item(activity, 1).performClick();
        activity.findViewById(R.id.share).performClick();
        Intent several = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Several items are sent as file URIs of the hidden copies themselves, in list order.
        assertEquals(Arrays.asList(Uri.fromFile(new File(a.encryptPath)), Uri.fromFile(new File(b.encryptPath))), uris);
        // After the share, selection mode is over and the action bar is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutOperate).getVisibility());
    }
}
