// Part of the Google Drive stand-in (no counterpart in the real library): the on-device store. An item is a
// file (its bytes) or a directory (a folder) named by a generated id, with its metadata beside it in
// "<id>.meta". A DriveId holds the item's path below the account's root directory.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

final class DriveStore {
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    static File root(Context context, String accountName) {
        File root = new File(context.getFilesDir(), "drive/" + accountName);
        root.mkdirs();
        return root;
    }

    static File fileOf(GoogleApiClient client, DriveId driveId) {
        return new File(root(client.getContext(), client.getAccountName()), driveId.path);
    }

    /** Success while the client is connected to an account, else a failure naming why. */
    static Status check(GoogleApiClient client) {
        // A disconnected client gives a failed status here, whereas Play services throws
        // IllegalStateException when the call is made.
        return client != null && client.isConnected() && client.getAccountName() != null
                ? Status.SUCCESS : new Status(8, "client not connected");
    }

    static Metadata read(DriveId driveId, File item) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(item.getPath() + ".meta");
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return new Metadata(driveId, properties);
    }

    static ArrayList<Metadata> children(DriveId folderId, File folder) throws IOException {
        ArrayList<Metadata> children = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files == null) throw new IOException("not a folder: " + folderId);
        for (File file : files) {
            if (!file.getName().endsWith(".meta") && new File(file.getPath() + ".meta").exists()) {
                children.add(read(folderId.child(file.getName()), file));
            }
        }
        return children;
    }

    /** Creates a folder (content null) or a file holding content's bytes inside the given folder. */
    static DriveId create(GoogleApiClient client, DriveId parentId, MetadataChangeSet changes, File content) throws IOException {
        File parent = fileOf(client, parentId);
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("no folder " + parentId);
        String id = UUID.randomUUID().toString().replace("-", "");
        File item = new File(parent, id);
        Properties properties = new Properties();
        properties.putAll(changes.values);
        if (content == null) {
            if (!item.mkdir()) throw new IOException("cannot create " + item);
            properties.setProperty("mimeType", FOLDER_MIME_TYPE);
        } else if (!content.renameTo(item)) {
            throw new IOException("cannot store " + item);
        }
        OutputStream out = new FileOutputStream(item.getPath() + ".meta");
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
        return parentId.child(id);
    }
}
