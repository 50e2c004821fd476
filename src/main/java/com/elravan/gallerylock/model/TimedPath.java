/*
 * A path paired with a timestamp and a type that defaults to 0, ordered by ascending date, the
 * opposite of MediaItem and Vault.
 */
package com.elravan.gallerylock.model;

public class TimedPath implements Comparable {

    public String path;
    public long date;
    public int type = 0;

    public TimedPath(String path,long date){
        this.path = path;
        this.date = date;
    }

    @Override
    public int compareTo(Object o) {
        TimedPath Item = (TimedPath)o;
        return Long.compare(date, Item.date);
    }

    @Override
    public String toString() {
        return "Invader{" +
                "path='" + path + '\'' +
                ", date='" + date + '\'' +
                ", type=" + type +
                '}';
    }
}
