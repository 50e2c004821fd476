/*
 * Receives media shared from other apps and imports it into the vault. handleIntent checks the
 * share intent and posts a one-second delayed start. The start resets the progress views and calls
 * importSingle or importMultiple, and each of these wraps the shared uris in an ImportTask run on
 * a one-thread executor. The task resolves each uri to a file path, builds a MediaItem into
 * mediaItems, and reports preparation progress. It then passes the whole list to VaultService,
 * whose per-item progress arrives through onItemImported and is drawn on the UI thread. When the
 * task ends, showResult updates the texts and reveals eventText, which closes the screen; back
 * press and onDestroy drop the pending start and cancel the task.
 */
package com.elravan.gallerylock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.tool.UriResolver;
import com.elravan.gallerylock.tool.media.VaultService;
import com.elravan.gallerylock.util.DisplayUtils;
import com.elravan.gallerylock.view.CustomProgressBar;
import com.elravan.gallerylock.view.ShareProgress;
import com.elravan.tool.gallerylock.R;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareActivity extends BaseActivity {

    private LinearLayout layoutPrepare;
    private ImageView cancelButton;
    private CustomProgressBar prepareProgress;
    private ShareProgress shareProgress;

    /**
     * Filled on the task's worker thread and cleared at the start of each import. The same list
     * object is then handed to VaultService.
     */
    private ArrayList<MediaItem> mediaItems = new ArrayList<>();

    private TextView titleText;
    private TextView progressText;
    private TextView eventText;

    /**
     * Read in initContent and used as the width and height of every item built from a shared path.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Set by importSingle or importMultiple. onBackPressed and onDestroy cancel it and set it to
     * null.
     */
    private ImportTask importTask = null;
    // The import posted for one second after launch; removed when the screen goes before it runs.
    private Runnable startImport = null;

    /**
     * Builds an item from the path alone. imageId is -1, name and date come from the File, and the
     * size comes from the screen, with 1080x1920 used when a dimension is not positive. The type
     * comes from the lowercased ending: "/x/Clip.MP4" becomes "/x/clip.mp4", which matches ".mp4"
     * and sets isVideo. "a.gif" sets isGif, and any other ending leaves both false.
     */
    private MediaItem buildMediaItem(String path) {
        MediaItem item = new MediaItem();

        item.imageId = -1;
        item.path = path;

        File file = new File(path);

        item.name = file.getName();
        // File.lastModified returns 0 for a missing file or when it cannot be read.
        item.date = file.lastModified();
        item.width = screenWidth <= 0 ? 1080 : screenWidth;
        item.height = screenHeight <= 0 ? 1920 : screenHeight;

        String lowerPath = path.toLowerCase();

        if (lowerPath.endsWith(".aac") || lowerPath.endsWith(".3gp")
                || lowerPath.endsWith(".mp4") || lowerPath.endsWith(".rmvb")
                || lowerPath.endsWith(".avi") || lowerPath.endsWith(".wmv")
                || lowerPath.endsWith("flv")) {
            item.isGif = false;
            item.isVideo = true;
        } else if (lowerPath.endsWith(".gif")) {
            item.isGif = true;
            item.isVideo = false;
        } else {
            item.isGif = false;
            item.isVideo = false;
        }

        return item;
    }

    /**
     * The dialog's only button finishes the activity, so an unsupported share ends once
     * acknowledged.
     */
    private void showErrorDialog(int messageId) {

        new AlertDialog.Builder(this).setMessage(messageId).setPositiveButton(R.string.sure,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).create().show();
    }

    private void handleIntent() {
        final Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        // An intent carrying the "self" extra closes the screen at once without importing.
        if (intent.hasExtra("self")) {
            finish();
            return;
        }

        // Any other action, or a null MIME type, posts nothing, and the screen keeps its initial
        // views.
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {

            // A single share needs a MIME type starting with "image/" or "video"; otherwise the
            // error dialog is shown and no start is posted.
            if (!type.startsWith("image/") && !type.startsWith("video")) {
                showErrorDialog(R.string.unsupportedFormat);
                return;
            }

            // The start is held in startImport so that back press and onDestroy can remove it if
            // it has not run within its 1000 ms delay.
            getWindow().getDecorView().postDelayed(startImport = new Runnable() {
                @Override
                public void run() {
                    // The prepare layout is hidden for a single share but shown for multiple
                    // shares, because only importMultiple reports preparation progress.
                    layoutPrepare.setVisibility(View.GONE);
                    shareProgress.setMaxProgress(100);
                    shareProgress.setProgress(0);
                    importSingle(intent);
                }
            }, 1000);

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && type != null) {
            // Handle multiple files being sent
            getWindow().getDecorView().postDelayed(startImport = new Runnable() {
                @Override
                public void run() {
                    layoutPrepare.setVisibility(View.VISIBLE);
                    shareProgress.setMaxProgress(100);
                    shareProgress.setProgress(0);
                    importMultiple(intent);
                }
            }, 1000);
        }
    }

    void importSingle(Intent intent) {
        mediaItems.clear();
        Uri sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        ArrayList<Uri> uris = new ArrayList<>();
        // A single uri is wrapped in a one-element list so both paths run the same ImportTask, and
        // this sets the bar's maximum to 1.
        uris.add(sharedUri);

        shareProgress.setMaxProgress(uris.size());


        importTask = new ImportTask(uris, new ImportProgressListener() {
            @Override
            public void onPrepareProgress(int progress) {

            }

            @Override
            public void onItemImported(final int index) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (shareProgress != null) {
                            shareProgress.setProgress(index + 1);
                        }

                        if (progressText != null) {
                            progressText.setText(String.format(getString(R.string.shareImportProgress), (index + 1)));
                        }

                    }
                });
            }
        });

        // A new single-thread executor is created for each import instead of using AsyncTask's
        // default executor.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        importTask.executeOnExecutor(executor);
        // The queued import still runs; its thread then ends.
        executor.shutdown();
    }

    void importMultiple(Intent intent) {
        mediaItems.clear();
        ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        // Both bars take the uri count as their maximum, so the one-based counts the task reports
        // fill them exactly.
        prepareProgress.setMax(list.size());
        shareProgress.setMaxProgress(list.size());

        importTask = new ImportTask(list, new ImportProgressListener() {
            @Override
            public void onPrepareProgress(final int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (prepareProgress != null) {
                            prepareProgress.setProgress(progress);
                        }

                    }
                });
            }

            @Override
            public void onItemImported(final int index) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (shareProgress != null) {
                            shareProgress.setProgress(index + 1);
                        }

                        if (progressText != null) {
                            progressText.setText(String.format(getString(R.string.shareImportProgress), (index + 1)));
                        }

                    }
                });
            }
        });

        ExecutorService executor = Executors.newSingleThreadExecutor();
        importTask.executeOnExecutor(executor);
        executor.shutdown();
    }

    @Override
    protected void initContent() {
        layoutPrepare = (LinearLayout) findView(R.id.layoutPrepare);
        cancelButton = (ImageView) findView(R.id.cancelPrepare);
        prepareProgress = (CustomProgressBar) findView(R.id.prepareProgress);
        shareProgress = (ShareProgress) findView(R.id.shareProgress);
        titleText = (TextView) findView(R.id.title);
        progressText = (TextView) findView(R.id.progress);
        eventText = (TextView) findView(R.id.event);

        if (progressText != null) {
            progressText.setText(String.format(getString(R.string.shareImportProgress), 0));
        }

        screenWidth = DisplayUtils.getScreenWidth(this);
        screenHeight = DisplayUtils.getScreenHeight(this);

        prepareProgress.setProgress(100);
        prepareProgress.setProgress(0);

        shareProgress.setMaxProgress(100);
        shareProgress.setProgress(0);

        // eventText only becomes visible in showResult, so this close action appears after the
        // task has ended.
        eventText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Drops the delayed start if it has not run yet. cancel(true) sets the flag
        // importInBackground checks before each uri and interrupts the task's thread.
        getWindow().getDecorView().removeCallbacks(startImport);
        if (importTask != null) {
            importTask.cancel(true);
            importTask = null;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share);
        initContent();
        // Runs after initContent because the posted start and the error dialog use views and
        // screen sizes set up there.
        handleIntent();
    }

    @Override
    protected void onDestroy() {
        getWindow().getDecorView().removeCallbacks(startImport);
        if (importTask != null) {
            importTask.cancel(true);
            importTask = null;
        }

        if (shareProgress != null) {
            // Releases shareProgress after the pending start and the task have been dropped.
            shareProgress.release();
        }

        super.onDestroy();
    }

    /**
     * The background work is importInBackground, which returns "ok" after handing the items to
     * VaultService. It returns null when cancelled, when there are no uris, or when a uri cannot
     * be resolved.
     */
    public class ImportTask extends AsyncTask<String, Void, String> {
        private ArrayList<Uri> uris = null;
        private ImportProgressListener listener = null;

        public ImportTask(ArrayList<Uri> uris, ImportProgressListener listener) {
            this.uris = uris;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String importInBackground(String... params) {

            if (isCancelled()) {
                return null;
            }

            if (uris == null) {
                return null;
            }

            if (uris.size() == 0) {
                return null;
            }

            for (int i = 0; i < uris.size(); i++) {

                // Checked before each uri, so a cancel takes effect between items.
                if (isCancelled()) {
                    return null;
                }

                Uri uri = uris.get(i);

                String path = UriResolver.getPath(ShareActivity.this, uri);

                // A single uri with no resolvable path stops the whole run with null. Items built
                // before it stay in mediaItems, and VaultService is not called.
                if (TextUtils.isEmpty(path)) {
                    return null;
                }

                // A NullPointerException while building one item is printed and that item is
                // skipped. No prepare progress is reported for it, and the loop goes on.
                try {
                    MediaItem item = buildMediaItem(path);
                    mediaItems.add(item);

                    if (listener != null) {
                        listener.onPrepareProgress(i + 1);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }

            // All built items go over in one call under the "main" key, together with this task
            // and the listener. onItemImported is not called anywhere in this class, only by this
            // call.
            VaultService.shareMediaToVault(ShareActivity.this, mediaItems, "main", this, listener);

            return "ok";
        }

        /**
         * Runs on the UI thread for every finished run, including null results. A null result (an
         * unresolvable uri or a cancel) leaves the title as it was, since nothing was moved.
         */
        protected void showResult(String result) {
            // Called from showResult rather than relying on the override, because onPostExecute
            // delegates here.
            super.onPostExecute(result);

            if (progressText != null) {
                progressText.setText(R.string.shareImportResult);
            }

            if (titleText != null && result != null) {
                titleText.setText(R.string.shareImported);
            }

            if (eventText != null) {
                eventText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread after importInBackground returns, for null results as well.
            showResult(result);
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on the executor's thread. executeOnExecutor gets no arguments here, so params
            // is empty and unused.
            return importInBackground(params);
        }
    }

    /**
     * onPrepareProgress receives a one-based count of built items and onItemImported a zero-based
     * index. Both can be called off the UI thread, which is why the implementations above post to
     * it.
     */
    public interface ImportProgressListener {
        void onPrepareProgress(int progress);

        void onItemImported(int index);
    }
}
