/*
 * A mutable holder for app and device settings. It keeps storage paths, version numbers, transfer
 * block and thread limits, device identity, login, network and storage flags, sync times and
 * organisation ids. The constructor sets the defaults. reSet restores only the session part of
 * them. UpProListener reads blockSize from the instance held in MelridexContext.
 */
package com.galnovik.android.melridex.model;

import com.galnovik.android.melridex.common.MelridexConst;

public class SystemInfo {
    private int projectID;
    private String appName;
    private String version;
    private String sdPath;
    private String tmpFilePath;
    private String userSdPath;
    private long time;
    private int dbVersion;

    /**
     * blockSize has no default, so it stays 0 until set. UpProListener compares upload sizes
     * against it, and at 0 no upload with a positive size passes that comparison.
     */
    private long blockSize;
    private long maxBlock;

    /**
     * maxThread and actionThread start at 0 and are not touched by reSet.
     */
    private int maxThread;
    private int actionThread;

    private String sdkVer;
    private String deviceName; // 设备名称
    /**
     * MEID, like the other device strings, starts as "unknown" until a setter replaces it.
     */
    private String MEID; // 设备唯一标识符
    private String deviceInfo;
    private int phoneType;

    private boolean autoLogin;
    private boolean autoUpgrade;
    private boolean autoNotify;
    private boolean offLine;
    private boolean isFirst;
    private boolean isUpdate;
    private boolean isNet;
    private boolean isSdcard;
    private boolean refresh;
    /**
     * optionRefre starts at 1, and reSet restores 1.
     */
    private int optionRefre;
    private boolean isLogin;
    /**
     * netStatus is not set by the constructor or by reSet, so it holds the int default 0 until
     * setNetStatus is called.
     */
    private int netStatus;
    /**
     * The three sync and sign times start at 0 and are returned to 0 by reSet.
     */
    private long syncContactsTime; // 联系人备份时间
    private long syncNewsTime;
    private long signTime;

    /**
     * curRowNum uses -1 as its cleared value. The constructor, reSet and reSetCurRowNum all write
     * -1.
     */
    private int curRowNum;

    private boolean authorize;
    private int companyID;
    private int departmentID;
    private int display;

    private int loginFromType;

    /**
     * Fields not assigned here stay at Java defaults: null for the paths, appName and version, and
     * 0 for dbVersion, time, the block and thread limits, and netStatus.
     */
    public SystemInfo() {
        autoLogin = true;
        autoUpgrade = true;
        autoNotify = false;
        offLine = false;
        isFirst = false;
        isUpdate = false;
        isNet = false;
        isSdcard = false;
        refresh = true;
        optionRefre = 1;
        isLogin = false;
        sdkVer = "unknown";
        deviceName = "unknown";
        MEID = "unknown";
        deviceInfo = "unknown";
        phoneType = 0;

        syncContactsTime = 0;
        syncNewsTime = 0;
        signTime = 0;
        display = 0;
        departmentID = 0;
        projectID = 0;
        companyID = 0;
        curRowNum = -1;
        authorize = true;

        loginFromType = MelridexConst.LOGIN_FROM_SMART;
    }

    /**
     * Restores the session fields to the constructor's values. It leaves alone the paths, names
     * and versions, dbVersion, the block and thread limits, the device fields, isFirst, isSdcard,
     * display, netStatus and the last time.
     */
    public void reSet() {
        autoLogin = true;
        autoUpgrade = true;
        autoNotify = false;
        offLine = false;
        isUpdate = false;
        isNet = false;
        refresh = true;
        optionRefre = 1;
        curRowNum = -1;
        isLogin = false;
        syncContactsTime = 0;
        signTime = 0;
        syncNewsTime = 0;
        departmentID = 0;
        projectID = 0;
        companyID = 0;
        authorize = true;

        loginFromType = MelridexConst.LOGIN_FROM_SMART;
    }

    public boolean isAuthorize() {
        return authorize;
    }

    public void setAuthorize(boolean authorize) {
        this.authorize = authorize;
    }

    public int getCompanyID() {
        return companyID;
    }

    public void setCompanyID(int companyID) {
        this.companyID = companyID;
    }

    public int getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(int departmentID) {
        this.departmentID = departmentID;
    }

    public int getProjectID() {
        return projectID;
    }

    public void setProjectID(int projectID) {
        this.projectID = projectID;
    }

    public int getMaxThread() {
        return maxThread;
    }

    public void setMaxThread(int thread) {
        this.maxThread = thread;
    }

