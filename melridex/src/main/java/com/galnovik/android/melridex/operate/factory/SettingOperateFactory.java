/*
 * Lazy singleton holding two operates that take only the context. Each is built once, on its first
 * getter call, from the cxt set at that moment, so setParams comes first.
 */
package com.galnovik.android.melridex.operate.factory;

import android.content.Context;

import com.galnovik.android.melridex.operate.setting.ClearCacheOperate;
import com.galnovik.android.melridex.operate.setting.UpgradeOperate;

/**
 * Holder of the operates of the settings screen.
 */
public class SettingOperateFactory {
    static SettingOperateFactory factory;
    protected Context cxt;

    ClearCacheOperate clearCacheOperate;
    UpgradeOperate upgradeOperate;

    public static SettingOperateFactory getInstance() {
        if (factory == null) {
            factory = new SettingOperateFactory();
        }
        return factory;
    }

    /**
     * Affects only operates not built yet.
     */
    public void setParams(Context cxt) {
        this.cxt = cxt;
    }

    public ClearCacheOperate getClearCacheOperate() {
        if (clearCacheOperate == null) {
            clearCacheOperate = new ClearCacheOperate(cxt);
        }
        return clearCacheOperate;
    }

    public UpgradeOperate getUpgradeOperate() {
        if (upgradeOperate == null) {
            upgradeOperate = new UpgradeOperate(cxt);
        }
        return upgradeOperate;
    }

    /**
     * Also clears the static field, so afterwards getInstance returns a new factory whose cxt is
     * null until setParams runs.
     */
    public void destory() {
        clearCacheOperate = null;
        upgradeOperate = null;
        factory = null;
    }
}
