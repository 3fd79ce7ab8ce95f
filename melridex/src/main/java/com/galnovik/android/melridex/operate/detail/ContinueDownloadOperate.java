/*
 * Runs a single-file download from a detail screen and moves that screen's views between the
 * download box, the progress display and the local-open controls. download stores the item, shows
 * the progress views and hands a one-item list to the download operate obtained from
 * DetailOperateFactory. onProgress then refreshes the bar while the reported path matches that
 * item, and onResponse ends the flow. The details field is the state all three read, so download
 * must run first, and the context must be an Activity that holds the referenced views.
 */
package com.galnovik.android.melridex.operate.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.FinishCallback;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.WaitOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.baseOperate.WaitAbstractOperate;
import com.galnovik.android.melridex.operate.factory.DetailOperateFactory;
import com.galnovik.android.melridex.runnables.SendmailRunnable;
import com.galnovik.android.melridex.util.FileTypeUtils;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.List;

public class ContinueDownloadOperate extends WaitAbstractOperate {
    SendmailRunnable runnable;
    WaitOperateCallback waitCallback;
    FinishCallback fcallback;
    
    Details details;

    public ContinueDownloadOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
        // The cast throws a ClassCastException unless the callback also implements
        // WaitOperateCallback.
        waitCallback = (WaitOperateCallback) callback;
    }

    public void download(Details details) {
        // Each guard returns silently and leaves the views unchanged; the inherited hasWorking
        // check must report true for the download to go on.
        if (!hasWorking())
            return;

        if (Utils.hasNoNet(cxt)) {
            return;
        }

        if (Utils.hasNoSdcard(cxt)) {
            return;
        }

        // The field must be set before beginDownlaod, which reads the name from it, and before any
        // progress or response arrives, since onProgress and onResponse read it too.
        this.details = details;
        beginDownlaod();
        List<Details> detailsList = new ArrayList<Details>();
        detailsList.add(details);
        // Action 42 is set on the shared download operate just before the start call, so it is the
        // action in place when this download begins.
        DetailOperateFactory.getInstance().getDownloadFileOperate().setAction(42);
        DetailOperateFactory.getInstance().getDownloadFileOperate().startDownLoad(detailsList);
    }

    public void beginDownlaod() {
        // Shows the progress area in place of the download box and fills in the file name; a view
        // id missing from the layout causes a NullPointerException here.
        Activity activity = (Activity) cxt;
        View downloadProgress = activity.findViewById(R.id.downloadProgress);
        downloadProgress.setVisibility(View.VISIBLE);
        View downloadBox = activity.findViewById(R.id.downloadBox);
        downloadBox.setVisibility(View.GONE);
        TextView fileName = (TextView)activity.findViewById(R.id.fileName);
        fileName.setText(details.getName());
    }

    public void revertDownload() {
        Activity activity = (Activity) cxt;
        View downloadProgress = activity.findViewById(R.id.downloadProgress);
        downloadProgress.setVisibility(View.GONE);
        View downloadBox = activity.findViewById(R.id.downloadBox);
        downloadBox.setVisibility(View.VISIBLE);
    }

    /**
     * Has the same view effect as revertDownload; the changes that only happen on success are made
     * by onResponse around this call.
     */
    public void successDownload() {
        Activity activity = (Activity) cxt;
        View downloadProgress = activity.findViewById(R.id.downloadProgress);
        downloadProgress.setVisibility(View.GONE);
        View downloadBox = activity.findViewById(R.id.downloadBox);
        downloadBox.setVisibility(View.VISIBLE);
    }

    public void onProgress(String progresspath) {
        // Updates only for the item this operate started, comparing paths case-insensitively, so
        // progress reports for other files are ignored.
        if (details != null && details.getPath() != null
            && details.getPath().equalsIgnoreCase(progresspath)) {
            Activity activity = (Activity) cxt;
            View progressBar = activity.findViewById(R.id.progressBar);
            // Skips the update when the current layout has no progress bar.
            if (progressBar != null) {
                ProgressBar mProgressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
                mProgressBar.setProgress(details.getProgress());
                String totalSize = Utils.getSize(details.getSize());
                // Multiplying before dividing keeps the fraction: size 2048 at progress 25 gives
                // 2048 * 25 / 100 = 512, shown against the formatted total size.
                String downSize = Utils.getSize(details.getSize() * details.getProgress() / 100L);
                TextView mTextView = (TextView) activity.findViewById(R.id.downloadStatus);
                mTextView.setText("正在加载文件（" + downSize + "/" + totalSize + "）");
            }
        }
    }

    @Override
    public void onResponse(int action, Bundle arg1, boolean ret, String msg, Object object_ret,
        MelridexServerException ex) {
        // On success the download operate handles the response first, then the local path is built
        // by appending the item's path to the user SD path.
        if (ret) {
            DetailOperateFactory.getInstance().getDownloadFileOperate()
                .onResponse(action, arg1, ret, msg, object_ret, ex);
            details.setObjectPath(MelridexContext.mSystemInfo.getUserSdPath() + details.getPath());
            // Office-editable files are opened at once through the local open operate; any other
            // file switches the screen to its local-open state and shows the success message.
            if (FileTypeUtils.checkCanOfficeEdit(details.getName())) {
                DetailOperateFactory.getInstance().getLocalOpenOperate().open(details);
            }
            else {
                Activity activity = (Activity) cxt;
                View fileLocalOpen = activity.findViewById(R.id.localOpen);
                fileLocalOpen.setVisibility(View.VISIBLE);
                View continueDownload = activity.findViewById(R.id.continueDownload);
                continueDownload.setVisibility(View.GONE);
                successDownload();
                View mbuttomview = activity.findViewById(R.id.lw_img_detail_failed_bottomtools);
                View mBottomLocalOpenView = mbuttomview.findViewById(R.id.btnBottomLocalOpen);
                mBottomLocalOpenView.setEnabled(true);
                View fileNotOpenDes = activity.findViewById(R.id.file_not_open_des);
                fileNotOpenDes.setVisibility(View.GONE);
                View fileLocalOpenDes = activity.findViewById(R.id.file_local_open_des);
                fileLocalOpenDes.setVisibility(View.VISIBLE);

                Utils.MessageBox(cxt, cxt.getResources().getString(R.string.download_success));
            }
        }
        else {
            revertDownload();
            // A status of 7 suppresses the failure message; the views are reverted either way.
            if (details != null && details.getStatus() != 7) {
                Utils.MessageBox(cxt, cxt.getResources().getString(R.string.download_false));
            }
        }
    }

}
