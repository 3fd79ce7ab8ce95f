/*
 * Lazy singleton with two cached operates, both built on first request from the cxt and callback
 * and then held, so setParams has to come before the first getter.
 */
package com.galnovik.android.melridex.operate.factory;

import android.content.Context;

import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.operate.CreateFolderOperate;
import com.galnovik.android.melridex.operate.list.MoveListOperate;

/**
 * Holder of the operates of the move-destination picker.
 */
public class MoveOperateFactory {
    static MoveOperateFactory factory;
    protected Context cxt;
    protected ListOperateCallback callback;

    /**
     * Separate from the CreateFolderOperate in ShareOperateFactory; each factory caches its own
     * instance.
     */
    CreateFolderOperate createFolderOperate;
    MoveListOperate moveListOperate;

    public static MoveOperateFactory getInstance() {
        if (factory == null) {
            factory = new MoveOperateFactory();
        }
        return factory;
    }

    public void setParams(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    public CreateFolderOperate getCreateFolderOperate() {
        if (createFolderOperate == null) {
            createFolderOperate = new CreateFolderOperate(cxt, callback);
        }
        return createFolderOperate;
    }

    public MoveListOperate getMoveListOperate() {
        if (moveListOperate == null) {
            moveListOperate = new MoveListOperate(cxt, callback);
        }
        return moveListOperate;
    }

    /**
     * Also resets the static field, so getInstance afterwards gives a new factory with null cxt
     * and callback until setParams is called.
     */
    public void destory() {
        createFolderOperate = null;
        moveListOperate = null;
        factory = null;
    }
}
