/*
 * Moves media files between their public locations and a hidden .safeBox folder under the storage
 * root, and keeps the table_vault database table, the AlbumStore album lists and AlbumCache in
 * step with each move. The import paths (importMediaFiles, restoreMediaFiles, shareMediaToVault)
 * give each item a hidden destination name, move or copy the file there, then insert a Vault row.
 * The reverse paths move a Vault's file back to vault.path or into a recycle directory, then
 * delete its row. Batch methods set AppUtils busy at start and clear it on their precondition
 * returns and at the normal end, check AppUtils.isContinueAllowed after each file to stop early,
 * and report state to ProgressNotifier. An IllegalStateException in a loop ends the batch after
 * handing the current item to deleteEntryFile or moveEntryToPath.
 */
package com.elravan.gallerylock.tool.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.data.model.RecycleItem;
import com.android.recycle.data.RecycleManager;
import com.elravan.gallerylock.App;
import com.elravan.gallerylock.ShareActivity;
import com.elravan.gallerylock.db.VaultDatabaseHelper;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.model.Vault;
import com.elravan.gallerylock.tool.store.AlbumStore;
import com.elravan.gallerylock.tool.event.AlbumCache;
import com.elravan.gallerylock.tool.event.ProgressNotifier;
import com.elravan.gallerylock.util.AppUtils;
import com.elravan.tool.gallerylock.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Declared as an Android Service, but it overrides only onBind; the work is done by static methods
 * that callers invoke directly.
 */
public class VaultService extends Service {

    /**
     * Handed on to FileOperation move and copy calls; nothing in this class calls onProgress
     * itself.
     */
    public static interface ProgressListener {
        public void onProgress(double progress);
    }

    /**
     * Called by addHistoryEntries with the zero-based index of each history path, after that
     * path's row has been inserted.
     */
    public static interface PositionListener {
        public void onPosition(int position);
    }

    /**
     * For each checked Vault whose encryptPath file exists, adds a RecycleManager record and moves
     * the file into the recycle directory as img_<rowId>. On success it deletes the table_vault
     * row and removes the Vault from albumList. A Vault whose file is already missing keeps ret
     * true, so its row and list entry are removed as well. albumList is changed in place and
     * returned. A null checkedList, an empty storage path or a null helper or database returns it
     * untouched.
     */
    public static ArrayList<Vault> encryptEntries(final Context context, ArrayList<Vault> albumList, ArrayList<Vault> checkedList) {
        if (checkedList == null) {
            return albumList;
        }

        if (TextUtils.isEmpty(AppUtils.getSdCardPath())) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            return albumList;
        }

        final FileOperation fo = FileOperation.getInstance();
        final VaultDatabaseHelper helper = App.getDbHelper(context);
        final SQLiteDatabase databaseOperation = App.getDatabase(context);

        if (helper == null) {
            return albumList;
        }

        if (databaseOperation == null) {
            return albumList;
        }

        // Declared outside the loop so the IllegalStateException handler knows which entry was
        // being processed.
        Vault vault = null;
        try {
            for (Vault entry : checkedList) {
                vault = entry;
				// Built from the encrypted path, its file name and vault.type; its id is set only
				// after the record insert below.
				RecycleItem info = new RecycleItem(vault.encryptPath, 0L, new File(vault.encryptPath).getName(), 0L, vault.type);
                boolean ret = true;
                File hiddenFile = new File(vault.encryptPath);
                if (hiddenFile.exists()) {
					if (info == null) {
						Log.e("Crypto_for","info == null");
						return albumList;
					}
					// Fetched once per entry and used for both the record and the directory name,
					// so the stored record and the file's folder match.
					String recyclerTime = RecycleManager.getInstance(context).getRecycleTime();
					Log.e("Crypto_recyclerTime", "recyclerTime:" + recyclerTime);
					long rowId = RecycleManager.getInstance(context).insertRecord(info.path, recyclerTime, info.type);
					Log.e("Crypto_rowId", "rowId:" + rowId);

					// A failed insert ends the whole batch; entries handled earlier in the loop
					// stay moved and deleted.
					if (rowId < 0) {
						Log.e("Crypto_rowId","rowId < 0");
						return albumList;
					}

					// The row id is stored in info.id before the move, so the failure branch below
					// gets it with info.
					info.id = rowId;
					// With a recycle directory R for this time and rowId 42, the file goes to
					// R/img_42, so the row id alone locates it.
					String destPath = RecycleManager.getInstance(context).getRecycleDir(recyclerTime) + "/img_" + rowId;
					Log.e("Crypto_destDic", "destDic:" + destPath);
                    // The fixed 1 of 1, empty label and null listener mean no per-file progress is
                    // reported for this batch.
                    ret = fo.moveFile(context, vault.encryptPath, destPath, 1, 1, "", null);
					Log.e("Crypto", "vault.encryptPath:" + vault.encryptPath);
					Log.e("Crypto", "vault.path:" + vault.path);
                }
                // ret is still true when the hidden file did not exist, so a missing file drops
                // its row without any move.
                if (ret) {
                    helper.deleteItem(databaseOperation, "table_vault", vault);
                    albumList.remove(vault);
                } else {
					// Reached only after a move that ran and failed, so a record was inserted for
					// info and is removed again here.
					RecycleManager.getInstance(context).delete(info);
				}
            }
        } catch (IllegalStateException e) {
            deleteEntryFile(context, vault);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return albumList;
    }

