/*
 * Robolectric tests for intruder photos: a wrong code typed on Calculator should make the front
 * camera take a photo, and InvaderActivity should list, show and delete the saved photos. Both
 * depend on the paid state, the trial's age and the invader setting. CameraFrames replaces parts
 * of android.hardware.Camera so that a shot returns a known JPEG and a preview can be made to
 * fail. installHost must run before each test to register the two cameras, mount storage and grant
 * permissions. Tests usually set a code with setCode, write settings with state and then type
 * keys; photos are deleted after each test.
 */
package com.elravan.gallerylock;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.tool.camera.CameraManager;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Intruder photos: the wrong code on the calculator, and the intruders screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraIntruderTest.CameraFrames.class)
public class CameraIntruderTest {
    /**
     * Milliseconds in one day, used to back-date start times; for example 8 * DAY puts a start
     * eight days in the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The host's parts that Robolectric lacks: mounted external storage, the granted permissions,
     * a back camera (id 0) and a front one (id 1), and
     * a shot hands the picture callback a real 40x20 JPEG frame, red on its left half and blue on
     * its right.
     */
    @Implements(Camera.class)
    public static class CameraFrames extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Builds a 40x20 frame: erasing fills it red, then clipping to x 20..40 makes
            // drawColor paint only the right half blue. Quality 90 JPEG keeps the colours close
            // enough for the >200 checks in assertTurned.
            Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.RED);
            android.graphics.Canvas canvas = new android.graphics.Canvas(frame);
            canvas.clipRect(20, 0, 40, 20);
            canvas.drawColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the jpeg callback runs, synchronously and with the real Camera; shutter and raw
            // are ignored, but a null jpeg callback would throw.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }

        /** Set by a test: the next preview fails to start, as on a busy device; failed is that camera. */
        static boolean failPreview;
        static CameraFrames failed;

        @Implementation
        protected void startPreview() {
            if (failPreview) {
                // Cleared before throwing, so exactly one startPreview call fails; failed keeps
                // that shadow so the test can check that it was released.
                failPreview = false;
                failed = this;
                throw new RuntimeException("startPreview failed");
            }
            // Every other preview start falls through to ShadowCamera's own handling.
            super.startPreview();
        }

        public static void installHost() {
            // failPreview is static, so it is reset here in case an earlier test set it and never
            // reached a preview.
            failPreview = false;
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            for (int id = 0; id < 2; id++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                // Using the id as the facing value makes id 0 CAMERA_FACING_BACK and id 1
                // CAMERA_FACING_FRONT, because those constants are 0 and 1.
                info.facing = id;
                addCameraInfo(id, info);
            }
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        }
    }

    /** The stored photo is the frame stood upright: a quarter turn clockwise brings red on top. */
    public static void assertTurned(String path, boolean clockwise) throws java.io.IOException {
        // The stored photo must be 20 wide and 40 tall, which is the frame turned a quarter. After
        // a clockwise turn the red left half becomes the top: (10, 8) lies in the top half (y <
        // 20) and must be red, and (10, 32) lies in the bottom half and must be blue. With
        // clockwise false both checks invert, so neither pixel may be strongly red or blue
        // respectively.
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(path).toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(20, photo.getWidth());
        assertEquals(40, photo.getHeight());
        assertEquals(clockwise, Color.red(photo.getPixel(10, 8)) > 200);
        assertEquals(clockwise, Color.blue(photo.getPixel(10, 32)) > 200);
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        CameraFrames.installHost();
    }

    static void settle() {
        // Runs one second of simulated main-looper time, enough for posted handlers and short
        // delays to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** paid, days since the calculator's trial began, the intruder switch. */
    private void state(boolean paid, int trialDays, boolean invader) {
        PaymentState.setPaid(context, paid);
        // countDown stores now minus trialDays days. captureNeedsSwitchAndPaidOrTrial expects 2
        // days to fall within the trial and 8 days to fall outside it.
        AppUtils.saveSetting(context, "countDown", System.currentTimeMillis() - trialDays * DAY);
        AppUtils.saveSetting(context, "invader", invader);
    }

    private void type(ActivityController<Calculator> controller, int... keys) {
        for (int key : keys) {
            // Keys are clicked by view id in order, and the looper settles once after the whole
            // sequence.
            controller.get().findViewById(key).performClick();
        }
        settle();
    }

    /** The first start asks for a code twice. */
    private void setCode() {
        // On a first start the calculator asks for the same four digits twice, and it must finish
        // after the second entry, which shows that the code was accepted.
        ActivityController<Calculator> controller = Robolectric.buildActivity(Calculator.class).setup();
        settle();
        type(controller, R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_four);
        type(controller, R.id.num_one, R.id.num_two, R.id.num_three, R.id.num_four);
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @After
    public void clearIntruderPhotos() {
        // listFiles returns null when the folder does not exist, and the loop condition handles
        // that case.
        File[] old = new File(CameraManager.savePath).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    /** Types a wrong 4-digit code on the calculator and returns the intruder photos taken. */
    private File[] typeWrongCode() {
        // Clearing first makes the returned files cover only this one wrong entry.
        clearIntruderPhotos();
        File dir = new File(CameraManager.savePath);
        ActivityController<Calculator> controller = Robolectric.buildActivity(Calculator.class).setup();
        settle();
        // 5555 differs from the 1234 saved by setCode, so it counts as a wrong code.
        type(controller, R.id.num_five, R.id.num_five, R.id.num_five, R.id.num_five);
        controller.pause().stop().destroy();
        File[] photos = dir.listFiles();
        // A folder that was never made yields an empty array, so callers can assert a length of
        // zero.
        return photos == null ? new File[0] : photos;
    }

    @Test
    public void wrongCodeTakesFrontCameraPhoto() throws Exception {
        setCode();
        state(true, 30, true);
        File[] photos = typeWrongCode();
        assertEquals(1, photos.length);
        // The name must be invaders_, then 8 digits, an underscore, 6 digits and .jpg.
        assertTrue(photos[0].getName(), photos[0].getName().matches("invaders_\\d{8}_\\d{6}\\.jpg"));
        // Id 1 was registered as front-facing in installHost.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // With false, the front camera's photo must not show red on top.
        assertTurned(photos[0].getPath(), false);
    }

    @Test
    public void frontCameraWhosePreviewFailsIsReleased() {
        setCode();
        state(true, 30, true);
        CameraFrames.failPreview = true;
        // No photo may be saved when the preview fails, and the camera whose preview failed must
        // have been released.
        assertEquals(0, typeWrongCode().length);
        assertTrue(CameraFrames.failed.isReleased());
    }

    @Test
    public void captureNeedsSwitchAndPaidOrTrial() {
        setCode();
        // The code set once is reused across three cases, and each typeWrongCode clears the
        // folder, so each count covers only its own attempt.
        state(false, 2, true);
        assertEquals("in trial", 1, typeWrongCode().length);
        state(false, 8, true);
        assertEquals("trial over", 0, typeWrongCode().length);
        state(true, 30, false);
        assertEquals("switch off", 0, typeWrongCode().length);
    }

    /** The drawer's entry opens the intruders screen. */
    private InvaderActivity openIntruders() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // onInvaders is called with a null view, and the intent it starts is captured and used to
        // build InvaderActivity.
        main.onInvaders(null);
        return Robolectric.buildActivity(InvaderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private File[] intruders(long... ages) {
        File dir = new File(AppUtils.getSdCardPath() + "invaders");
        dir.mkdirs();
        // Rounded down to a whole second so that each age in minutes gives a time that the
        // second-resolution format in time() shows exactly.
        long now = System.currentTimeMillis() / 1000 * 1000;
        File[] files = new File[ages.length];
        for (int i = 0; i < ages.length; i++) {
            files[i] = new File(dir, "invaders_" + i + ".jpg");
            try {
                files[i].createNewFile();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Ages are minutes before now; for example an age of 3 sets the time 180000 ms back.
            files[i].setLastModified(now - ages[i] * 60000);
        }
        return files;
    }

    private static List<String> rowTimes(RecyclerView list) {
        settle();
        List<String> times = new ArrayList<>();
        // Only attached child views are read, so settle runs first to lay the rows out.
        for (int i = 0; i < list.getChildCount(); i++) {
            times.add(((TextView) list.getChildAt(i).findViewById(R.id.time)).getText().toString());
        }
        return times;
    }

    private static String time(File file) {
        // The expected row text for a file is its modification time as yyyy-MM-dd HH:mm:ss in the
        // default time zone.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(file.lastModified());
    }

    private static void confirm() {
        // Presses the positive button of the newest alert dialog, then settles so that the
        // deletion's UI updates run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void intrudersScreenSwitchesOnShowsAndDeletes() {
        PaymentState.setPaid(context, true);
        AppUtils.saveSetting(context, "invader", false);
        // Ages 3, 1, 2 and 4 minutes put the files oldest first in the order files[3], files[0],
        // files[2], files[1].
        File[] files = intruders(3, 1, 2, 4);
        InvaderActivity activity = openIntruders();
        RecyclerView list = activity.findViewById(R.id.recycleView);
        TextView count = activity.findViewById(R.id.numOfInvader);
        // While the switch is off the list stays empty even though the files exist.
        assertEquals(0, list.getAdapter().getItemCount());

        activity.findViewById(R.id.invaderSwitchKey).performClick();
        assertTrue((boolean) AppUtils.getSetting(context, "invader", false));
        assertEquals(activity.getString(R.string.opened), ((TextView) activity.findViewById(R.id.invaderSwitchState)).getText());
        assertEquals("4 intruder photos", count.getText().toString());
        // oldest first
        assertArrayEquals(new Object[]{time(files[3]), time(files[0]), time(files[2]), time(files[1])}, rowTimes(list).toArray());

        // Row 1 is files[0] (age 3). The pager must open at item 1, so it follows the list order,
        // and deleting there removes files[0].
        list.getChildAt(1).findViewById(R.id.rootView).performClick();
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.deleteItem).performClick();
        confirm();
        assertFalse(files[0].exists());
        assertEquals("3 intruder photos", count.getText().toString());
        // Back closes the pager instead of finishing the screen.
        activity.onBackPressed();
        assertEquals(View.GONE, pager.getVisibility());

        // Row 0 is now files[3], the oldest; its own delete button removes it without a
        // confirmation dialog.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertFalse(files[3].exists());
        assertEquals("2 intruder photos", count.getText().toString());

        // Delete all asks for confirmation and then removes the remaining files[1] and files[2].
        activity.findViewById(R.id.layoutDeleteAll).performClick();
        confirm();
        assertFalse(files[1].exists() || files[2].exists());
        assertEquals("0 intruder photos", count.getText().toString());
        assertEquals(0, rowTimes(list).size());
    }

    @Test
    public void deletingRowsOneAfterAnotherRemovesTheTappedRows() {
        PaymentState.setPaid(context, true);
        AppUtils.saveSetting(context, "invader", true);
        // Ages 3, 2 and 1 list files[0], files[1] and files[2]. Deleting row 0 twice, with a
        // settle between, must remove files[0] and then files[1], so rows shift up after each
        // delete.
        File[] files = intruders(3, 2, 1);
        InvaderActivity activity = Robolectric.buildActivity(InvaderActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // Lays out the rows before the first tap.
        rowTimes(list);
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        settle();
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertFalse(files[0].exists() || files[1].exists());
        assertEquals(java.util.Collections.singletonList(time(files[2])), rowTimes(list));
    }

    @Test
    public void trialOverHidesListAndSwitchOffersUpgrade() {
        PaymentState.setPaid(context, false);
        AppUtils.saveSetting(context, "invader", true);
        // An unpaid state with invaderTryTime eight days back puts the intruder trial past its
        // end.
        AppUtils.saveSetting(context, "invaderTryTime", System.currentTimeMillis() - 8 * DAY);
        intruders(1, 2);
        InvaderActivity activity = Robolectric.buildActivity(InvaderActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // The setting is on, yet the screen shows closed and lists nothing.
        assertEquals(activity.getString(R.string.closed), ((TextView) activity.findViewById(R.id.invaderSwitchState)).getText());
        assertEquals(0, list.getAdapter().getItemCount());

        // Tapping the switch then shows a tip dialog while the setting stays on and the list stays
        // empty. Confirming the tip starts AdvancedActivity.
        activity.findViewById(R.id.invaderSwitchKey).performClick();
        AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(tip);
        assertTrue((boolean) AppUtils.getSetting(context, "invader", false));
        assertEquals(0, list.getAdapter().getItemCount());
        confirm();
        assertEquals(AdvancedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Moving the trial start to two days back makes a new screen list both files.
        AppUtils.saveSetting(context, "invaderTryTime", System.currentTimeMillis() - 2 * DAY);
        activity = Robolectric.buildActivity(InvaderActivity.class).setup().get();
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycleView)).getAdapter().getItemCount());
    }
}
