/*
 * Loads backup photo and video listings for a BackupViewActivity. startLoadPhoto and
 * startLoadVideo send the current folder with offset, order, mode, a deleted-items flag and a
 * fixed limit, using reused PhotoRunnable and VideoRunnable instances; startListPhoto sends only
 * the folder. A successful reply goes to a SetDataTask built from the activity's handler, adapter,
 * order and sort. If the bundled folder id no longer matches currentDetails, only the
 * pull-to-refresh is completed. setCurrentDetails returns this so it can be chained before a load
 * call.
 */
package com.galnovik.android.melridex.operate.list;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.BackupViewActivity;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.SetDataTaskAdapter;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.runnables.PhotoRunnable;
import com.galnovik.android.melridex.runnables.VideoRunnable;
import com.galnovik.android.melridex.task.files.SetDataTask;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshSwipeListView;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

/**
 * 查看照片页面分页加载数据操作
 */
public class ListPhotoOperate extends AbstractListOperate 
{
    private Handler handler;
    private PhotoRunnable pRunnable;
    private Details currentDetails;
    /**
     * Starts false, so the first startLoadPhoto or startLoadVideo skips the wait indicator and
     * sets it true; later loads show the indicator until setCanShowWait clears it.
     */
    private boolean canShowWait;
    private VideoRunnable vRunnable;
    /**
     * Any context other than BackupViewActivity yields a task with a null handler and adapter and
     * zero order and sort.
     */
    private SetDataTask getDatasetTask() 
    {
        Handler mHandler = null;
        SetDataTaskAdapter adapter = null;
        int order = 0;
        int sort = 0;
        if(cxt instanceof BackupViewActivity) 
        {
            BackupViewActivity photoBackupViewActivity = (BackupViewActivity)cxt;
            mHandler = photoBackupViewActivity.getmHandler();
            adapter = photoBackupViewActivity.getAdapter();
            order = photoBackupViewActivity.getOrder();
            sort = photoBackupViewActivity.getSort();
        }

        return new SetDataTask(mHandler, adapter, order, sort);
    }

    public Details getCurrentDetails() 
    {
        return currentDetails;
    }

    public ListPhotoOperate setCurrentDetails(Details currentDetails) 
    {
        this.currentDetails = currentDetails;
        return this;
    }

    public ListPhotoOperate(Context cxt, ListOperateCallback cb) 
    {
        this.cxt = cxt;
        this.callback = cb;
    }

    public boolean isCanShowWait() 
    {
        return canShowWait;
    }

    /**
     * Passing false makes the next photo or video load skip the wait indicator once.
     */
    public void setCanShowWait(boolean canShowWait) 
    {
        this.canShowWait = canShowWait;
    }

    public void startLoadPhoto(int sort, int order, int offset, int mode, boolean includeDeleted) 
    {
        // Showing the indicator casts cxt, so the context must be a BackupViewActivity.
        if(isCanShowWait()) 
        {
            ((BackupViewActivity)cxt).showWait();
        }
        else
        {
            canShowWait = true;
        }
        // The folder comes from currentDetails, so setCurrentDetails must be called before
        // loading.
        Details details = getCurrentDetails();
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", details);
        // The limit is always 10000; only offset, order, mode and includeDeleted vary between
        // calls.
        bundle.putInt("limit", 10000);
        bundle.putInt("offset", offset);
        bundle.putInt("order", order);
        bundle.putInt("mode", mode);
        bundle.putBoolean("includeDeleted", includeDeleted);

        // The runnable is created on the first call and afterwards only given the new bundle.
        if(pRunnable == null) 
        {
            pRunnable = new PhotoRunnable(bundle, getOperationListener());
        } 
        else 
        {
            pRunnable.setData(bundle);
        }

        getmApplication().request(pRunnable);
    }

    /**
     * Sets the current folder and sends a bundle holding only that folder, through the same
     * PhotoRunnable instance the paged photo load uses.
     */
    public void startListPhoto(Details details) 
    {
        this.setCurrentDetails(details);
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", getCurrentDetails());

        if(pRunnable == null)
            pRunnable = new PhotoRunnable(bundle, getOperationListener());
        else
        {
            pRunnable.setData(bundle);
        }
        MelridexContext.application.request(pRunnable);
    }

    /**
     * Mirrors startLoadPhoto but uses the VideoRunnable; both share canShowWait and
     * currentDetails.
     */
    public void startLoadVideo(int sort, int order, int offset, int mode, boolean includeDeleted)
    {
        if(isCanShowWait())
        {
            ((BackupViewActivity)cxt).showWait();
        }
        else
        {
            canShowWait = true;
        }
        Details details = getCurrentDetails();
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", details);
        bundle.putInt("limit", 10000);
        bundle.putInt("offset", offset);
        bundle.putInt("order", order);
        bundle.putInt("mode", mode);
        bundle.putBoolean("includeDeleted", includeDeleted);

        if(vRunnable == null) 
        {
            vRunnable = new VideoRunnable(bundle, getOperationListener());
        } 
        else 
        {
            vRunnable.setData(bundle);
        }

        getmApplication().request(vRunnable);

    }

    @Override
    public void onResponse(int cid, Bundle extras, boolean success, String rawResult, Object ret, MelridexServerException ex) 
    {
        // Photo and video replies both arrive here and follow the same path.
        onListPhotoCompleted(success, extras, ret, ex);
    }

    private void onListPhotoCompleted(boolean success, Bundle extras, Object ret, MelridexServerException ex) 
    {
        if(success) 
        {
            if(ret != null) 
            {
                @SuppressWarnings("unchecked")
                List<MelridexAPI.Entry> getContents = null;
                // Only a List result is used as the entries; any other non-null type leaves
                // getContents null, and the task still starts with null.
                if(ret instanceof List) 
                {

                    getContents = (List<MelridexAPI.Entry>) ret;
                }
                Details inDetail = (Details) extras.getSerializable("detail");
                int parentID = inDetail.getID();

                //检测请求的路径下的数据与当前浏览的是否一致
                Details curDetails = getCurrentDetails();
                // A reply for a folder other than the one now current only ends the list's refresh
                // and is otherwise ignored.
                if(curDetails.getID() != parentID) 
                {
                    PullToRefreshSwipeListView lv = (PullToRefreshSwipeListView)this.getActivity().findViewById(R.id.lv);
                    lv.onRefreshComplete();
                    return;
                }

                //拼装数据
                SetDataTask dataTask = getDatasetTask();

                // executeOnExecutor exists only from API level 11, so older levels use execute.
                if(MelridexContext.SDK_INT >= 11) 
                {
                    dataTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContents, parentID);
                } 
                else 
                {
                    dataTask.execute(getContents, parentID);
                }

            }
        } 
        else 
        {
            // A failed reply skips the data task and only refreshes the view.
            notifyView();
        }
    }

}
