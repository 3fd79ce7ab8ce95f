/*
 * Shows a full-size picture, fetching it first when needed. viewArtwork resolves the local path
 * and goes straight to onLocalFile if the file exists. Otherwise it shows the callback's
 * wait-progress dialog and starts the factory's shared DownloadFileOperate on a one-item list.
 * onResponse forwards each reply to that operate and, on success, records where the file landed
 * and calls onLocalFile. Subclasses change only downloadAction and onLocalFile.
 */
package com.galnovik.android.melridex.operate.detail;

import android.content.Context;
import android.os.Bundle;

import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.WaitProgressOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.operate.factory.DetailOperateFactory;
import com.galnovik.android.melridex.util.LocalApplicationUtil;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * "View original": downloads the full picture (through the detail factory's DownloadFileOperate,
 * id 40) unless it is already on the device, then opens it in the image viewer. The callback must
 * also be a WaitProgressOperateCallback.
 */
public class ViewArtworkOperate extends AbstractListOperate {

    /**
     * Set by viewArtwork and read in onResponse, so if a second call comes before the first reply,
     * that reply updates the newer Details.
     */
    Details details;

    public ViewArtworkOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    protected int downloadAction() {
        return 40;
    }

    public void viewArtwork(Details details) {
        this.details = details;
        File file = new File(localPath(details));
        if (file.exists()) {
            onLocalFile(file.getAbsolutePath());
            return;
        }
        List<Details> list = new ArrayList<Details>();
        list.add(details);
        ((WaitProgressOperateCallback) callback).getWaitProgressDialog().show();
        // The download operate is shared through the factory, so its action is set again on every
        // call; the last setAction before startDownLoad decides the action.
        DetailOperateFactory.getInstance().getDownloadFileOperate().setAction(downloadAction());
        DetailOperateFactory.getInstance().getDownloadFileOperate().startDownLoad(list);
    }

    protected void onLocalFile(String path) {
        LocalApplicationUtil.imageView(cxt, path);
    }

    private String localPath(Details d) {
        // Prefers an objectPath that exists. Otherwise it joins the user SD path and the item's
        // path by plain concatenation, with no separator added.
        if (d.getObjectPath() != null && new File(d.getObjectPath()).exists()) {
            return d.getObjectPath();
        }
        return MelridexContext.mSystemInfo.getUserSdPath() + d.getPath();
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String content, Object result,
        MelridexServerException e) {
        DetailOperateFactory.getInstance().getDownloadFileOperate()
            .onResponse(id, extras, success, content, result, e);
        // a failure is reported by the DownloadFileOperate
        if (success) {
            details.setObjectPath(MelridexContext.mSystemInfo.getUserSdPath() + details.getPath());
            onLocalFile(details.getObjectPath());
        }
    }

}
