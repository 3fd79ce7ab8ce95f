/*
 * Requests a count from the server and passes the returned Count object to a handler. setParams
 * (chainable) and setEventId configure the request, and requestCount puts isAll and keys in a
 * bundle and queues a CountRunnable through the application. The result goes to the Context cast
 * to OperationListener and must be forwarded to onResponse, which posts it as message what=2 only
 * when a handler has been set.
 */
package com.galnovik.android.melridex.operate.autobackImage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.runnables.CountRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;
import com.melridex.client.model.Count;

import java.util.List;

public class CountOperate {
    Handler mHandler;
    Context cxt;
    boolean isRequested = false;
    CountRunnable cRunnable;
    List<MelridexAPI.Entry> listsEntries;
    private boolean isAll = false;
    private String[] keys = new String[]{};
    /**
     * Id given to the runnable, 56 by default, so the listener can route the response here; change
     * it before calling requestCount.
     */
    private int eventId = 56;

    public CountOperate(Context cxt) {
        this.cxt = cxt;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setOperateObject(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Returns this so it can be chained before requestCount; the values are only read when the
     * next request bundle is built.
     */
    public CountOperate setParams(boolean isAll, String[] keys) {
        this.isAll = isAll;
        this.keys = keys;
        return this;
    }

    public void requestCount() {
        // Without network nothing is queued, so no onResponse call follows.
        if (!Utils.hasNoNet(cxt)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isAll", isAll);
            bundle.putStringArray("keys", keys);
            // The runnable is created once and afterwards only gets new data and id, keeping the
            // same listener.
            if (cRunnable == null) {
                cRunnable = new CountRunnable(bundle, (OperationListener) cxt);
            } else {
                cRunnable.setData(bundle);
            }
            cRunnable.setId(this.eventId);
            MelridexContext.application.request(cRunnable);
        }
    }

    public void onResponse(int id, Bundle bundle, boolean success, String responseBody,
                           Object responseObject, MelridexServerException exception) {
        // Failure or a null body sends no message.
        if (success && responseObject != null) {
            Count count = (Count) responseObject;
            if (mHandler != null) {
                Message countMessage = mHandler.obtainMessage(2, count);
                mHandler.sendMessage(countMessage);
            }
        }
    }
}