    public int getActionThread() {
        return actionThread;
    }

    public void setActionThread(int updownThread) {
        this.actionThread = updownThread;
    }

    public String getTmpFilePath() {
        return tmpFilePath;
    }

    public void setTmpFilePath(String tmpFilePath) {
        this.tmpFilePath = tmpFilePath;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setUserSdPath(String userSdPath) {
        this.userSdPath = userSdPath;
    }

    public String getUserSdPath() {
        return userSdPath;
    }

    public void setSdPath(String sdPath) {
        this.sdPath = sdPath;
    }

    public String getSdPath() {
        return sdPath;
    }

    public int getDBVersion() {
        return this.dbVersion;
    }

    public void setDBVersion(int version) {
        this.dbVersion = version;
    }

    /**
     * Writes autoLogin. hasLogin() reads a different field, isLogin.
     */
    public void setAutoLogin(boolean hasLogin) {
        this.autoLogin = hasLogin;
    }

    public boolean hasAutoLogin() {
        return autoLogin;
    }

    public void setAutoUpgrade(boolean hasUpgrade) {
        this.autoUpgrade = hasUpgrade;
    }

    public boolean hasAutoUpgrade() {
        return autoUpgrade;
    }

    /**
     * Writes autoNotify, which defaults to false and is cleared by reSet.
     */
    public void setNotify(boolean hasNotify) {
        this.autoNotify = hasNotify;
    }

    public boolean hasNotify() {
        return this.autoNotify;
    }

    /**
     * isFirst is kept across reSet.
     */
    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }

    public boolean hasFirst() {
        return this.isFirst;
    }

    public void setUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public boolean hasUpdate() {
        return this.isUpdate;
    }

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean hasLogin() {
        return this.isLogin;
    }

    /**
     * isSdcard is kept across reSet.
     */
    public void setSdcard(boolean isSdcard) {
        this.isSdcard = isSdcard;
    }

    public boolean hasSdcard() {
        return this.isSdcard;
    }

    public void setNet(boolean isNet) {
        this.isNet = isNet;
    }

    public boolean hasNet() {
        return this.isNet;
    }

    public void setNetStatus(int status) {
        this.netStatus = status;
    }

    public int getNetStatus() {
        return this.netStatus;
    }

    public void setOffLine(boolean offLine) {
        this.offLine = offLine;
    }

    public boolean hasOffLine() {
        return this.offLine;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean hasRefresh() {
        return refresh;
    }

    public void setOptionRefre(int optionRefre) {
        this.optionRefre = optionRefre;
    }

    public int getOptionRefre() {
        return optionRefre;
    }

    /**
     * Stored in time, which reSet does not clear.
     */
    public void setLastTime(long time) {
        this.time = time;
    }

    public long getLastTime() {
        return time;
    }

    public void setSyncContactsTime(long time) {
        this.syncContactsTime = time;
    }

    public long getSyncContactsTime() {
        return syncContactsTime;
    }

    public void setSyncNewsTime(long time) {
        this.syncNewsTime = time;
    }

    public long getSyncNewsTime() {
        return syncNewsTime;
    }

    public void setSignTime(long time) {
        this.signTime = time;
    }

    public long getSignTime() {
        return signTime;
    }

    public int getCurRowNum() {
        return curRowNum;
    }

    public void setCurRowNum(int curRowNum) {
        this.curRowNum = curRowNum;
    }

    /**
     * Same cleared value, -1, that reSet uses.
     */
    public void reSetCurRowNum() {
        this.curRowNum = -1;
    }

    public void setDisplay(int display) {
        this.display = display;

    }

    public int getDisplay() {
        return display;
    }

    public long getMaxBlock() {
        return maxBlock;
    }

    /**
     * maxBlock has no default and is not touched by reSet.
     */
    public void setMaxBlock(long maxBlock) {
        this.maxBlock = maxBlock;
    }

    public long getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(long blockSize) {
        this.blockSize = blockSize;
    }

    public String getSdkVer() {
        return sdkVer;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    public String getMEID() {
        return MEID;
    }

    public void setMEID(String mEID) {
        MEID = mEID;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public int getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    public int getLoginFromType() {
        return loginFromType;
    }

    /**
     * The parameter name aside, this sets loginFromType. reSet puts it back to
     * MelridexConst.LOGIN_FROM_SMART.
     */
    public void setLoginFromType(int currentItem) {
        this.loginFromType = currentItem;
    }
}
