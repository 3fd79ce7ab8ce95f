/*
 * Opens a downloaded file from the detail screen and, when the file is already on disk, switches
 * the screen's controls to their local-open state. Both public methods act only when the item's
 * object path is set and names an existing file. open then picks a handler by file type and, for
 * most types, finishes the current Activity. The context must be an Activity.
 */
package com.galnovik.android.melridex.operate.detail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.interf.FinishCallback;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.operate.factory.DialogFactory;
import com.galnovik.android.melridex.operate.listopen.OpenSoftDownOperate;
import com.galnovik.android.melridex.runnables.SendmailRunnable;
import com.galnovik.android.melridex.util.CallOtherOpeanFile;
import com.galnovik.android.melridex.util.FileTypeUtils;
import com.galnovik.android.melridex.util.PathUtils;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;

public class LocalOpenOperate extends AbstractListOperate {
    SendmailRunnable runnable;
    FinishCallback fcallback;
    Details details;
    View bottomTools;

    public LocalOpenOperate(Context cxt, ListOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    public void setButtonState(Details item) {
        // Without a path, or when the file does not exist, the views are left as they are.
        if (item.getObjectPath() != null) {
            File file = new File(item.getObjectPath());
            if (file.exists()) {
                Activity activity = (Activity) cxt;
                View continueDownload = activity.findViewById(R.id.continueDownload);
                continueDownload.setVisibility(View.GONE);
                View fileNotOpenDesAlso = activity.findViewById(R.id.file_not_open_des);
                fileNotOpenDesAlso.setVisibility(View.GONE);
                View downloadBtnAlso = activity.findViewById(R.id.localOpen);
                downloadBtnAlso.setVisibility(View.VISIBLE);
                View fileLocalOpenDesAlso = activity.findViewById(R.id.file_local_open_des);
                fileLocalOpenDesAlso.setVisibility(View.VISIBLE);
                View mbuttomview = activity.findViewById(R.id.lw_img_detail_failed_bottomtools);
                View mBottomLocalOpenView = mbuttomview.findViewById(R.id.btnBottomLocalOpen);
                mBottomLocalOpenView.setEnabled(true);
            }
        }

    }

    public void open(Details item) {
        if (item.getObjectPath() != null) {
            File file = new File(item.getObjectPath());
            if (file.exists()) {
                CallOtherOpeanFile mCallOtherOpeanFile = new CallOtherOpeanFile();
                // Checks run in this order and each branch returns: APK by the on-disk file's
                // extension, then office-editable, then PDF by the item's name, then anything
                // else; an APK installs without finishing the Activity.
                if (PathUtils.getExtensionName(file.getName()).equalsIgnoreCase("apk")) {
                    mCallOtherOpeanFile.installApk(cxt, file);
                    return;
                }
                else if (FileTypeUtils.checkCanOfficeEdit(item.getName())) {
                    mCallOtherOpeanFile.openByWps(cxt, file);
                    ((Activity) cxt).finish();
                    return;
                }
                else if (FileTypeUtils.checkIsPdf(item.getName())) {
                    OpenSoftDownOperate opDownOperate = DialogFactory.getInstance().getOpenSoftDownOperate();
                    // The factory's shared instance may have been built with another context, so
                    // it is rebound to this one before use.
                    opDownOperate.setCxt(cxt);
                    opDownOperate.open(item);
                    // The Activity is finished and the file opened only when the PDF handler
                    // reports that no extra download is needed.
                    if (!opDownOperate.isNeedDown()) {
                        ((Activity) cxt).finish();
                        mCallOtherOpeanFile.openFile(cxt, file);
                    }
                    return;
                }
                else {
                    ((Activity) cxt).finish();
                    mCallOtherOpeanFile.openFile(cxt, file);
                    return;
                }
            }
        }

        // Reached only when the path is missing or the file does not exist, since every opening
        // branch returns before this point.
        Utils.MessageBox(cxt, "文件不存在，不能打开程序!");
    }

    /**
     * This operate handles no server responses.
     */
    @Override
    public void onResponse(int action, Bundle args, boolean ret, String msg, Object object_ret,
        MelridexServerException ex) {
    }

}
