/*
 * Drives the recycle bin end to end under Robolectric. Items go in through RecycleManager, either
 * directly or as dated records whose files are moved into day folders. They are then shown,
 * recovered or deleted by clicking through MainActivity's bin tile and RecycleActivity. Results
 * are checked on disk, in the Recover folder and the .recycleBin folder under external storage,
 * and in the manager's item list. Row positions refer to the list as it stands, which puts the
 * latest-added item first, so ticks after a recover or delete address the shortened list.
 */
package com.elravan.gallerylock;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.data.model.RecycleItem;
import com.android.recycle.data.RecycleManager;
import com.elravan.tool.gallerylock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import static com.elravan.gallerylock.RecycleTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecycleBinTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recovered files are looked up here by their file name.
     */
    private final File recover = new File(Environment.getExternalStorageDirectory(), "Recover");

    /**
     * Registers an empty MediaStore first, then files an item with zeros in its numeric slots;
     * callers keep the returned item to read its binPath after addItem has run.
     */
    private RecycleItem intoBin(File file, String type) {
        mediaStore();
        RecycleItem item = new RecycleItem(file.getPath(), 0, file.getName(), 0, type);
        RecycleManager.getInstance(app).addItem(item);
        return item;
    }

    /**
     * Waits until the album grid's adapter holds at least one tile, then returns the size label of
     * the first tile named with the recycleBin string; the label's parent is the tile the first
     * test taps to open the bin.
     */
    private static TextView tileSize(MainActivity main) throws Exception {
        final RecyclerView albums = (RecyclerView) main.findViewById(R.id.mRecycleView);
        waitUntil(() -> albums.getAdapter() != null && albums.getAdapter().getItemCount() > 0);
        for (int i = 0; i < albums.getAdapter().getItemCount(); i++) {
            View tile = row(albums, i);
            if (((TextView) tile.findViewById(R.id.albumName)).getText().toString().equals(main.getString(R.string.recycleBin))) {
                return (TextView) tile.findViewById(R.id.albumSize);
            }
        }
        // With no tile of that label the result is null, and the caller fails at its first use of
        // it.
        return null;
    }

    /**
     * Taps each row's tick target in the given order; positions are adapter positions at the
     * moment of each tap.
     */
    private static void tick(RecyclerView list, int... positions) {
        for (int position : positions) {
            row(list, position).findViewById(R.id.invader).performClick();
        }
    }

    /** Waits until the bin's worker is done (its progress dialog gone) and the list shows count items. */
    private static void shows(final RecyclerView list, final int count) throws Exception {
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && list.getAdapter().getItemCount() == count);
    }

    private static String daysLeft(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.recycleTime)).getText().toString();
    }

    @Test
    public void binTileOpensTheBinWhereTheChosenAreRecoveredOrDeleted() throws Exception {
        // Added first, so it ends up below two; kept to check later that its file in the bin is
        // gone.
        RecycleItem first = intoBin(file("DCIM/one.jpg", "one"), "picture");
        intoBin(file("DCIM/two.jpg", "two"), "picture");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView count = tileSize(main);
        assertEquals("2", count.getText().toString());
        ((View) count.getParent()).performClick();
        // The tap only records the start request; the intent is replayed below to build the bin
        // screen as the app would open it.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RecycleActivity.class.getName(), opened.getComponent().getClassName());

        RecycleActivity bin = Robolectric.buildActivity(RecycleActivity.class, opened).setup().get();
        final RecyclerView list = (RecyclerView) bin.findViewById(R.id.recycleView);
        assertEquals(2, list.getAdapter().getItemCount());
        // The item added last is row 0 and starts with seven days left.
        assertEquals("7" + bin.getString(R.string.days), daysLeft(list, 0));

        // A long press enters selection mode, seen as layoutDeal becoming visible; the row is then
        // ticked by a separate tap.
        row(list, 0).findViewById(R.id.invader).performLongClick();
        assertEquals(View.VISIBLE, bin.findViewById(R.id.layoutDeal).getVisibility());
        tick(list, 0);
        bin.findViewById(R.id.recover).performClick();
        shows(list, 1);
        // Row 0 was two.jpg, so recovering it writes its content back as Recover/two.jpg while one
        // stays in the bin.
        assertEquals("two", text(new File(recover, "two.jpg")));

        // edit enters selection mode again; with two gone, row 0 is now one.jpg.
        bin.findViewById(R.id.edit).performClick();
        tick(list, 0);
        bin.findViewById(R.id.delete).performClick();
        shows(list, 0);
        assertFalse(new File(first.binPath).exists());
        assertFalse(new File(recover, "one.jpg").exists());
        // waitUntil keeps the main looper turning until the main screen's tile reads "0".
        waitUntil(() -> "0".equals(tileSize(main).getText().toString()));
    }

    @Test
    public void daysLeftComeFromTheDayFolderAndExpiredItemsLeave() throws Exception {
        RecycleManager manager = RecycleManager.getInstance(app);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        ArrayList<File> binFiles = new ArrayList<>();
        // Ages of 7, 6 and 2 days; ago * 86400000L is done in long arithmetic, one day of
        // milliseconds per unit of ago.
        for (int ago : new int[]{7, 6, 2}) {
            String time = day.format(System.currentTimeMillis() - ago * 86400000L);
            File source = file("DCIM/" + ago + ".jpg", "x");
            // Only the record is written here; the file is then moved by hand to that day's folder
            // as img_<id>.
            long id = manager.insertRecord(source.getPath(), time, "picture");
            File inBin = new File(manager.getRecycleDir(time) + "/img_" + id);
            assertTrue(source.renameTo(inBin));
            binFiles.add(inBin);
        }

        RecycleActivity bin = Robolectric.buildActivity(RecycleActivity.class).setup().get();
        RecyclerView list = (RecyclerView) bin.findViewById(R.id.recycleView);
        // The 7-day-old item has no days left and is dropped, leaving two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        // Days left are seven minus the folder's age: 7 - 2 = 5 at row 0, and 7 - 6 = 1 at row 1,
        // which takes the singular day string.
        assertEquals("5" + bin.getString(R.string.days), daysLeft(list, 0));
        assertEquals("1" + bin.getString(R.string.day), daysLeft(list, 1));
        // The expired item's file is deleted from disk; the 6-day-old one stays.
        assertFalse(binFiles.get(0).exists());
        assertTrue(binFiles.get(1).exists());
    }

    @Test
    public void severalAreRecoveredTogetherKeepingLikeNamesAndDeletedTogether() throws Exception {
        // Two files share the name same.jpg in different folders; hidden_video has no extension
        // and type video.
        intoBin(file("DCIM/a/same.jpg", "a"), "picture");
        intoBin(file("DCIM/b/same.jpg", "b"), "picture");
        intoBin(file("picture/.safeBox/hidden_video", "v"), "video");
        intoBin(file("DCIM/gone.gif", "g"), "gif");
        intoBin(file("DCIM/last.gif", "l"), "gif");

        RecycleActivity bin = Robolectric.buildActivity(RecycleActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) bin.findViewById(R.id.recycleView);
        bin.findViewById(R.id.edit).performClick();
        // Latest first, rows 0 to 4 are last.gif, gone.gif, hidden_video, b/same.jpg and
        // a/same.jpg.
        tick(list, 2, 3, 4);
        bin.findViewById(R.id.recover).performClick();
        shows(list, 2);
        // A video comes back with an .mp4 name.
        assertTrue(new File(recover, "hidden_video.mp4").exists());
        // Three entries, so the two same.jpg files got distinct names instead of one overwriting
        // the other.
        assertEquals(3, recover.list().length);

        bin.findViewById(R.id.edit).performClick();
        tick(list, 0, 1);
        bin.findViewById(R.id.delete).performClick();
        shows(list, 0);
        // Deleting the two gifs leaves the Recover folder untouched.
        assertEquals(3, recover.list().length);
        assertTrue(RecycleManager.getInstance(app).getRecycleItems().isEmpty());
        // Exactly one entry is left in the .recycleBin folder once every item is gone.
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), ".recycleBin").list().length - 1);
    }
}
