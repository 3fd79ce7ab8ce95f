/*
 * Details models one file or folder record together with its transfer progress and StandResult
 * outcome fields. Records are built from a MelridexAPI.Entry by the constructor or refreshed in
 * place with setValue(Entry), which fills the name from the last path segment. setValue(Details)
 * copies another record's content and progress into this one, and reSet clears them so the object
 * can be reused. Identity in equals rests on path, compared ignoring case, and fileType, with
 * StandResult.equals as the fallback.
 */
package com.galnovik.android.melridex.model;

import com.galnovik.android.melridex.util.PathUtils;
import com.melridex.client.MelridexAPI;

import java.io.File;
import java.util.Date;

/**
 * A file or folder record that also carries upload and progress state. Success, code, msg and
 * session come from StandResult.
 */
public class Details extends StandResult {

    /**
     * Pins the Java serialization version ID for this class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Only setID and the (path, icon) constructor change this; setValue and reSet both leave it as
     * it is.
     */
    private int id = -1;// 数据库数据ID： 0 为系统文件夹 -1 为无效数据

    /**
     * setValue(Details) copies the parent ID, but reSet keeps it.
     */
    private int parentID = 0;
    private String path = null;
    private String name = null;
    private String root = null;
    private String hash = "";
    private long size = 0;
    /**
     * Holds entry.rev as text, for example rev 42 gives "42", or null when rev is 0.
     */
    private String version = null;
    /**
     * Epoch milliseconds, taken from Date.getTime when built from an entry; 0 means no time was
     * given.
     */
    private long modifyTime = 0;
    private String mimeType = null;
    /**
     * Part of equality in equals; the system folder constructor sets it to 1.
     */
    private long fileType = 0;
    private boolean isDelete = false;// default : false;
    private String icon = null;
    private boolean thumbExists = false;
    private String latitude = null;
    private String longitude = null;
    private String thumbnail = null;
    /**
     * Defaults to 1, and reSet restores 1. UpProListener reads 6 as wait and 7 as stop.
     */
    private int status = 1;
    /**
     * setNameByUrl reads the name from this path, so it must be set before that call.
     */
    private String objectPath = null;
    private boolean hasUI = false;
    private boolean isSpecial = false;
    private boolean isRunning = false;
    private String proDescription;
    /**
     * Only setProSpeed filters out non-positive values; setValue(Details) and reSet assign this
     * field directly.
     */
    private long proSpeed;
    /**
     * setValue(Details) and reSet both leave this unchanged, so a reused record keeps its earlier
     * status snapshot.
     */
    private int oldStatus = 0;
    private boolean itemClick = false;
    private int row = 0;
    private long proValue;
    private int progress;
    /**
     * Refreshed from entry.sort by both entry paths, but not copied by setValue(Details).
     */
    private long sort = 0;
    private boolean editWps = false;
    private String remark = "";
    /**
     * The default of 4 survives both setValue overloads and reSet.
     */
    private int dirType = 4; // 文件所在逻辑目录类型
    /**
     * setValue(Entry) resets this and newPath to the fresh name and path, which drops any pending
     * rename target.
     */
    private String newName = null;
    private String newPath = null;
    private int uploadType = 0; // 上传方式
    private int showStatus = 0; // 默认为0
    private String summary = null;

    public Details() {
    }

    public boolean isEditWps() {
        return editWps;
    }

    public void setEditWps(boolean editWps) {
        this.editWps = editWps;
    }

    public long getSort() {
        return sort;
    }

    public void setSort(long sort) {
        this.sort = sort;
    }

    public boolean isSpecial() {
        return isSpecial;
    }

