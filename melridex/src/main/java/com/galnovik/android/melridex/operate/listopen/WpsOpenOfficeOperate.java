/*
 * Follows one document opened in the external office app and queues it for upload again after it
 * has been edited. setWpsDetail stores the entry. registerReceiver then subscribes, once per
 * instance, to the app's save and close broadcasts when getWpsPackage finds the app. A save
 * broadcast for the stored path marks the entry as edited. A close broadcast for that path either
 * stops, when the entry is unmarked and its hash still equals the file signature, or refreshes the
 * size from disk and adds the entry to the running upload list. Both receivers share wpsDetail, so
 * a close for another file clears it and later broadcasts are ignored.
 */
package com.galnovik.android.melridex.operate.listopen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.interf.ListParamsCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.galnovik.android.melridex.operate.factory.DialogFactory;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.util.CallOtherOpeanFile;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * WPS 相关操作
 * 
 * 
 */
public class WpsOpenOfficeOperate extends AbstractListOperate {

    Handler handler;

    Details currentDetails;

    ListParamsCallback listParamsCallback;
    /**
     * Set before the package check, so a first call made while the app is absent blocks
     * registration for the rest of this instance's life.
     */
    private boolean hasRegister = false;
    /**
     * Kept so unRegisterReceiver only tries to unregister when registration actually took place.
     */
    private String wpsPackage;

    /**
     * Entry currently open in the external app, read and changed by both receivers; while it is
     * null every broadcast is ignored.
     */
    private Details wpsDetail;

    /**
     * Created with the instance, so the same receiver objects that were registered are the ones
     * unregistered later.
     */
    protected BroadcastReceiver mCloseReceiver = new MCloseWpsReceiver();

    protected BroadcastReceiver mSaveReceiver = new MSaveWpsReceiver();

    public WpsOpenOfficeOperate(Context cxt) {
        this.cxt = cxt;
    }

    public void registerReceiver() {
        if (!hasRegister) {
            hasRegister = true;
            CallOtherOpeanFile call = new CallOtherOpeanFile();
            wpsPackage = call.getWpsPackage(cxt);
            if (wpsPackage != null) {
                IntentFilter intentFilter = new IntentFilter(
                        "cn.wps.moffice.file.close");
                cxt.registerReceiver(mCloseReceiver, intentFilter);
                IntentFilter saveFilter = new IntentFilter(
                        "cn.wps.moffice.file.save");
                cxt.registerReceiver(mSaveReceiver, saveFilter);
            }
        }
    }

    public void unRegisterReceiver() {
        if (wpsPackage != null) {
            // Both calls share one try, so a failure on the first skips the second; any exception
            // is dropped and hasRegister stays true.
            try {
                cxt.unregisterReceiver(mCloseReceiver);
                cxt.unregisterReceiver(mSaveReceiver);
            } catch (Exception e) {

            }
        }
    }

    public void onSubmitListenerWps(Details wpsDetail) {
        // A current navigation entry must exist, since its ID is read before anything is queued.
        Details curDetails = LocalNavigation.getInstance().getCurrentDetails();
        int parentid = curDetails.getID();
        int pid = wpsDetail.getParentID();
        LinkedHashMap<String, Details> running = RunningList.getInstance()
                .getMultiUploadList();
        // Keyed by local path, so closing the same edited file twice before upload replaces the
        // pending entry rather than adding a second one.
        running.put(wpsDetail.getPath(), wpsDetail);
        DialogFactory.getInstance().getUploadFileOperate()
                .startFileUpload();
    }

    public Details getWpsDetail() {
        return wpsDetail;
    }

    public void setWpsDetail(Details wpsDetail) {
        this.wpsDetail = wpsDetail;
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String msg,
            Object result, MelridexServerException e) {
    }

    /**
     * Handles the app's close broadcast and decides whether the tracked document needs to be
     * uploaded again.
     */
    private class MCloseWpsReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            // These early returns leave wpsDetail untouched, so a broadcast missing its extras
            // does not end tracking.
            if (wpsDetail == null || bundle == null) {
                return;
            }

            String packageName = bundle.getString("ThirdPackage");
            if (packageName == null || packageName.length() <= 0) {
                return;
            }

            MLog.d(getClass().getSimpleName(), " ##### package: "
                    + packageName);

            String fileName = bundle.getString("CloseFile");
            if (fileName == null || fileName.length() <= 0) {
                return;
            }

            MLog.d(getClass().getSimpleName(), " ##### file: " + fileName
                    + " was closed.");

            // The view position and scale values are only logged; nothing below uses them.
            float mViewProgress = bundle.getFloat("ViewProgress");
            MLog.d(getClass().getSimpleName(), " ##### ViewProgress: "
                    + mViewProgress + " %.");

            float mViewScale = bundle.getFloat("ViewScale");
            MLog.d(getClass().getSimpleName(), " ##### ViewScale: "
                    + mViewScale + " %.");

            float mViewX = bundle.getInt("ViewScrollX");
            MLog.d(getClass().getSimpleName(), " ##### ViewScrollX: " + mViewX);

            float mViewY = bundle.getInt("ViewScrollY");
            MLog.d(getClass().getSimpleName(), " ##### ViewScrollY: " + mViewY);

            // A close for any other file drops the tracked entry, so a later save or close of the
            // original file is ignored until setWpsDetail runs again.
            if (!fileName.equals(wpsDetail.getObjectPath())) {
                MLog.d(getClass().getSimpleName(), " ##### file not this file: "
                        + fileName + "  " + wpsDetail.getObjectPath());
                wpsDetail = null;
                return;
            }

            // Upload is skipped only when no save broadcast marked the entry and the stored hash
            // still equals the file's signature; for example, saving in the app and then closing
            // gives isEditWps true, so the file is uploaded whatever the hash.
            if (!wpsDetail.isEditWps()
                    && wpsDetail.getHash().equals(Utils.getSignature(fileName))) {
                // 如果文件都没有修改再次直接关闭wps软件
                MLog.d(getClass().getSimpleName(), " ##### file: " + fileName
                        + "  not changes or save");
                return;
            }

            // The size is read from the file on disk because editing may have changed its length
            // before it is queued.
            File newFile = new File(wpsDetail.getObjectPath());
            wpsDetail.setSize(newFile.length());

            // The mark is cleared before queuing, so a later close with no new save falls back to
            // the hash comparison alone.
            wpsDetail.setEditWps(false);

            onSubmitListenerWps(wpsDetail);
        }
    }

    /**
     * Handles the app's save broadcast; it only records that the tracked file was saved and leaves
     * the upload to the close broadcast.
     */
    private class MSaveWpsReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();

            if (wpsDetail == null || bundle == null) {
                return;
            }

            String packageName = bundle.getString("ThirdPackage");
            if (packageName == null || packageName.length() <= 0) {
                return;
            }

            MLog.d(getClass().getSimpleName(), " ##### package: "
                    + packageName);

            String savePath = bundle.getString("SavePath");
            String fileName = bundle.getString("OpenFile");
            // Both a save path and an opened-file name must be present, though only the
            // opened-file name is compared with the tracked entry below.
            if (savePath == null || savePath.length() <= 0 || fileName == null
                    || fileName.length() <= 0) {
                return;
            }

            MLog.d(getClass().getSimpleName(), " ##### save path: "
                    + savePath);
            MLog.d(getClass().getSimpleName(), " ##### OpenFile: " + fileName
                    + " was saved.");
            if (fileName.equals(wpsDetail.getObjectPath())) {
                wpsDetail.setEditWps(true);
            }
        }
    }
}
