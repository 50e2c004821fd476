/*
 * Serializable description of one gallery image or video: its path, name, size, video and GIF
 * flags, a count and a date. Sorting through compareTo puts later dates first.
 */
package com.elravan.gallerylock.model;

import java.io.Serializable;

public class MediaItem implements Serializable, Comparable {

    public int imageId;
    public String path;
    public String name;
    public int width = 0;
    public int height = 0;
    public boolean isVideo;
    public boolean isGif;
    public int count = 1;
    public long date = 0l;

    public MediaItem() {
    }

    /**
     * Leaves count at 1 and date at 0.
     */
    public MediaItem (int id, String imagepath,String ImageName,int w,int h, boolean isVideo,boolean isGif){
        this.imageId=id;
        this.path=imagepath;
        this.name=ImageName;
        this.width=w;
        this.height=h;
        this.isVideo=isVideo;
        this.isGif=isGif;
    }

    /**
     * Returns 1 when the other item is newer, so with this.date 100 and Item.date 200 the result
     * is 1 and this item sorts after it; equal dates give 0.
     */
    public int compareDate(MediaItem Item) {
        if(Item.date > date){
            return 1;
        } else if(Item.date < date){
            return -1;
        }
        return 0;
    }

    /**
     * The unchecked cast throws ClassCastException for anything that is not a MediaItem.
     */
    @Override
    public int compareTo(Object o) {
        return compareDate((MediaItem)o);
    }

    @Override
    public String toString() {
        return "Data{" +
                "imageId=" + imageId +
                ", path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", isVideo=" + isVideo +
                ", isGif=" + isGif +
                ", count=" + count +
                ", date=" + date +
                '}';
    }
}
