/*
 * Requests the contents of one cloud folder through a reused ListFileRunnable. When the reply
 * arrives, it hands the entries to a SetDataTask that fills CloudFileActivity's adapter off the
 * main thread. currentDetails records the folder last requested. A reply whose bundled folder id
 * differs from it is dropped and only ends the pull-to-refresh, so a late reply never replaces a
 * newer listing. Failed replies go to notifyView.
 */
package com.galnovik.android.melridex.operate.list;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.CloudFileActivity;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.SetDataTaskAdapter;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.runnables.ListFileRunnable;
import com.galnovik.android.melridex.task.files.SetDataTask;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshSwipeListView;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

public class ListFileOperate extends AbstractListOperate {

    ListFileRunnable lRunnable;

    Handler handler;

    Details currentDetails;
    /**
     * Constructor
     */
    public ListFileOperate(Context activity, ListOperateCallback cb) {
        this.cxt = activity;
        this.callback = cb;

    }

    public void startListFile(Details detail) {

        // Recording the folder before sending is what lets onListFileCompleted discard replies for
        // folders requested earlier.
        this.currentDetails = detail;
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", detail);

        // One runnable is kept, and later calls swap its bundle instead of building a new one.
        if(lRunnable == null)
            lRunnable = new ListFileRunnable(bundle, this.getOperationListener());
        else {
            lRunnable.setData(bundle);
        }

        MelridexContext.application.request(lRunnable);
    }

    @Override
    public void onResponse(int cid, Bundle extras, boolean success, String rawResult, Object ret, MelridexServerException ex) {
        onListFileCompleted(success, extras, ret, ex);
    }

    public void onListFileCompleted(boolean success, Bundle extras, Object ret, MelridexServerException ex) {
        if (success) {
            // A successful reply with a null result ends handling here without updating the view.
            if(ret == null)
                return;
            MelridexAPI.Entry entry = (MelridexAPI.Entry) ret;
            List<MelridexAPI.Entry> getContents = entry.contents;

            Bundle mBundle = extras;
            // The reply's bundle carries the folder the request was made for, which is compared
            // with the folder now current.
            Details inDetail = (Details) mBundle.getSerializable("detail");
            int parentID = inDetail.getID();


            //检测请求的路径下的数据与当前浏览的是否一致
            Details curDetails = getCurrentDetails();
            // If folder 12 was opened and then folder 40 before 12's reply came back,
            // currentDetails has id 40 while parentID is 12, so the reply is ignored.
            if(curDetails.getID() != parentID){
                PullToRefreshSwipeListView lv = (PullToRefreshSwipeListView)this.getActivity().findViewById(R.id.lv);
                lv.onRefreshComplete();
                return;
            }

            //拼装Data
            SetDataTask dataTask = getDatasetTask();

            // executeOnExecutor exists only from API level 11, so older levels fall back to
            // execute; the thread pool lets tasks run in parallel rather than one after another.
            if (MelridexContext.SDK_INT >= 11) {
                dataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContents, parentID);
            }else {
                dataTask.execute(getContents, parentID);
            }

        }else {
            notifyView();
        }
    }


    /**
     * Takes handler, adapter, order and sort from a CloudFileActivity; any other context yields a
     * task with a null handler and adapter and zero order and sort.
     */
    private SetDataTask getDatasetTask() {
        Handler mHandler = null;
        SetDataTaskAdapter adapter = null;
        int order = 0;
        int sort = 0;
        if(cxt instanceof CloudFileActivity) {
            CloudFileActivity cloudFileActivity = (CloudFileActivity)cxt;
            mHandler = cloudFileActivity.getmHandler();
            adapter = cloudFileActivity.getAdapter();
            order = cloudFileActivity.getOrder();
            sort = cloudFileActivity.getSort();
        }

        return new SetDataTask(mHandler, adapter, order, sort);
    }



    public Details getCurrentDetails() {
        return currentDetails;
    }

    /**
     * Changes the folder that replies are matched against without sending a request.
     */
    public void setCurrentDetails(Details currentDetails) {
        this.currentDetails = currentDetails;
    }

}
