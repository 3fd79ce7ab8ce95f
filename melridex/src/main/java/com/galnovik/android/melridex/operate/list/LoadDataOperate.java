/*
 * Loads the file list for the current Details folder, either from the server through request
 * runnables or from the local database and a background task. The three start methods share one
 * flow: they may show the wait indicator, then, when offline, fill the adapter from ActionDB
 * (except startListFile), hide the wait and warn. When online, they pack the folder, sort and
 * order into a Bundle and hand a reused runnable to the application's request queue. Server
 * replies arrive in onResponse and are merged into the CloudFileAdapter by onFilterFileCompleted.
 * setCurrentDetails should be called before a start method, because the start methods read the
 * current Details.
 */
package com.galnovik.android.melridex.operate.list;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.CloudFileActivity;
import com.galnovik.android.melridex.adapter.CloudFileAdapter;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.components.DetailsComparator;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.ListParamsCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.runnables.FilterRunnable;
import com.galnovik.android.melridex.runnables.ListFileRunnable;
import com.galnovik.android.melridex.runnables.SearchRunnable;
import com.galnovik.android.melridex.task.files.GetDataTask;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LoadDataOperate extends AbstractListOperate {

    /**
     * Paging window for local database queries only; the network bundles write their own limit of
     * 10000 and offset 0.
     */
    private int offset = 0;
    private int limit = 10000;
    GetDataTask task;
    Handler handler;
    int action;
    SearchRunnable sRunnable;
    FilterRunnable fRunnable;
    ListFileRunnable lRunnable;
    /**
     * One-shot switch: when false, the next start call skips showWait and sets it back to true, so
     * the wait indicator is suppressed for a single load only.
     */
    public boolean canShowWait = true;
    ListParamsCallback listParamsCallback;
    Details currentDetails;

    /**
     * Casts the context to both callback interfaces, so it must implement ListOperateCallback and
     * ListParamsCallback or construction throws ClassCastException.
     */
    public LoadDataOperate(Context cxt) {
        this.cxt = cxt;
        this.callback = (ListOperateCallback) cxt;
        this.listParamsCallback = (ListParamsCallback) cxt;
    }

    public void startSearch(int sort, int order) {
        if (isCanShowWait()) {
            listParamsCallback.showWait();

        } else {
            canShowWait = true;
        }
        if (Utils.hasNoNet(cxt)) {
            loadFromLocalDb(false, 0, sort, order);
            listParamsCallback.hideWait();
            Utils.MessageBox(cxt, cxt.getResources().getString(R.string.error_off_line));
        } else {

            Details details = (getCurrentDetails());
            Bundle bundle = new Bundle();
            bundle.putSerializable("detail", details);
            bundle.putInt("limit", 10000);
            // The bundle key "order" carries the sort field and "mode" carries the direction;
            // startListFile and startLoadData use the same mapping.
            bundle.putInt("order", sort);
            bundle.putInt("mode", order);
            // The runnable is created once with the operation listener and later only given a new
            // bundle, so repeated searches reuse the same object.
            if (sRunnable == null) {
                sRunnable = new SearchRunnable(bundle, getOperationListener());
            } else {
                sRunnable.setData(bundle);
            }
            getmApplication().request(sRunnable);
        }

    }

    public void startListFile(int sort, int order) {
        if (isCanShowWait()) {
            listParamsCallback.showWait();
        } else {
            canShowWait = true;
        }
        // Unlike startSearch, going offline here loads nothing locally; the list keeps its content
        // and only the warning is shown.
        if (Utils.hasNoNet(cxt)) {

            listParamsCallback.hideWait();
            Utils.MessageBox(cxt, cxt.getResources().getString(R.string.error_off_line));
        } else {

            Details details = (getCurrentDetails());
            Bundle bundle = new Bundle();
            bundle.putSerializable("detail", details);
            bundle.putInt("limit", 10000);
            bundle.putInt("order", sort);
            bundle.putInt("mode", order);
            if (lRunnable == null) {
                lRunnable = new ListFileRunnable(bundle, getOperationListener());
            } else {
                lRunnable.setData(bundle);
            }
            getmApplication().request(lRunnable);
        }

    }

    public void startLoadData(int filter, int sort, int order) {
        if (isCanShowWait()) {
            listParamsCallback.showWait();
        } else {
            canShowWait = true;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", (getCurrentDetails()));

        // Filter 0 always reads through GetDataTask, even without network. Other filters go to the
        // server when online and fall back to the database with the same filter index when
        // offline.
        if (0 == filter) {
            loadFromLocal(bundle);

        } else {
            if (Utils.hasNoNet(cxt)) {
                loadFromLocalDb(false, filter, sort, order);

                listParamsCallback.hideWait();
                Utils.MessageBox(cxt, cxt.getResources().getString(R.string.error_off_line));
            } else {
                bundle.putInt("limit", 10000);
                bundle.putInt("offset", 0);
                bundle.putInt("type", filter);
                bundle.putInt("order", sort);
                bundle.putInt("mode", order);

                if (fRunnable == null) {
                    fRunnable = new FilterRunnable(bundle, getOperationListener());
                } else {
                    fRunnable.setData(bundle);
                }
                getmApplication().request(fRunnable);

            }

        }

    }

    /**
     * get files data locally
     * 
     * @param bundle
     */
    public void loadFromLocal(Bundle bundle) {

        task = new GetDataTask(cxt, bundle);
        // executeOnExecutor exists from SDK 11, and with the thread pool the task can run
        // alongside other AsyncTasks; older devices use plain execute. The false argument is
        // passed to the task either way.
        if (MelridexContext.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
        } else {
            task.execute(false);
        }

    }

    public void cancel() {
        // Cancels only the GetDataTask started by loadFromLocal, allowing interruption; requests
        // queued through the runnables are not touched here.
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * update current list by search from database
     */
    public void loadFromLocalDb(boolean completed, int filter, int sort, int order) {

        // The current Details must be set. filter, sort and order are used as array indexes, so
        // they must lie within FILTERS and SORTS or the lookup throws.
        Details d = getCurrentDetails();

        ArrayList<Details> list = null;
        String filterString = MelridexConst.FILTERS[filter];
        String sequence = MelridexConst.SORTS[sort][order];
        // 24: search action
        if (action == 24) {
            list = ActionDB.queryFileListByByName(cxt, d.getMsg(),
                    d.isSpecial(), offset, limit, false,
                    sequence);
        } else {
            list = ActionDB.getFileListByParentID(cxt, d.getID(),
                    d.isSpecial(), offset, limit, false, sequence, filterString);
        }

        ((CloudFileAdapter) getAdapter()).clear();
        // The adapter is emptied and refilled in the order the query returned, then the activity
        // is told through the completed flag whether loading is finished.
        for (Details details : list) {
            ((CloudFileAdapter) getAdapter()).add(details);
        }
        ((CloudFileActivity) getActivity()).notifyView(completed);

    }

    @Override
    public void onResponse(int action, Bundle parameters, boolean success,
            String errorMsg, Object object, MelridexServerException exception) {
        // The action code and error message are not used; every response is handled as a filter
        // result.
        onFilterFileCompleted(success, parameters, object, exception);

    }

    /**
     * on load completed
     * 
     * @param object
     *            response data
     */
    public void onFilterFileCompleted(boolean success, Bundle parameters,
            Object object, MelridexServerException exception) {

        // The wait indicator is hidden before any check, so it also closes on failure or on an
        // empty reply. A successful reply with null data returns without calling notifyView.
        listParamsCallback.hideWait();
        if (success) {
            if (null == object) {
                return;
            }
            @SuppressWarnings("unchecked")
            List<MelridexAPI.Entry> datas = (List<MelridexAPI.Entry>) object;
            // save data to list
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            CloudFileAdapter adapter = ((CloudFileAdapter) getAdapter());
            adapter.clear();
            int len = adapter.getCount();
            for (int i = 0; i < len; i++) {
                Details detail = adapter.getItem(i);
                map.put(detail.getPath().toLowerCase(), i);
            }
            for (MelridexAPI.Entry item : datas) {
                Details additem = new Details(item);

                // add new data
                if (!map.containsKey(additem.getPath().toLowerCase())) {
                    // New entries get status 1 before they are added.
                    additem.setStatus(1);
                    // has no parent id, for db cannot query
                    additem.setParentID(-1);
                    // Fills the new item's thumbnail from the local database before it is shown.
                    ActionDB.getThumbnail(cxt, additem);
                    adapter.add(additem);
                    // A comparator is built from the current order and sort, and the adapter is
                    // re-sorted after each addition, so the list stays in the user's chosen order.
                    DetailsComparator comparator = new DetailsComparator();
                    comparator.setMode(listParamsCallback.getOrder());
                    comparator.setSort(listParamsCallback.getSort());
                    adapter.sort(comparator);
                }
            }
            map.clear();

        }
        // Reached on failure as well as on success with data, so the view refreshes in both cases.
        notifyView();

    }

    public boolean isCanShowWait() {
        return canShowWait;
    }

    public void setCanShowWait(boolean canShowWait) {
        this.canShowWait = canShowWait;
    }

    public Details getCurrentDetails() {
        return currentDetails;
    }

    /**
     * Returns this so a caller can chain a start method, as the sort popup does.
     */
    public LoadDataOperate setCurrentDetails(Details currentDetails) {
        this.currentDetails = currentDetails;
        return this;
    }

}
