/*
 * Leaves the three hooks abstract, so every subclass decides how a message, a progress pair or a
 * refresh reaches the callback it holds.
 */
package com.galnovik.android.melridex.operate;

import com.galnovik.android.melridex.interf.ItemOperateCallback;
import com.galnovik.android.melridex.operate.parent.AbstractOperate;

/**
 * Operate whose host is an ItemOperateCallback. The contact sync reports its progress here: text
 * through onMessage and counts through onProgress.
 */
public abstract class AbstractItemOperate extends AbstractOperate {

    /**
     * Protected and not assigned here; subclasses set it.
     */
    protected ItemOperateCallback callback;

    public abstract void onMessage(String message);

    public abstract void onProgress(int pro, int val);

    public abstract void refresh();

}
