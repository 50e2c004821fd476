/*
 * Serializable record of one vault file: original path and parent, dimensions, type, encrypted
 * storage path, date, star mark and folder name. star defaults to "0" and folder to "main" unless
 * the full constructor or setFolder sets them. compareTo orders newer dates first, like MediaItem.
 */
package com.elravan.gallerylock.model;

import java.io.Serializable;

public class Vault implements Serializable,Comparable {

    /**
     *  路径
     */
    public String path;
    /**
     *  父路径
     */
    public String parent;
    /**
     *  宽度
     */
    public int width;
    /**
     *  高度
     */
    public int height;
    /**
     *  类型
     */
    public String type;
    /**
     *  加密存储路径
     */
    public String encryptPath;
    /**
     *  图片创建时间
     */
    public long date = 0l;
    /**
     *  标记
     */
    public String star = "0";
    /**
     *  标志符
     */
    public String folder = "main";
    /**
     *  头文件
     */
    public boolean header = false;

    public Vault(boolean header){
        this.header = true;
    }

    /**
     * In the parameter list, encryptPath comes before type, which differs from the field order.
     * The starred argument is stored into star.
     */
    public Vault(String path, String parent, int width, int height, String encryptPath,String type,long date,String starred,String folder){
        this.path = path;
        this.parent = parent;
        this.width = width;
        this.height = height;
        this.type = type;
        this.encryptPath = encryptPath;
        this.date = date;
        this.star = starred;
        this.folder = folder;
    }

    /**
     * With this.date 100 and Item.date 200 the result is 1, so a sort places this entry after the
     * newer one; equal dates give 0.
     */
    public int compareDate(Vault Item) {
        if(Item.date > date){
            return 1;
        } else if(Item.date < date){
            return -1;
        }
        return 0;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    /**
     * The unchecked cast throws ClassCastException for anything that is not a Vault.
     */
    @Override
    public int compareTo(Object o) {
        return compareDate((Vault)o);
    }

    @Override
    public String toString() {
        return "Vault{" +
                "path='" + path + '\'' +
                ", parent='" + parent + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", type='" + type + '\'' +
                ", encryptPath='" + encryptPath + '\'' +
                ", date=" + date +
                ", star='" + star + '\'' +
                ", folder='" + folder + '\'' +
                '}';
    }
}
