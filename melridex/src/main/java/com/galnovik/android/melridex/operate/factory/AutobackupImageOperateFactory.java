/*
 * Lazy singleton: getInstance creates the factory on first use, and each getter builds its operate
 * once with whatever cxt holds at that moment. Call setParams before the first getter. A later
 * setParams does not reach operates already built, and a getter called first passes a null cxt.
 */
package com.galnovik.android.melridex.operate.factory;

import android.content.Context;

import com.galnovik.android.melridex.operate.autobackImage.BackupImageShowOperate;
import com.galnovik.android.melridex.operate.autobackImage.CountOperate;

/**
 * Holder of the photo/video auto-backup operates, created once each on first request with the
 * context set at that moment.
 */
public class AutobackupImageOperateFactory {
    static AutobackupImageOperateFactory factory;
    protected Context cxt;
    CountOperate countOperate;
    BackupImageShowOperate backupImageShowOperate;

    public static AutobackupImageOperateFactory getInstance() {
        if (factory == null) {
            factory = new AutobackupImageOperateFactory();
        }
        return factory;
    }

    public void setParams(Context cxt) {
        this.cxt = cxt;
    }

    public CountOperate getBackupImageCountOperate() {
        if (countOperate == null) {
            countOperate = new CountOperate(cxt);
        }
        return countOperate;
    }

    public BackupImageShowOperate getBackupImageShowOperate() {
        if (backupImageShowOperate == null) {
            backupImageShowOperate = new BackupImageShowOperate(cxt);
        }
        return backupImageShowOperate;
    }

    /**
     * Drops the operates and the singleton; the next getInstance needs setParams again.
     */
    public void destory() {
        // Operates already handed out stay with their holders; clearing drops only this factory's
        // references.
        countOperate = null;
        backupImageShowOperate = null;
        factory = null;
    }
}
