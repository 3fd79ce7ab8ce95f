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

    public DownProListener(Integer action, Details detail) {
        super();
        this.action = action;
        this.download = detail;
        setStatus(ProType.RUN);
    }

    /** progress in percent (1 started, 100 done); message is not shown */
    public void onMessage(int progress, String message) {
        if (download == null) {
            return;
        }
        download.setRunning(true);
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
        // Status 7 stops and 6 pauses the transfer, as for uploads.
        if (download.getStatus() == 7) {
            setStatus(ProType.STOP);
            return;
        } else if (download.getStatus() == 6) {
            setStatus(ProType.WAIT);
            return;
        }
        setStatus(ProType.RUN);
        long size = total > 0 ? total : download.getSize();
        if (size <= 0) {
            return;
        }
        download.setProValue(transferred);
        download.setProSpeed(Math.abs(delta / 512));
        int pro = (int) (transferred * 100 / size);
        // 100 is left to onMessage, which is called once the file is in place.
        pro = pro > 99 ? 99 : pro;
        if (pro > download.getProgress()) {
            download.setProgress(pro);
            sendProgress();
        }
    }

    private void sendProgress() {
        Intent intent = new Intent("com.galnovik.android.downloading");
        intent.putExtra("path", download.getPath());
        intent.putExtra("action", action == null ? 13 : action.intValue());
        intent.putExtra("detail", download);
        if (MelridexContext.application != null) {
            MelridexContext.application.sendBroadcast(intent);
        }
    }
}
