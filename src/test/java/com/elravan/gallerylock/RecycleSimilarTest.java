/*
 * Tests the look-alike picture screen, which scans the pictures MediaStore lists, groups similar
 * ones and deletes ticked pictures into the recycle bin. Pictures are real PNGs from
 * RecycleTestHost.picture, which is why native graphics mode is on. The same pattern with
 * different seeds and sizes gives look-alikes, while a different pattern stands alone. One test
 * holds back the main looper to show that the lists change only on the screen's thread. Another
 * shows that an unpaid user past the trial is led to AdvancedActivity instead of deleting.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.recycle.data.RecycleManager;
import com.elravan.gallerylock.adapter.SimilarAdapter;
import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.concurrent.Callable;

import static com.elravan.gallerylock.RecycleTestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecycleSimilarTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Bytes to megabytes with one decimal, as the total label shows them: 1572864 bytes gives
     * "1.5".
     */
    private static String megabytes(long bytes) {
        return new DecimalFormat("0.0").format((float) bytes / 1024 / 1024);
    }

    /** Opens the screen and waits until the loading overlay is gone and the scan has shown that many rows. */
    private static SimilarActivity scanned(Intent intent, int rows) throws Exception {
        final SimilarActivity similar = Robolectric.buildActivity(SimilarActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) similar.findViewById(R.id.recycleView);
        waitUntil(() -> similar.findViewById(R.id.layoutLoading).getVisibility() == View.GONE && list.getAdapter().getItemCount() == rows);
        return similar;
    }

    @Test
    public void drawerEntryShowsGroupsAndDeletesTheTickedIntoTheBin() throws Exception {
        // Three rising ramps and two falling ones form two groups, and stripes match neither; a2
        // and b2 are the wider, larger files of their groups.
        File a1 = picture("a1.png", RISING, 300, 1), a2 = picture("a2.png", RISING, 400, 2), a3 = picture("a3.png", RISING, 300, 3);
        File lone = picture("lone.png", STRIPES, 300, 4);
        File b1 = picture("b1.png", FALLING, 300, 5), b2 = picture("b2.png", FALLING, 400, 6);
        mediaStore(a1, a2, a3, lone, b1, b2);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onSimpler only records the start of SimilarActivity; its intent is replayed into
        // scanned().
        main.onSimpler(null);
        // Seven rows for five grouped pictures, with lone not among them.
        SimilarActivity similar = scanned(shadowOf(main).getNextStartedActivity(), 7);
        assertEquals(app.getString(R.string.tryTip, 7), ((TextView) similar.findViewById(R.id.tryTipText)).getText().toString());
        final RecyclerView list = (RecyclerView) similar.findViewById(R.id.recycleView);
        // The total counts only grouped pictures; left takes off a1 and b1, the two the delete
        // removes.
        long all = a1.length() + a2.length() + a3.length() + b1.length() + b2.length(), left = all - a1.length() - b1.length();
        final TextView total = (TextView) similar.findViewById(R.id.totalSize);
        // Each group comes with the running total.
        waitUntil(() -> megabytes(all).equals(total.getText().toString()));

        // a2, the largest of its group, is kept: badge shown, no tick; a3 is unticked by a tap.
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.normal).getVisibility());
        assertEquals(R.mipmap.select_off, shadowOf(((android.widget.ImageView) row(list, 2).findViewById(R.id.selectState)).getDrawable()).getCreatedFromResId());
        // Row 3 is a3; after this tap only a1 and b1 are still ticked.
        row(list, 3).findViewById(R.id.invader).performClick();
        similar.findViewById(R.id.deleteBtn).performClick();
        // Losing a1 and b1 leaves five rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 5);

        assertTrue(a2.exists() && a3.exists() && b2.exists() && lone.exists());
        assertFalse(a1.exists() || b1.exists());
        // Each deleted picture becomes one bin item.
        assertEquals(2, RecycleManager.getInstance(app).getRecycleItems().size());
        assertEquals(megabytes(left), total.getText().toString());
    }

    /** Waits while the screen's thread is busy elsewhere: its posts wait, the workers run on. */
    private static void busy(Callable<Boolean> done) throws Exception {
        // Unlike waitUntil, it never idles the main looper, so posted work stays queued; it allows
        // up to 30 sleeps of 100 ms and asserts nothing at the end.
        for (int i = 0; i < 30 && !done.call(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void scanAndDeleteChangeTheListsOnTheScreensThreadOnly() throws Exception {
        File a1 = picture("a1.png", RISING, 300, 1), a2 = picture("a2.png", RISING, 400, 2), a3 = picture("a3.png", RISING, 300, 3);
        mediaStore(a1, a2, a3);
        SimilarActivity similar = Robolectric.buildActivity(SimilarActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) similar.findViewById(R.id.recycleView);
        // Runs what the main looper has due within one simulated second, then stops turning it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        busy(() -> list.getAdapter().getItemCount() > 0);
        // The workers had real time, but with the looper still, nothing reached the adapter.
        assertEquals(0, list.getAdapter().getItemCount());
        // Four rows for three look-alikes once the looper runs again.
        waitUntil(() -> list.getAdapter().getItemCount() == 4);

        // a3 is unticked and a1 deleted; a tap on a2 before the screen takes the delete's rows ticks no other picture.
        row(list, 3).findViewById(R.id.invader).performClick();
        similar.findViewById(R.id.deleteBtn).performClick();
        // The delete's worker removes a1 from disk while its result waits for the looper; the
        // extra 300 ms lets it run on before the tap.
        busy(() -> !a1.exists());
        Thread.sleep(300);
        // This tap lands on the old rows, where position 2 is a2.
        row(list, 2).findViewById(R.id.invader).performClick();
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        // The new rows are read at position 2; the earlier tap must not have ticked the picture
        // now there.
        assertFalse(((SimilarAdapter) list.getAdapter()).getItems().get(2).checked);
    }

    @Test
    public void withNoLookAlikesTheScanStillEndsAndListsNothing() throws Exception {
        // A ramp and stripes with nothing alike, plus a .jpg holding text that cannot be decoded
        // as a picture.
        mediaStore(picture("r.png", RISING, 200, 1), picture("s.png", STRIPES, 200, 2), file("DCIM/broken.jpg", "not a picture"));
        // The scan must still end, with the overlay gone and zero rows.
        scanned(null, 0);
    }

    @Test
    public void unpaidAfterTheTrialDeleteLeadsToTheUpgradeInstead() throws Exception {
        File a1 = picture("a1.png", RISING, 200, 1), a2 = picture("a2.png", RISING, 200, 2);
        mediaStore(a1, a2);
        // The trial start is set eight days back, with payment not set.
        AppUtils.saveSetting(app, "invaderTryTime", System.currentTimeMillis() - 8 * 86400000L);

        SimilarActivity similar = scanned(null, 3);
        similar.findViewById(R.id.deleteBtn).performClick();
        // The delete shows a tip dialog instead of deleting; its positive button leads on.
        AlertDialog tip = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before the started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AdvancedActivity.class.getName(), shadowOf(similar).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a1.exists() && a2.exists());

        // Once paid, the same button deletes, and at least one of the pair leaves the disk.
        PaymentState.setPaid(app, true);
        similar.findViewById(R.id.deleteBtn).performClick();
        waitUntil(() -> !(a1.exists() && a2.exists()));
    }
}
