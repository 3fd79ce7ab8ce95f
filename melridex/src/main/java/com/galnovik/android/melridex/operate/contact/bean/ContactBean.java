/*
 * Mutable row holder whose only logic is its starting values; every field changes through a plain
 * setter with no checks.
 */
package com.galnovik.android.melridex.operate.contact.bean;

/**
 * One row of the contact-sync table: the local contact, its raw contact and its copy on the
 * server. Ids and version start at -1, which the snapshot updates leave unchanged, so a bean that
 * carries only the photo hash (ContactTrans.uploadPhoto) updates only that.
 */
public class ContactBean {

    /**
     * Unlike the other ids it has no -1 start, so an unset localId reads as 0.
     */
    private long localId;

    /**
     * -1 is the unset marker for rawID, remoteID and version. For example, a bean given only
     * setPhotoHash keeps all three at -1, which is why the snapshot update skips them.
     */
    private long rawID = -1;

    private long remoteID = -1;

    private int version = -1;

    /**
     * The name and photo fields start null; this class neither joins firstName and lastName nor
     * checks photoHash against photoPath.
     */
    private String firstName;

    private String lastName;

    private String photoPath;

    private String photoHash;

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getRawID() {
        return rawID;
    }

    public void setRawID(long rawID) {
        this.rawID = rawID;
    }

    public long getRemoteID() {
        return remoteID;
    }

    public void setRemoteID(long remoteID) {
        this.remoteID = remoteID;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoHash() {
        return photoHash;
    }

    public void setPhotoHash(String photoHash) {
        this.photoHash = photoHash;
    }

}
