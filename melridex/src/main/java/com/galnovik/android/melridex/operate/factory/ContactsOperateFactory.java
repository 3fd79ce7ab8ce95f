/*
 * Holds one lazily created, process-wide factory that hands out a single ContactsOperate.
 * setParams only stores the context and callback used when that operate is first built; an operate
 * that already exists is rebound through setContext instead. destory drops both, so the next
 * getInstance returns a new factory whose context stays null until setParams is called.
 */
package com.galnovik.android.melridex.operate.factory;

import android.content.Context;

import com.galnovik.android.melridex.interf.ItemOperateCallback;
import com.galnovik.android.melridex.operate.contact.ContactsOperate;

/**
 * 工厂类，主要用来获得客户 端操作
 * 
 */
public class ContactsOperateFactory {
    static ContactsOperateFactory dialogFactory;
    protected Context cxt;
    protected ItemOperateCallback callback;
    ContactsOperate contactsOperate;

    public static ContactsOperateFactory getInstance() {
        if (dialogFactory == null) {
            dialogFactory = new ContactsOperateFactory();
        }
        return dialogFactory;
    }

    public void setParams(Context cxt, ItemOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    public ContactsOperate getContactsOperate() {
        if (contactsOperate == null) {
            contactsOperate = new ContactsOperate(cxt, callback);
        }
        return contactsOperate;
    }

    public void setContext(Context cxt, ItemOperateCallback callback) {
        if (contactsOperate != null) {
            contactsOperate.setContext(cxt, callback);
        }
    }

    public void destory() {
        contactsOperate = null;
        dialogFactory = null;
    }

}
