/*
 * Holds the name of one user a folder is shared with; the name is set and read without checks.
 */
package com.galnovik.android.melridex.bean;

/**
 * A user a folder is shared with.
 */
public class Users {

    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
