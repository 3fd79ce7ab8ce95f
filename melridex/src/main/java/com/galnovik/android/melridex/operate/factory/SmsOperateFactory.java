/*
 * A single shared factory that builds one SmsHistoryInfoOperate on first request and keeps it,
 * using the context given to setParams; destory drops both, so the next getInstance starts with no
 * context.
 */
package com.galnovik.android.melridex.operate.factory;

import android.content.Context;

import com.galnovik.android.melridex.operate.sms.SmsHistoryInfoOperate;

/**
 * Holder of the SMS backup operates.
 */
public class SmsOperateFactory {
    static SmsOperateFactory factory;
    protected Context cxt;

    SmsHistoryInfoOperate smsHistoryInfoOperate;

    public static SmsOperateFactory getInstance() {
        if (factory == null) {
            factory = new SmsOperateFactory();
        }
        return factory;
    }

    public void setParams(Context cxt) {
        this.cxt = cxt;
    }

    /**
     * The context is read only when the operate is first built, so setParams must come first; a
     * later setParams does not reach an operate already cached.
     */
    public SmsHistoryInfoOperate getSmsHistoryInfoOperate() {
        if (smsHistoryInfoOperate == null) {
            smsHistoryInfoOperate = new SmsHistoryInfoOperate(cxt);
        }
        return smsHistoryInfoOperate;
    }

    public void destory() {
        smsHistoryInfoOperate = null;
        factory = null;
    }
}
