// Stand-in for the maker's recycle-bin and similar-photo library (no registry serves it): one
// recycle-bin record, also one row of the similar-photo list.
package com.android.data.model;

public class RecycleItem {
    public static final int TYPE_TITLE = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_IMAGE = TYPE_ITEM;

    public long id;
    /** Where the file was before it went into the bin. */
    public String path;
    public String name;
    /** Bytes. */
    public long size;
    /** "picture", "video" or "gif". */
    public String type;
    /** <bin>/<yyyy-MM-dd>/img_<id> */
    public String binPath;
    public int viewType = TYPE_ITEM;
    public boolean checked;
    /** The picture of a similar group that is kept. */
    public boolean normal;

    public RecycleItem() {
    }

    public RecycleItem(String path, long id, String name, long size, String type) {
        this.path = path;
        this.id = id;
        this.name = name;
        this.size = size;
        this.type = type;
    }

    public void setType(int viewType) {
        this.viewType = viewType;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
