/*
 * Follows the upload of one Details record. Each byte-count callback updates the record's value,
 * percentage and speed, and sets this listener's ProType status from the global
 * MelridexContext.uploadStop flag and the record's own status code. After each update that makes
 * progress, it broadcasts a "com.galnovik.android.uploading" intent carrying the path and the
 * record. If setNotify(true) was called, it also posts a notification that counts the entries in
 * RunningList's multi-upload map. onMessage and onResume push values in directly and broadcast the
 * same intent.
 */
package com.galnovik.android.melridex.listener;

import android.content.Context;
import android.content.Intent;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.NotificationUtils;
import com.galnovik.android.melridex.util.StringUtils;
import com.melridex.client.ProgressListener;

import java.util.LinkedHashMap;

/**
 * 上传进度
 * 
 */
public class UpProListener extends ProgressListener {

    private Context cxt = null;
    private Details upload = null;;
    private MyApplication mApplication = null;
    /**
     * Off by default, so no notification is posted until setNotify(true).
     */
    private boolean isNotify = false;

    /**
     * A new listener starts in RUN. The application instance comes from MelridexContext, not from
     * cxt.
     */
    public UpProListener(Context cxt, Details detail) {
        super();
        this.cxt = cxt;
        upload = detail;
        mApplication = MelridexContext.application;
        setStatus(ProType.RUN);
    }

    /**
     * Returns false only when no Details was given. Otherwise it marks the record as running, so
     * each check also sets that flag as a side effect.
     */
    private boolean initPro() {
        boolean is = true;

        if (upload == null) {
            is = false;
        } else {
            upload.setRunning(true);
        }

        return is;
    }

    public void setProValue(long value) {
        upload.setProValue(value);
    }

    /**
     * Stores the value, hands the description to the application under the record's msg key, then
     * broadcasts without changing the percentage.
     */
    public void onResume(long value, String des) {
        upload.setProValue(value);
        mApplication.setProValue(upload.getMsg(), des);

        Intent mIntent = new Intent("com.galnovik.android.uploading");
        mIntent.putExtra("path", upload.getPath());
        mIntent.putExtra("detail", upload);
        mApplication.sendBroadcast(mIntent);
    }

    /**
     * Progress only moves forward. If the stored value is 40 and value is 30, it stays at 40. The
     * broadcast is sent either way.
     */
    public void onMessage(int value, String msg) {
        if (initPro()) {
            if (upload.getProgress() < value) {
                upload.setProgress(value);
            }

            Intent mIntent = new Intent("com.galnovik.android.uploading");
            mIntent.putExtra("path", upload.getPath());
            mIntent.putExtra("detail", upload);
            mApplication.sendBroadcast(mIntent);
        }
    }

    @Override
    public void onProgress(long totalSize, long bytesWritten, long totalFileSize) {
        // A size of 0 returns here, before the percentage below would divide by zero.
        if (upload.getSize() == 0) {
            return;
        }
        upload.setProValue(bytesWritten);

        // Example: 512000 bytes written of 1024000 gives 512000*100/1024000 = 50.
        int pro = (int) (upload.getProValue() * 100 / upload.getSize());
        // Speed is the first argument divided by 512, made non-negative.
        long speed = totalSize / 512;
        speed = Math.abs(speed);

        MLog.d(getClass().getSimpleName(), "## speed : " + speed + " pro : " + bytesWritten + " total : " + totalFileSize
                + " == upload path " + upload.getPath() + " progress " + pro);

        // The checks run in order. The global stop flag wins and also clears running. Then status
        // code 7 gives STOP and 6 gives WAIT. In all three cases the method returns before any
        // progress is recorded or broadcast.
        if (MelridexContext.uploadStop) {
            upload.setRunning(false);
            setStatus(ProType.STOP);
            return;
        } else if (upload.getStatus() == 7) {
            MLog.d(getClass().getSimpleName(), "## upload stop ");
            setStatus(ProType.STOP);
            return;
        } else if (upload.getStatus() == 6) {
            MLog.d(getClass().getSimpleName(), "## upload wait ");
            setStatus(ProType.WAIT);
            return;
        } else {
            setStatus(ProType.RUN);
        }

        // Skips the update unless the new percentage is above the stored one. With 50 stored, a
        // computed 50 does nothing.
        if (!initPro() || pro == -1 || upload.getProgress() >= pro) {
            return;
        }

        // Only uploads no larger than the configured block size also push their byte count to the
        // application.
        if (upload.getSize() <= MelridexContext.mSystemInfo.getBlockSize()) {
            mApplication.setProValue(upload.getMsg(), bytesWritten);
        }
        // Capped at 95, so a computed 98 is stored as 95. Later values of 96 to 100 still pass the
        // check above against 95, so broadcasts continue.
        upload.setProgress(pro > 95 ? 95 : pro);
        upload.setProSpeed(speed);

        if (isNotify()) {
            notifyUploadIng(upload);
        }

        Intent mIntent = new Intent("com.galnovik.android.uploading");
        mIntent.putExtra("path", upload.getPath());
        mIntent.putExtra("detail", upload);
        mApplication.sendBroadcast(mIntent);

    }

    /**
     * Bytes done are derived from the percentage, not from the byte count. Size 2000 at progress
     * 50 shows 1000 of 2000.
     */
    public void notifyUploadIng(Details detail) {
        LinkedHashMap<String, Details> hashMap = RunningList.getInstance().getMultiUploadList();

        String allSize = StringUtils.getSize(detail.getSize(), 2, 2);
        String ingSize = StringUtils.getSize(detail.getSize() * detail.getProgress() / 100, 2, 2);

        StringBuilder sb = new StringBuilder();
        sb.append(ingSize).append("/").append(allSize);
        // allSize is reused to hold the "done/total" text shown in the notification.
        allSize = sb.toString();

        NotificationUtils.notifyUpload(MelridexContext.cxt, R.drawable.app_icon,
                "还需要上传" + hashMap.size() + "个", "正在上传:" + detail.getName(), allSize);
    }

    public boolean isNotify() {
        return isNotify;
    }

    public void setNotify(boolean isNotify) {
        this.isNotify = isNotify;
    }

}
