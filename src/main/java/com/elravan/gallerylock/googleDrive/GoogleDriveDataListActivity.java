/*
 * Lists the vault's albums against Google Drive and uploads them on request. Once the base
 * activity reports a connection, handleConnected finds or creates the app folder in the Drive
 * root, and showAlbums groups the "table_vault" rows by album into the adapter. An upload runs as
 * a chain of callbacks. upload finds or creates the album folder, uploadInto lists what is already
 * there, and uploadNext sends the missing items one at a time. rootFolderId gates every upload,
 * and the two maps are shared by reference with the adapter.
 */
package com.elravan.gallerylock.googleDrive;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elravan.gallerylock.App;
import com.elravan.gallerylock.adapter.DriveAdapter;
import com.elravan.gallerylock.base.BaseActivity;
import com.elravan.gallerylock.googleDrive.helper.DriveHelper;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.layoutmanager.WrapContentLinearLayoutManager;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.view.CircleProgress;
import com.elravan.tool.gallerylock.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backs the vault up to Google Drive: after an account is chosen and Drive connects, one row per
 * album with its item count; uploading an album copies its vault files into the album's folder
 * under the app's root folder, skipping the ones already there (their description is the
 * original path).
 */
public class GoogleDriveDataListActivity extends BaseActivity {
    /**
     * Looked up as a key among the Drive root's children and created when it is missing.
     */
    private static final String ROOT_FOLDER_NAME = "CalculatorVault";

