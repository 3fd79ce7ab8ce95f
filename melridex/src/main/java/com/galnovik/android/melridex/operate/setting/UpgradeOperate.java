/*
 * Checks the server for a newer app version, asks the user to download it, and saves the APK to
 * the SD card with progress shown as a notification before starting its installation. Control runs
 * from checkUpgrade, through the UpGradeRunnable reply in onResponse, to checkEnd and then
 * showDialog. From there DownloadUpGradeTask runs, and its progress and result reach
 * downUpGradeing and downUpGradeEnd. The flags checkVersionIng and downIng keep a new check from
 * starting while a check or download is under way. The field ver starts as the bundled version
 * string, is replaced by the server's version once a newer one is found, and names the APK file.
 */
package com.galnovik.android.melridex.operate.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.CloudSettingActivity;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.MelridexDownload;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.BaseOperate;
import com.galnovik.android.melridex.runnables.upgrade.UpGradeRunnable;
import com.galnovik.android.melridex.util.CallOtherOpeanFile;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.NotificationUtils;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.AlterPopupDialog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;

public class UpgradeOperate {

    Context cxt;
    BaseOperate callback;
    
    /**
     * The context must implement BaseOperate and OperationListener, since it is cast to both.
     */
    public UpgradeOperate(Context cxt) {
        this.cxt = cxt;
        this.callback = (BaseOperate)cxt;
        ver = cxt.getString(R.string.version);
        
    }
    
    String ver;
    private String apkUrl;
    private String hash;
    private String upgradeInfo;

    private boolean checkVersionIng = false;
    private boolean downIng = false;

    /**
     * Returns silently with no network or while a check or download is running. checkVersionIng is
     * set before the request and cleared in onResponse after checkEnd has run.
     */
    public void checkUpgrade() {
        if (Utils.hasNoNet(cxt)) {
            return;
        }

        if (!downIng && !checkVersionIng) {
            checkVersionIng = true;
            MLog.d(getClass().getSimpleName(), "## nofiy upgrading to service ");
            MelridexContext.application.request(new UpGradeRunnable(
                    new Bundle(), (OperationListener)cxt));
        }
    }

    public void onResponse(int id, Bundle param, boolean isSucc, String msg,
            Object obj, MelridexServerException e) {
        checkEnd(isSucc, obj);
        checkVersionIng = false;
    }

    /**
     * Any exception while reading the reply, including a null result, is caught and leaves action
     * at -1. That shows the same no-update message as a failed request. The download fields are
     * stored only when Utils.checkVersion returns true for the installed version and the server's
     * currentVer. Even then, the dialog is offered only if an SD card is present.
     */
    private void checkEnd(boolean isSucc, Object obj) {
        if (!isSucc) {
            Utils.MessageBox(cxt,
                    Utils.replace(cxt.getString(R.string.upgrade_info_end), ver));
        } else {
            int action = -1;
            MelridexAPI.UpGrade up = (MelridexAPI.UpGrade) obj;
            try {
                if (up.currentVer != null) {
                    if (Utils.checkVersion(MelridexContext.mSystemInfo.getVersion(),
                            up.currentVer)) {
                        ver = up.currentVer;
                        upgradeInfo = up.infoCn;
                        hash = up.hash;
                        apkUrl = up.path;
                        action = 2;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (action == 2) {
                if (!MelridexContext.mSystemInfo.hasSdcard()) {
                    Utils.MessageBox(cxt, Utils.replace(
                            cxt.getString(R.string.upgrade_nosdcard), ver));
                } else {
                    showDialog(action);
                }
            } else {
                Utils.MessageBox(cxt,
                        Utils.replace(cxt.getString(R.string.upgrade_info_end), ver));
            }
        }
    }

    private void showDialog(int action) {
        final AlterPopupDialog popupDialog = new AlterPopupDialog(cxt,
                cxt.getString(R.string.upgrade_tip), Utils.replace(
                        cxt.getString(R.string.upgrade_description), ver));
        popupDialog.show();

        Button ok = (Button) popupDialog.findViewById(R.id.lw_btn_ok);
        ok.setText(R.string.upgrade_down);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The file name is built from ver, so a server version "2.1" gives
                // android-2.1.apk. If that file already exists, the download is skipped and
                // installation starts directly.
                File f = new File(MelridexContext.mSystemInfo.getSdPath(), "android-"
                        + ver + ".apk");
                if (f.exists()) {
                    downUpGradeEnd(true);
                } else {
                    downIng = true;
                    new DownloadUpGradeTask().execute();
                }
                popupDialog.dismiss();
            }
        });
    }
    
