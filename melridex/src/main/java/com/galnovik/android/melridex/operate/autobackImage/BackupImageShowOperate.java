/*
 * Loads the list of backed-up image entries from the server and hands it to a background task that
 * fills the adapter. requestBackupImages either reuses the list cached by an earlier response or
 * builds a query bundle and queues a FilterRunnable through the application. The runnable reports
 * to the Context cast to OperationListener, so the caller must forward that result to onResponse.
 * setOperateObject has to be called before any response arrives, since onResponse and execute use
 * the handler and adapter. Nothing is queued while Utils.hasNoNet reports no network.
 */
package com.galnovik.android.melridex.operate.autobackImage;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galnovik.android.melridex.adapter.PhotoBackUpImageAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.runnables.FilterRunnable;
import com.galnovik.android.melridex.task.images.BackUpImageShowTask;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

public class BackupImageShowOperate {

    PhotoBackUpImageAdapter adapter;
    Handler mHandler;
    Context cxt;
    boolean isRequested = false;
    FilterRunnable fRunnable;
    List<MelridexAPI.Entry> listsEntries;

    public BackupImageShowOperate(Context cxt) {
        this.cxt = cxt;
    }

    public void setOperateObject(PhotoBackUpImageAdapter adapter, Handler mHandler) {
        this.adapter = adapter;
        this.mHandler = mHandler;
    }

    /**
     * Action 52 after a first successful response shows at most eight cached entries without
     * asking the server; any other case sends a new request.
     */
    public void requestBackupImages(Integer action) {
        Bundle bundle = new Bundle();
        if (!Utils.hasNoNet(cxt)) {
            if(isRequested && action == 52){
                // Caps the cached list at eight: a list of 5 gives subList(0,5), a list of 20
                // gives subList(0,8); both are views of the cached list.
                if(listsEntries.size() >= 8){
                    execute(listsEntries.subList(0,8), 52);
                }else {
                    execute(listsEntries.subList(0,listsEntries.size()), 52);
                }
            }else {
                // A normal request asks for 8 entries, while action 53 sends a limit of 0;
                // onResponse reports the size of the 53 response to the handler.
                Integer limit = 8;
                if(action == 53){
                    limit = 0;
                }
                bundle.putInt("limit", limit);
                bundle.putInt("offset", 0);
                bundle.putInt("type", 1);
                bundle.putInt("order", 1);
                bundle.putInt("mode", 1);
                // The runnable is built once and reused, with only its data and id replaced on
                // later calls, so every request reports to the same listener.
                if (fRunnable == null) {
                    fRunnable = new FilterRunnable(bundle, (OperationListener) cxt);
                } else {
                    fRunnable.setData(bundle);
                }
                fRunnable.setId(action);
                MelridexContext.application.request(fRunnable);
            }
        }

    }

    public void onResponse(int id, Bundle bundle, boolean success, String responseBody,
                                    Object responseObject, MelridexServerException exception) {
        // Failed or empty responses change nothing, so isRequested and the cached list keep their
        // earlier values.
        if (success) {
            if (success && responseObject != null) {
                isRequested = true;
                listsEntries = (List<MelridexAPI.Entry>) responseObject;
                // For action 53 the entry count is posted as message what=5 before the task
                // starts.
                if (id == 53) {
                    Integer count = listsEntries.size();
                    Message countMessage = mHandler.obtainMessage(5, count);
                    mHandler.sendMessage(countMessage);
                }
                execute(listsEntries, id);
            }
        }
    }

    private void execute(List<MelridexAPI.Entry> listsEntries, Integer action) {
        BackUpImageShowTask task = new BackUpImageShowTask(adapter, cxt, mHandler, action);
        // From API 11 the task runs on AsyncTask's shared thread pool instead of the default
        // executor used by execute().
        if (MelridexContext.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listsEntries);
        } else {
            task.execute(listsEntries);
        }
    }
}
