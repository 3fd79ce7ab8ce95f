/*
 * Deletes one or more remote entries after a confirmation dialog, then sends them to the server
 * one at a time. Confirming queues every selected entry in the shared RunningList "other" map,
 * tagged with code 16. doAction then takes the first tagged entry and doDelete submits it through
 * a reused DelRunnable. onResponse applies the result to the local list, database and view, then
 * calls doAction again, so the queue drains serially through the inherited extras and runnable
 * fields.
 */
package com.galnovik.android.melridex.operate;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.runnables.DelRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.AlterPopupDialog;
import com.melridex.client.exception.MelridexServerException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 删除文件
 * 
 */
public class DeleteOperate extends AbstractListOperate implements View.OnClickListener {

    /**
     * The context is cast and stored as the callback, so it must implement ListOperateCallback;
     * doDelete also casts it to OperationListener.
     */
    public DeleteOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = (ListOperateCallback) cxt;
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String indexKey, Object inDetail, MelridexServerException err) {

        if (success) {
            Details detail = (Details) inDetail;
            detail.setRunning(false);
            LocalNavigation.getInstance().getDeleteList().add(detail);
            remove(detail);
            // Entries with parent ID -1 leave the list and view but are never deleted from
            // ActionDB.
            if (detail.getParentID() != -1) {
                if (!ActionDB.delToDetails(cxt, detail)) {
                    Log.e(getClass().getSimpleName() + Utils.getFile() + " Line: " + Utils.getLine(), "db_error: " + detail.toString());
                }

            }
            notifyView();
        } else {
            Utils.MessageBox(cxt, cxt.getResources().getString(R.string.del_false));
        }
        // Called on success and on failure, so one failed delete does not stall the rest; once no
        // code-16 entry remains it does nothing.
        doAction();
    }

    /**
     * An empty list returns without showing a dialog; exactly one entry gets the single-item
     * dialog and two or more get the batch dialog.
     */
    public void startFileDelete(final List<Details> detailsList) {
        int deleteNum = detailsList.size();
        if (deleteNum == 0) {
            return;
        }
        if (deleteNum == 1) {
            deleteSingleFile(detailsList);
        } else {
            startMultiFileDelete(detailsList);
        }
    }

    /**
     * Entries are keyed by path, so a duplicate path overwrites the earlier entry; LinkedHashMap
     * keeps insertion order, so deletes run in selection order. If check fails nothing is queued
     * and the opened items are closed instead.
     */
    private void cacheList(List<Details> detailsList) {
        if (check()) {
            LinkedHashMap<String, Object[]> runnings = RunningList.getInstance().getMultiOtherList();
            for (Details detail : detailsList) {
                // 16 marks a queued delete action
                runnings.put(detail.getPath(), new Object[] { 16, detail });
            }
            doAction();
        } else {
            closeOpenedItems();
        }
    }

    /**
     * False when hasWorking reports false or the device has no network; either one blocks queuing.
     */
    public boolean check() {
        if (!hasWorking())
            return false;

        if (Utils.hasNoNet(cxt)) {
            return false;
        }
        return true;
    }

    private void deleteSingleFile(final List<Details> detailsList) {

        Details detail = detailsList.get(0);
        final AlterPopupDialog popupDialog = new AlterPopupDialog(cxt, "确认删除", "确认要执行删除操作吗？");
        popupDialog.show();
        View confirm = popupDialog.findViewById(R.id.lw_btn_ok);
        View cancel = popupDialog.findViewById(R.id.lw_btn_quit);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cacheList(detailsList);
                popupDialog.hide();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupDialog.hide();
                // Cancel here also closes opened items, while the batch dialog's cancel only hides
                // the dialog.
                closeOpenedItems();
            }
        });
    }

    private void startMultiFileDelete(final List<Details> detailsList) {

        final AlterPopupDialog popupDialog = new AlterPopupDialog(cxt, "批量删除", "确认要执行删除操作吗？");
        popupDialog.show();
        View confirm = popupDialog.findViewById(R.id.lw_btn_ok);
        View cancel = popupDialog.findViewById(R.id.lw_btn_quit);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cacheList(detailsList);
                popupDialog.hide();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popupDialog.hide();
            }
        });
    }

    /**
     * Scans entries in insertion order and skips those not tagged 16, since the map is shared with
     * other action types. The entry is removed before sending so the next doAction call cannot
     * resend it, and the method returns right after removal so the iterator is never advanced past
     * the change.
     */
    private void doAction() {
        LinkedHashMap<String, Object[]> runnings = RunningList.getInstance().getMultiOtherList();
        Iterator<Object[]> it = runnings.values().iterator();
        if (it.hasNext()) {
            Iterator<Map.Entry<String, Object[]>> iter = runnings.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Object[]> entry = iter.next();
                Object[] objs = entry.getValue();
                if ((Integer) objs[0] == 16) {
                    Details detail = (Details) objs[1];
                    runnings.remove(detail.getPath());
                    extras = new Bundle();
                    extras.putSerializable("detail", detail);
                    doDelete();
                    return;
                }
            }
        }
    }

    /**
     * Does nothing until doAction has set extras. The detail is marked running here and cleared in
     * onResponse; after the first call the same DelRunnable is reused by handing it a new bundle
     * through setData.
     */
    public void doDelete() {
        if (extras == null)
            return;

        Details detail = (Details) extras.get("detail");
        detail.setRunning(true);
        Bundle b = new Bundle();
        b.putSerializable("detail", detail);
        if (runnable == null) {
            runnable = new DelRunnable(b, (OperationListener) cxt);
        } else {
            ((DelRunnable) runnable).setData(b);
        }
        callback.closeOpenedItems();
        callback.getmApplication().request(runnable);
    }

    @Override
    public void onClick(View arg0) {
    }

}
