/*
 * Walks the selected download rows. For each finished one it deletes the local file or folder and
 * updates its database rows. Every row is then removed from the screen's list, and the list
 * refreshes once at the end; an empty list only refreshes.
 */
package com.galnovik.android.melridex.operate.transfer;

import android.content.Context;

import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;

import java.io.File;
import java.util.List;

/**
 * Deletes rows of the download list. A downloaded file is removed from the device and its local
 * copy is cleared in the database. A running (status 7) or queued (-2) download only leaves the
 * list; its caller has already stopped or dequeued it.
 */
public class DownListDeleteOperate {

    Context cxt;

    ListOperateCallback callback;

    public DownListDeleteOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    public void delete(List<Details> list) {
        for (Details details : list) {
            if (details.getStatus() != 7 && details.getStatus() != -2) {
                String local = details.getObjectPath();
                if (local == null) {
                    // Without a stored local path, the file is looked for under the user's folder:
                    // user folder "/sdcard/m" plus cloud path "/docs/a.txt" gives
                    // "/sdcard/m/docs/a.txt".
                    local = MelridexContext.mSystemInfo.getUserSdPath() + details.getPath();
                }
                deleteFile(new File(local));
                // ActionDB hands these two on to EboxDB.updateDetail(path, objectPath, exist):
                // the row at the cloud path and the rows pointing at the local file lose their copy.
                ActionDB.updateDelDetail(cxt, details.getPath(), local, false);
            }
            callback.remove(details);
        }
        callback.refresh();
    }

    private void deleteFile(File file) {
        // Children are deleted first because File.delete fails on a directory that is not empty;
        // listFiles is null for a plain or missing file, which is then deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

}
