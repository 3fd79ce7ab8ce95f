/*
 * Mutable holder of the server settings read from the server-info reply, with one setter per field
 * and getters for some of them. No constructor sets anything, so until the holder is filled,
 * strings and mainBean are null, ints are 0 and booleans are false.
 */
package com.galnovik.android.melridex.model;

import com.galnovik.android.melridex.bean.ServerBean;

/**
 * Configuration of the server in use, filled from its server-info reply. url is the API base
 * (null means R.string.app_server); isSmart 1 means started from the portal host.
 */
public class ServerInfo {

    /**
     * Left null on a fresh instance, which the class comment maps to R.string.app_server, so
     * callers read an unset url as that default.
     */
    private String url;
    /**
     * Defaults to 0, so an unfilled instance reads as not started from the portal host.
     */
    private int isSmart;
    private ServerBean mainBean;
    private String mainName;
    /**
     * The enable flags are ints stored straight from the reply; this class does no 0/1 checking,
     * so any other number the reply carries is kept as it is.
     */
    private int enableReg;
    private int enablePas;
    private int enableFullSearch;
    private int enableContacts;
    private int enableSms;
    private String dataServer;
    private String registUrl;
    private String passwordUrl;
    private String status;
    /**
     * Held as a long, so values past Integer.MAX_VALUE are stored without overflow.
     */
    private long size;
    private boolean isBreakPoint;
    private int hashData;
    private boolean hashWhole;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIsSmart() {
        return isSmart;
    }

    public void setIsSmart(int isSmart) {
        this.isSmart = isSmart;
    }

    public ServerBean getMainBean() {
        return mainBean;
    }

    public void setMainBean(ServerBean mainBean) {
        this.mainBean = mainBean;
    }

    public String getMainName() {
        return mainName;
    }

    public void setMainName(String mainName) {
        this.mainName = mainName;
    }

    public int getEnableReg() {
        return enableReg;
    }

    public void setEnableReg(int enableReg) {
        this.enableReg = enableReg;
    }

    public int getEnablePas() {
        return enablePas;
    }

    public void setEnablePas(int enablePas) {
        this.enablePas = enablePas;
    }

    public int getEnableFullSearch() {
        return enableFullSearch;
    }

    public void setEnableFullSearch(int enableFullSearch) {
        this.enableFullSearch = enableFullSearch;
    }

    public void setEnableContacts(int enableContacts) {
        this.enableContacts = enableContacts;
    }

    public void setEnableSms(int enableSms) {
        this.enableSms = enableSms;
    }

    public String getDataServer() {
        return dataServer;
    }

    public void setDataServer(String dataServer) {
        this.dataServer = dataServer;
    }

    public void setRegistUrl(String registUrl) {
        this.registUrl = registUrl;
    }

    public void setPasswordUrl(String passwordUrl) {
        this.passwordUrl = passwordUrl;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setIsBreakPoint(boolean isBreakPoint) {
        this.isBreakPoint = isBreakPoint;
    }

    public void setHashData(int hashData) {
        this.hashData = hashData;
    }

    public void setHashWhole(boolean hashWhole) {
        this.hashWhole = hashWhole;
    }
}
