/*
 * Walks the selected upload rows and drops the backup record of each one that is neither running
 * nor queued. Every row is removed from the screen's list, and the list refreshes once at the end.
 */
package com.galnovik.android.melridex.operate.transfer;

import android.content.Context;

import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;

import java.util.List;

/**
 * Deletes rows of the upload list. A finished upload loses its backup record; the uploaded file
 * itself stays. A running (status 7) or queued (-1) upload only leaves the list; its caller has
 * already stopped or dequeued it.
 */
public class UploadListDeleteOperate {

    Context cxt;

    ListOperateCallback callback;

    public UploadListDeleteOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    public void delete(List<Details> list) {
        for (Details details : list) {
            if (details.getStatus() != 7 && details.getStatus() != -1) {
                ActionDB.delBackUpInfo(cxt, details);
            }
            // Every row leaves the list whatever its status; only the database step depends on the
            // status.
            callback.remove(details);
        }
        callback.refresh();
    }

}
