/*
 * Downloads queued files one at a time and broadcasts start, per-file end and queue-end intents
 * that carry the action code. startDownLoad queues entries keyed by path in RunningList's download
 * map; startMultiFileDownload starts only the head entry, restoring saved progress under an MD5 of
 * its path and posting a DownloadRunnable 100 ms later. onResponse leads to endDownload, which
 * dequeues the entry. On success a DownloadRunner runs two seconds later, records local path and
 * media info, then starts the next entry; on failure updateFalse resets the entry and does the
 * same. When the queue is empty the end broadcast is sent and, optionally, a success toast shown.
 */
package com.galnovik.android.melridex.operate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.listener.DownProListener;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.runnables.DownloadRunnable;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class DownloadFileOperate extends AbstractListOperate {

    /**
     * When true, a success toast is shown once the queue is empty.
     */
    private boolean      needTipSuccess = true;
    /**
     * Sent as the "action" extra of every broadcast and used as the runnable's id and the progress
     * listener's argument; setAction replaces it, affecting every later broadcast.
     */
    Integer              action         = 13;
    /**
     * A single Intent is reused for all broadcasts; each send overwrites its action and its "path"
     * and "action" extras.
     */
    private Intent       intent;

    /**
     * As elsewhere, the context is cast to the callback and later to OperationListener, so it must
     * implement both.
     */
    public DownloadFileOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = (ListOperateCallback) cxt;
        intent = new Intent();
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String indexKey, Object inDetail, MelridexServerException err) {
        endDownload(extras, success, err, inDetail);
    }

    /**
     * Adds an SD card check to the working and network checks; any failure blocks starting or
     * resuming.
     */
    public boolean check() {
        if (!hasWorking()) {
            return false;
        }
        if (Utils.hasNoNet(cxt)) {
            return false;
        }

        if (Utils.hasNoSdcard(cxt)) {
            return false;
        }
        return true;
    }

    /**
     * Returns without queuing anything when check fails or the list is empty.
     */
    public void startDownLoad(final List<Details> detailsList) {
        if ((!check()) || detailsList.size() == 0) {
            return;
        }
        setDownloadList(detailsList);
        startMultiFileDownload();
    }

    /**
     * Resumes whatever is already queued without adding entries.
     */
    public void startDownLoad() {
        if (!check()) {
            return;
        }
        startMultiFileDownload();
    }

    /**
     * Only entries with file type 0 are queued, with status and old status -2; others are skipped,
     * and a repeated path replaces the earlier entry.
     */
    private void setDownloadList(final List<Details> detailsList) {
        LinkedHashMap<String, Details> downloads = RunningList.getInstance().getMultiDownloadList();
        for (Details detail : detailsList) {
            if (0L == detail.getFileType()) {
                detail.setStatus(-2);
                detail.setOldStatus(-2);
                downloads.put(detail.getPath(), detail);
            }
        }
    }

    /**
     * Looks only at the head of the queue; an empty queue sends the end broadcast with path "/".
     */
    private void startMultiFileDownload() {
        LinkedHashMap<String, Details> downLoads = RunningList.getInstance().getMultiDownloadList();
        Iterator<Details> it = downLoads.values().iterator();
        if (!it.hasNext()) {
            intent.setAction("com.galnovik.android.downloadend");
            intent.putExtra("path", "/");
            intent.putExtra("action", action);
            getmApplication().sendBroadcast(intent);
            MLog.d(getClass().getSimpleName(), "## download multi action end success. ");

            if (needTipSuccess) {
                Utils.MessageBox(cxt, cxt.getResources().getString(R.string.download_success));
            }

        } else {
            Iterator<String> iter = downLoads.keySet().iterator();
            Details mDetail = downLoads.get(iter.next());
            if (mDetail == null) {
                MLog.e(getClass().getSimpleName(), "## download multi action   error !!! ");
                return;
            }
            // A head entry that is already running is left alone, so repeated calls never start a
            // second concurrent download of it; an entry too large for the free space also stays
            // queued without starting.
            boolean need = true;
            if (mDetail.isRunning()) {
                need = false;
            }
            if (!Utils.hasNoSdcard(cxt, mDetail.getSize()) && need) {
                mDetail.setRunning(true);

                intent.setAction("com.galnovik.android.downloading");
                intent.putExtra("path", mDetail.getPath());
                intent.putExtra("action", action);
                getmApplication().sendBroadcast(intent);

                startDownloadHanding(mDetail);
            }
        }
    }

    /**
     * The MD5 of the path is stored in msg and used as the key for saved progress, which
     * endDownload removes on success. A size of 0 or less skips the division and sets progress 0.
     */
    protected void startDownloadHanding(Details inDetail) {
        String md5 = Utils.getMd5(inDetail.getPath());
        inDetail.setMsg(md5);
        long value = getmApplication().getProValue(md5);
        inDetail.setProValue(value);
        if (inDetail.getSize() > 0) {
            inDetail.setProgress((int) (value / inDetail.getSize()));
        } else {
            inDetail.setProgress(0);
        }

        ActionDB.updateDetail(cxt, inDetail, 0);
        doDownload(inDetail);
    }

    /**
     * Sets the inherited extras and curAction, and turns system download notifications off until
     * DownloadRunner turns them back on.
     */
    private void doDownload(Details inDetail) {
        extras = new Bundle();
        extras.putSerializable("detail", inDetail);
        curAction = 13;

        MelridexContext.mSystemNotify.setNotifyDownload(false);

        final DownloadRunnable uRunnable = new DownloadRunnable(extras, (OperationListener) cxt);
        uRunnable.setId(action);
        uRunnable.setCallBack(new DownProListener(action, inDetail));
        getmHandler().postDelayed(new Runnable() {

            @Override
            public void run() {
                getmApplication().request(uRunnable);
                notifyView();
            }
        }, 100L);
    }

    /**
     * The entry is dequeued by path before the result is checked, so a failed download is not
     * retried by the next startMultiFileDownload call.
     */
    protected void endDownload(Bundle extras, boolean success, MelridexServerException err, Object inDetail) {
        Details detail = (Details) extras.getSerializable("detail");
        LinkedHashMap<String, Details> downLoads = RunningList.getInstance().getMultiDownloadList();
        downLoads.remove(detail.getPath());
        detail.setRunning(false);

        intent.setAction("com.galnovik.android.downloaded");
        intent.putExtra("path", detail.getPath());
        intent.putExtra("action", action);
        getmApplication().sendBroadcast(intent);

        if (success) {
            getmApplication().removeProValue(detail.getMsg());
            Utils.mediaStoreFileScan(cxt, new File(MelridexContext.mSystemInfo.getUserSdPath() + detail.getPath()));
            // Media info and the database record are updated two seconds later on the callback's
            // handler, and that runner also starts the next download.
            callback.getmHandler().postDelayed(new DownloadRunner(detail), 2000);

        } else {
            // updateFalse persists the reset and continues with the next queued entry, so one
            // failure does not stop the rest.
            httpFalse(err);
            updateFalse(detail);
        }
    }

    /**
     * 下载失败是修改status和oldStatus
     * 
     * @param detail
     */
    protected void updateFalse(Details detail) {
        detail.setClick(false);
        detail.setSuccess(false);
        detail.setObjectPath(null);
        detail.setRunning(false);
        detail.setStatus(1);
        detail.setOldStatus(1);
        detail.setProgress(0);
        ActionDB.updateDetail(cxt, detail, 0);

        startMultiFileDownload();// 处理下一条
    }

    /**
     * isPath chooses between the local object path and the remote path for the thumbnail lookup;
     * lookup exceptions are swallowed, and a missing thumbnail falls back to the remote path.
     */
    private void getMediaInfo(Details detail, boolean isPath) {
        detail.setSuccess(true);
        String path;
        if (isPath) {
            path = detail.getObjectPath();
        } else {
            path = detail.getPath();
        }
        try {
            HashMap<String, String> reHash = ActionDB.getThumbnail(cxt, path, detail.getIcon());
            if (reHash.containsKey("thumbnail")) {
                detail.setThumbnail(reHash.get("thumbnail"));
            }
            if (reHash.containsKey("latitude")) {
                detail.setLatitude(reHash.get("latitude"));
            }
            if (reHash.containsKey("longitude")) {
                detail.setLongitude(reHash.get("longitude"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (detail.getThumbnail() == null) {
            detail.setThumbnail(detail.getPath());
        }
    }

    /**
     * Marks the entry as finished with status 1, sets its object path to the user SD path plus the
     * remote path, and writes it to ActionDB with flag 1 only when its parent ID is not -1. It
     * then re-enables notifications and advances the queue.
     */
    public class DownloadRunner implements Runnable {
        Details mDetail;

        public DownloadRunner(Details inDetail) {
            mDetail = inDetail;
        }

        @Override
        public void run() {
            getMediaInfo(mDetail, true);
            mDetail.setClick(false);
            mDetail.setSuccess(true);
            mDetail.setStatus(1);
            mDetail.setOldStatus(1);
            mDetail.setProgress(0);
            mDetail.setObjectPath(MelridexContext.mSystemInfo.getUserSdPath() + mDetail.getPath());
            if (mDetail.getParentID() != -1) {
                if (!ActionDB.updateDetail(cxt, mDetail, 1)) {
                    Log.e(getClass().getSimpleName() + Utils.getFile() + " Line: " + Utils.getLine(), "db_error: " + mDetail.toString());
                }
            }

            notifyView();
            MelridexContext.mSystemNotify.setNotifyDownload(true);
            MelridexContext.mSystemNotify.setNotifySystem(true);

            startMultiFileDownload();// 处理下一条
        }
    }

    public void setAction(Integer action) {
        this.action = action;
    }

    public boolean isNeedTipSuccess() {
        return needTipSuccess;
    }

    public void setNeedTipSuccess(boolean needTipSuccess) {
        this.needTipSuccess = needTipSuccess;
    }
}
