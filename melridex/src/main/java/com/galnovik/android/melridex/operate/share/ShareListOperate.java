/*
 * Loads the user's share list and fills the adapter of MyShareActivity. listShare shows the
 * progress bar, hides the activity's progressView and queues a ShareListFileRunnable through
 * MelridexContext.application. onResponse forwards to onListFileCompleted. A null result only ends
 * the pull-to-refresh; a non-null one clears the adapter and hands the contents list to
 * SetShareListDataTask together with a MyHandler. The task signals that handler, which refreshes
 * the activity and hides the progress bar. cxt must be a MyShareActivity that also implements
 * OperationListener, and setContext can replace it between calls.
 */
package com.galnovik.android.melridex.operate.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.MyShareActivity;
import com.galnovik.android.melridex.adapter.CloudShareAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.runnables.share.ShareListFileRunnable;
import com.galnovik.android.melridex.task.share.SetShareListDataTask;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshListView;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

@SuppressLint("HandlerLeak")
public class ShareListOperate extends AbstractListOperate{

    private ShareListFileRunnable lRunnable;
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

    public ShareListOperate(Context context) {
        super();
        this.cxt = context;
    }

    public void listShare() {
        if (isCanShowWait()) {
            // progressView is hidden here and shown again by MyHandler only when msg.what is 0.
            getActivity().findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            ((MyShareActivity)cxt).progressView().setVisibility(View.GONE);
        } else {
            canShowWait = true;
        }

        // The list request is sent with an empty Bundle, so no arguments come from this class.
        Bundle params = new Bundle();
        if (lRunnable == null) {
            lRunnable = new ShareListFileRunnable(params,
                    (OperationListener) cxt);
        } else {
            lRunnable.setData(params);
        }
        // Goes through the global application in MelridexContext rather than a callback, so it
        // needs no callback interface.
        MelridexContext.application.request(lRunnable);
    }
    
    /**
     * Later casts and view lookups all go through the replaced context.
     */
    public void setContext(Context cxt){
        this.cxt = cxt;
    }
    
    public void onResponse(int requestCode, Bundle extras,
            boolean isSucceed, String responseString,
            Object obj, MelridexServerException exception) {
        onListFileCompleted(isSucceed, extras, obj, exception);
    }

    public void onListFileCompleted(boolean isSucceed,
            Bundle extras, Object obj,
            MelridexServerException exception) {
        // Created on the first response with the no-argument Handler constructor, so it binds to
        // the Looper of the thread making that call, and the task's messages arrive there.
        if (handler == null) {
            handler = new MyHandler();
        }
        if (isSucceed) {
            // A successful but empty result only stops the pull-to-refresh animation; the adapter
            // keeps its rows.
            if (obj == null) {
                PullToRefreshListView lv = (PullToRefreshListView) getActivity().findViewById(
                        R.id.lv);
                lv.onRefreshComplete();
            } else {
                MelridexAPI.Shares ret = (MelridexAPI.Shares) obj;
                List<MelridexAPI.Shares> list = ret.contents;

                MyShareActivity myShareActivity = (MyShareActivity) cxt;
                CloudShareAdapter adapter = myShareActivity.getAdapter();
                // Cleared before the task starts, so the task fills the adapter from empty.
                adapter.clear();

                SetShareListDataTask task = new SetShareListDataTask(
                        (MyShareActivity) cxt, handler);
                // executeOnExecutor exists from API level 11. The thread pool lets this task run
                // alongside other AsyncTasks, and older releases fall back to execute.
                if (MelridexContext.SDK_INT >= 11) {
                    task.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, list);
                } else {
                    task.execute(list);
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
     * SetShareListDataTask signals this handler when it finishes. msg.what of 0 also shows
     * progressView, which listShare hid.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
           MyShareActivity myShareActivity = (MyShareActivity) cxt;
           myShareActivity.notifyView();
            getActivity().findViewById(R.id.progressbar).setVisibility(View.GONE);
            if (msg.what == 0) {
                ((MyShareActivity)cxt).progressView().setVisibility(View.VISIBLE);
            }
        }
    }
}
