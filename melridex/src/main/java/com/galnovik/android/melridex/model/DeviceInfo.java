/*
 * Plain data holder for the account. Extending StandResult lets one object carry both the outcome
 * of a server call (success flag, code, message) and the account fields. Every field starts at its
 * Java default (null, 0.0 or 0). Each field changes only through its setter, which stores the
 * value unchecked.
 */
package com.galnovik.android.melridex.model;

/**
 * The logged-in account (MelridexContext.mDevice); sizes are in bytes.
 */
public class DeviceInfo extends StandResult {

    /**
     * Java serialization compares this id when reading a stored DeviceInfo back; a different id
     * makes the read throw InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private String teamName;
    private String userName;
    private String userUuid;
    private String deviceUuid;
    private String passWord;
    private String nick;
    private String token;
    private String secret;
    private String email;
    private String phone;
    private String objectPath;
    private String siteID;
    /**
     * Used and total space are held as double, so there is no integer overflow, but whole numbers
     * above 2^53 bytes are no longer exact.
     */
    private double currentSize;
    private double spaceSize;
    /**
     * Kept as an int, not a boolean; nothing in this class maps its values to a meaning.
     */
    private int isAdmin;

    public String getTeamName() {
        return teamName;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getObjectPath() {
        return objectPath;
    }

    public void setObjectPath(String objectPath) {
        this.objectPath = objectPath;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public double getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(double currentSize) {
        this.currentSize = currentSize;
    }

    public double getSpaceSize() {
        return spaceSize;
    }

    public void setSpaceSize(double spaceSize) {
        this.spaceSize = spaceSize;
    }

    public int getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(int isAdmin) {
        this.isAdmin = isAdmin;
    }
}
