/*
 * Reads the stored auto-backup video count in the background and posts it to a Handler.
 * doInBackground passes the backupVideoCount view id and the count text to update. update builds a
 * Message with what 1 and a two-element String array holding the id as decimal text, then the
 * count text.
 */
package com.galnovik.android.melridex.task.entry;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.util.BackupUtils;

public class EntryCountTask extends AsyncTask<Void, Integer, Void> {

    Context cxt;
    Handler mHandler;

    public EntryCountTask(Context cxt, Handler mHandler) {
        this.cxt = cxt;
        this.mHandler = mHandler;
    }

    @Override
    protected Void doInBackground(Void... params) {
        update(R.id.backupVideoCount, BackupUtils.getBackupMetaKeyCount(cxt, MelridexConst.AUTO_BACKUP_VIDEO_COUNT));
        return null;
    }

    public void update(int resoure, String text) {
        String[] data = { String.valueOf(resoure), text };
        Message message = mHandler.obtainMessage(1,
                data);
        mHandler.sendMessage(message);
    }

}
