/*
 * Serializable holder for one shared folder: a path, a count, a time string, an int type and a
 * uid, each read and written through plain getters and setters with no checks or defaults beyond
 * Java's zero and null.
 */
package com.galnovik.android.melridex.bean;

import java.io.Serializable;

/**
 * One shared folder, passed between screens as the "share" extra.
 */
public class Share implements Serializable {

    /**
     * Fixed version id, so a stored or passed instance reads back only while the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private long count;

    private String time;

    public String path;

    private int type;

    private String uid;

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

}
