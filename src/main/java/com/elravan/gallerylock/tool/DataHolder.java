/*
 * Holds app-wide lists of albums, vault images and upload items in static fields, reached through
 * a lazily created singleton. Because the lists are static, all callers share the same references.
 * Setters replace a list wholesale, and getters return the live list, so changes made through a
 * returned list are seen by every caller.
 */
package com.elravan.gallerylock.tool;

import com.android.data.model.RecycleItem;
import com.elravan.gallerylock.model.MediaItem;
import com.elravan.gallerylock.model.Vault;

import java.util.ArrayList;

public class DataHolder {

    private DataHolder() {
    }

    public static String MEDIATYPE = "picture";

    public static DataHolder instance = null;

    /**
     * Double-checked locking: the lock is taken only while instance is still null, and the second
     * check stops two threads from both creating one.
     */
    public static DataHolder getInstance() {
        if (instance == null) {
            synchronized (DataHolder.class) {
                if (instance == null) {
                    instance = new DataHolder();
                }
            }
        }
        return instance;
    }

    private static ArrayList<MediaItem> albumList = new ArrayList<>();

    private static ArrayList<Vault> imageList = new ArrayList<>();
    private static ArrayList<Vault> folderList = new ArrayList<>();
    private static ArrayList<Vault> selectedList = new ArrayList<>();
    private static ArrayList<Vault> recentList = new ArrayList<>();

    private static ArrayList<RecycleItem> uploadList = new ArrayList<>();

    public void setAlbumList(ArrayList<MediaItem> list) {
        albumList = list;
    }

    public ArrayList<MediaItem> getAlbumList() {
        return albumList;
    }

    public void setImageList(ArrayList<Vault> list) {
        imageList = list;
    }

    public ArrayList<Vault> getImageList() {
        return imageList;
    }

    public ArrayList<RecycleItem> getUploadList() {
        return uploadList;
    }

    public void setUploadList(ArrayList<RecycleItem> list) {
        uploadList = list;
    }
}
