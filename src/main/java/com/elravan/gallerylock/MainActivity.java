/*
 * Runs the main vault screen: it builds the list of album keys that VaultFragment shows, reports
 * import and export progress, and hosts the settings in the side drawer. onCreate binds the views,
 * registers this activity with App, ImportEventHub, AlbumCache and ProgressNotifier, and then
 * either recovers loose files from the safe-box folder or schedules prepareSafeBox. prepareSafeBox
 * loads albums on a worker thread, which posts message 1000 to the handler to pass albumKeys to
 * the fragment. An import starts when onActivityResult gets request 1001 with result 3003; it runs
 * importRunnable on its own thread and reports through importDialog and the animated top bar.
 * Listener callbacks such as onImportFinished, onExportFinished, onStateChanged and
 * onExportProgress wrap their UI work in runOnUiThread, and the visible flag decides whether a
 * finished operation shows the dialog as well as the bar or the bar alone.
 */
package com.elravan.gallerylock;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.airbnb.lottie.LottieAnimationView;
import com.android.client.Analytics;
import com.android.client.AnalyticsCallback;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.camera.CameraActivity;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.dialog.CreateAlbumDialog;
import com.elravan.gallerylock.dialog.DeleteConfirmDialog;
import com.elravan.gallerylock.dialog.ImportDialog;
import com.elravan.gallerylock.dialog.PraiseDialog;
import com.elravan.gallerylock.dialog.RecoveryProgressDialog;
import com.elravan.gallerylock.dialog.RedeemDialog;
import com.elravan.gallerylock.dialog.ToastHelper;
import com.elravan.gallerylock.fragment.VaultFragment;
import com.elravan.gallerylock.googleDrive.helper.DriveHelper;
import com.elravan.gallerylock.googleDrive.GoogleDriveDataListActivity;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.server.HttpServerActivity;
import com.elravan.gallerylock.tool.GuideCardHelper;
import com.elravan.gallerylock.tool.PaymentState;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.event.ImportEventHub;
import com.elravan.gallerylock.tool.event.MediaEventListener;
import com.elravan.gallerylock.tool.event.ProgressNotifier;
import com.elravan.gallerylock.tool.login.CancelDialog;
import com.elravan.gallerylock.tool.login.GoogleLoginUtil;
import com.elravan.gallerylock.tool.media.VaultService;
import com.elravan.gallerylock.tool.redeem.RedeemCodeChecker;
import com.elravan.gallerylock.tool.settings.SettingsStore;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.gallerylock.view.OperateView;
import com.elravan.tool.gallerylock.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity
        implements MediaEventListener, ImportEventHub.ImportEventListener, AlbumCache.ExportEventListener,
        OperateView.OperateListener {
    /**
     * Dialog that counts progress while recoverFiles registers the loose files found in the
     * safe-box folder; it is created anew for each recovery and the field keeps it after it is
     * dismissed.
     */
    private RecoveryProgressDialog recoveryDialog = null;
    /**
     * Ordered album keys handed to VaultFragment; a key's position in this list is the row index
     * passed to refreshItem and insertItem, so any insert or removal shifts the indexes of every
     * later album. The loader thread replaces the whole list with the one stored under "keys" in
     * AlbumStore.
     */
    private ArrayList<String> albumKeys = new ArrayList<>();
    /**
     * Guards loadVaultAlbums against starting a second loader; the worker sets it, and handler
     * messages 1000 and 1001 or the missing-database path clear it.
     */
    private boolean loading = false;
    private OperateView operateView = null;
    private FrameLayout floatButtonContainer, sideIconContainer;
    private Thread importThread;
    /**
     * Items chosen for the current import, taken from the media list result; onImportFinished
     * replaces the contents with the failed items when it gets a non-null list, and
     * deleteSelectedItems and the delete-originals prompt read it.
     */
    private ArrayList<MediaItem> selectedItems = new ArrayList<>();
    private ArrayList<MediaItem> itemList = new ArrayList<>();
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * True after an import finishes and false after an export finishes; the import dialog's done
     * action (3) only offers to delete the original files while it is true.
     */
    private boolean importMode = true;
    /**
     * Album key that the current import targets, read from the "imPagerKey" extra of the media
     * list result.
     */
    private String pagerKey;
    /**
     * True from onResume until onPause or onStop; completion callbacks use it to choose between
     * showing the dialog and bar, or only the bar.
     */
    private boolean visible = true;
    /**
     * Number of selected items in the current import and the denominator of its percent; it stays
     * 0 until the first import result arrives.
     */
    private int totalCount = 0;
    private ImageView muteSwitch, deleteOriginSwitch;
    /**
     * Mirror the stored "video_mute" and "delete_origin" settings (both read with a default of
     * true); onResume resyncs them and onMute and onDelete flip them together with the stored
     * value and the switch icon.
     */
    private boolean videoMuted = true, deleteOriginEnabled = false;

    private DeleteConfirmDialog deleteConfirmDialog;
    private ImportDialog importDialog;
    private ImageView pictureTagView, photoTagView, tagOneView, tagTwoView;
    private RelativeLayout loadingLayout;
    private LottieAnimationView loadingAnimationView;
    private LottieAnimationView topLottieView;
    private TextView topDestroyText;
    private LinearLayout gdprContainer;

    /**
     * Kept as a field so finishLoading and onDestroy can remove an already pending post by
     * identity; finishLoading removes it before posting again, so at most one copy is ever queued.
     */
    private Runnable prepareSafeBoxRunnable = new Runnable() {

        @Override
        public void run() {
            prepareSafeBox();
        }
    };
    private TextView accountText;
    private LinearLayout topBarLayout;
    private TextView topFileNameText;
    private TextView topStatusText;
    private ProgressBar topProgressBar;
    /**
     * Built on the thread that constructs the activity, so messages sent from worker threads run
     * their UI code there. The codes are 1000 (album load done: stop the loading animation, hide
     * the loading layout, hand over the list), 1001 (hand over the list only) and 4001 (the delete
     * progress is finished); deleteSelectedItems sends whatever code it was given.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1000) {
                // Clearing the flag first lets a later loadVaultAlbums call, such as the one at
                // the end of recoverFiles, start a new load.
                loading = false;

                if (loadingAnimationView != null && loadingAnimationView.isAnimating()) {
                    loadingAnimationView.cancelAnimation();
                }
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                // isAdded protects against a message arriving before the fragment transaction
                // committed in initContent has run, or after the fragment was removed.
                if (vaultFragment != null && vaultFragment.isAdded()) {
                    vaultFragment.setItems(albumKeys);
                }
            } else if (msg.what == 1001) {
                // Unlike 1000, this code leaves the loading layout and its animation as they are.
                loading = false;
                if (vaultFragment != null && vaultFragment.isAdded()) {
                    vaultFragment.setItems(albumKeys);
                }
            } else if (msg.what == 2001) {

            } else if (msg.what == 4001) {
                // 4001 is the code confirmDeleteItem passes to deleteSelectedItems, so this closes
                // the delete progress dialog two seconds after the deletion returns.
                hideProgress();
            }
        }
    };
    private ImageView headImage;
    private LinearLayout guideCardContainer;

    /**
     * Makes sure the hidden safe-box folder exists, then starts the album load; with no SD card
     * path it only shows a toast, so no album load starts and the loading layout stays up.
     */
    private void prepareSafeBox() {
        try {
            String sdCardPath = AppUtils.getSdCardPath();

            if (TextUtils.isEmpty(sdCardPath)) {
                showToast(getString(R.string.noSDCard));
                return;
            }
            // The folder name is appended without a separator, so getSdCardPath must return a path
            // that ends in one; checkRecoveryFiles builds the same path the same way.
            String boxPath = sdCardPath + "picture/.safeBox/";
            File boxDir = new File(boxPath);
            if (!boxDir.exists()) {
                boxDir.mkdirs();
            }
            loadVaultAlbums();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every vault row from the database, groups the rows by folder into AlbumStore, merges
     * the folder names into the stored key order, makes sure the fixed albums exist, saves the
     * keys and after one second posts message 1000 to the handler. It runs on a new thread each
     * time, so the UI thread is never blocked by the database.
     */
    private void loadVaultAlbums() {
        if (loading) {
            // A call made while a load is running is dropped rather than queued.
            return;
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                loading = true;
                VaultDatabaseHelper helper = App.getDbHelper(MainActivity.this);
                SQLiteDatabase database = App.getDatabase(MainActivity.this);

                // With no helper or database the load ends here: loading is cleared and the
                // animation stopped on the UI thread, but no message is sent, so the loading
                // layout stays visible and the fragment gets no list.
                if (helper == null || database == null) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            loading = false;

                            if (loadingAnimationView != null && loadingAnimationView.isAnimating()) {
                                loadingAnimationView.cancelAnimation();
                            }
                        }
                    });
                    return;
                }
                if (!helper.tableExists(database, "table_vault")) {
                    // On first use the table is created, so getAllItems then reads an empty table
                    // and only the fixed albums end up in the list.
                    helper.createVaultTable(database, "table_vault");
                }
                ArrayList<Vault> vaultList = helper.getAllItems(database, "table_vault");
                Map<String, ArrayList<Vault>> itemMap = new HashMap<>();
                AlbumStore store = AlbumStore.getInstance(MainActivity.this);
                // Starting from the saved order keeps albums that were created with no rows yet,
                // and keeps every album at its earlier position.
                albumKeys = (ArrayList<String>) store.get("keys");

                if (albumKeys == null) {
                    albumKeys = new ArrayList<>();
                }
                // Example: rows in folders A, B, A give itemMap A=[r1, r3] and B=[r2]; the same
                // list object is put into the store each time, so the store ends up holding the
                // full list, and albumKeys gains A and then B (in first-seen order) only if they
                // were not already there.
                for (Vault lockPhoto : vaultList) {
                    if (itemMap.containsKey(lockPhoto.folder)) {
                        ArrayList<Vault> items = itemMap.get(lockPhoto.folder);
                        items.add(lockPhoto);
                        store.put(lockPhoto.folder, items);
                    } else {
                        ArrayList<Vault> items = new ArrayList<>();
                        items.add(lockPhoto);
                        itemMap.put(lockPhoto.folder, items);
                        store.put(lockPhoto.folder, items);
                        if (!albumKeys.contains(lockPhoto.folder)) {
                            albumKeys.add(lockPhoto.folder);
                        }
                    }
                }
                // "main" is appended whenever it is missing, so the album list is never empty
                // after a load.
                if (!albumKeys.contains("main")) {
                    albumKeys.add("main");
                }
                // The "bill" setting acts as a one-time flag: on the first load (default 1) it
                // becomes 2 and the "video" and "important" albums are added, and later loads
                // never add them again.
                int bill = (Integer) AppUtils.getSetting(MainActivity.this, "bill", 1);
                if (bill == 1) {
                    AppUtils.saveSetting(MainActivity.this, "bill", 2);
                    if (!albumKeys.contains("video")) {
                        albumKeys.add("video");
                    }
                    if (!albumKeys.contains("important")) {
                        albumKeys.add("important");
                    }
                }
                // "recycleBin" is appended after every other key only when it is missing, so on a
                // first load it ends up as the last entry.
                if (!albumKeys.contains("recycleBin")) {
                    albumKeys.add("recycleBin");
                }
                // The merged list is saved so that the next load, and showCreateAlbumDialog, start
                // from the same order.
                AlbumStore.getInstance(MainActivity.this).put("keys", albumKeys);
                if (handler != null) {
                    // The one-second delay gives the loading animation time to play before the
                    // list is handed to the fragment.
                    handler.sendEmptyMessageDelayed(1000, 1000);
                }
            }
        }).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_content);

        ArrayList<String> toast = new ArrayList<>();

        for (String s : toast) {
            showToast(s);
        }
        // The App and AlbumCache registrations made here are removed again in onDestroy.
        App.getInstance().addListener(this);
        App.getInstance().addActivity(this);
        ImportEventHub.getInstance().addListener(this);
        AlbumCache.getInstance().addListener(this);
        initContent();
        setTranslucentStatusBar();
        Analytics.init(this, new Analytics.Builder().setCallback(analyticsCallback));
        Analytics.logEvent("主界面", "页面展示", "", 1);
        handleEvaluation();
        checkRecoveryFiles();
        setupDrawer();
        applyPremium();
        registerFileListener();
    }

    /**
     * Called by applyPremium on the paid branch; INVISIBLE keeps the tag views' layout space.
     */
    private void hideTagViews() {
        if (tagOneView != null) {
            tagOneView.setVisibility(View.INVISIBLE);
        }
        if (tagTwoView != null) {
            tagTwoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only unpaid users get a full-screen ad, and only when the "main_full" value in SettingsStore
     * equals 1; onResume calls this once each time PaymentState.unlocked is set.
     */
    private void refreshPremium() {
        if (PaymentState.isPaid(this)) {
            return;
        }
        int paid = SettingsStore.getInt(Analytics.getContext(), "main_full");
        if (paid == 1) {
            Analytics.showFullAd("custom");
        }
    }

    /**
     * Does nothing if the bar is already GONE; otherwise it animates translationY from minus the
     * bar height to 0 over 300 ms and sets the bar GONE only when the animation ends.
     */
    private void hideTopBar() {
        if (topBarLayout != null) {
            if (topBarLayout.getVisibility() == View.GONE) {
                return;
            }
            // Example: with a bar 120 px high the animation runs from -120 to 0; before the first
            // layout getHeight is 0, so the animation does not move the bar.
            float start = -topBarLayout.getHeight();
            ObjectAnimator translateY = ObjectAnimator.ofFloat(topBarLayout, "translationY", start, 0);
            AnimatorSet set = new AnimatorSet();
            set.play(translateY);
            set.setDuration(300);
            set.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (topBarLayout != null) {
                        topBarLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            set.start();
        }
    }

    /**
     * The type argument is the handler message code that is sent two seconds after the deletion
     * returns. The worker gets a copy of selectedItems, so it works on a snapshot even if the UI
     * thread replaces or changes the list in the meantime.
     */
    private void deleteSelectedItems(final int type) {
        if (selectedItems == null) {
            return;
        }

        // An empty selection returns before any progress dialog is shown, so no message has to
        // close it.
        if (selectedItems.size() == 0) {
            return;
        }

        showProgress("", getString(R.string.beingDelete));

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Catching the index error lets the thread go on and send the message, so the
                    // progress dialog is still closed.
                    VaultService.deleteMediaFiles(MainActivity.this, new ArrayList<>(selectedItems), null);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                if (handler != null) {
                    handler.sendEmptyMessageDelayed(type, 2000);
                }
            }
        }).start();
    }

    /**
     * GONE rather than INVISIBLE, so a hidden view frees its layout space; a null view is ignored.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The dialog shows only the given item, but confirming deletes every entry in selectedItems
     * and sends message 4001 when the deletion is done.
     */
    private void confirmDeleteItem(MediaItem mediaItem) {
        deleteConfirmDialog = new DeleteConfirmDialog(this);
        deleteConfirmDialog.show(mediaItem, new DeleteConfirmDialog.ConfirmCallback() {

            @Override
            public void onConfirm(Boolean flag) {
                if (flag) {
                    deleteSelectedItems(4001);
                }
            }
        });
    }

    /**
     * Creates a new ImportDialog on each call and replaces the field. Action 1 closes it and tells
     * ProgressNotifier listeners to show the running state for pagerKey; action 2 cancels: it
     * clears the continue flag and busy state and broadcasts state 0; action 3 is done: it
     * broadcasts state 0, shows an ad and, in import mode, may offer to delete the originals.
     */
    private void showImportDialog(boolean show, boolean reset, String tag) {
        importDialog = new ImportDialog(this, getWindowManager());
        importDialog.show(show, reset, tag, new ImportDialog.ImportDialogCallback() {

            @Override
            public void onAction(int action) {
                if (action == 1) {
                    importDialog.close();
                    // Sends a zero progress for totalCount items so that the top bar starts empty
                    // once the dialog is gone.
                    ProgressNotifier.getInstance().notifyProgress(totalCount, 0, "");
                    ProgressNotifier.getInstance().notifyState(1, pagerKey);
                } else if (action == 2) {
                    importDialog.close();
                    AppUtils.setContinueAllowed(false);
                    showToast(getString(R.string.AlreadCancelOperation));
                    ProgressNotifier.getInstance().notifyState(0, "main");
                    AppUtils.setBusy(false);
                } else if (action == 3) {
                    importDialog.close();
                    ProgressNotifier.getInstance().notifyState(0, "main");
                    if (importMode) {
                        Analytics.showFullAd("custom");
                        // With the "delete_origin" setting on (default true), the prompt uses the
                        // first entry of selectedItems, which here holds whatever onImportFinished
                        // left in it; with no entries no prompt appears.
                        if (((Boolean) AppUtils.getSetting(MainActivity.this, "delete_origin", true))) {
                            if (selectedItems != null && selectedItems.size() > 0) {
                                confirmDeleteItem(selectedItems.get(0));
                            }
                        }
                    } else {
                        Analytics.showFullAd("custom");
                    }
                }

            }
        });
        // The text starts at 0% until importRunnable reports its first progress.
        importDialog.setProgressText("0%");
        importDialog.setCancelable(true);
    }

    /**
     * Number of files done in the current recovery: the last reported position plus one.
     */
    private int progressIndex = 0;

    /**
     * Shows a counter dialog with its maximum set to the number of files, then posts the
     * registration work to the handler so that the dialog appears first. Example with 3 paths:
     * positions 0 and 1 show "1/3" and "2/3"; position 2 gives 3, which is at least 3, so the
     * dialog closes, the albums reload and a toast appears. On this path the album load starts
     * only when the last position is reported, since finishLoading is not called.
     */
    private void recoverFiles(ArrayList<String> paths) {
        recoveryDialog = new RecoveryProgressDialog(this);
        recoveryDialog.show();
        // The content view is set after show, and the max, progress and text are set after that.
        recoveryDialog.setContentView(R.layout.progress_dialog);
        recoveryDialog.setMax(paths.size());
        recoveryDialog.setProgress(0);
        recoveryDialog.setProgressText("0/" + paths.size());

        handler.post(new Runnable() {

            @Override
            public void run() {
                VaultService.addHistoryEntries(getApplicationContext(), paths, new VaultService.PositionListener() {

                    @Override
                    public void onPosition(int position) {
                        progressIndex = position + 1;
                        if (recoveryDialog != null) {
                            if (progressIndex >= paths.size()) {
                                recoveryDialog.dismiss();
                                loadVaultAlbums();
                                ToastHelper.show(MainActivity.this, null);
                            } else {
                                recoveryDialog.setProgress(progressIndex);
                                recoveryDialog.setProgressText(progressIndex + "/" + paths.size());
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * onRated saves "praise", which onPraise reads to choose between this dialog and the store
     * page; skip decides whether "later" also saves "cancel", and both callers in this class pass
     * false.
     */
    private void showPraiseDialog(final boolean skip) {
        new PraiseDialog(this)
                .build()
                .setCallback(new PraiseDialog.PraiseCallback() {

                    @Override
                    public void onRated(boolean rated) {
                        AppUtils.saveSetting(MainActivity.this, "praise", rated);
                    }

                    @Override
                    public void onPraise() {
                        Analytics.openReview();
                    }

                    @Override
                    public void onLater() {
                        if (skip) {
                            AppUtils.saveSetting(MainActivity.this, "cancel", true);
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Does nothing if the bar is already visible. The bar becomes visible when the animation
     * starts, and pack chooses which view shows: true shows the finish animation view, false shows
     * the cancel text of a running operation.
     */
    private void showTopBar(final boolean pack) {
        if (topBarLayout != null) {
            if (topBarLayout.getVisibility() == View.VISIBLE) {
                return;
            }
            float start = topBarLayout.getHeight();
            ObjectAnimator translateY = ObjectAnimator.ofFloat(Integer.valueOf(R.id.video_container), "translationY", 0,
                    start);
            AnimatorSet set = new AnimatorSet();
            set.play(translateY);
            set.setDuration(300);
            set.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator arg0) {
                    if (topBarLayout != null) {
                        topBarLayout.setVisibility(View.VISIBLE);
                    }
                    if (topDestroyText != null && topLottieView != null) {
                        if (pack) {
                            topDestroyText.setVisibility(View.GONE);
                            topLottieView.setVisibility(View.VISIBLE);
                        } else {
                            topDestroyText.setVisibility(View.VISIBLE);
                            topLottieView.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }
            });
            set.start();
        }
    }

    private void registerFileListener() {
        // Adds this activity as a ProgressNotifier listener, which drives onExportProgress and
        // onStateChanged.
        ProgressNotifier.getInstance().addListener(this);
    }

    /**
     * Counts launches in the "evaluation" setting: the first launch (default 1) stores 2 and shows
     * an ad to unpaid users, the second launch stores 3 and shows the praise dialog, and from the
     * third launch on nothing happens.
     */
    private void handleEvaluation() {
        int evaluation = (Integer) AppUtils.getSetting(this, "evaluation", 1);
        if (evaluation == 1) {
            AppUtils.saveSetting(this, "evaluation", 2);
            if (!PaymentState.isPaid(this)) {
                Analytics.showFullAd("custom");
            }
        } else if (evaluation == 2) {
            AppUtils.saveSetting(this, "evaluation", 3);
            showPraiseDialog(false);
        }
    }

    private AnalyticsCallback analyticsCallback = new AnalyticsCallback() {

        @Override
        public void onEvent() {
        }
    };
    /**
     * Runs on importThread: restoreMediaFiles gets copies of both lists and its result replaces
     * itemList, and each progress report turns into a percent on the UI thread. Example: with
     * totalCount 8, index 2 gives 25% and index 9 gives 112, which is capped at 100; with
     * totalCount 0 the double division gives Infinity, which casts to a large int and is capped at
     * 100, or NaN for index 0, which casts to 0.
     */
    private Runnable importRunnable = new Runnable() {

        @Override
        public void run() {
            itemList = VaultService.restoreMediaFiles(getApplicationContext(), new ArrayList<>(itemList), new ArrayList<>(selectedItems), pagerKey, new VaultService.ProgressListener() {

                @Override
                public void onProgress(final double index) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            int percent = (int) (index / totalCount * 100);

                            if (percent > 100) {
                                percent = 100;
                            }

                            importDialog.setProgress(percent);
                            importDialog.setProgressText(percent + "%");
                        }
                    });
                }
            }, totalCount);
            // Sets 100% after the restore returns, even if the last progress report rounded below
            // it.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    importDialog.setProgressText("100%");
                }
            });
        }
    };

    private void setTranslucentStatusBar() {
        // Translucent status bars need API 19 (KitKat); older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Opened by the underlined subtitle in the side drawer.
     */
    private void showGoogleGuide() {
        CancelDialog dialog = new CancelDialog(this);
        dialog.setContentView(R.layout.layout_google_guide);
        dialog.show();
    }

    /**
     * Unpaid users are sent to the payment offer. Paid users have the paid state saved again and
     * marked as checked, the tag views hidden and any ad views removed. onExchange also calls this
     * after a code is accepted, so which branch runs there depends on what PaymentState.isPaid
     * returns at that moment.
     */
    private void applyPremium() {
        if (!PaymentState.isPaid(this)) {
            Analytics.showPayment(2);
        } else {
            PaymentState.setPaid(this, true);
            PaymentState.checked = true;
            hideTagViews();
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
        }
    }

    private LinearLayout adContainer;

    /**
     * Needs drawerLayout and navigationView from initContent. It inflates the side layout into the
     * navigation view, binds the settings switches and account views, and restores the account
     * email and photo saved by an earlier sign-in. Tapping the avatar starts a sign-in, and
     * onActivityResult's 9001 branch handles a sign-in result.
     */
    private void setupDrawer() {
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.empty, R.string.empty);
        drawerLayout.setDrawerListener(toggle);
        View side = LayoutInflater.from(this).inflate(R.layout.layout_side, null);
        tagOneView = (ImageView) side.findViewWithTag(R.id.tag_one);
        tagTwoView = (ImageView) side.findViewWithTag(R.id.tag_two);
        muteSwitch = (ImageView) side.findViewById(R.id.setting_mute);
        deleteOriginSwitch = (ImageView) side.findViewById(R.id.setting_delete);
        photoTagView = (ImageView) side.findViewById(R.id.photoTag);
        TextView subTitle = (TextView) side.findViewById(R.id.subTitle);
        headImage = (ImageView) side.findViewById(R.id.head);
        gdprContainer = ((LinearLayout) side.findViewById(R.id.gdpr));
        accountText = (TextView) side.findViewById(R.id.account);
        // setFlags replaces every paint flag, so anti-aliasing is set again next to the underline.
        subTitle.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.UNDERLINE_TEXT_FLAG);
        navigationView.addView(side);

        subTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGoogleGuide();
            }
        });

        String accountEmail = (String) AppUtils.getSetting(this, "accountEmail", null);
        String accountPhotoUrl = (String) AppUtils.getSetting(this, "accountPhotoUrl", null);
        // Both values are saved only by a successful sign-in in onActivityResult; with no saved
        // email the default texts and image stay.
        if (!TextUtils.isEmpty(accountEmail)) {
            if (accountText != null && accountEmail != null) {
                accountText.setText(accountEmail);
            }
            if (headImage != null && accountPhotoUrl != null) {
                Picasso.with(this).load(accountPhotoUrl).placeholder(R.mipmap.head_default).into(headImage);
            }
        }

        headImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GoogleLoginUtil.getInstance().signIn(MainActivity.this);
            }
        });

        gdprContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Analytics.showPrivacy();
            }
        });
    }

    /**
     * Needs muteSwitch from setupDrawer; onResume calls it after onCreate, so the switch exists by
     * then.
     */
    private void refreshVideoMuteSwitch() {
        if (((Boolean) AppUtils.getSetting(this, "video_mute", true))) {
            videoMuted = true;
            muteSwitch.setImageResource(R.mipmap.switch_open);
        } else {
            videoMuted = false;
            muteSwitch.setImageResource(R.mipmap.switch_close);
        }
    }

    /**
     * Same pattern as refreshVideoMuteSwitch for the delete-originals switch, which also reads the
     * "delete_origin" setting used by the import done action.
     */
    private void refreshDeleteOriginSwitch() {
        if (((Boolean) AppUtils.getSetting(this, "delete_origin", true))) {
            deleteOriginEnabled = true;
            deleteOriginSwitch.setImageResource(R.mipmap.switch_open);
        } else {
            deleteOriginEnabled = false;
            deleteOriginSwitch.setImageResource(R.mipmap.switch_close);
        }
    }

    /**
     * Runs the recovery only once: "recovery" is set to 2 before scanning, so later launches go
     * straight to finishLoading. It collects the regular files that sit directly in the safe-box
     * folder, skipping subfolders and index.html. Every early exit calls finishLoading so that the
     * albums still load; if any files are found, recoverFiles starts the load when it finishes.
     */
    private void checkRecoveryFiles() {
        int recovery = (Integer) AppUtils.getSetting(this, "recovery", 1);
        if (recovery != 1) {
            finishLoading();
            return;
        }
        AppUtils.saveSetting(this, "recovery", 2);
        ArrayList<String> paths = new ArrayList<>();
        String sdCardPath = AppUtils.getSdCardPath();

        if (TextUtils.isEmpty(sdCardPath)) {
            finishLoading();
            return;
        }
        String boxPath = sdCardPath + "picture/.safeBox/";
        File boxDir = new File(boxPath);
        if (!boxDir.exists()) {
            finishLoading();
            return;
        }
        // listFiles returns null on an I/O error or when the path is not a folder.
        File[] files = boxDir.listFiles();
        if (files == null) {
            finishLoading();
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }
            if (TextUtils.equals(file.getName(), "index.html")) {
                continue;
            }
            paths.add(file.getAbsolutePath());
        }
        if (paths.size() > 0) {
            recoverFiles(paths);
        } else {
            finishLoading();
        }
    }

    /**
     * Removing any pending copy before posting means repeated calls start prepareSafeBox only
     * once; it runs on a later pass of the main loop, after the current callback returns.
     */
    private void finishLoading() {
        handler.removeCallbacks(prepareSafeBoxRunnable);
        handler.post(prepareSafeBoxRunnable);
    }


    @Override
    public void onExportProgress(final int total, double progress, final String name) {
        if (topFileNameText == null || topStatusText == null || topProgressBar == null) {
            Log.e("Main_observerUpData", "组件为空，return");
            return;
        }
        // With total 0 any positive progress is capped to 0, and 0.0 / 0 is NaN, which casts to
        // 0%.
        if (progress > total) {
            progress = total;
        }
        final int percent = (int) (progress / total * 100);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (name != null && name.length() > 0) {
                    if (name.length() < 35) {
                        topFileNameText.setText(name);
                    } else {
                        topFileNameText.setText(name.substring(name.length() - 35));
                    }
                }
                topStatusText.setText(percent + "%");
                topProgressBar.setProgress(percent);
            }
        });
    }

    @Override
    public void onStateChanged(final int state, String pagerKey) {
        if (topBarLayout == null || topLottieView == null) {
            return;
        }
        if (topDestroyText == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (state == 0) {
                    hideTopBar();
                } else if (state == 1) {
                    showTopBar(false);
                    // The views are set here as well because showTopBar returns early when the bar
                    // is already visible, and then its start listener never runs.
                    topDestroyText.setVisibility(View.VISIBLE);
                    topLottieView.setVisibility(View.GONE);
                } else if (state == 2) {
                    showTopBar(true);
                    topDestroyText.setVisibility(View.GONE);
                    topLottieView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void handleConnected(Bundle connectionHint) {
        super.handleConnected(connectionHint);
        DriveHelper.init(this, googleApiClient);
        hideProgress();
    }

    @Override
    protected void handleConnectionFailed(ConnectionResult result) {
        super.handleConnectionFailed(result);
        // When a resolution is launched the progress dialog stays up; only the error-dialog path
        // hides it.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, 0);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            hideProgress();
        }
    }

    @Override
    public void onAlbumSelected(final String pagerKey) {
        if (TextUtils.isEmpty(pagerKey)) {
            return;
        }
        if (albumKeys.contains(pagerKey)) {
            final int index = albumKeys.indexOf(pagerKey);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (vaultFragment != null && index >= 0) {
                        vaultFragment.refreshItem(index);
                    }
                }
            });
        }
    }

    /*
    * 导入结束
    * */
    @Override
    public void onImportFinished(ArrayList<MediaItem> failItems) {
        Log.e("MainActivity_observe11", "observerUpFinishInput");
        // Import mode is set before the view checks so that the dialog's done action offers the
        // delete prompt even if the views are not bound yet.
        importMode = true;
        if (failItems != null) {
            selectedItems.clear();
            selectedItems.addAll(failItems);
        }

        // Before initContent has bound the top bar views, only the state and selection are
        // updated.
        if (topBarLayout == null || topFileNameText == null || topStatusText == null || topProgressBar == null || topDestroyText == null || topLottieView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible) {//如果当前Activity
                    Log.e("MainActivity_Input", "在在当前Activity");

                    // An open dialog is switched to its done state in place; without one a new
                    // dialog is created in the finished state.
                    if (importDialog != null) {
                        Log.e("MainActivity_Input", "importimages != null");
                        importDialog.showDone();
                        importDialog.setMessage(getString(R.string.shareImported));
                        importDialog.setCancelable(false);
                        importDialog.setProgressVisible(false);
                        importDialog.reset();
                        importDialog.setShowPercent(false);
                        importDialog.setShowIcon(false);
                        importDialog.setShowClose(false);

                        // The done dialog cannot be cancelled by the user and is set to close
                        // itself.
                        importDialog.setAutoDismiss(true);
                    } else {
                        Log.e("MainActivity_Input", "importimages == null new impi=ort");
                        // showImportDialog assigns importDialog, so the next line uses the dialog
                        // it just created.
                        showImportDialog(false, true, "finish_native");
                        importDialog.setMessage(getString(R.string.shareImported));
                    }

                    showTopBar(true);
                    topProgressBar.setProgress(100);
                    topStatusText.setText("100%");
                    topDestroyText.setVisibility(View.GONE);
                    topLottieView.setVisibility(View.VISIBLE);
                    // Plays the finish animation at 0.4x speed; its listener hides the bar again
                    // when the animation ends.
                    topLottieView.setSpeed(0.4f);
                    topLottieView.playAnimation();
                    topLottieView.addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        // Clearing the finish-pending flag stops onResume from replaying this finish
                        // animation.
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hideTopBar();
                            AppUtils.setFinishPending(false);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    // Refreshes the album list so that newly imported items appear in their album
                    // rows.
                    if (vaultFragment != null && vaultFragment.isAdded()) {
                        vaultFragment.setItems(albumKeys);
                    }
                } else {
                    Log.e("MainActivity_observe11", "不不不在当前Activity");
                    // While the screen is hidden only the bar is set to done; a still-pending
                    // finish is played again by onResume.
                    topProgressBar.setProgress(100);
                    showTopBar(true);
                    topDestroyText.setVisibility(View.GONE);
                    topLottieView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    public void showCreateAlbumDialog() {
        Dialog createAlbum = new CreateAlbumDialog(this, new CreateAlbumDialog.AlbumNameCallback() {

            @Override
            public void onNameEntered(String name) {
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                if (albumKeys == null) {
                    albumKeys = new ArrayList<>();
                }
                if (albumKeys.contains(name) || TextUtils.equals(name, "keys")) {
                    showToast(getString(R.string.alumExist));
                    return;
                }
                int index = albumKeys.size() - 1;
                index = index < 0 ? 0 : index;
                albumKeys.add(index, name);
                AlbumStore.getInstance(MainActivity.this).put("keys", albumKeys);
                if (vaultFragment != null) {
                    vaultFragment.insertItem(index);
                }
            }
        });
        // The layout is set after the dialog is built and before it is shown.
        createAlbum.setContentView(R.layout.layout_create_album);
        createAlbum.show();
    }

    @Override
    public void onPagerKeyChanged(final String pagerKey) {
        Log.e("MianActivity_outputC","导出每次刷新");
        Log.e("MianActivity_outputC","pagerKey:" + pagerKey);
        if (TextUtils.isEmpty(pagerKey)) {
            return;
        }
        if (albumKeys.contains(pagerKey)) {
            final int index = albumKeys.indexOf(pagerKey);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (vaultFragment != null && index >= 0) {
                        vaultFragment.refreshItem(index);
                    }
                }
            });
        }
    }

    @Override
    public void openMediaList() {
        Intent intent = new Intent(this, MediaListActivity.class);
        intent.putExtra("key", "main");
        startActivityForResult(intent, 1001);
    }

    @Override
    public void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("key", "main");
        startActivity(intent);
    }

    @Override
    protected void handleConnectionSuspended(int cause) {
        super.handleConnectionSuspended(cause);
        hideProgress();
    }


    @Override
    public void onExportFinished() {
        // Clearing import mode makes the dialog's done action skip the delete-originals prompt
        // after an export.
        importMode = false;

        if (topBarLayout == null || topFileNameText == null || topStatusText == null || topProgressBar == null || topDestroyText == null || topLottieView == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Follows the same visible and hidden split as onImportFinished, with the export
                // success message.
                if (visible) {
                    if (importDialog != null) {
                        importDialog.showDone();
                        importDialog.setMessage(getString(R.string.ExportSuccess));

                        showTopBar(true);
                        topProgressBar.setProgress(100);
                        topStatusText.setText("100%");
                        topDestroyText.setVisibility(View.GONE);
                    } else {
                        showImportDialog(false, true, "finish_native");
                        importDialog.setMessage(getString(R.string.ExportSuccess));
                    }
                    topProgressBar.setProgress(100);
                    topStatusText.setText("100%");
                    topDestroyText.setVisibility(View.GONE);
                    topLottieView.setVisibility(View.VISIBLE);
                    topLottieView.setSpeed(0.4f);
                    topLottieView.playAnimation();
                    topLottieView.addAnimatorListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            hideTopBar();
                            AppUtils.setFinishPending(false);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }
                    });
                    if (vaultFragment != null && vaultFragment.isAdded()) {
                        vaultFragment.setItems(albumKeys);
                    }
                } else {
                    // While the screen is hidden only the bar is set to done, as after an import.
                    topProgressBar.setProgress(100);
                    showTopBar(true);
                    topDestroyText.setVisibility(View.GONE);
                    topLottieView.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    @Override
    protected void initContent() {
        topBarLayout = findView(R.id.main_top_lin);
        topFileNameText = findView(R.id.main_top_filename);
        topStatusText = findView(R.id.main_top_statue);
        topProgressBar = findView(R.id.main_top_pro);
        topDestroyText = findView(R.id.main_top_destory);
        topDestroyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setContinueAllowed(false);
                if (topBarLayout != null) {
                    hideTopBar();
                }
                AppUtils.setBusy(false);
            }
        });
        topLottieView = findView(R.id.main_top_lottie);
        topLottieView.loop(false);
        topLottieView.setSpeed(0.4f);
        topLottieView.setImageAssetsFolder("images/animation-w80-h80");
        topLottieView.setAnimation("animation-w80-h80.json");
        pictureTagView = findView(R.id.PictureTag);
        drawerLayout = findView(R.id.drawerLayout);
        navigationView = findView(R.id.navigationViewContainer);
        sideIconContainer = findView(R.id.mSideIcon);
        floatButtonContainer = findView(R.id.floatBtnContainer);
        guideCardContainer = findView(R.id.guideCardContainer);
        // The guide cards are shown in their own container before the fragment is added.
        GuideCardHelper.showGuide(this, guideCardContainer);
        sideIconContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Tapping the side icon opens the drawer or closes it if it is already open.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        vaultFragment = new VaultFragment();
        // commit runs later, which is why the handler and the completion callbacks check isAdded
        // before calling setItems.
        getSupportFragmentManager().beginTransaction().add(R.id.frameLayout, vaultFragment).commit();
        loadingLayout = findView(R.id.layoutLoading);
        loadingAnimationView = findView(R.id.lottieLoading);
        loadingAnimationView.loop(true);
        loadingAnimationView.setImageAssetsFolder("images/loading");
        loadingAnimationView.setAnimation("loading.json");
        loadingAnimationView.playAnimation();
        operateView = (OperateView) LayoutInflater.from(this).inflate(R.layout.layout_operate, null);
        operateView.setIsShouldShowAddAlbum(true);
        // This activity is the listener, which is how the operate view reaches
        // showCreateAlbumDialog, openMediaList and openCamera.
        operateView.setOnButtonClickEventListener(this);
        floatButtonContainer.addView(operateView);
    }

    @Override
    public void onImportCancelled() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hideTopBar();
                AppUtils.setFinishPending(false);
                showToast(getString(R.string.AlreadCancelOperation));
            }
        });
    }

    @Override
    public void onRecycleBinOpened() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (vaultFragment != null) {
                    int index = albumKeys.indexOf("recycleBin");
                    if (index <= -1) {
                        return;
                    }
                    vaultFragment.refreshItem(index);
                }
            }
        });
    }

    /**
     * Opens Calculator with the "reset" extra set to true.
     */
    public void openPasswordReset() {
        Intent intent = new Intent(this, Calculator.class);
        intent.putExtra("reset", true);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Analytics.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            GoogleLoginUtil.getInstance().handleSignInResult(result, new GoogleLoginUtil.LoginCallback() {

                @Override
                public void onSuccess(String email, Uri photoUrl) {
                    showToast(getString(R.string.loginSuccess));

                    // Each value is saved and shown only when both the view and the value exist,
                    // so a missing photo leaves the placeholder.
                    if (accountText != null && email != null) {
                        AppUtils.saveSetting(MainActivity.this, "accountEmail", email);
                        accountText.setText(email);
                    }
                    if (headImage != null && photoUrl != null) {
                        AppUtils.saveSetting(MainActivity.this, "accountPhotoUrl", photoUrl.toString());
                        Picasso.with(MainActivity.this).load(photoUrl).placeholder(R.mipmap.head_default).into(headImage);
                    }

                    // Signs out right after a successful sign-in; only the saved email and photo
                    // address remain, for setupDrawer to show next time.
                    GoogleLoginUtil.getInstance().signOut(MainActivity.this);
                }

                @Override
                public void onFailure() {
                    showToast(getString(R.string.loginFailed));
                }
            });
        } else if (requestCode == 1500) {
            if (data != null) {
                try {
                    showProgress("", getString(R.string.downloading));
                    DriveId resultId = data.getParcelableExtra("response_drive_id");
                    // Each of the three outcomes hides the progress, disconnects Drive and shows
                    // its own toast; only a successful download refreshes the "main" album in
                    // AlbumCache so that its listeners update.
                    DriveHelper.download(this, googleApiClient, resultId, "main", new DriveHelper.DriveCallback() {

                        @Override
                        public void onSuccess() {
                            AlbumCache.getInstance().refresh("main");
                            hideProgress();
                            disconnectDrive();
                            ToastHelper.showToast(MainActivity.this, getString(R.string.loadSuccess));
                        }

                        @Override
                        public void onFailure() {
                            hideProgress();
                            disconnectDrive();
                            ToastHelper.showToast(MainActivity.this, getString(R.string.loadFailed));
                        }

                        @Override
                        public void onExists() {
                            hideProgress();
                            disconnectDrive();
                            ToastHelper.showToast(MainActivity.this, getString(R.string.loadExist));
                        }
                    });
                } catch (Exception e) {
                    // An exception thrown before any callback, such as during the download setup,
                    // still hides the progress and reports a failure.
                    hideProgress();
                    ToastHelper.showToast(MainActivity.this, getString(R.string.loadFailed));
                    e.printStackTrace();
                }
            }
        }
        if (requestCode == 1001 && resultCode == 3003) {
            // Unpaid users see an ad before the import starts.
            if (!PaymentState.isPaid(this)) {
                Analytics.showFullAd("custom");
            }
            pagerKey = (String) data.getExtras().get("imPagerKey");
            itemList = (ArrayList<MediaItem>) data.getExtras().get("imList");
            selectedItems = (ArrayList<MediaItem>) data.getExtras().get("imSelectList");
            // totalCount is taken before the thread starts, so importRunnable divides by the size
            // of this selection.
            totalCount = selectedItems.size();
            // The dialog exists before the thread starts, so the progress callbacks on the UI
            // thread can always reach importDialog.
            showImportDialog(true, true, "finish_native");
            importThread = new Thread(importRunnable);
            importThread.start();
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens ExitActivity instead of the default behaviour and does not finish this
        // activity.
        startActivity(new Intent(this, ExitActivity.class));
    }

    public void onContactUs(View v) {
        // Tries a mail-client intent first; if starting it throws, for example when no app can
        // handle it, it falls back to a share chooser for the same address.
        try {
            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@vault.example"));
            startActivity(intent);
        } catch (Exception e) {
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{"support@vault.example"});
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(intent, ""));
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The field, the stored setting and the switch icon change together, so they stay in sync
     * until onResume reads the setting again.
     */
    public void onDelete(View v) {
        Analytics.logEvent("设置界面", "导入时删除原图", "点击", 1);
        if (deleteOriginEnabled) {
            AppUtils.saveSetting(this, "delete_origin", false);
            deleteOriginSwitch.setImageResource(R.mipmap.switch_close);
            deleteOriginEnabled = false;
        } else {
            AppUtils.saveSetting(this, "delete_origin", true);
            deleteOriginSwitch.setImageResource(R.mipmap.switch_open);
            deleteOriginEnabled = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the looping loading animation and drops any pending prepareSafeBox post, so no
        // album load starts after this point.
        App.getInstance().removeListener(this);
        App.getInstance().removeActivity(this);
        AlbumCache.getInstance().removeListener(this);

        if (loadingAnimationView != null && loadingAnimationView.isAnimating()) {
            loadingAnimationView.cancelAnimation();
        }
        handler.removeCallbacks(prepareSafeBoxRunnable);
        super.onDestroy();
        visible = false;
    }

    public void onExchange(View v) {
        Analytics.logEvent("主界面", "兑换码", "弹窗展示", 1);
        // An empty code is rejected without running the check; a valid code marks the state as
        // checked and calls applyPremium.
        RedeemDialog dialog = new RedeemDialog(this, new RedeemDialog.RedeemCallback() {

            @Override
            public void onExchange(String code) {
                if (TextUtils.isEmpty(code)) {
                    showToast(getString(R.string.errorRedemptionCode));
                    return;
                }
                if (RedeemCodeChecker.check(MainActivity.this, code)) {
                    Analytics.logEvent("主界面", "兑换码", "兑换成功", 1);
                    PaymentState.checked = true;
                    applyPremium();
                } else {
                    Analytics.logEvent("主界面", "兑换码", "兑换失败", 1);
                    showToast(getString(R.string.errorRedemptionCode));
                }
            }
        });
        dialog.show();
        dialog.setContentView(R.layout.layout_redemption_dialog);
    }

    public void onGoogleDrive(View v) {
        startActivity(new Intent(this, GoogleDriveDataListActivity.class));
    }

    public void onDriveRestore(View v) {
        chooseAccount();
    }

    public void onInvaders(View v) {
        // Clearing this flag makes the next onResume hide the picture and photo tag views.
        PaymentState.guideDismissed = false;
        startActivity(new Intent(this, InvaderActivity.class));
    }

    /**
     * Flips the stored "video_mute" setting, the field and the icon together.
     */
    public void onMute(View v) {
        Analytics.logEvent("设置界面", "视频是否静音", "点击", 1);
        if (videoMuted) {
            AppUtils.saveSetting(this, "video_mute", false);
            muteSwitch.setImageResource(R.mipmap.switch_close);
            videoMuted = false;
        } else {
            AppUtils.saveSetting(this, "video_mute", true);
            muteSwitch.setImageResource(R.mipmap.switch_open);
            videoMuted = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    /**
     * Opens the praise dialog until the user has rated; after that it goes straight to the store
     * page.
     */
    public void onPraise(View v) {
        Analytics.logEvent("主界面", "侧边栏-好评", "", 1);
        boolean rated = (boolean) AppUtils.getSetting(this, "praise", false);
        if (!rated) {
            showPraiseDialog(false);
        } else {
            AppUtils.openStoreLink(this, getPackageName());
        }
    }

    public void onPremium(View v) {
        startActivity(new Intent(this, AdvancedActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.onResume(this);
        if (PaymentState.unlocked) {
            PaymentState.unlocked = false;
            refreshPremium();
        }
        if (PaymentState.guideDismissed) {
            setViewVisible(pictureTagView, true);
            setViewVisible(photoTagView, true);
        } else {
            setViewVisible(pictureTagView, false);
            setViewVisible(photoTagView, false);
        }
        try {
            if (operateView != null) {
                operateView.refresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        visible = true;
        refreshVideoMuteSwitch();
        refreshDeleteOriginSwitch();
        // A finished operation still flagged as pending is replayed: the bar is shown at 100% and
        // hidden when the animation ends.
        if (!AppUtils.isBusy() && AppUtils.isFinishPending()) {
            if (topBarLayout != null || topDestroyText != null || topLottieView != null || topProgressBar != null) {
                showTopBar(true);
                topStatusText.setText("100%");
                topProgressBar.setProgress(100);
                topDestroyText.setVisibility(View.GONE);
                topLottieView.setVisibility(View.VISIBLE);
                topLottieView.playAnimation();
                topLottieView.setSpeed(0.4f);
                topLottieView.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideTopBar();
                        AppUtils.setFinishPending(false);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
            }
        }
    }

    /**
     * Opens the password reset screen.
     */
    public void onSetting(View v) {
        Analytics.logEvent("主界面", "侧边栏-重置密码", "", 1);
        openPasswordReset();
    }

    public void onShare(View v) {
        Analytics.logEvent("主界面", "侧边栏-分享", "", 1);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.shareTip) + AppUtils.toPlayStoreUrl(getPackageName()));
        shareIntent.setType("*/*");
        startActivity(Intent.createChooser(shareIntent, "share"));
    }

    public void onSimpler(View v) {
        Analytics.logEvent("主界面", "侧边栏-相似图片", "", 1);
        startActivity(new Intent(this, SimilarActivity.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
    }

    /**
     * Opens the screen for transferring files over HTTP.
     */
    public void onTransfer(View view) {
        startActivity(new Intent(this, HttpServerActivity.class));
    }


}
