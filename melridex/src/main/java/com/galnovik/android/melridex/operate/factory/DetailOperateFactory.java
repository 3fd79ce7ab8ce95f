/*
 * Lazy singleton for the detail screen: getInstance creates the factory once, and each getter
 * builds its operate on first call with the current cxt and callback, then returns that same
 * object. setParams must run before the first getter, because a later setParams affects only
 * operates not yet built. destory drops everything, so the next screen starts over.
 */
package com.galnovik.android.melridex.operate.factory;

import android.content.Context;

import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.operate.DeleteOperate;
import com.galnovik.android.melridex.operate.DownloadFileOperate;
import com.galnovik.android.melridex.operate.LinkOperate;
import com.galnovik.android.melridex.operate.detail.ContinueDownloadOperate;
import com.galnovik.android.melridex.operate.detail.LocalOpenOperate;
import com.galnovik.android.melridex.operate.detail.SetWallpaperOperate;
import com.galnovik.android.melridex.operate.detail.ViewArtworkOperate;

/**
 * Holder of the operates of the file detail screen, created once each on first request with the
 * cxt and callback set at that moment.
 */
public class DetailOperateFactory {
    static DetailOperateFactory factory;
    protected Context cxt;
    /**
     * Read only when an operate is built, so changing it does not reach operates that were already
     * given a value.
     */
    protected ListOperateCallback callback;

    ContinueDownloadOperate continueDownloadOperate;
    DeleteOperate deleteOperate;
    DownloadFileOperate downloadFileOperate;
    LinkOperate linkOperate;
    LocalOpenOperate localOpenOperate;
    SetWallpaperOperate setWallpaperOperate;
    ViewArtworkOperate viewArtworkOperate;

    public static DetailOperateFactory getInstance() {
        if (factory == null) {
            factory = new DetailOperateFactory();
        }
        return factory;
    }

    public void setParams(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    public ContinueDownloadOperate getContinueDownloadOperate() {
        if (continueDownloadOperate == null) {
            continueDownloadOperate = new ContinueDownloadOperate(cxt, callback);
        }
        return continueDownloadOperate;
    }

    public DeleteOperate getDeleteOperate() {
        if (deleteOperate == null) {
            deleteOperate = new DeleteOperate(cxt, callback);
        }
        return deleteOperate;
    }

    /**
     * ViewArtworkOperate and SetWallpaperOperate both fetch this one instance and set its action
     * before each download, so it serves both, with the last setAction in force.
     */
    public DownloadFileOperate getDownloadFileOperate() {
        if (downloadFileOperate == null) {
            downloadFileOperate = new DownloadFileOperate(cxt, callback);
        }
        return downloadFileOperate;
    }

    /**
     * The share popup is built once, when the operate is created.
     */
    public LinkOperate getLinkOperate() {
        if (linkOperate == null) {
            linkOperate = new LinkOperate(cxt, callback);
            // Runs inside the null check, so a cached LinkOperate is returned without rebuilding
            // its popup; after destory, a new operate gets a new popup.
            linkOperate.initSharePopup();
        }
        return linkOperate;
    }

    public LocalOpenOperate getLocalOpenOperate() {
        if (localOpenOperate == null) {
            localOpenOperate = new LocalOpenOperate(cxt, callback);
        }
        return localOpenOperate;
    }

    public SetWallpaperOperate getSetWallpaperOperate() {
        if (setWallpaperOperate == null) {
            setWallpaperOperate = new SetWallpaperOperate(cxt, callback);
        }
        return setWallpaperOperate;
    }

    public ViewArtworkOperate getViewArtworkOperate() {
        if (viewArtworkOperate == null) {
            viewArtworkOperate = new ViewArtworkOperate(cxt, callback);
        }
        return viewArtworkOperate;
    }

    /**
     * Clears the static field too, so the next getInstance returns a fresh factory whose cxt and
     * callback are null until setParams runs again; operates already handed out are not touched.
     */
    public void destory() {
        continueDownloadOperate = null;
        deleteOperate = null;
        downloadFileOperate = null;
        linkOperate = null;
        localOpenOperate = null;
        setWallpaperOperate = null;
        viewArtworkOperate = null;
        factory = null;
    }
}
