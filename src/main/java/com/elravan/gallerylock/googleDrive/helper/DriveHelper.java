/*
 * Wraps Google Drive Android API calls that copy vault files to Drive and bring them back. Every
 * method is asynchronous: it sends a request through a connected GoogleApiClient and reports
 * through one of the nested callback interfaces from the result callback, with null or false
 * meaning failure. uploadFileContents stores the bytes at vault.encryptPath under the original
 * file name and writes the original path into the Drive description. download reads that
 * description back to decide whether the vault already holds the file and where it came from. init
 * opens the Drive picker, whose chosen DriveId is what download takes.
 */
package com.elravan.gallerylock.googleDrive.helper;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.elravan.gallerylock.App;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.media.VaultService;
import com.elravan.gallerylock.util.AppUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DriveHelper {

    /**
     * Receives true only when the Drive file was created; false covers a failure at any step.
     */
    public interface BooleanCallback {
        void onComplete(boolean result);
    }

    /**
     * Gets null when the listing request failed, and a list that may be empty otherwise.
     */
    public interface MetadataListCallback {
        void onComplete(ArrayList<Metadata> list);
    }

    /**
     * Lists the direct children of parentId as a folder and copies each Metadata entry into a list
     * in buffer order. The callback may be null, in which case the result is dropped. An empty
     * folder yields an empty list, not null.
     */
    public static void listChildren(final GoogleApiClient googleApiClient, DriveId parentId,
                                    final MetadataListCallback callback) {

        final ArrayList<Metadata> items = new ArrayList<>();

        parentId.asDriveFolder().listChildren(googleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                        if (!metadataBufferResult.getStatus().isSuccess()) {
                            Log.e("GoogleDrive", "Problem while listing a folder");
                            if (callback != null) {
                                callback.onComplete(null);
                            }
                            return;
                        }
                        final MetadataBuffer metadataBuffer = metadataBufferResult.getMetadataBuffer();
                        for (int index = 0; index < metadataBuffer.getCount(); index++) {
                            items.add(metadataBuffer.get(index));
                        }

                        if (callback != null) {
                            callback.onComplete(items);
                        }
                    }
                });
    }

    /**
     * Receives titles mapped to their metadata, or null when the listing failed.
     */
    public interface MetadataMapCallback {
        void onComplete(Map<String, Metadata> map);
    }

    /**
     * Same listing as listChildren but keyed by title. When two children share a title, the map
     * keeps only the last entry the buffer returns for it, so two children named a.jpg leave one
     * map entry.
     */
    public static void listChildrenAsMap(final GoogleApiClient googleApiClient, DriveId parentId,
                                         final MetadataMapCallback callback) {

        final Map<String, Metadata> metadataMap = new HashMap<>();

        parentId.asDriveFolder().listChildren(googleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                        if (!metadataBufferResult.getStatus().isSuccess()) {
                            Log.e("GoogleDrive", "Problem while listing a folder");
                            if (callback != null) {
                                callback.onComplete(null);
                            }
                            return;
                        }
                        final MetadataBuffer metadataBuffer = metadataBufferResult.getMetadataBuffer();
                        for (int index = 0; index < metadataBuffer.getCount(); index++) {
                            Metadata metadata = metadataBuffer.get(index);
                            metadataMap.put(metadata.getTitle(), metadata);
                        }

                        if (callback != null) {
                            callback.onComplete(metadataMap);
                        }
                    }
                });
    }

    /**
     * Gets the new folder's DriveId, or null when creation failed.
     */
    public interface DriveIdCallback {
        void onComplete(DriveId driveId);
    }

    /**
     * Creates folderName inside the given parent and passes the new DriveId, or null on failure.
     * No existence check is made, so two calls with the same name create two folders.
     */
    public static void createFolder(final Context context, final GoogleApiClient googleApiClient,
                                    final DriveId parentFolderDriveId, final String folderName,
                                    final DriveIdCallback callback) {

        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(folderName)
                .build();

        parentFolderDriveId.asDriveFolder().createFolder(googleApiClient,
                changeSet).setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
            @Override
            public void onResult(DriveFolder.DriveFolderResult result) {
                if (!result.getStatus().isSuccess()) {
                    Log.e("GoogleDrive", "Problem while trying to create a folder");

                    if (callback != null) {
                        callback.onComplete(null);
                    }

                } else {

                    if (callback != null) {
                        callback.onComplete(result.getDriveFolder().getDriveId());
                    }
                }
            }
        });
    }

    /**
     * Creates folderName directly under the account's Drive root rather than under a given parent,
     * marking it viewed. The callback receives the new folder's DriveId or null.
     */
    public static void createRootFolder(final GoogleApiClient googleApiClient, final String folderName,
                                        final DriveIdCallback callback) {

        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(folderName)
                .setDescription("TEST")
                .setViewed(true)
                .build();

        Drive.DriveApi.getRootFolder(googleApiClient).createFolder(
                googleApiClient, changeSet).setResultCallback(driveFolderResult -> {
            if (!driveFolderResult.getStatus().isSuccess()) {
                Log.e("GoogleDrive", "Problem while trying to create a folder");
                if (callback != null) {
                    callback.onComplete(null);
                }
                return;
            }

            Log.e("GoogleDrive", "createFolder id=" + driveFolderResult.getDriveFolder().getDriveId());

            if (callback != null) {
                callback.onComplete(driveFolderResult.getDriveFolder().getDriveId().asDriveFolder().getDriveId());
            }
        });
    }

    /**
     * Uploads in two asynchronous steps: first it requests empty DriveContents, then fills them
     * from vault.encryptPath and creates the file in the folder driveId. The callback gets false
     * if the contents request fails, if reading or writing throws, or if createFile fails. It gets
     * true only after createFile succeeds.
     */
    public static void uploadFileContents(final GoogleApiClient googleApiClient, final DriveId driveId, final Vault vault,
                                          BooleanCallback callback) {

        Drive.DriveApi.newDriveContents(googleApiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(DriveApi.DriveContentsResult result) {
                if (!result.getStatus().isSuccess()) {
                    Log.e("======", "Error while trying to create new file contents");

                    if (callback != null) {
                        callback.onComplete(false);
                    }
                    return;
                }

                try {
                    final DriveContents driveContents = result.getDriveContents();

                    // Copies in 2048-byte chunks; try-with-resources closes both streams before
                    // the contents go to createFile. A missing file at encryptPath throws here and
                    // ends in the outer catch.
                    try (InputStream inputStream = new FileInputStream(vault.encryptPath);
                         OutputStream outputStream = driveContents.getOutputStream()) {
                        Writer writer = new OutputStreamWriter(outputStream);
                        byte[] data = new byte[2048];
                        int bytesRead = 0;
                        while ((bytesRead = inputStream.read(data)) != -1) {
                            outputStream.write(data, 0, bytesRead);
                        }
                    }

                    // The title is only the last path element, so /storage/DCIM/a.jpg gives a.jpg.
                    // The full path goes into the description, which download uses to restore the
                    // original location and to detect duplicates.
                    String title = new File(vault.path).getName();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(title)
                            .setDescription(vault.path)
                            .setMimeType("image/*")
                            .setStarred(true).build();

                    // driveId must refer to a folder, because the new file is created inside it.
                    DriveFolder folder = driveId.asDriveFolder();
                    folder.createFile(googleApiClient, changeSet, driveContents).setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                        @Override
                        public void onResult(DriveFolder.DriveFileResult driveFileResult) {

                            Log.e("==========", " createFile result=" + driveFileResult.getStatus().isSuccess());
                            if (!driveFileResult.getStatus().isSuccess()) {

                                if (callback == null) return;

                                callback.onComplete(false);

                            } else {

                                if (callback == null) return;

                                callback.onComplete(true);
                            }
                        }
                    });

                } catch (Exception e) {
                    // An exception thrown before createFile is issued reports false once, and the
                    // createFile callback is then never registered.
                    if (callback != null) {
                        callback.onComplete(false);
                    }
                }
            }
        });
    }

    /**
     * Behaves exactly like uploadFileContents with the same arguments.
     */
    public static void uploadFile(final GoogleApiClient googleApiClient, final DriveId driveId, final Vault vault, BooleanCallback callback) {
        uploadFileContents(googleApiClient, driveId, vault, callback);
    }

    /**
     * Outcome of download: onExists when a vault row already has the file's path, onSuccess after
     * the copy is stored and registered, and onFailure otherwise.
     */
    public interface DriveCallback {
        void onSuccess();

        void onFailure();

        void onExists();
    }

    /**
     * Called once Drive is connected: opens the Drive file picker, whose choice comes back to the
     * activity's onActivityResult under request code 1500 with the DriveId in "response_drive_id".
     */
    public static void init(Activity activity, GoogleApiClient googleApiClient) {
        try {
            IntentSender picker = Drive.DriveApi.newOpenFileActivityBuilder().build(googleApiClient);
            // Only SendIntentException is caught, and it is just logged, so the caller gets no
            // signal when the picker cannot be shown.
            activity.startIntentSenderForResult(picker, 1500, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.e("GoogleDrive", "open picker error=" + e.getMessage());
        }
    }

    /**
     * Copies a Drive file into the vault album. The file's description is its original path (set by
     * uploadFileContents); a vault row with that path means the file is already there.
     */
    public static void download(final Activity activity, final GoogleApiClient googleApiClient, DriveId driveId,
                                final String folder, final DriveCallback callback) {
        // callback is invoked without a null check here and in every later branch, so it must not
        // be null.
        if (googleApiClient == null || driveId == null) {
            callback.onFailure();
            return;
        }
        final DriveFile driveFile = driveId.asDriveFile();
        driveFile.getMetadata(googleApiClient).setResultCallback(new ResultCallback<DriveResource.MetadataResult>() {
            @Override
            public void onResult(DriveResource.MetadataResult metadataResult) {
                if (!metadataResult.getStatus().isSuccess()) {
                    callback.onFailure();
                    return;
                }
                final String title = metadataResult.getMetadata().getTitle();
                // An empty description falls back to the SD card path plus the title, so title
                // b.png gives getSdCardPath() + "b.png". This path is both the duplicate key and
                // the original path stored with the entry.
                final String path = TextUtils.isEmpty(metadataResult.getMetadata().getDescription())
                        ? AppUtils.getSdCardPath() + title : metadataResult.getMetadata().getDescription();
                final VaultDatabaseHelper helper = App.getDbHelper(activity);
                final SQLiteDatabase database = App.getDatabase(activity);
                // The table is created on demand so that itemExists never runs against a missing
                // table.
                if (!helper.tableExists(database, "table_vault")) {
                    helper.createVaultTable(database, "table_vault");
                }
                // The duplicate check comes before any content is opened, so an already imported
                // file costs only the metadata request.
                if (helper.itemExists(database, "table_vault", path)) {
                    callback.onExists();
                    return;
                }
                driveFile.open(googleApiClient, DriveFile.MODE_READ_ONLY, null).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        if (!result.getStatus().isSuccess()) {
                            callback.onFailure();
                            return;
                        }
                        // The type comes from the lowercased title: clip.MP4 matches the video
                        // pattern and anim.GIF becomes gif. Anything else, including a name with
                        // no extension, is a picture.
                        String lowerName = title.toLowerCase();
                        String type = lowerName.matches(".*\\.(aac|3gp|mp4|rmvb|avi|wmv|flv)$") ? "video"
                                : lowerName.endsWith(".gif") ? "gif" : "picture";
                        // mkdirs returns false when the directory already exists and that result
                        // is ignored. A real failure surfaces when the output stream opens.
                        String directoryPath = AppUtils.getSdCardPath() + "picture/.safeBox/";
                        new File(directoryPath).mkdirs();
                        // The stored name does not depend on the title. Video and gif files get
                        // the type word appended with no dot, so the name ends in video or gif,
                        // while pictures get no suffix.
                        String dstPath = directoryPath + "!!!Calculator_file!!!_" + AppUtils.md5(AppUtils.randomString(16))
                                + (type.equals("picture") ? "" : type);
                        try (InputStream inputStream = result.getDriveContents().getInputStream();
                             OutputStream outputStream = new FileOutputStream(dstPath)) {
                            byte[] data = new byte[2048];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(data)) != -1) {
                                outputStream.write(data, 0, bytesRead);
                            }
                        } catch (Exception e) {
                            Log.e("GoogleDrive", "download error=" + e.getMessage());
                            // The partial copy is deleted so that no file is left without a vault
                            // entry.
                            new File(dstPath).delete();
                            callback.onFailure();
                            return;
                        }
                        // The entry is registered only after the copy completed. It records the
                        // original path, its parent directory, the stored path, the type and the
                        // target album folder.
                        VaultService.addEntry(activity, path, new File(path).getParent(), dstPath, type, folder);
                        callback.onSuccess();
                    }
                });
            }
        });
    }
}
