/*
 * Turns a search request into a call on one of the search factory's shared operates. The query is
 * written into the current folder's Details, and the search type picks either the full-content
 * operate or the load-data operate. The chosen operate runs with the sort and order the screen
 * reports, and the wait-dialog flag is passed on for that one search only.
 */
package com.galnovik.android.melridex.operate.search;

import android.content.Context;
import android.os.Bundle;

import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.ListParamsCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.operate.factory.SearchOperateFactory;
import com.melridex.client.exception.MelridexServerException;

/**
 * Starts a search below a folder: by file name through the search factory's LoadDataOperate
 * (SearchRunnable, id 24), by content through its FullSearchOperate (id 50). The query travels in
 * the folder's msg. The context must be a ListOperateCallback and ListParamsCallback.
 */
public class SearchEntryOperate extends AbstractListOperate {

    boolean canShowWait = true;

    Details currentDetails;

    public SearchEntryOperate(Context cxt) {
        this.cxt = cxt;
        // The cast happens at once, so constructing with a context that is not a
        // ListOperateCallback fails here.
        this.callback = (ListOperateCallback) cxt;
    }

    public void setCanShowWait(boolean canShowWait) {
        this.canShowWait = canShowWait;
    }

    public SearchEntryOperate setCurrentDetails(Details currentDetails) {
        this.currentDetails = currentDetails;
        return this;
    }

    public void executeSearch(String name, Integer searchType) {
        ListParamsCallback params = (ListParamsCallback) cxt;
        // setCurrentDetails must be called first; the query overwrites the msg of that same
        // Details object, which the delegate then receives.
        currentDetails.setMsg(name);
        if (searchType == MelridexConst.SEARCH_FULL_CONTENT) {
            FullSearchOperate operate = SearchOperateFactory.getInstance().getFullSearchOperate();
            operate.setCanShowWait(canShowWait);
            operate.setCurrentDetails(currentDetails).startSearch(params.getSort(), params.getOrder());
        } else {
            SearchOperateFactory.getInstance().getLoadDataOperate().setCanShowWait(canShowWait);
            SearchOperateFactory.getInstance().getLoadDataOperate().setCurrentDetails(currentDetails)
                .startSearch(params.getSort(), params.getOrder());
        }
        // The reset means a disabled wait dialog applies to this one search only, and the next
        // search shows the dialog again.
        canShowWait = true;
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String content, Object result,
        MelridexServerException e) {
    }

}
