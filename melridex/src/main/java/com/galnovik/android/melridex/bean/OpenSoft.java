/*
 * Plain holder for the offered app's name, icon resource and download address, with no checks on
 * the values.
 */
package com.galnovik.android.melridex.bean;

/**
 * An app offered for download when no installed app can open a file.
 */
public class OpenSoft {

    private String name;

    // drawable resource of the app's icon
    private int image;

    private String downUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

}