    /**
     * Inside this task, downIng names the Integer progress code 1, not the outer boolean flag.
     * Progress is published as (1, offset, total) while downloading and as (2, 0) or (2, 1) for
     * failure or success. onProgressUpdate runs on the UI thread, where it calls downUpGradeing or
     * downUpGradeEnd.
     */
    private class DownloadUpGradeTask extends AsyncTask<Void, Integer, Void> {

        String message;

        public Integer downIng = 1;
        public Integer downEndFail = 2;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values[0] == downEndFail) {
                if (values[1] == 0) {
                    downUpGradeEnd(false);
                } else {
                    downUpGradeEnd(true);
                }
            } else if (values[0] == downIng) {
                downUpGradeing(values[1], values[2], message);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            File f = new File(MelridexContext.mSystemInfo.getSdPath(), "android-"
                    + ver + ".apk");
            new MelridexDownload(cxt, apkUrl, f) {

                @Override
                public void reSuccess(boolean _success) {
                    if (_success == false) {
                        publishProgress(downEndFail, 0);
                    } else {
                        publishProgress(downEndFail, 1);
                    }
                }

                @Override
                public void reProgress(int offset, int total, String msg) {
                	// message is written here and read in onProgressUpdate, so each progress
                	// update shows the latest message.
                	message = msg;
                    publishProgress(downIng, offset, total);
                }
            };
            return null;
        }
    }
    
    private void downUpGradeing(int programs, int file, String message) {
        if (message != null) {
            notifyUploadIng(message + "");
        }

        String prog = Utils.getSize(programs);
        String f = Utils.getSize(file);

        // Percent done uses integer division, so 512 bytes of 2048 gives 25. The optional message
        // is posted first, then this size line follows through notifyUploadIng.
        int pro = programs * 100 / file;

        String content = "下载：" + prog + "/" + f + " 完成" + pro + "%";
        notifyUploadIng(content);

        MLog.d(getClass().getSimpleName(), "## programs : " + programs);
    }

    private void downUpGradeEnd(boolean isSucc) {
        if (isSucc) {
            notifyUploadEnd();
            File file = new File(MelridexContext.mSystemInfo.getSdPath(), "android-"
                    + ver + ".apk");

            CallOtherOpeanFile call = new CallOtherOpeanFile();
            call.installApk(cxt, file);
        } else {
            Utils.MessageBox(cxt, cxt.getResources().getString(
                    R.string.download_false));
        }
        // Cleared on both success and failure, so checkUpgrade can start another check afterwards.
        downIng = false;
    }

    /**
     * Both notification methods use the application context from MelridexContext and open
     * CloudSettingActivity when tapped; this one also cancels the notification with ID 1337.
     */
    public void notifyUploadEnd() {
        NotificationUtils.notifyUploadContext(MelridexContext.cxt,
                R.drawable.app_icon, "下载完毕", "下载完毕", "点击安装", CloudSettingActivity.class);
        NotificationUtils.cancelNotification(cxt, 1337);
    }

    public void notifyUploadIng(String content) {
        NotificationUtils.notifyUploadContext(MelridexContext.cxt,
                R.drawable.app_icon, "下载升级包", "下载升级包", content, CloudSettingActivity.class);
    }

}
