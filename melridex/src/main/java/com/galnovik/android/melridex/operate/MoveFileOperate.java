/*
 * Moves selected cloud files, one at a time, into a folder the user picks. startMoveSelect queues
 * each item in the shared multi-other map of RunningList under its path with action code 39, then
 * opens CloudMoveFileActivity. onActivityResult either clears the queued 39 entries on cancel or
 * starts the chain with the chosen path. startMultiFileMove takes one queued entry and doMoveFile
 * hands it to a MoveFileRunnable. onResponse then updates the list and local database and calls
 * startMultiFileMove again, so the queue drains in sequence until no action-39 entry remains.
 */
package com.galnovik.android.melridex.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.CloudMoveFileActivity;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.parent.OperateBase;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.runnables.MoveFileRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 移动文件操作类
 */
public class MoveFileOperate extends OperateBase {
    /**
     * When true, each moved item is removed from the displayed list after a successful move.
     */
    private boolean needRemoveDetail = true;

    public MoveFileOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = (ListOperateCallback) cxt;
    }

    /**
     * True only when hasWorking() holds and the device has a network connection.
     */
    public boolean check() {
        return hasWorking() && !Utils.hasNoNet(cxt);
    }

    public void startMoveSelect(List<Details> detailsList) {
        if (check()) {
            LinkedHashMap<String, Object[]> runningOther = RunningList.getInstance()
                    .getMultiOtherList();
            for (Details details : detailsList) {
                // Entries are keyed by path, so selecting the same path twice keeps a single
                // entry; entries with other action codes in the shared map are left untouched.
                runningOther.put(details.getPath(), new Object[] { 39, details });
            }
            Intent viewIntent = new Intent(cxt, CloudMoveFileActivity.class);
            getActivity().startActivityForResult(viewIntent, 2014);

            // Open items are closed whether or not the move starts.
            closeOpenedItems();
        } else {
            closeOpenedItems();
        }
    }

    // 根据用户选择的文件夹得到文件夹的path
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            LinkedHashMap<String, Object[]> runningOther = RunningList.getInstance()
                    .getMultiOtherList();
            // Keys are collected first and removed after the loop, since removing from the map
            // while iterating its key set would throw ConcurrentModificationException.
            Iterator<String> iter = runningOther.keySet().iterator();
            List<String> keys = new ArrayList<String>();
            while (iter.hasNext()) {
                String key = iter.next();
                int action = (Integer) runningOther.get(key)[0];
                if (action == 39) {
                    keys.add(key);
                }
            }
            for (String key : keys) {
                runningOther.remove(key);
            }
            return;
        }
        // The picked folder path comes from the "path" extra of the result.
        String toPath = data.getStringExtra("path");
        startMultiFileMove(toPath);
    }

    private void startMultiFileMove(String toPath) {
        LinkedHashMap<String, Object[]> runningOther = RunningList.getInstance()
                .getMultiOtherList();
        if (runningOther.values().iterator().hasNext()) {
            Details details = null;
            // Only the first action-39 entry is taken. The method returns right after removing it
            // from the map, so the loop never continues over the changed map.
            for (Map.Entry<String, Object[]> entry : runningOther.entrySet()) {
                Object[] obj = entry.getValue();
                int action = (Integer) obj[0];
                if (action == 39) {
                    details = (Details) obj[1];
                    runningOther.remove(details.getPath());
                    extras = new Bundle();
                    extras.putSerializable("detail", details);

                    doMoveFile(toPath);
                    return;
                }
            }
        }
    }

    private void doMoveFile(String toPath) {
        if (extras != null) {
            Details details = (Details) extras.get("detail");
            // Marked running until onResponse clears the flag.
            details.setRunning(true);
            Bundle bundle = new Bundle();
            bundle.putSerializable("detail", details);
            bundle.putString("toPath", toPath);
            if (runnable == null) {
                runnable = new MoveFileRunnable(bundle, (OperationListener) cxt);
            } else {
                ((MoveFileRunnable) runnable).setData(bundle);
            }
            callback.closeOpenedItems();
            callback.getmApplication().request(runnable);
        }
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String content, Object obj,
            MelridexServerException err) {
        // The target folder is read back from the response extras so the next queued file moves to
        // the same place.
        String toPath = extras.getString("toPath");
        if (success) {
            Details inDetail = (Details) obj;
            inDetail.setRunning(false);
            if (needRemoveDetail) {
                remove(inDetail);// 在列表中移除欲移动的单位文件
            }

            // Example: moving "a.txt" to "/" gives "/a.txt" with parent ID 0, while moving it to
            // "/docs" gives "/docs/a.txt" with the parent ID of the "/docs" record.
            String newPath = "/";
            // update db
            if ("/".equals(toPath)) {
                newPath += inDetail.getName();
                inDetail.setParentID(0);
            } else {
                newPath = toPath + File.separator + inDetail.getName();
                Details parentDetail = ActionDB.queryFileByPath(cxt, toPath);
                // 目标路径已经不存在的时候 parentDetail==null
                if (parentDetail == null) {
                    // The local record is deleted and the chain moves on to the next file,
                    // skipping the database update, view refresh and success message.
                    ActionDB.delToDetails(cxt, inDetail);
                    startMultiFileMove(toPath);
                    return;
                } else {
                    inDetail.setParentID(parentDetail.getID());
                }
            }

            if (!ActionDB.moveDetails(cxt, inDetail, newPath)) {
                Log.e(getClass().getSimpleName() + Utils.getFile() + " Line: " + Utils.getLine(),
                        "db_error: " + inDetail.toString());
            }
            notifyView();
            Utils.MessageBox(cxt, cxt.getResources().getString(R.string.move_success));
        } else {
            Utils.MessageBox(cxt, cxt.getResources().getString(R.string.net_error_1));
        }

        // Runs after success and failure alike, so a single failed move does not stop the rest of
        // the queue.
        startMultiFileMove(toPath);

    }

    public boolean isNeedRemoveDetail() {
        return needRemoveDetail;
    }

    public void setNeedRemoveDetail(boolean needRemoveDetail) {
        this.needRemoveDetail = needRemoveDetail;
    }
}
