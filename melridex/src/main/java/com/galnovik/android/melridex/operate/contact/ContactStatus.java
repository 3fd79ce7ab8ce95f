/*
 * Keeps one shared record, reached through getInstance, of whether a contact sync is running and
 * its progress text; ContactsOperate clears the running flag when a sync reply succeeds.
 */
package com.galnovik.android.melridex.operate.contact;

/**
 * 联系人同步后台运行通用提示
 *
 */
public class ContactStatus {

    // 同步联系人状态
    public boolean isSyncContactIng = false;
  
    public String syncPercent = "";
    
    
    static ContactStatus _instance = new ContactStatus();
    
    public static ContactStatus getInstance() {
        // _instance is a non-final field that code in this package can reassign, so a cleared
        // instance is replaced with a fresh one holding default values.
        if (_instance == null) {
            _instance = new ContactStatus();
        }
        return _instance;
    }
    
    public boolean isSyncContactIng() {
        return isSyncContactIng;
    }

    public void setSyncContactIng(boolean isSyncContactIng) {
        this.isSyncContactIng = isSyncContactIng;
    }

    public String getSyncPercent() {
        return syncPercent;
    }

    public void setSyncPercent(String syncPercent) {
        this.syncPercent = syncPercent;
    }
    
}
