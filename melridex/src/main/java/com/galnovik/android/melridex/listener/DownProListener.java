/*
 * Progress listener for one download: onProgress turns byte counts into a percent and a saved
 * offset on the Details, while onMessage sets explicit percents up to 100. onProgress broadcasts
 * only when the percent rises, and status values on the Details switch the listener between run,
 * wait and stop.
 */
package com.galnovik.android.melridex.listener;

import android.content.Intent;

import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.Details;
import com.melridex.client.ProgressListener;

/**
 * 下载进度: keeps the percent and speed on the Details and broadcasts
 * "com.galnovik.android.downloading" with extras path, action and detail.
 */
public class DownProListener extends ProgressListener {

    private Integer action;
    private Details download;

    /** where this run starts in the file (the kept progress of a broken download); the SDK counts from here */
    private long start;

    public DownProListener(Integer action, Details detail) {
        super();
        this.action = action;
        this.download = detail;
        // A null Details starts at 0 and makes every callback return at once.
        this.start = detail == null ? 0 : detail.getProValue();
        setStatus(ProType.RUN);
    }

    /** progress in percent (1 started, 100 done); message is not shown */
    public void onMessage(int progress, String message) {
        if (download == null) {
            return;
        }
        download.setRunning(true);
        // Progress never moves backwards, but the broadcast goes out on every call.
        if (download.getProgress() < progress) {
            download.setProgress(progress);
        }
        sendProgress();
    }

    @Override
    public void onProgress(long delta, long transferred, long total) {
        if (download == null) {
            return;
        }
        // Bytes in the file so far are kept (under the path's md5, as DownloadFileOperate reads
        // them) before the stop and wait checks, so a broken download continues from there.
        long done = start + transferred;
        // With 4000 bytes kept and 1000 transferred in this run, done is 5000.
        download.setProValue(done);
        if (MelridexContext.application != null && download.getMsg() != null) {
            MelridexContext.application.setProValue(download.getMsg(), done);
        }
        // Status 7 stops and 6 pauses the transfer, as for uploads.
        if (download.getStatus() == 7) {
            setStatus(ProType.STOP);
            return;
        } else if (download.getStatus() == 6) {
            setStatus(ProType.WAIT);
            return;
        }
        setStatus(ProType.RUN);
        // A known size wins; otherwise it is start plus this run's total, since total counts only
        // this run.
        long size = download.getSize() > 0 ? download.getSize() : start + total;
        if (size <= 0) {
            return;
        }
        // Integer division, so deltas under 512 bytes give speed 0.
        download.setProSpeed(Math.abs(delta / 512));
        // With size 10000 and done 5000, pro is 50.
        int pro = (int) (done * 100 / size);
        // 100 is left to onMessage, which is called once the file is in place.
        pro = pro > 99 ? 99 : pro;
        // Broadcasting only on a rise keeps it to one broadcast per percent point.
        if (pro > download.getProgress()) {
            download.setProgress(pro);
            sendProgress();
        }
    }

    private void sendProgress() {
        Intent intent = new Intent("com.galnovik.android.downloading");
        intent.putExtra("path", download.getPath());
        // A null action is sent as 13.
        intent.putExtra("action", action == null ? 13 : action.intValue());
        intent.putExtra("detail", download);
        if (MelridexContext.application != null) {
            MelridexContext.application.sendBroadcast(intent);
        }
    }
}
