package com.elravan.gallerylock;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.data.model.RecycleItem;
import com.android.recycle.data.RecycleManager;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.DataHolder;
import com.elravan.gallerylock.tool.event.ImportEventHub;
import com.elravan.gallerylock.tool.event.MediaEventListener;
import com.elravan.gallerylock.tool.event.ProgressNotifier;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.videoplay.VideoActivity;
import com.elravan.tool.gallerylock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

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
public class AlbumFolderTest {
    private Context context;
    private String sd;
    private final ArrayList<Integer> states = new ArrayList<>();
    private boolean exportFinished;
    private boolean progressed;
    private final Listener listener = new Listener();

    /** Stands in for the vault screen's listeners. */
    private class Listener implements MediaEventListener, ImportEventHub.ImportEventListener {
        public void onExportProgress(int total, double progress, String name) {
            progressed |= progress > 0;
        }

        public void onStateChanged(int state, String key) {
            states.add(state);
        }

        public void onImportFinished(ArrayList<MediaItem> items) {
        }

        public void onImportCancelled() {
        }

        public void onExportFinished() {
            exportFinished = true;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sd = AppUtils.getSdCardPath();
        App.closeDatabase();
        VaultDatabaseHelper.instance = null;
        ProgressNotifier.getInstance().addListener(listener);
        ImportEventHub.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        ProgressNotifier.getInstance().removeListener(listener);
        ImportEventHub.getInstance().removeListener(listener);
    }

    /** A hidden vault file with its row, as an import leaves it. */
    private Vault hide(String name, String type) throws IOException {
        File hidden = new File(sd + "picture/.safeBox/!!!Calculator_file!!!_" + name);
        hidden.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(hidden)) {
            out.write(("bytes of " + name).getBytes());
        }
        Vault vault = new Vault(sd + "DCIM/Camera/" + name + ".jpg", sd + "DCIM/Camera", 800, 600,
                hidden.getPath(), type, System.currentTimeMillis(), "0", "trip");
        App.getDbHelper(context).insertItem(App.getDatabase(context), "table_vault", vault);
        // The host's media info for the video file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(hidden.getPath()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        return vault;
    }

    private FolderActivity open(Vault... items) {
        DataHolder.getInstance().setImageList(new ArrayList<>(Arrays.asList(items)));
        Intent intent = new Intent(context, FolderActivity.class).putExtra("key", "trip");
        return Robolectric.buildActivity(FolderActivity.class, intent).setup().get();
    }

