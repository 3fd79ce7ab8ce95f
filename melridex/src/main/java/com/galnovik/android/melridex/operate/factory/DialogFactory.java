/*
 * Keeps one lazily created, process-wide factory that builds each list and dialog operate on its
 * first request and returns that same instance afterwards. Every operate is built with the context
 * and callback stored by the latest setParams call at that moment, so setParams must come before
 * the first getter call for a screen. onActivityResult forwards returned results to the upload or
 * move operate, and destory lets the whole set be rebuilt from scratch.
 */
package com.galnovik.android.melridex.operate.factory;

import android.content.Context;
import android.content.Intent;

import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.operate.BottomStateOperate;
import com.galnovik.android.melridex.operate.CreateFolderOperate;
import com.galnovik.android.melridex.operate.DeleteOperate;
import com.galnovik.android.melridex.operate.DownloadFileOperate;
import com.galnovik.android.melridex.operate.LinkOperate;
import com.galnovik.android.melridex.operate.MoreDialogOperate;
import com.galnovik.android.melridex.operate.MoveFileOperate;
import com.galnovik.android.melridex.operate.RenameOperate;
import com.galnovik.android.melridex.operate.UploadFileOperate;
import com.galnovik.android.melridex.operate.list.FilterOperate;
import com.galnovik.android.melridex.operate.list.ListAppdataOperate;
import com.galnovik.android.melridex.operate.list.ListFileOperate;
import com.galnovik.android.melridex.operate.list.ListPhotoOperate;
import com.galnovik.android.melridex.operate.list.LoadDataOperate;
import com.galnovik.android.melridex.operate.list.SearchOperate;
import com.galnovik.android.melridex.operate.list.SortListOperate;
import com.galnovik.android.melridex.operate.listopen.OpenSoftDownOperate;
import com.galnovik.android.melridex.operate.listopen.WpsOpenOfficeOperate;

/**
 * 工厂类，主要用来获得客户 端操作
 * 
 */
public class DialogFactory {
    /**
     * Static instance behind getInstance; it is null until the first call and again after destory.
     */
    static DialogFactory dialogFactory;
    /**
     * Read only when an operate is constructed, so changing it later does not affect operates
     * already built.
     */
    protected Context cxt;
    protected ListOperateCallback callback;
    protected boolean isSpecial = false;

    LinkOperate linkOperate;
    DeleteOperate deleteOperate;
    MoreDialogOperate moreDialogOperate;
    DownloadFileOperate downloadFileOperate;
    BottomStateOperate bottomStateOperate;
    CreateFolderOperate cFolderOperate;
    RenameOperate renameOperate;
    UploadFileOperate uploadFileOperate;
    MoveFileOperate moveFileOperate;
    ListFileOperate listfileOperate;
    LoadDataOperate loadDataOperate;
    FilterOperate filterOperate;
    SearchOperate searchOperate;
    SortListOperate sortListOperate;
    ListAppdataOperate listAppdataOperate;

    WpsOpenOfficeOperate wpsOpenOfficeOperate;
    OpenSoftDownOperate openSoftDownOperate;
    ListPhotoOperate listPhotoOperate;

    public static DialogFactory getInstance() {
        if (dialogFactory == null) {
            dialogFactory = new DialogFactory();
        }
        return dialogFactory;
    }

