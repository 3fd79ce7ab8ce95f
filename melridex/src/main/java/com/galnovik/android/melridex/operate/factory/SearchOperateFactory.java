/*
 * Lazy singleton for the search screen. setParams stores the context and also uses it, cast, as
 * the list callback. Each getter builds its operate once from those values and returns the same
 * one until destory. The full search, load data and search entry operates receive only the
 * context. onActivityResult routes the move picker's reply into the cached MoveFileOperate.
 */
package com.galnovik.android.melridex.operate.factory;

import android.content.Context;
import android.content.Intent;

import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.operate.DeleteOperate;
import com.galnovik.android.melridex.operate.DownloadFileOperate;
import com.galnovik.android.melridex.operate.LinkOperate;
import com.galnovik.android.melridex.operate.MoveFileOperate;
import com.galnovik.android.melridex.operate.RenameOperate;
import com.galnovik.android.melridex.operate.list.LoadDataOperate;
import com.galnovik.android.melridex.operate.search.FullSearchOperate;
import com.galnovik.android.melridex.operate.search.SearchEntryOperate;

/**
 * Holder of the operates of the search screen. The context is also their list callback.
 */
public class SearchOperateFactory {
    static SearchOperateFactory factory;
    protected Context cxt;
    protected ListOperateCallback callback;

    /**
     * Separate from DetailOperateFactory's DeleteOperate, DownloadFileOperate and LinkOperate;
     * each factory caches its own instances.
     */
    DeleteOperate deleteOperate;
    DownloadFileOperate downloadFileOperate;
    FullSearchOperate fullSearchOperate;
    LinkOperate linkOperate;
    LoadDataOperate loadDataOperate;
    MoveFileOperate moveFileOperate;
    RenameOperate renameOperate;
    SearchEntryOperate searchEntryOperate;

    public static SearchOperateFactory getInstance() {
        if (factory == null) {
            factory = new SearchOperateFactory();
        }
        return factory;
    }

    public void setParams(Context cxt) {
        this.cxt = cxt;
        // Throws ClassCastException when the context does not implement ListOperateCallback, and
        // by then cxt is already replaced while callback is unchanged.
        this.callback = (ListOperateCallback) cxt;
    }

    /**
     * 2014 is the move-destination picker's answer.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are dropped here. If no MoveFileOperate exists yet,
        // getMoveFileOperate builds one now from the current params, so the result is delivered
        // either way.
        if (requestCode == 2014) {
            getMoveFileOperate().onActivityResult(requestCode, resultCode, data);
        }
    }

    public DeleteOperate getDeleteOperate() {
        if (deleteOperate == null) {
            deleteOperate = new DeleteOperate(cxt, callback);
        }
        return deleteOperate;
    }

    public DownloadFileOperate getDownloadFileOperate() {
        if (downloadFileOperate == null) {
            downloadFileOperate = new DownloadFileOperate(cxt, callback);
        }
        return downloadFileOperate;
    }

    public FullSearchOperate getFullSearchOperate() {
        if (fullSearchOperate == null) {
            // Built with cxt only; this factory's callback is not passed in.
            fullSearchOperate = new FullSearchOperate(cxt);
        }
        return fullSearchOperate;
    }

    public LinkOperate getLinkOperate() {
        if (linkOperate == null) {
            linkOperate = new LinkOperate(cxt, callback);
            // The share popup is built only when the LinkOperate is created, not on later
            // requests.
            linkOperate.initSharePopup();
        }
        return linkOperate;
    }

    public LoadDataOperate getLoadDataOperate() {
        if (loadDataOperate == null) {
            loadDataOperate = new LoadDataOperate(cxt);
        }
        return loadDataOperate;
    }

    public MoveFileOperate getMoveFileOperate() {
        if (moveFileOperate == null) {
            moveFileOperate = new MoveFileOperate(cxt, callback);
        }
        return moveFileOperate;
    }

    public RenameOperate getRenameOperate() {
        if (renameOperate == null) {
            renameOperate = new RenameOperate(cxt, callback);
        }
        return renameOperate;
    }

    public SearchEntryOperate getSearchEntryOperate() {
        if (searchEntryOperate == null) {
            searchEntryOperate = new SearchEntryOperate(cxt);
        }
        return searchEntryOperate;
    }

    /**
     * Clears every cached operate and the static field; the next getInstance returns a factory
     * with null cxt and callback, so setParams must run before any getter.
     */
    public void destory() {
        deleteOperate = null;
        downloadFileOperate = null;
        fullSearchOperate = null;
        linkOperate = null;
        loadDataOperate = null;
        moveFileOperate = null;
        renameOperate = null;
        searchEntryOperate = null;
        factory = null;
    }
}
