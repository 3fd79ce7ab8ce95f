/*
 * Holds one backed-up SMS; every field, including id, date, type and read, is kept as a String as
 * given, with no parsing or validation.
 */
package com.galnovik.android.melridex.bean;

/**
 * One SMS read back from a backup file. Type "1" to "6": inbox, sent, draft, outbox, failed,
 * queued.
 */
public class SmsBean {

    private String id;

    private String address;

    private String body;

    /**
     * Kept as text; nothing here parses it into a number or a time.
     */
    private String date;

    private String type;

    /**
     * Read flag as a String, not a boolean; no value range is checked here.
     */
    private String read;

    private String serviceCenter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getServiceCenter() {
        return serviceCenter;
    }

    public void setServiceCenter(String serviceCenter) {
        this.serviceCenter = serviceCenter;
    }

}
