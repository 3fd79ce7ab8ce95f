/*
 * Runs a full search for the current Details and shows the results in the list adapter.
 * startSearch packs the search settings into a Bundle and submits a reused FullSearchRunnable
 * through the application. The reply comes back in onResponse, which passes it to
 * onFilterFileCompleted; that method fills the adapter and refreshes the view. The context passed
 * in must implement both ListOperateCallback and ListParamsCallback, since it is cast to each.
 * Call setCurrentDetails before startSearch, because that value is what gets searched.
 */
package com.galnovik.android.melridex.operate.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.galnovik.android.melridex.adapter.CloudFileAdapter;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.ListParamsCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.runnables.FilterRunnable;
import com.galnovik.android.melridex.runnables.FullSearchRunnable;
import com.galnovik.android.melridex.task.files.GetDataTask;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.HashMap;
import java.util.List;

public class FullSearchOperate extends AbstractListOperate {
    
    FilterRunnable fRunnable;
    FullSearchRunnable sRunnable;
    ListParamsCallback listParamsCallback;
    
    int action;

    GetDataTask task;

    /**
     * One-shot switch for the wait indicator. When it is false, the next startSearch skips
     * showWait and sets it back to true, so only that one call runs without the indicator.
     */
    public boolean canShowWait = true;

    public FullSearchOperate(Context cxt) {
        this.cxt = cxt;
        callback = (ListOperateCallback) cxt;
        listParamsCallback = (ListParamsCallback) cxt;
    }

    /**
     * With no network, the indicator is hidden again and no request is made. The sort argument
     * goes under "order" and order goes under "mode", with a fixed limit of 10000. The runnable is
     * created on the first call; later calls only replace its data, so the same object is
     * resubmitted each time.
     */
    public void startSearch(int sort,int order) {
        if (isCanShowWait()) {
            listParamsCallback.showWait();
        } else {
            canShowWait = true;
        }
        if (Utils.hasNoNet(cxt)) {
            listParamsCallback.hideWait();
            return;
        }

        Details details = getCurrentDetails();
        Bundle param = new Bundle();
        param.putSerializable("detail", details);
        param.putInt("limit", 10000);
        param.putInt("order", sort);
        param.putInt("mode", order);

        if (sRunnable == null) {
            sRunnable = new FullSearchRunnable(param, getOperationListener());
        } else {
            sRunnable.setData(param);
        }

        getmApplication().request(sRunnable);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(int id, Bundle param, boolean isSucc, String msg,
            Object obj, MelridexServerException e) {

        onFilterFileCompleted(isSucc, param, obj, e);

    }

    public void onFilterFileCompleted(boolean isSucc, Bundle param,
            Object obj, MelridexServerException e) {
        listParamsCallback.hideWait();

        if (isSucc) {
            // A successful reply with no list returns here, before notifyView, so the view is not
            // refreshed in that case.
            if (obj==null) return;
            List<MelridexAPI.Entry> list = (List<MelridexAPI.Entry>) obj;
            // Keys are the lowercased paths of the items the adapter holds at this point. An
            // incoming entry whose path differs from one of them only in letter case is skipped
            // below.
            HashMap<String,Integer> map = new HashMap<String,Integer>();
            
            CloudFileAdapter adapter = (CloudFileAdapter)getAdapter();
            adapter.clear();
            
            int len = adapter.getCount();
            for (int i = 0; i < len ; i++) {
                Details detail = adapter.getItem(i);
                map.put(detail.getPath().toLowerCase(),i);
            }
            
            for (MelridexAPI.Entry item : list) {
                Details additem = new Details(item);
                if (!map.containsKey(additem.getPath().toLowerCase())) {
                    additem.setStatus(1);
                    additem.setParentID(-1);
                    // Each new entry gets status 1, parent ID -1 and its thumbnail from ActionDB
                    // before it enters the adapter.
                    ActionDB.getThumbnail(cxt,additem);
                    adapter.add(additem);
                }
            }
            
            map.clear();
        } 
        
        notifyView();

    }
    
    public boolean isCanShowWait() {
        return canShowWait;
    }

    public void setCanShowWait(boolean canShowWait) {
        this.canShowWait = canShowWait;
    }
    
    Handler handler;

    public Details getCurrentDetails() {
        return currentDetails;
    }

    public FullSearchOperate setCurrentDetails(Details currentDetails) {
        this.currentDetails = currentDetails;
        return this;
    }

    Details currentDetails;

    
}
