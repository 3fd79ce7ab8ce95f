/*
 * Lazy singleton for the share screens. Five operates take only the context, while
 * CreateFolderOperate and ShareSelectOperate also take the list callback. Each is built on its
 * first getter call from the values set at that moment and cached until destory.
 */
package com.galnovik.android.melridex.operate.factory;

import android.content.Context;

import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.operate.CreateFolderOperate;
import com.galnovik.android.melridex.operate.share.ShareCancelOperate;
import com.galnovik.android.melridex.operate.share.ShareCreateOperate;
import com.galnovik.android.melridex.operate.share.ShareDisbandOperate;
import com.galnovik.android.melridex.operate.share.ShareListOperate;
import com.galnovik.android.melridex.operate.share.ShareSelectOperate;
import com.galnovik.android.melridex.operate.share.ShareUserListOperate;

/**
 * Holder of the share operates, created once each on first request with the cxt and callback set
 * at that moment.
 */
public class ShareOperateFactory {
    static ShareOperateFactory factory;
    protected Context cxt;
    protected ListOperateCallback callback;

    CreateFolderOperate createFolderOperate;
    ShareCancelOperate shareCancelOperate;
    ShareCreateOperate shareCreateOperate;
    ShareDisbandOperate shareDisbandOperate;
    ShareListOperate shareListOperate;
    ShareSelectOperate shareSelectOperate;
    ShareUserListOperate shareUserListOperate;

    public static ShareOperateFactory getInstance() {
        if (factory == null) {
            factory = new ShareOperateFactory();
        }
        return factory;
    }

    /**
     * Leaves callback as it was, which is null on a fresh factory, so a CreateFolderOperate or
     * ShareSelectOperate built after only this overload gets that value.
     */
    public void setParams(Context cxt) {
        this.cxt = cxt;
    }

    /**
     * Use this overload before the first call to getCreateFolderOperate or getShareSelectOperate;
     * a callback set after they are built does not reach them.
     */
    public void setParams(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    public CreateFolderOperate getCreateFolderOperate() {
        if (createFolderOperate == null) {
            // Its own instance, separate from the CreateFolderOperate cached by
            // MoveOperateFactory.
            createFolderOperate = new CreateFolderOperate(cxt, callback);
        }
        return createFolderOperate;
    }

    public ShareCancelOperate getShareCancelOperate() {
        if (shareCancelOperate == null) {
            shareCancelOperate = new ShareCancelOperate(cxt);
        }
        return shareCancelOperate;
    }

    public ShareCreateOperate getShareCreateOperate() {
        if (shareCreateOperate == null) {
            shareCreateOperate = new ShareCreateOperate(cxt);
        }
        return shareCreateOperate;
    }

    public ShareDisbandOperate getShareDisbandOperate() {
        if (shareDisbandOperate == null) {
            shareDisbandOperate = new ShareDisbandOperate(cxt);
        }
        return shareDisbandOperate;
    }

    public ShareListOperate getShareListOperate() {
        if (shareListOperate == null) {
            shareListOperate = new ShareListOperate(cxt);
        }
        return shareListOperate;
    }

    public ShareSelectOperate getShareSelectOperate() {
        if (shareSelectOperate == null) {
            // Gets the callback held at this moment; if only setParams(Context) has run on this
            // factory, that callback is null.
            shareSelectOperate = new ShareSelectOperate(cxt, callback);
        }
        return shareSelectOperate;
    }

    public ShareUserListOperate getShareUserListOperate() {
        if (shareUserListOperate == null) {
            shareUserListOperate = new ShareUserListOperate(cxt);
        }
        return shareUserListOperate;
    }

    /**
     * Resets the static field too, so the next getInstance returns a factory with null cxt and
     * callback; built operates held elsewhere are not touched.
     */
    public void destory() {
        createFolderOperate = null;
        shareCancelOperate = null;
        shareCreateOperate = null;
        shareDisbandOperate = null;
        shareListOperate = null;
        shareSelectOperate = null;
        shareUserListOperate = null;
        factory = null;
    }
}
