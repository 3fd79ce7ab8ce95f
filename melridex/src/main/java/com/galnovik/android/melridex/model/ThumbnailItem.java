/*
 * Picker item whose constructors each fill a different subset of fields. Whatever a constructor
 * skips stays null, or 0 for id. Only check can change later, and it starts unchecked.
 */
package com.galnovik.android.melridex.model;

import android.graphics.Bitmap;

/**
 * A local media file of the picker grids; icon is the type icon name (bt_jpg, bt_avi ...).
 */
public class ThumbnailItem {
    private int id;
    private String path;
    private String icon;
    private Bitmap bitmap;
    private boolean check;

    /**
     * Bitmap only: id is 0 and path and icon are null, so getPath returns null for such items.
     */
    public ThumbnailItem(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public ThumbnailItem(String icon, String path) {
        this.icon = icon;
        this.path = path;
    }

    public ThumbnailItem(int id, String path, String icon, Bitmap bitmap) {
        this.id = id;
        this.path = path;
        this.icon = icon;
        this.bitmap = bitmap;
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getIcon() {
        return icon;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
