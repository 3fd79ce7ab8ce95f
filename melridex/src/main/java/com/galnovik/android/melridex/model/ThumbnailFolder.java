/*
 * Plain holder whose fields are public and set directly by its users; only check goes through
 * accessors, and it starts false, so a new folder is unselected.
 */
package com.galnovik.android.melridex.model;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A local media folder (bucket) in the backup folder grid.
 */
public class ThumbnailFolder {
    public String displayName;
    public String picturecount;
    public String path;
    /** up to four preview images */
    public Bitmap[] icon;
    /** the folder's entries, "icon::id::path" */
    public List<String> tag;
    private boolean check;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