    private static RecyclerView list(FolderActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycleView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1600);
        return list;
    }

    private static View item(FolderActivity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String title(FolderActivity activity) {
        return ((TextView) activity.findViewById(R.id.albumName)).getText().toString();
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.call());
    }

    private int rows() {
        return App.getDbHelper(context).getAllItems(App.getDatabase(context), "table_vault").size();
    }

    @Test
    public void opensTheAlbumHandedOver() throws Exception {
        FolderActivity activity = open(hide("a", "picture"), hide("clip", "video"));

        assertEquals("trip", title(activity));
        assertEquals(2, list(activity).getAdapter().getItemCount());
        assertEquals("02:05", ((TextView) item(activity, 1).findViewById(R.id.times)).getText().toString());
    }

    @Test
    public void layoutModesRebuildTheItems() throws Exception {
        FolderActivity activity = open(hide("a", "picture"));
        View mode = activity.findViewById(R.id.layoutMode);

        assertNotNull(item(activity, 0).findViewById(R.id.times));
        mode.performClick();
        assertEquals("a.jpg", ((TextView) item(activity, 0).findViewById(R.id.name)).getText().toString());
        mode.performClick();
        assertNull(item(activity, 0).findViewById(R.id.name));
        assertNull(item(activity, 0).findViewById(R.id.times));
        mode.performClick();
        assertNotNull(item(activity, 0).findViewById(R.id.times));
    }

    @Test
    public void previewShowsPicturesGifsAndPlaysVideosMuted() throws Exception {
        Vault video = hide("clip", "video");
        FolderActivity activity = open(hide("a", "picture"), hide("anim", "gif"), video);
        ViewPager pager = activity.findViewById(R.id.viewPager);

        item(activity, 1).performClick();
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        View gifPage = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.gifView).getVisibility() == View.VISIBLE) {
                gifPage = pager.getChildAt(i);
            }
        }
        assertNotNull(gifPage);

        pager.setCurrentItem(2, false);
        View playButton = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.playBtn).getVisibility() == View.VISIBLE) {
                playButton = pager.getChildAt(i).findViewById(R.id.playBtn);
            }
        }
        playButton.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());

        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        ShadowVideoView videoView = shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView));
        assertEquals(video.encryptPath, videoView.getVideoPath());
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(1f, 1f);
        videoView.getOnPreparedListener().onPrepared(mediaPlayer);
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);

        activity.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());
    }

    @Test
    public void videoPlaysWithSoundWhenMuteIsOff() {
        AppUtils.saveSetting(context, "video_mute", false);
        Intent play = new Intent(context, VideoActivity.class).putExtra("video_path", sd + "v");
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setVolume(1f, 1f);
        shadowOf((android.widget.VideoView) player.findViewById(R.id.videoView)).getOnPreparedListener().onPrepared(mediaPlayer);
        assertEquals(1f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
    }

    @Test
    public void selectionTurnsOnWithALongPressAndOffWithBack() throws Exception {
        FolderActivity activity = open(hide("a", "picture"), hide("b", "picture"));
        View bar = activity.findViewById(R.id.layoutOperate);

        item(activity, 0).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, item(activity, 0).findViewById(R.id.checkBox).getVisibility());
        item(activity, 1).performClick();
        assertEquals(context.getString(R.string.select) + 2, title(activity));
        item(activity, 0).performClick();
        assertEquals(context.getString(R.string.select) + 1, title(activity));
        assertEquals(View.GONE, ((ViewPager) activity.findViewById(R.id.viewPager)).getVisibility());

        activity.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.GONE, item(activity, 1).findViewById(R.id.checkBox).getVisibility());
        assertEquals("trip", title(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unhideMovesTheSelectionBackAndReportsToTheVault() throws Exception {
        final Vault a = hide("a", "picture");
        Vault b = hide("b", "picture");
        FolderActivity activity = open(a, b);

        item(activity, 0).performLongClick();
        activity.findViewById(R.id.unhide).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Integer.valueOf(1), states.get(states.size() - 1));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return exportFinished;
            }
        });
        assertEquals("bytes of a", new String(java.nio.file.Files.readAllBytes(new File(a.path).toPath())));
        assertFalse(new File(a.encryptPath).exists());
        assertTrue(progressed);
        assertEquals(1, rows());
        assertEquals(Arrays.asList(b), DataHolder.getInstance().getImageList());
    }

    @Test
    public void deleteMovesTheSelectionToTheRecycleBin() throws Exception {
        final Vault a = hide("a", "picture");
        final FolderActivity activity = open(a, hide("b", "picture"));

        item(activity, 0).performLongClick();
        activity.findViewById(R.id.delete).performClick();

        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.layoutOperate).getVisibility() == View.GONE;
            }
        });
        assertFalse(new File(a.encryptPath).exists());
        assertEquals(1, rows());
        assertEquals(1, list(activity).getAdapter().getItemCount());
        ArrayList<RecycleItem> bin = RecycleManager.getInstance(context).getRecycleItems();
        assertEquals(1, bin.size());
        assertEquals(a.encryptPath, bin.get(0).path);
        assertEquals("bytes of a", new String(java.nio.file.Files.readAllBytes(new File(bin.get(0).binPath).toPath())));
    }

    @Test
    public void shareSendsOneOrSeveralItemsToTheChooser() throws Exception {
        Vault a = hide("a", "picture");
        Vault b = hide("b", "picture");
        FolderActivity activity = open(a, b);
        new File(sd + "DCIM").mkdirs();

        item(activity, 0).performLongClick();
        activity.findViewById(R.id.share).performClick();
        Intent one = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertTrue(one.hasExtra("self"));
        File shared = new File(((Uri) one.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("bytes of a", new String(java.nio.file.Files.readAllBytes(shared.toPath())));

        item(activity, 0).performLongClick();
        item(activity, 1).performClick();
        activity.findViewById(R.id.share).performClick();
        Intent several = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        ArrayList<Uri> uris = several.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Arrays.asList(Uri.fromFile(new File(a.encryptPath)), Uri.fromFile(new File(b.encryptPath))), uris);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutOperate).getVisibility());
    }
}
