/*
 * Lists a folder's entries into a CloudFileAdapter and labels the btnSelect button from that
 * folder. listFile calls listShareFile, which shows the progress bar, hides no_file, stores
 * currentDetails and queues a ListFileRunnable carrying the Details under "detail" through
 * getmApplication. onResponse forwards to onListFileCompleted. A null result only ends the
 * pull-to-refresh; otherwise the adapter is cleared, SelectShareFolderTask fills it in the
 * background and signals MyHandler, and the button label is set from currentDetails. The callback
 * comes in through the constructor instead of a cast of the context, but cxt must still implement
 * OperationListener.
 */
package com.galnovik.android.melridex.operate.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.adapter.CloudFileAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.runnables.ListFileRunnable;
import com.galnovik.android.melridex.task.share.SelectShareFolderTask;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshListView;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

@SuppressLint("HandlerLeak")
public class ShareSelectOperate extends AbstractListOperate{

    private ListFileRunnable lRunnable;
    /**
     * One-shot switch: false skips the progress changes for one request, then resets to true.
     */
    public boolean canShowWait = true;
    public boolean isCanShowWait() {
        return canShowWait;
    }

    public void setCanShowWait(boolean isCanShowWait) {
        this.canShowWait = isCanShowWait;
    }

    Handler handler;
    /**
     * Set by listShareFile and read by the response handler for the button label, so a request
     * must come before its response.
     */
    Details currentDetails;

    public ShareSelectOperate(Context context, ListOperateCallback callback) {
        super();
        this.cxt = context;
        this.callback = callback;
    }

    public void listFile(Details details) {
        // Each call starts from an empty Bundle, so nothing from an earlier request carries over.
        Bundle params = new Bundle();
        listShareFile(details, params);
    }
    
    public void listShareFile(Details details, Bundle params) {
        if (isCanShowWait()) {
            getActivity().findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            // no_file is hidden while loading; MyHandler shows it again when msg.what is 0.
            getActivity().findViewById(R.id.no_file).setVisibility(View.GONE);
        } else {
            canShowWait = true;
        }
        this.currentDetails = details;

        params.putSerializable("detail", details);
        // One runnable per instance; later requests replace only its params.
        if (lRunnable == null) {
            lRunnable = new ListFileRunnable(params,
                    (OperationListener) cxt);
        } else {
            lRunnable.setData(params);
        }
        getmApplication().request(lRunnable);
    }
    
    
    public void onResponse(int requestCode, Bundle extras,
            boolean isSucceed, String responseString,
            Object obj, MelridexServerException exception) {
        onListFileCompleted(isSucceed, extras, obj, exception);
    }

    public void onListFileCompleted(boolean isSucceed,
            Bundle extras, Object obj,
            MelridexServerException exception) {
        // Created on the first response with the no-argument Handler constructor, so task messages
        // go to that thread's Looper.
        if (handler == null) {
            handler = new MyHandler();
        }
        if (isSucceed) {
            if (obj == null) {
                PullToRefreshListView lv = (PullToRefreshListView) getActivity().findViewById(
                        R.id.lv);
                lv.onRefreshComplete();
            } else {
                MelridexAPI.Entry ret = (MelridexAPI.Entry) obj;
                List<MelridexAPI.Entry> list = ret.contents;

                CloudFileAdapter adapter = (CloudFileAdapter) getAdapter();
                // Notifications are turned off before clear so the list is not redrawn empty. The
                // redraw comes later, from notifyView in MyHandler.
                adapter.setNotifyOnChange(false);
                adapter.clear();

                SelectShareFolderTask task = new SelectShareFolderTask(
                        cxt, handler);
                // executeOnExecutor exists from API level 11; older releases fall back to the
                // serial execute.
                if (MelridexContext.SDK_INT >= 11) {
                    task.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, list);
                } else {
                    task.execute(list);
                }  
                
                // The label is set right after the task starts, without waiting for it. The path
                // "/", compared ignoring case, gets a fixed label. Any other folder gets a label
                // with its name in the parentheses, so a folder named Docs shows Docs.
                if(currentDetails.getPath().equalsIgnoreCase("/")) {
                    ((TextView)getActivity().findViewById(R.id.btnSelect)).setText("根目录（不能共享）");    
                }else{
                    ((TextView)getActivity().findViewById(R.id.btnSelect)).setText("共享（"+currentDetails.getName()+"）");  
                }
                
            }
        } else {
            // On failure the view is refreshed, the progress bar is hidden and the error is shown.
            this.notifyView();;
            getActivity().findViewById(R.id.progressbar).setVisibility(View.GONE);
            Utils.MessageBox(cxt, cxt.getString(R.string.net_error));
        }
    }

    /**
     * SelectShareFolderTask signals this handler when it finishes. It refreshes the list, hides
     * the progress bar and shows no_file when msg.what is 0.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            notifyView();
            getActivity().findViewById(R.id.progressbar).setVisibility(View.GONE);
            if (msg.what == 0) {
                getActivity().findViewById(R.id.no_file)
                        .setVisibility(View.VISIBLE);
            }
        }
    }
}
