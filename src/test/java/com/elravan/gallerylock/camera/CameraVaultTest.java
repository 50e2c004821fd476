package com.elravan.gallerylock.camera;

import android.content.Context;
import android.content.Intent;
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
    private CameraActivity activity;
    private final List<String> refreshed = new ArrayList<>();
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
        CameraIntruderTest.CameraFrames.installHost();
        AlbumCache.getInstance().addListener(albumScreen);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.operateCamera).performClick();
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        activity = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
    }

    @After
    public void tearDown() {
        AlbumCache.getInstance().removeListener(albumScreen);
    }

    private void tap(int... buttons) {
        for (int button : buttons) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            activity.findViewById(button).performClick();
        }
    }

    private Vault saved(String type) {
        Vault first = ((ArrayList<Vault>) AlbumStore.getInstance(context).get("main")).get(0);
        assertEquals(type, first.type);
        assertTrue(first.encryptPath, first.encryptPath.startsWith(AppUtils.getSdCardPath() + "picture/.safeBox/!!!Calculator_file!!!_"));
        assertTrue(first.encryptPath.endsWith("_" + type));
        Vault row = App.getDbHelper(context).getAllItems(App.getDatabase(context), "table_vault").get(0);
        assertEquals(first.encryptPath, row.encryptPath);
        assertEquals(type, row.type);
        assertEquals("main", row.folder);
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
        tap(R.id.actionType, R.id.cameraAction);
        assertEquals(0, refreshed.size());
        tap(R.id.cameraAction);
        saved("video");
    }

    @Test
    public void frontCameraPhotoTurnsTheOtherWay() throws Exception {
        tap(R.id.cameraExchange, R.id.cameraAction);
        CameraIntruderTest.assertTurned(saved("picture").encryptPath, false);
    }
}
