/*
 * Lists one cloud folder for a move-destination screen. listMoveFile sends the folder through a
 * reused ListFileRunnable, and onResponse checks that the answer still belongs to the folder on
 * screen. A SetDataMoveTask then fills the adapter in the background and posts to the handler,
 * which closes the wait dialog and refreshes the view. currentDetails is the state that ties each
 * request to its answer.
 */
package com.galnovik.android.melridex.operate.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galnovik.android.melridex.activity.CloudMoveFileActivity;
import com.galnovik.android.melridex.adapter.CloudFileAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.runnables.ListFileRunnable;
import com.galnovik.android.melridex.task.files.SetDataMoveTask;
import com.galnovik.android.melridex.widget.WaitDialog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

/**
 * Lists the folders of a directory for the move-destination picker (ListFileRunnable, id 8, then
 * SetDataMoveTask). The context must be the CloudMoveFileActivity.
 */
@SuppressLint("HandlerLeak")
public class MoveListOperate extends AbstractListOperate {

    /**
     * Built on the first listing and afterwards only given new data, so every request goes out
     * through the same runnable object.
     */
    ListFileRunnable lRunnable;

    boolean canShowWait = true;

    WaitDialog waitDialog;

    Details currentDetails;

    /**
     * Receives the message from SetDataMoveTask once the adapter holds the new entries; only then
     * is the view refreshed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            waitDialog.dismiss();
            notifyView();
        }
    };

    public MoveListOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
        waitDialog = new WaitDialog(cxt);
    }

    /**
     * When canShowWait is false, this one listing runs without the wait dialog.
     */
    public void setCanShowWait(boolean canShowWait) {
        this.canShowWait = canShowWait;
    }

    public void listMoveFile(Details details) {
        if (canShowWait) {
            waitDialog.show();
        } else {
            // Skipping the dialog lasts for one listing only: the flag goes back to true, so the
            // next listing shows the dialog again.
            canShowWait = true;
        }
        // Set before the request goes out, so that onResponse can compare the answer's folder id
        // against it.
        currentDetails = details;
        Bundle bundle = new Bundle();
        bundle.putSerializable("detail", details);
        if (lRunnable == null) {
            lRunnable = new ListFileRunnable(bundle, getOperationListener());
        } else {
            lRunnable.setData(bundle);
        }
        MelridexContext.application.request(lRunnable);
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String content, Object result,
        MelridexServerException e) {
        Details inDetail = (Details) extras.getSerializable("detail");
        // Only the folder on screen is filled; answers for a folder already left are dropped.
        if (!success || result == null || inDetail.getID() != currentDetails.getID()) {
            waitDialog.dismiss();
            notifyView();
            if (!success) {
                httpFalse(e);
            }
            return;
        }
        CloudFileAdapter adapter = (CloudFileAdapter) getAdapter();
        // Notification is off while clearing, so the list does not redraw empty; the handler's
        // notifyView shows the result after the task has added the entries.
        adapter.setNotifyOnChange(false);
        adapter.clear();
        SetDataMoveTask task = new SetDataMoveTask((CloudMoveFileActivity) cxt, handler);
        // From API 11 the task runs on the parallel thread pool; older versions run it with plain
        // execute.
        if (MelridexContext.SDK_INT >= 11) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ((MelridexAPI.Entry) result).contents,
                inDetail.getID());
        } else {
            task.execute(((MelridexAPI.Entry) result).contents, inDetail.getID());
        }
    }

}