    /**
     * Moves each checked Vault file from encryptPath back to vault.path, with progress, then
     * deletes its row and removes it from albumList. After every item, albumList is written to
     * AlbumStore under name and AlbumCache is invalidated for name. A stop request returns early
     * without clearing busy. A normal end clears busy and dismisses the notifier.
     */
    public static ArrayList<Vault> encryptEntriesWithProgress(final Context context, ArrayList<Vault> albumList, ArrayList<Vault> checkedList,
                                                              VaultService.ProgressListener progressListener, final String name) {
        // Every return before the loop calls setBusy(false) and resets the notifier. A new
        // early exit should do the same.
        AppUtils.setBusy(true);
        if (checkedList == null) {
            AppUtils.setBusy(false);
            ProgressNotifier.getInstance().notifyState(0, name);
            return albumList;
        }

        if (TextUtils.isEmpty(AppUtils.getSdCardPath())) {
            AppUtils.setBusy(false);
            ProgressNotifier.getInstance().notifyState(0, name);
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            return albumList;
        }

        final FileOperation fo = FileOperation.getInstance();
        final VaultDatabaseHelper helper = App.getDbHelper(context);
        final SQLiteDatabase databaseOperation = App.getDatabase(context);

        if (helper == null || databaseOperation == null) {
            AppUtils.setBusy(false);
            ProgressNotifier.getInstance().notifyState(0, name);
            return albumList;
        }

        Vault vault = null;
        try {
            // spreads the whole batch over about three seconds
            int sleepTime = 3000 / Math.max(1, checkedList.size());
            for (int i = 0; i < checkedList.size(); i++) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }
                vault = checkedList.get(i);
                boolean ret = true;
                File hiddenFile = new File(vault.encryptPath);
                if (hiddenFile.exists()) {
                    // Index i and the batch size let FileOperation place this file in the overall
                    // progress, and vault.path serves as its label.
                    ret = fo.moveFile(context, vault.encryptPath, vault.path, i, checkedList.size(), vault.path, progressListener);

                    // A false isContinueAllowed() after a move stops the batch. The flag is set back to
                    // true, the notification is cancelled and albumList is returned as it stands.
                    if (!AppUtils.isContinueAllowed()) {
                        AppUtils.setContinueAllowed(true);
                        ProgressNotifier.getInstance().cancel();
                        return albumList;
                    }
                }
                // A failed move leaves the Vault in albumList and keeps its row, so it can be
                // retried.
                if (ret) {
                    helper.deleteItem(databaseOperation, "table_vault", vault);
                    albumList.remove(vault);
                }
                // Written after each item rather than once at the end, so a stop after any move
                // leaves the store matching the files.
                AlbumStore.getInstance(context).put(name, albumList);
                AlbumCache.getInstance().invalidate(name);
            }
        } catch (IllegalStateException e) {
            deleteEntryFile(context, vault);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        AppUtils.setBusy(false);
        // A normal end calls dismiss. The early returns call notifyState(0, name), and a user stop
        // calls cancel.
        ProgressNotifier.getInstance().dismiss();

        return albumList;
    }

    /**
     * Moves each checked media file into .safeBox under a random hidden name and removes it from
     * the media index. Each success gets a table_vault row, is put first in the album's Vault
     * list, and is removed from albumList. chooseTotal is passed as the progress total instead of
     * checkedList.size(). The album list is stored and AlbumCache refreshed after every item, and
     * finish gets the whole checkedList at the end.
     */
    public static ArrayList<MediaItem> importMediaFiles(final Context context, ArrayList<MediaItem> albumList, ArrayList<MediaItem> checkedList,
                                                        String name, VaultService.ProgressListener progressListener, final int chooseTotal) {
        AppUtils.setBusy(true);
        if (checkedList == null) {
            AppUtils.setBusy(false);
            ProgressNotifier.getInstance().notifyState(0, name);
            return albumList;
        }

        String directoryPath = AppUtils.getSdCardPath();
        if (TextUtils.isEmpty(directoryPath)) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            AppUtils.setBusy(false);
            ProgressNotifier.getInstance().notifyState(0, name);
            return albumList;
        } else {
            // With a storage root of /sdcard/ this yields /sdcard/picture/.safeBox/; the
            // concatenation relies on the root ending in a separator.
            directoryPath = directoryPath + "picture/.safeBox/";
            File directory = new File(directoryPath);
            if (!directory.exists()) directory.mkdirs();
        }

        final FileOperation fo = FileOperation.getInstance();
        final VaultDatabaseHelper helper = App.getDbHelper(context);
        final SQLiteDatabase databaseOperation = App.getDatabase(context);

        if (helper == null || databaseOperation == null) {
            AppUtils.setBusy(false);
            ProgressNotifier.getInstance().notifyState(0, name);
            return albumList;
        }

        // The table is created on first use, so a fresh install can import before any other vault
        // call.
        if (!helper.tableExists(databaseOperation, "table_vault")) {
            helper.createVaultTable(databaseOperation, "table_vault");
        }

        String type = "", dstPath = "";
        Vault vault = null;
        MediaItem item = null;
        // newEntries is the very list held by AlbumStore, when one exists, so adding at index 0
        // keeps the newest entry first in that list.
        ArrayList<Vault> existing = (ArrayList<Vault>) AlbumStore.getInstance(context).get(name);
        if (existing == null) existing = new ArrayList<Vault>();
        final ArrayList<Vault> newEntries = existing;
        try {
            // spreads the whole batch over about three seconds
            int sleepTime = 3000 / Math.max(1, checkedList.size());
            for (int i = 0; i < checkedList.size(); i++) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                dstPath = "";
                // An empty result falls back to the source file name, which keeps dstPath unique
                // only as far as source names are.
                String hiddenName = AppUtils.md5(AppUtils.randomString(16));
                item = checkedList.get(i);
                if (TextUtils.isEmpty(hiddenName)) {
                    dstPath = directoryPath + "!!!Calculator_file!!!_" + new File(item.path).getName();
                } else {
                    dstPath = directoryPath + "!!!Calculator_file!!!_" + hiddenName;
                }
                // A video gets prefix + name + "video" and a gif gets prefix + name + "gif", while
                // a picture gets no suffix. The same word is stored as the Vault type.
                if (item.isVideo) {
                    type = "video";
                    dstPath = dstPath + type;
                } else if (item.isGif) {
                    type = "gif";
                    dstPath = dstPath + type;
                } else {
                    type = "picture";
                }
                boolean ret = fo.moveFileAndUnindex(context, item.path, dstPath, progressListener, i, chooseTotal, item.name);
                if (!AppUtils.isContinueAllowed()) {
                    ProgressNotifier.getInstance().cancel();
                    AppUtils.setContinueAllowed(true);
                    // A move that finished before the cancel was seen goes back, as it has no row.
                    if (ret) moveEntryToPath(context, item, dstPath);
                    return albumList;
                }
                // Failed items keep their place in albumList and get no row.
                if (ret) {
                    albumList.remove(item);
                    // The Vault's parent field is the directory of item.path. A path with no
                    // parent makes getParentFile() null, and the NullPointerException then ends
                    // the batch through the catch below.
                    vault = new Vault(
                            item.path,
                            new File(item.path).getParentFile().getAbsolutePath(),
                            item.width,
                            item.height,
                            dstPath,
                            type,
                            System.currentTimeMillis(),
                            "0",
                            name
                    );
                    helper.insertItem(databaseOperation, "table_vault", vault);
                    newEntries.add(0, vault);
                }
                // Stored and refreshed after every item, failures included, so observers of
                // AlbumCache see progress item by item.
                AlbumStore.getInstance(context).put(name, newEntries);
                AlbumCache.getInstance().refresh(name);
            }
        } catch (IllegalStateException e) {
            // Copies whatever is at dstPath back to item.path. item and dstPath still hold the
            // values of the iteration that threw.
            moveEntryToPath(context, item, dstPath);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        AppUtils.setBusy(false);
        // finish receives every checked item, whether or not its move succeeded; restoreMediaFiles
        // passes only the items that succeeded.
        ProgressNotifier.getInstance().finish(checkedList);

        return albumList;
    }

    /**
     * Records a file already copied into .safeBox: its table_vault row (width and height read from
     * a picture, 0 otherwise) and first place in the album's list.
     */
    public static void addEntry(Context context, String path, String parent, String dstPath, String type, String album) {
        // inJustDecodeBounds reads only the image header. A video, or any file that cannot be
        // decoded, leaves outWidth and outHeight at -1, which Math.max turns into 0.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(dstPath, options);
        Vault vault = new Vault(path, parent, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0),
                dstPath, type, System.currentTimeMillis(), "0", album);
        // Unlike the batch methods, this checks neither the helper, the database nor the table,
        // and inserts straight away.
        App.getDbHelper(context).insertItem(App.getDatabase(context), "table_vault", vault);
        AlbumStore store = AlbumStore.getInstance(context);
        ArrayList<Vault> items = (ArrayList<Vault>) store.get(album);
        if (items == null) items = new ArrayList<>();
        items.add(0, vault);
        store.put(album, items);
    }

    /**
     * Moves the file at vault.path to vault.encryptPath through moveFileAndUnindex, with no
     * progress reporting. Any exception is printed and ignored, so the caller's handler always
     * finishes.
     */
    private static void deleteEntryFile(Context context, Vault vault) {
        try {
            FileOperation fo = FileOperation.getInstance();
            fo.moveFileAndUnindex(context, vault.path, vault.encryptPath, null, 0, 0, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies filePath back to item.path, the item being handled, and only once that copy succeeded
     * deletes filePath and rescans item.path so it shows up in the media index again.
     */
    private static void moveEntryToPath(Context context, MediaItem item, String filePath) {
        try {
            FileOperation fo = FileOperation.getInstance();
            if (fo.copyFile(filePath, item.path, true, null, 0, 1, "")) {
                fo.deleteRecursively(new File(filePath));
                fo.scanFiles(context, new String[]{item.path}, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves each checked Vault file from encryptPath back to vault.path and deletes its row on
     * success. Vault entries whose file is missing also lose their row. It returns nothing and
     * touches neither AlbumStore, AlbumCache, the busy flag nor the notifier, so callers must
     * update any album list themselves.
     */
    public static void decryptEntries(final Context context, ArrayList<Vault> checkedList) {
        if (checkedList == null) {
            return;
        }

        if (TextUtils.isEmpty(AppUtils.getSdCardPath())) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            return;
        }

        final FileOperation fo = FileOperation.getInstance();
        final VaultDatabaseHelper helper = App.getDbHelper(context);
        final SQLiteDatabase databaseOperation = App.getDatabase(context);

        if (helper == null) {
            return;
        }

        if (databaseOperation == null) {
            return;
        }

        Vault vault = null;
        try {
            for (Vault entry : checkedList) {
                vault = entry;
                boolean ret = true;
                File hiddenFile = new File(vault.encryptPath);
                if (hiddenFile.exists()) {
                    ret = fo.moveFile(context, vault.encryptPath, vault.path, 1, 1, "", null);
                }
                if (ret) {
                    helper.deleteItem(databaseOperation, "table_vault", vault);
                }
            }
        } catch (IllegalStateException e) {
            deleteEntryFile(context, vault);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes each item's path in list order through FileOperation.deleteFile. An
     * IllegalStateException or NullPointerException is printed and skips every remaining item.
     */
    public static void deleteMediaFiles(final Context context, ArrayList<MediaItem> checkedList, VaultService.ProgressListener progressListener) {
        if (checkedList == null) {
            return;
        }
        final FileOperation fo = FileOperation.getInstance();
        try {
            for (int i = 0; i < checkedList.size(); i++) {
                fo.deleteFile(context, checkedList.get(i).path);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a table_vault row in album "main" for each history path without moving any file. The
     * stored path is a name under History/ derived from the file name, and the encrypted path is
     * the given file. A null helper or database ends up in the NullPointerException handler.
     */
    public static void addHistoryEntries(final Context context, ArrayList<String> history, VaultService.PositionListener positionListener) {
        if (history == null) {
            return;
        }

        String directoryPath = AppUtils.getSdCardPath();
        if (TextUtils.isEmpty(directoryPath)) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            String historyPath = directoryPath + "History/";
            String dstPath = "";
            VaultDatabaseHelper helper = App.getDbHelper(context);
            SQLiteDatabase databaseOperation = App.getDatabase(context);
            if (!helper.tableExists(databaseOperation, "table_vault")) {
                helper.createVaultTable(databaseOperation, "table_vault");
            }
            for (int i = 0; i < history.size(); i++) {
                String filePath = history.get(i);
                File nameFile = new File(filePath);

                String type = "";
                String name = nameFile.getName();
                // A name containing both "video" and "gif" is treated as video. For example,
                // clip_video_7 becomes History/clip_video_7.mp4 with type video, and any other
                // name becomes a .jpg picture.
                if (name.contains("video")) {
                    type = "video";
                    dstPath = historyPath + name + ".mp4";
                } else if (name.contains("gif")) {
                    type = "gif";
                    dstPath = historyPath + name + ".gif";
                } else {
                    type = "picture";
                    dstPath = historyPath + name + ".jpg";
                }

                // Fixed dimensions are stored instead of values read from the file.
                int thumbWidth = 480;
                int thumbHeight = 800;
                Vault vault = new Vault(
                        dstPath,
                        historyPath,
                        thumbWidth,
                        thumbHeight,
                        filePath,
                        type,
                        System.currentTimeMillis(),
                        "0",
                        "main"
                );
                helper.insertItem(databaseOperation, "table_vault", vault);

                if (positionListener != null) {
                    positionListener.onPosition(i);
                }

            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Imports shared items into album name the way importMediaFiles does, but without the busy
     * flag, the progress notifier or AlbumStore and AlbumCache updates. Each Vault keeps item.date
     * as its time. Cancellation comes from importTask, and each row is inserted as soon as its
     * move succeeds.
     */
    public static void shareMediaToVault(final Context context, ArrayList<MediaItem> sharedItems, final String name, ShareActivity.ImportTask importTask, ShareActivity.ImportProgressListener importProgressListener) {
        if (context == null || sharedItems == null) {
            return;
        }

        if (TextUtils.isEmpty(name)) {
            return;
        }

        String directoryPath = AppUtils.getSdCardPath();
        if (TextUtils.isEmpty(directoryPath)) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            return;
        } else {
            directoryPath = directoryPath + "picture/.safeBox/";
            File directory = new File(directoryPath);
            if (!directory.exists()) directory.mkdirs();
        }

        final FileOperation fo = FileOperation.getInstance();
        final VaultDatabaseHelper helper = App.getDbHelper(context);
        final SQLiteDatabase databaseOperation = App.getDatabase(context);

        if (helper == null || databaseOperation == null) {
            return;
        }

        if (!helper.tableExists(databaseOperation, "table_vault")) {
            helper.createVaultTable(databaseOperation, "table_vault");
        }

        String type = "", dstPath = "";
        Vault vault = null;
        MediaItem item = null;
        try {
            for (MediaItem entry : sharedItems) {
                item = entry;
                // Checked before the current item's move, so a cancel never leaves a moved file
                // without its row; earlier items stay imported.
                if (importTask != null && importTask.isCancelled()) {
                    return;
                }
                dstPath = "";
                String hiddenName = AppUtils.md5(AppUtils.randomString(16));
                if (TextUtils.isEmpty(hiddenName)) {
                    dstPath = directoryPath + "!!!Calculator_file!!!_" + new File(item.path).getName();
                } else {
                    dstPath = directoryPath + "!!!Calculator_file!!!_" + hiddenName;
                }
                if (item.isVideo) {
                    type = "video";
                    dstPath = dstPath + type;
                } else if (item.isGif) {
                    type = "gif";
                    dstPath = dstPath + type;
                } else {
                    type = "picture";
                }
                // No progress listener is passed here; the importProgressListener below reports
                // progress per item instead.
                boolean ret = fo.moveFileAndUnindex(context, item.path, dstPath, null, 0, 0, "");
                if (ret) {
                    vault = new Vault(
                            item.path,
                            new File(item.path).getParentFile().getAbsolutePath(),
                            item.width,
                            item.height,
                            dstPath,
                            type,
                            item.date,
                            "0",
                            name
                    );
                    helper.insertItem(databaseOperation, "table_vault", vault);
                }
                if (importProgressListener != null) {
                    // indexOf returns the first equal element, so a duplicate item in sharedItems
                    // reports the earlier position. The call is made whether or not the move
                    // succeeded.
                    importProgressListener.onItemImported(sharedItems.indexOf(item));
                }
            }
        } catch (IllegalStateException e) {
            moveEntryToPath(context, item, dstPath);
        } catch (NullPointerException e) {
            // Ends silently, with no stack trace, unlike the other batch methods.
            return;
        }
    }

    /**
     * Same flow as importMediaFiles, but the file is copied with copyFileDirect, so the source
     * stays in place. Only the items copied successfully are gathered and passed to finish.
     */
    public static ArrayList<MediaItem> restoreMediaFiles(final Context context, ArrayList<MediaItem> albumList, ArrayList<MediaItem> checkedList,
                                                         String name, VaultService.ProgressListener progressListener, final int chooseTotal) {
        AppUtils.setBusy(true);
        if (checkedList == null) {
            AppUtils.setBusy(false);
            ProgressNotifier.getInstance().notifyState(0, name);
            return albumList;
        }

        String directoryPath = AppUtils.getSdCardPath();
        if (TextUtils.isEmpty(directoryPath)) {
            Toast.makeText(context, R.string.noSDCard, Toast.LENGTH_SHORT).show();
            AppUtils.setBusy(false);
            ProgressNotifier.getInstance().notifyState(0, name);
            return albumList;
        } else {
            directoryPath = directoryPath + "picture/.safeBox/";
            File directory = new File(directoryPath);
            if (!directory.exists()) directory.mkdirs();
        }

        final FileOperation fo = FileOperation.getInstance();
        final VaultDatabaseHelper helper = App.getDbHelper(context);
        final SQLiteDatabase databaseOperation = App.getDatabase(context);

        if (helper == null || databaseOperation == null) {
            AppUtils.setBusy(false);
            ProgressNotifier.getInstance().notifyState(0, name);
            return albumList;
        }

        if (!helper.tableExists(databaseOperation, "table_vault")) {
            helper.createVaultTable(databaseOperation, "table_vault");
        }

        String type = "", dstPath = "";
        Vault vault = null;
        ArrayList<Vault> existing = (ArrayList<Vault>) AlbumStore.getInstance(context).get(name);
        if (existing == null) existing = new ArrayList<Vault>();
        final ArrayList<Vault> newEntries = existing;
        // Collects only items whose copy succeeded; it is the list handed to
        // ProgressNotifier.finish below.
        final ArrayList<MediaItem> imported = new ArrayList<>();
        MediaItem item = null;
        try {
            // spreads the whole batch over about three seconds
            int sleepTime = 3000 / Math.max(1, checkedList.size());
            for (int i = 0; i < checkedList.size(); i++) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                }
                dstPath = "";
                String hiddenName = AppUtils.md5(AppUtils.randomString(16));
                item = checkedList.get(i);
                if (TextUtils.isEmpty(hiddenName)) {
                    dstPath = directoryPath + "!!!Calculator_file!!!_" + new File(item.path).getName();
                } else {
                    dstPath = directoryPath + "!!!Calculator_file!!!_" + hiddenName;
                }
                if (item.isVideo) {
                    type = "video";
                    dstPath = dstPath + type;
                } else if (item.isGif) {
                    type = "gif";
                    dstPath = dstPath + type;
                } else {
                    type = "picture";
                }
                boolean ret = fo.copyFileDirect(context, item.path, dstPath, progressListener, i, chooseTotal, item.name);
                // On a stop the method returns without adding a row for this item, and without
                // reaching setBusy(false).
                if (!AppUtils.isContinueAllowed()) {
                    AppUtils.setContinueAllowed(true);
                    ProgressNotifier.getInstance().cancel();
                    return albumList;
                }
                if (ret) {
                    albumList.remove(item);
                    vault = new Vault(
                            item.path,
                            new File(item.path).getParentFile().getAbsolutePath(),
                            item.width,
                            item.height,
                            dstPath,
                            type,
                            System.currentTimeMillis(),
                            "0",
                            name
                    );
                    helper.insertItem(databaseOperation, "table_vault", vault);
                    newEntries.add(0, vault);
                    imported.add(item);
                }
                AlbumStore.getInstance(context).put(name, newEntries);
                AlbumCache.getInstance().refresh(name);
            }
        } catch (IllegalStateException e) {
            // Copies dstPath back onto item.path and, if that copy succeeds, deletes dstPath and
            // rescans item.path.
            moveEntryToPath(context, item, dstPath);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        AppUtils.setBusy(false);
        ProgressNotifier.getInstance().finish(imported);

        return albumList;
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
