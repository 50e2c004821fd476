package com.elravan.gallerylock.googleDrive.helper;

import android.content.Context;
import android.util.Log;

import com.elravan.gallerylock.model.Vault;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DriveHelper {

    public interface BooleanCallback {
        void onComplete(boolean result);
    }

    public interface MetadataListCallback {
        void onComplete(ArrayList<Metadata> list);
    }

    public static void listChildren2(final GoogleApiClient googleApiClient, DriveId parendId,
                                     final MetadataListCallback callback) {

        final ArrayList<Metadata> items = new ArrayList<>();

        parendId.asDriveFolder().listChildren(googleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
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

    public interface MetadataMapCallback {
        void onComplete(Map<String, Metadata> map);
    }

    public static void listChildrenAsMap(final GoogleApiClient googleApiClient, DriveId parendId,
                                         final MetadataMapCallback callback) {

        final Map<String, Metadata> metadataMap = new HashMap<>();

        parendId.asDriveFolder().listChildren(googleApiClient)
                .setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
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

    public interface DriveIdCallback {
        void onComplete(DriveId driveId);
    }

    public static void createFolder2(final Context context, final GoogleApiClient googleApiClient,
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

    public static void createRootFolder(final GoogleApiClient googleApiClient, final String folderName,
                                        final DriveIdCallback callback) {

        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(folderName)
                .setDescription("TEST")
                .setViewed(true)
                .build();

        Drive.DriveApi.getRootFolder(googleApiClient).createFolder(
                googleApiClient, changeSet).setResultCallback(driveFolderResult -> {

            Log.e("GoogleDrive", "createFolder id=" + driveFolderResult.getDriveFolder().getDriveId());

            if (callback != null) {
                callback.onComplete(driveFolderResult.getDriveFolder().getDriveId().asDriveFolder().getDriveId());
            }
        });
    }

    public static void uploadFileContents(final GoogleApiClient googleApiClient, final DriveId driveId, final Vault vault,
                                          BooleanCallback callback) {

        final BooleanCallback uploadFileCallback = callback;

        Drive.DriveApi.newDriveContents(googleApiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
            @Override
            public void onResult(DriveApi.DriveContentsResult result) {
                if (!result.getStatus().isSuccess()) {
                    Log.e("======", "Error while trying to create new file contents");

                    if (uploadFileCallback != null) {
                        uploadFileCallback.onComplete(false);
                    }
                    return;
                }

                try {
                    final DriveContents driveContents = result.getDriveContents();

                    InputStream inputStream = new FileInputStream(vault.encryptPath);
                    OutputStream outputStream = driveContents.getOutputStream();
                    Writer writer = new OutputStreamWriter(outputStream);
                    byte[] data = new byte[2048];
                    int bytesRead = 0;
                    while ((bytesRead = inputStream.read(data)) != -1) {
                        outputStream.write(data, 0, bytesRead);
                    }
                    inputStream.close();
                    outputStream.close();

                    String title = new File(vault.path).getName();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                            .setTitle(title)
                            .setDescription(vault.path)
                            .setMimeType("image/*")
                            .setStarred(true).build();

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
                    if (callback != null) {
                        callback.onComplete(false);
                    }
                }
            }
        });
    }

    public static void uploadFile(final GoogleApiClient googleApiClient, final DriveId driveId, final Vault vault, BooleanCallback callback) {
        uploadFileContents(googleApiClient, driveId, vault, callback);
    }
}