    /**
     * Affects only operates not yet created: after setParams(a, cb) and getDeleteOperate(), a
     * later setParams(b, cb) still leaves getDeleteOperate() returning the operate built with a.
     */
    public void setParams(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    /**
     * Routes results by request code. Codes 2000 to 2004 go to the upload operate, which is
     * created if needed. Code 2014 goes to the move operate, which is also created if needed.
     * Other codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 2000 to 2004 all reach the same upload handler, which receives the original
        // request code along with the result.
        switch (requestCode) {

            case 2000:
                // If the upload operate does not exist yet, it is built here with the current
                // context and callback before it receives the result.
                getUploadFileOperate().onActivityResult(requestCode, resultCode, data);
                break;
            case 2001:
                getUploadFileOperate().onActivityResult(requestCode, resultCode, data);
                break;

            case 2002:
                getUploadFileOperate().onActivityResult(requestCode, resultCode, data);

                break;
            case 2003:
                getUploadFileOperate().onActivityResult(requestCode, resultCode, data);
                break;
            case 2004:
                getUploadFileOperate().onActivityResult(requestCode, resultCode, data);
                break;
            case 2014:
                getMoveFileOperate().onActivityResult(requestCode, resultCode, data);
                break;
            default:
                break;
        }
    }

    /**
     * The share popup is initialised once, when the operate is created, not on every call.
     */
    public LinkOperate getLinkOperate() {
        if (linkOperate == null) {
            linkOperate = new LinkOperate(cxt, callback);
            linkOperate.initSharePopup();
        }
        return linkOperate;
    }

    /**
     * As with the link operate, the popup setup runs only when the operate is first built.
     */
    public MoreDialogOperate getMoreDialogOperate() {
        if (moreDialogOperate == null) {
            moreDialogOperate = new MoreDialogOperate(cxt, callback);
            moreDialogOperate.initListMorePopup();
        }
        return moreDialogOperate;
    }

    public BottomStateOperate getBottomStateOperate() {
        if (bottomStateOperate == null) {
            bottomStateOperate = new BottomStateOperate(cxt, callback);
        }
        return bottomStateOperate;
    }

    public CreateFolderOperate getCreateFolderOperate() {
        if (cFolderOperate == null) {
            cFolderOperate = new CreateFolderOperate(cxt, callback);
        }
        return cFolderOperate;
    }

    public RenameOperate getRenameOperate() {
        if (renameOperate == null) {
            renameOperate = new RenameOperate(cxt, callback);
        }
        return renameOperate;
    }

    public UploadFileOperate getUploadFileOperate() {
        if (uploadFileOperate == null) {
            uploadFileOperate = new UploadFileOperate(cxt, callback);
        }
        return uploadFileOperate;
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

    public MoveFileOperate getMoveFileOperate() {
        if (moveFileOperate == null) {
            moveFileOperate = new MoveFileOperate(cxt, callback);
        }
        return moveFileOperate;
    }

    public ListFileOperate getListFileOperate() {
        if (listfileOperate == null) {
            listfileOperate = new ListFileOperate(cxt, callback);
        }
        return listfileOperate;
    }

    /**
     * This operate and the two open operates below take only the context, so the stored callback
     * does not reach them.
     */
    public LoadDataOperate getLoadDataOperate() {
        if (loadDataOperate == null) {
            loadDataOperate = new LoadDataOperate(cxt);
        }
        return loadDataOperate;
    }

    public FilterOperate getFilterOperate() {
        if (filterOperate == null) {
            filterOperate = new FilterOperate(cxt, callback);
        }
        return filterOperate;
    }

    public SortListOperate getSortListOperate() {
        if (sortListOperate == null) {
            sortListOperate = new SortListOperate(cxt, callback);
        }
        return sortListOperate;
    }

    public ListAppdataOperate getListAppdataOperate() {
        if (listAppdataOperate == null) {
            listAppdataOperate = new ListAppdataOperate(cxt, callback);
        }
        return listAppdataOperate;
    }

    public SearchOperate getSearchOperate() {
        if (searchOperate == null) {
            searchOperate = new SearchOperate(cxt, callback);
        }
        return searchOperate;
    }

    public WpsOpenOfficeOperate getWpsOpenOfficeOperate() {
        if (wpsOpenOfficeOperate == null) {
            wpsOpenOfficeOperate = new WpsOpenOfficeOperate(cxt);
        }
        return wpsOpenOfficeOperate;
    }

    /**
     * Callers such as LocalOpenOperate call setCxt on the returned instance, which replaces the
     * context it was built with.
     */
    public OpenSoftDownOperate getOpenSoftDownOperate() {
        if (openSoftDownOperate == null) {
            openSoftDownOperate = new OpenSoftDownOperate(cxt);
        }
        return openSoftDownOperate;
    }

    public ListPhotoOperate getListPhotoOperate() {
        if (listPhotoOperate == null) {
            listPhotoOperate = new ListPhotoOperate(cxt, callback);
        }
        return listPhotoOperate;
    }

    /**
     * Clearing the static reference at the end discards this whole factory for callers of
     * getInstance, so every operate is rebuilt on its next request with the context set by a new
     * setParams call; operates already handed out are not touched here.
     */
    public void destory() {
        linkOperate = null;
        deleteOperate = null;
        downloadFileOperate = null;
        moreDialogOperate = null;
        bottomStateOperate = null;
        cFolderOperate = null;
        renameOperate = null;
        uploadFileOperate = null;
        deleteOperate = null;
        moveFileOperate = null;
        listfileOperate = null;
        loadDataOperate = null;
        filterOperate = null;
        sortListOperate = null;
        searchOperate = null;
        wpsOpenOfficeOperate = null;
        dialogFactory = null;
    }
}
