/*
 * Mutable record of one changed contact; all fields are int and start at 0, so an unset status
 * reads as new.
 */
package com.galnovik.android.melridex.operate.contact.bean;

/**
 * A local contact changed since the last sync. Status 0 = new, 1 = modified.
 */
public class ContactSnapBean {

    private int localId;

    /**
     * Ids are int here while ContactBean keeps rawID and remoteID as long, so copying from there
     * needs a narrowing cast.
     */
    private int rawId;

    private int remoteId;

    private int version;

    private int status;

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getRawId() {
        return rawId;
    }

    public void setRawId(int rawId) {
        this.rawId = rawId;
    }

    public int getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(int remoteId) {
        this.remoteId = remoteId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

}