    private RecyclerView recyclerView;
    private DriveAdapter adapter;
    /**
     * Album name to its vault rows. Insertion order is kept: saved albums first, then albums found
     * only in the database. onUploadAll walks it in that order.
     */
    private final Map<String, ArrayList<Vault>> itemsByFolder = new LinkedHashMap<>();
    /**
     * Each album folder's Drive listing, filled by uploadInto and seen by the adapter through the
     * same map.
     */
    private final Map<String, ArrayList<Metadata>> driveFilesByFolder = new HashMap<>();
    /**
     * Null until Drive is reached and the app folder is known. While it is null, upload refuses
     * and onUploadAll restarts account selection.
     */
    private DriveId rootFolderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drive_list);
        App.getInstance().addActivity(this);
        initContent();
        // Albums appear only after handleConnected, so the list stays empty until the connection
        // succeeds.
        chooseAccount();
    }

    @Override
    protected void onDestroy() {
        App.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void initContent() {
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        adapter = new DriveAdapter(this);
        adapter.setListener(new DriveAdapter.DriveUploadListener() {
            @Override
            public void onUpload(ArrayList<Vault> items, String folderName, int position, CircleProgress progressView, ImageView uploadButton, TextView uploadSizeView) {
                // The row's own progress view and button are passed so the progress shows in that
                // row. Position and uploadSizeView go unused here.
                upload(items, folderName, progressView, uploadButton);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void onBack(View view) {
        finish();
    }

    public void onUploadAll(View view) {
        if (rootFolderId == null) {
            chooseAccount();
            return;
        }
        adapter.startAutoUpload();
        // The rows on screen upload when they are bound at the next layout pass; later binds must
        // not. The albums whose rows are off screen upload without a row to show their progress.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                adapter.stopAutoUpload();
                int position = 0;
                for (Map.Entry<String, ArrayList<Vault>> album : itemsByFolder.entrySet()) {
                    // position advances only for non-empty albums, so it matches a list that holds
                    // only the non-empty albums in this order. A row that already has a view
                    // holder started its upload when it was bound.
                    if (!album.getValue().isEmpty() && recyclerView.findViewHolderForAdapterPosition(position++) == null) {
                        // The new views are never attached, so these uploads show only their final
                        // toast.
                        upload(album.getValue(), album.getKey(), new CircleProgress(GoogleDriveDataListActivity.this, null),
                                new ImageView(GoogleDriveDataListActivity.this));
                    }
                }
            }
        });
    }

    @Override
    protected void handleConnected(Bundle bundle) {
        super.handleConnected(bundle);
        hideProgress();
        // The Drive root's children, as a map, are where the app folder is found.
        DriveId driveRoot = Drive.DriveApi.getRootFolder(googleApiClient).getDriveId();
        DriveHelper.listChildrenAsMap(googleApiClient, driveRoot, new DriveHelper.MetadataMapCallback() {
            @Override
            public void onComplete(Map<String, Metadata> map) {
                // A null map means the listing failed.
                if (map == null) {
                    showToast(getString(R.string.connectFailed));
                    return;
                }
                Metadata rootFolder = map.get(ROOT_FOLDER_NAME);
                if (rootFolder != null) {
                    showAlbums(rootFolder.getDriveId());
                    return;
                }
                // The new folder's id goes straight to showAlbums. A null id leaves rootFolderId
                // null, and uploads are then refused.
                DriveHelper.createRootFolder(googleApiClient, ROOT_FOLDER_NAME, new DriveHelper.DriveIdCallback() {
                    @Override
                    public void onComplete(DriveId driveId) {
                        showAlbums(driveId);
                    }
                });
            }
        });
    }

    @Override
    protected void handleConnectionFailed(ConnectionResult connectionResult) {
        super.handleConnectionFailed(connectionResult);
        hideProgress();
        showToast(getString(R.string.connectFailed));
    }

    /**
     * Groups the vault rows by album, in the saved album order, and shows the albums that hold
     * any.
     */
    private void showAlbums(DriveId rootId) {
        // Stored first, so uploads can run once the rows appear.
        rootFolderId = rootId;
        itemsByFolder.clear();
        // Saved keys come first, even empty albums, so the saved album order is kept.
        ArrayList<String> keys = (ArrayList<String>) AlbumStore.getInstance(this).get("keys");
        if (keys != null) {
            for (String key : keys) {
                itemsByFolder.put(key, new ArrayList<Vault>());
            }
        }
        // A row whose album is not yet a key appends a new entry at the end. For example, keys
        // [main, trip] and a row in "old" give the order main, trip, old.
        for (Vault vault : App.getDbHelper(this).getAllItems(App.getDatabase(this), "table_vault")) {
            if (!itemsByFolder.containsKey(vault.folder)) {
                itemsByFolder.put(vault.folder, new ArrayList<Vault>());
            }
            itemsByFolder.get(vault.folder).add(vault);
        }
        // The key list is a copy, but both maps go by reference, so later listings stored by
        // uploadInto reach the adapter.
        adapter.setData(new ArrayList<>(itemsByFolder.keySet()), itemsByFolder, driveFilesByFolder);
        adapter.filterNonEmptyFolders();
    }

    private void upload(final ArrayList<Vault> items, final String folderName, final CircleProgress progressView, final ImageView uploadButton) {
        // Does nothing before the connection or for an empty album. No progress or toast is shown
        // then.
        if (items == null || items.isEmpty() || googleApiClient == null || rootFolderId == null) {
            return;
        }
        // The button is swapped for the progress view, and finishUpload swaps them back on success
        // or failure.
        uploadButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        progressView.setProgress(0);
        DriveHelper.listChildrenAsMap(googleApiClient, rootFolderId, new DriveHelper.MetadataMapCallback() {
            @Override
            public void onComplete(Map<String, Metadata> folders) {
                if (folders == null) {
                    finishUpload(false, progressView, uploadButton);
                    return;
                }
                // Album folders are matched by name among the app folder's children, and the first
                // upload of an album creates its folder.
                Metadata folder = folders.get(folderName);
                if (folder != null) {
                    uploadInto(folder.getDriveId(), items, folderName, progressView, uploadButton);
                    return;
                }
                DriveHelper.createFolder(GoogleDriveDataListActivity.this, googleApiClient, rootFolderId, folderName, new DriveHelper.DriveIdCallback() {
                    @Override
                    public void onComplete(DriveId driveId) {
                        if (driveId == null) {
                            finishUpload(false, progressView, uploadButton);
                        } else {
                            uploadInto(driveId, items, folderName, progressView, uploadButton);
                        }
                    }
                });
            }
        });
    }

    private void uploadInto(final DriveId folderId, final ArrayList<Vault> items, String folderName, final CircleProgress progressView, final ImageView uploadButton) {
        DriveHelper.listChildren(googleApiClient, folderId, new DriveHelper.MetadataListCallback() {
            @Override
            public void onComplete(ArrayList<Metadata> list) {
                if (list == null) {
                    finishUpload(false, progressView, uploadButton);
                    return;
                }
                // Overwrites any earlier listing stored for this album.
                driveFilesByFolder.put(folderName, list);
                // Descriptions of the files already in the folder. An item whose path equals one
                // of them is skipped.
                HashSet<String> uploaded = new HashSet<>();
                for (Metadata metadata : list) {
                    uploaded.add(metadata.getDescription());
                }
                uploadNext(folderId, items, 0, uploaded, progressView, uploadButton);
            }
        });
    }

    /** Uploads items from index on, one after another, skipping those whose path is uploaded. */
    private void uploadNext(final DriveId folderId, final ArrayList<Vault> items, int index, final HashSet<String> uploaded,
                            final CircleProgress progressView, final ImageView uploadButton) {
        if (googleApiClient == null) {
            return;
        }
        // Skips the items already uploaded before reporting progress, so a resumed album jumps
        // ahead at once.
        while (index < items.size() && uploaded.contains(items.get(index).path)) {
            index++;
        }
        // Integer percent of items done or skipped. Index 3 of 8 gives 300 / 8 = 37, and index ==
        // size gives 100. upload refused empty lists, so the divisor is never zero.
        progressView.setProgress(index * 100 / items.size());
        if (index == items.size()) {
            finishUpload(true, progressView, uploadButton);
            return;
        }
        // Captured as a final value because the callback cannot use the changing index.
        final int next = index + 1;
        DriveHelper.uploadFile(googleApiClient, folderId, items.get(index), new DriveHelper.BooleanCallback() {
            @Override
            public void onComplete(boolean result) {
                if (result) {
                    // Continuing only from the callback keeps uploads strictly one at a time, and
                    // the first failure ends the album.
                    uploadNext(folderId, items, next, uploaded, progressView, uploadButton);
                } else {
                    finishUpload(false, progressView, uploadButton);
                }
            }
        });
    }

    /**
     * Restores the row's button and shows one toast for the whole album.
     */
    private void finishUpload(boolean success, CircleProgress progressView, ImageView uploadButton) {
        progressView.setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);
        showToast(getString(success ? R.string.uploadSuccess : R.string.uploadFailed));
    }
}