    public void setSpecial(boolean isSpecial) {
        this.isSpecial = isSpecial;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public String getProDescription() {
        return proDescription;
    }

    public void setProDescription(String proDescription) {
        this.proDescription = proDescription;
    }

    public long getProSpeed() {
        return proSpeed;
    }

    /**
     * Zero and negative values are ignored, so the last positive speed stays.
     */
    public void setProSpeed(long proSpeed) {
        if (proSpeed > 0) {
            this.proSpeed = proSpeed;
        }
    }

    public boolean isThumbExists() {
        return thumbExists;
    }

    public void setThumbExists(boolean thumbExists) {
        this.thumbExists = thumbExists;
    }

    /**
     * Only modifyTime is stored, not lastModified. The name stays null here.
     */
    public Details(String path, String root, String hash, long size,
            int lastModified, int modifyTime, String mimeType,
            boolean thumbExists) {
        this.path = path;
        this.root = root;
        this.hash = hash;
        this.size = size;
        // The int argument is widened to long, so it holds the same number of units as was passed
        // in.
        this.modifyTime = modifyTime;
        this.mimeType = mimeType;
        this.thumbExists = thumbExists;
    }

    /**
     * Unlike setValue(Entry), path is used without a null check. A rev of 0 leaves
     * version null.
     */
    public Details(MelridexAPI.Entry entry) {

        path = entry.path;
        root = entry.root;
        hash = entry.hash;
        size = entry.bytes;
        fileType = entry.type;
        thumbExists = entry.thumbExists;
        isDelete = entry.isDeleted;
        mimeType = entry.mimeType;
        // The rev-to-version rule here matches setValue(Entry), so both entry paths give the same
        // text.
        if (entry.rev == 0) {
            version = null;
        } else {
            version = String.valueOf(entry.rev);
        }
        if (entry.modified != null) {
            // When modified is null, modifyTime keeps its default of 0.
            modifyTime = new Date(entry.modified).getTime();
        }
        sort = entry.sort;
        remark = entry.remark;
        summary = entry.summary;
        // Runs last so the name comes from the path just copied from the entry.
        setNameByPath();

    }

    public String getObjectPath() {
        return objectPath;
    }

    public void setObjectPath(String temp) {
        objectPath = temp;
    }

    public long getProValue() {
        return proValue;
    }

    public void setProValue(long proValue) {
        this.proValue = proValue;
    }

    public boolean hasUI() {
        return hasUI;
    }

    public void setUI(boolean hasUI) {
        this.hasUI = hasUI;
    }

    /**
     * An id of 0 marks a system folder. The icon argument goes to thumbnail, while icon itself is
     * fixed.
     */
    public Details(String path, String icon) {
        id = 0;
        this.path = path;
        // Root and icon are fixed values here, whatever path is passed in.
        root = "melridex";
        this.icon = "back_up_level";
        thumbnail = icon;
        // Because equals also compares fileType, this folder matches only records with the same
        // path and a fileType of 1.
        fileType = 1;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public int getParentID() {
        return parentID;
    }

    public void setParentID(int id) {
        this.parentID = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int temp) {
        status = temp;
    }

    public void setOldStatus(int temp) {
        this.oldStatus = temp;
    }

    public int getOldStatus() {
        return oldStatus;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getFileType() {
        return fileType;
    }

    public void setFileType(long fileType) {
        this.fileType = fileType;
    }

    public String getPath() {
        return path;
    }

    /**
     * Paths go through PathUtils here. The constructors and setValue assign them as given.
     */
    public void setPath(String path) {
        // Only this setter and setThumbnail pass the path through PathUtils.replacePath.
        this.path = PathUtils.replacePath(path);
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public String getRoot() {
        return this.root;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return this.size;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        // This also normalizes path, as setPath does.
        path = PathUtils.replacePath(path);
        this.thumbnail = thumbnail;
    }

    public boolean isClick() {
        return itemClick;
    }

    public void setClick(boolean is) {
        itemClick = is;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getRow() {
        return this.row;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getDirType() {
        return dirType;
    }

    public void setDirType(int dirType) {
        this.dirType = dirType;
    }

    public String getNewName() {
        return newName;
    }

    public void setNewName(String newName) {
        this.newName = newName;
    }

    public String getNewPath() {
        return newPath;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    /**
     * Copies most state, but id, version, status, oldStatus, hasUI, isSpecial, sort, dirType,
     * uploadType and showStatus stay as they were. proSpeed is assigned directly, so 0 is copied
     * too.
     */
    public void setValue(Details temp) {
        name = temp.getName();
        // Taken as stored in temp, without going through setPath again.
        path = temp.getPath();
        root = temp.getRoot();
        hash = temp.getHash();
        size = temp.getSize();
        parentID = temp.getParentID();
        modifyTime = temp.getModifyTime();
        mimeType = temp.getMimeType();
        fileType = temp.getFileType();
        isDelete = temp.isDelete();
        icon = temp.getIcon();
        objectPath = temp.getObjectPath();
        itemClick = temp.isClick();
        latitude = temp.getLatitude();
        longitude = temp.getLongitude();
        // Assigned directly, so the PathUtils step inside setThumbnail does not run here.
        thumbnail = temp.getThumbnail();
        progress = temp.getProgress();
        row = temp.getRow();
        thumbExists = temp.isThumbExists();
        proValue = temp.getProValue();
        proDescription = temp.getProDescription();
        proSpeed = temp.getProSpeed();

        editWps = temp.isEditWps();
        isRunning = temp.isRunning();
        remark = temp.getRemark();
        newPath = temp.getNewPath();
        newName = temp.getNewName();
        summary = temp.getSummary();

        // The StandResult outcome is copied through its setters, so the copy reports the same
        // success, code, message and session as the source.
        setSuccess(temp.hasSuccess());
        setCode(temp.getCode());
        setMsg(temp.getMsg());
        setSession(temp.getSession());
    }

    /**
     * A null path, root, hash, mimeType or modified keeps the current value; other fields are
     * always overwritten. newName and newPath are reset to the resulting name and path.
     */
    public void setValue(MelridexAPI.Entry entry) {
        if (entry.path != null) {
            path = entry.path;
        }
        if (entry.root != null) {
            root = entry.root;
        }
        if (entry.hash != null) {
            hash = entry.hash;
        }
        // These primitive fields have no null state, so a partial entry still overwrites size and
        // type, for example with 0.
        size = entry.bytes;
        fileType = entry.type;

        isDelete = entry.isDeleted;
        thumbExists = entry.thumbExists;
        if (entry.rev == 0) {
            version = null;
        } else {
            version = String.valueOf(entry.rev);
        }
        if (entry.mimeType != null) {
            mimeType = entry.mimeType;
        }
        if (entry.modified != null) {
            modifyTime = new Date(entry.modified).getTime();
        }
        sort = entry.sort;
        // remark and summary are overwritten even when the entry gives null, unlike path or hash.
        remark = entry.remark;
        summary = entry.summary;
        // Uses the path after the null checks above, so an entry without a path keeps the old path
        // and its name.
        setNameByPath();
        // Taken after setNameByPath, so these match the refreshed name and path rather than the
        // earlier ones.
        newName = name;
        newPath = path;
    }

    /**
     * Clears the content and result state. id, parentID, version, thumbExists, row, sort,
     * isRunning, hasUI, isSpecial, oldStatus, dirType, uploadType and showStatus are kept. hash
     * becomes null, not its "" default.
     */
    public void reSet() {
        path = null;
        root = null;
        name = null;
        hash = null;
        size = 0;
        modifyTime = 0;
        mimeType = null;
        fileType = 0;
        isDelete = false;
        icon = null;
        objectPath = null;
        // Returns to the constructor default of 1.
        status = 1;
        latitude = null;
        longitude = null;
        thumbnail = null;
        progress = 0;
        itemClick = false;
        proValue = 0;
        proDescription = null;
        // Set directly because setProSpeed ignores 0 and could not clear the speed.
        proSpeed = 0;

        editWps = false;
        remark = null;
        newPath = null;
        newName = null;
        summary = null;

        // Clears the StandResult outcome too, so a reused record does not report an earlier
        // result.
        setSuccess(false);
        setCode(0);
        setMsg(null);
        setSession(null);
    }

    /**
     * objectPath must be set; the name is its last segment.
     */
    public void setNameByUrl() {
        // The java.io.File constructor throws NullPointerException on a null string, so calling
        // this before setObjectPath fails.
        File file = new File(getObjectPath());
        this.name = file.getName();
    }

    /**
     * The name is the last path segment, for example "/a/b/c.jpg" gives "c.jpg". path must be
     * non-null.
     */
    public void setNameByPath() {
        File file = new File(path);
        // File drops a trailing separator, so "/a/b/" gives "b", while "/" gives an empty name.
        this.name = file.getName();
    }

    public int getUploadType() {
        return uploadType;
    }

    public void setUploadType(int uploadType) {
        this.uploadType = uploadType;
    }

    public int getShowStatus() {
        return showStatus;
    }

    public void setShowStatus(int showStatus) {
        this.showStatus = showStatus;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Two records are equal when their paths match ignoring case and their fileType matches.
     * Otherwise, or when path is null, StandResult.equals decides.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Details) {
            Details temp = (Details) o;
            // For example "/Docs/A.txt" and "/docs/a.txt" with equal fileType count as the same
            // record.
            if (path != null && path.equalsIgnoreCase(temp.getPath())) {
                if (fileType == temp.getFileType()) {
                    return true;
                }
            }
        }
        // Reached when o is not a Details, the paths differ, path is null or the fileType differs.
        return super.equals(o);
    }
}
