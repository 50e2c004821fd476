/*
 * Drives the vault's camera screen, with CameraIntruderTest.CameraFrames shadowing the camera.
 * setUp opens the camera from MainActivity's camera button and builds CameraActivity from the
 * intent that was recorded. Each test taps buttons through tap. saved then checks that the first
 * AlbumStore entry in "main" and the first database row share one vault path and type, and that
 * the "main" album was refreshed exactly once through the AlbumCache listener. The failure tests
 * check instead that no refresh happened.
 */
package com.elravan.gallerylock.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;

import com.elravan.gallerylock.App;
import com.elravan.gallerylock.CameraIntruderTest;
import com.elravan.gallerylock.MainActivity;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The vault camera: photos and videos taken straight into .safeBox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraIntruderTest.CameraFrames.class)
public class CameraVaultTest {
    private Context context;
    private Intent cameraIntent;
    private CameraActivity activity;
    /**
     * Keys passed to onAlbumSelected, in order; saved expects exactly one, "main".
     */
    private final List<String> refreshed = new ArrayList<>();
    /**
     * Added in setUp and removed in tearDown; only onAlbumSelected records anything.
     */
    private final AlbumCache.ExportEventListener albumScreen = new AlbumCache.ExportEventListener() {
        public void onAlbumSelected(String key) {
            refreshed.add(key);
        }

        public void onPagerKeyChanged(String key) {
        }

        public void onRecycleBinOpened() {
        }
    };

    /** Opens the camera screen from the vault's camera button. */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Called before any activity is built, since both the vault and the camera screen start in
        // this method.
        CameraIntruderTest.CameraFrames.installHost();
        AlbumCache.getInstance().addListener(albumScreen);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.operateCamera).performClick();
        // Robolectric records the started intent instead of launching it. The camera screen is
        // built from that same intent, so whatever the button put into it reaches CameraActivity.
        cameraIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), cameraIntent.getComponent().getClassName());
        activity = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
    }

    @After
    public void tearDown() {
        AlbumCache.getInstance().removeListener(albumScreen);
    }

    private void tap(int... buttons) {
        for (int button : buttons) {
            // Idles the main looper for 100 ms before each click, so work posted by the previous
            // tap runs first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.findViewById(button).performClick();
        }
    }

    private Vault saved(String type) {
        // Takes element 0 of the store's "main" list and checks its type and path. The path must
        // start with the SD card path plus "picture/.safeBox/!!!Calculator_file!!!_" and end with
        // "_" plus the type, for example "_picture".
        Vault first = ((ArrayList<Vault>) AlbumStore.getInstance(context).get("main")).get(0);
        assertEquals(type, first.type);
        assertTrue(first.encryptPath, first.encryptPath.startsWith(AppUtils.getSdCardPath() + "picture/.safeBox/!!!Calculator_file!!!_"));
        assertTrue(first.encryptPath.endsWith("_" + type));
        // The first database row must hold the same path and type, in folder "main".
        Vault row = App.getDbHelper(context).getAllItems(App.getDatabase(context), "table_vault").get(0);
        assertEquals(first.encryptPath, row.encryptPath);
        assertEquals(type, row.type);
        assertEquals("main", row.folder);
        // Exactly one refresh, so a second save in the same test would fail here.
        assertEquals("[main]", refreshed.toString());
        return first;
    }

    @Test
    public void shutterSavesUprightPhotoIntoVault() throws Exception {
        tap(R.id.cameraAction);
        CameraIntruderTest.assertTurned(saved("picture").encryptPath, true);
    }

    @Test
    public void videoModeRecordsUntilSecondTap() {
        // actionType switches to video mode and cameraAction starts recording; nothing is saved
        // until the next tap stops it.
        tap(R.id.actionType, R.id.cameraAction);
        assertEquals(0, refreshed.size());
        tap(R.id.cameraAction);
        saved("video");
    }

    @Test
    public void frontCameraPhotoTurnsTheOtherWay() throws Exception {
        // cameraExchange switches to the front camera, and assertTurned with false expects the
        // photo turned the other way.
        tap(R.id.cameraExchange, R.id.cameraAction);
        CameraIntruderTest.assertTurned(saved("picture").encryptPath, false);
    }

    /** No vault folder, then no file in it: each shot adds nothing, and the next shot saves. */
    @Test
    public void failedSavesAddNothingAndNextShotSaves() throws Exception {
        // First the picture folder is moved aside and a plain file put at its path, so the vault
        // folder cannot be made. Then a real folder replaces it, holding a plain file named
        // .safeBox, so nothing can be written inside. Each assertTrue guards the file operation it
        // wraps.
        File picture = new File(AppUtils.getSdCardPath() + "picture");
        File aside = new File(picture.getPath() + "-aside");
        File box = new File(picture, ".safeBox");
        assertTrue(picture.renameTo(aside) && picture.createNewFile());
        tap(R.id.cameraAction);
        assertTrue(picture.delete() && picture.mkdir() && box.createNewFile());
        tap(R.id.cameraAction);
        // Neither failed shot may refresh an album.
        assertEquals(0, refreshed.size());
        // Restores the real folder, after which the third shot must save normally.
        assertTrue(box.delete() && picture.delete() && aside.renameTo(picture));
        tap(R.id.cameraAction);
        CameraIntruderTest.assertTurned(saved("picture").encryptPath, true);
    }

    /** A device that cannot prepare this recording (an unsupported profile). */
    @Implements(MediaRecorder.class)
    public static class RecorderFails extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            throw new IllegalStateException("profile not supported");
        }
    }

    @Test
    @Config(shadows = {CameraIntruderTest.CameraFrames.class, RecorderFails.class})
    public void recordingThatCannotStartSavesNoVideo() {
        // Switches to video and taps twice, once to start and once to stop; with prepare failing,
        // no album refresh may follow.
        tap(R.id.actionType, R.id.cameraAction, R.id.cameraAction);
        assertEquals(0, refreshed.size());
    }

    @Test
    public void deniedPermissionClosesTheCamera() {
        // Only RECORD_AUDIO is denied.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        CameraActivity denied = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
        // Delivers the result straight to the activity with request code 1000, CAMERA granted and
        // RECORD_AUDIO denied; the activity must then be finishing.
        denied.onRequestPermissionsResult(1000, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }
}
