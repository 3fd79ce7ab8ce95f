/*
 * Runs automatic image and video backup one item at a time, keeping its progress in the shared
 * BackupRealtime singleton. begin loads the stored flags into that singleton and starts
 * BackUpTask. startBackupHandler takes the head of the singleton's upload list, builds the remote
 * path and sends an AutoUploaderRunnable through the application. When a response arrives,
 * endUpload updates the counters, saves the record, broadcasts the new totals and calls
 * startBackupHandler again, so the queue drains step by step. Progress, total-count and finish
 * events go out as broadcasts on separate image and video actions.
 */
package com.galnovik.android.melridex.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.BaseOperate;
import com.galnovik.android.melridex.listener.UpProListener;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.parent.OperateBase;
import com.galnovik.android.melridex.runnables.AutoUploaderRunnable;
import com.galnovik.android.melridex.task.images.BackUpTask;
import com.galnovik.android.melridex.task.images.BackupRealtime;
import com.galnovik.android.melridex.util.BackupUtils;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoUploadOperate extends OperateBase {
    /**
     * Remote root path built once from the phone model. The video root differs from this one only
     * in its last segment.
     */
    public static final String ROOT_IMAGE_PATH = "来自-手机" + Utils.phoneModel()
	    + "/图片/";
    public static final String ROOT_VIDEO_PATH = "来自-手机" + Utils.phoneModel()
	    + "/视频/";

    /**
     * Stays null until begin runs, and sendBroadFinish, doBackUp and the broadcasts all use it, so
     * begin must be called first.
     */
    MyApplication mApplication = null;

    BaseOperate baseOperate;

    public AutoUploadOperate(Context context, BaseOperate baseOperate) {
	super();
	this.cxt = context;
	this.baseOperate = baseOperate;
    }

    public void begin() {
	// This assignment comes before BackUpTask.exec so that any upload started by the task already
	// finds the application set.
	this.mApplication = this.baseOperate.getmApplication();
	initAutoUploadState();// 初始化自动上传状态
	BackUpTask.exec();
    }

    /**
     * A flag changes only when the stored value says so. "1" turns on image or video backup, and
     * "0" turns off wifi-only for images or videos. A missing value leaves the current BackupRealtime
     * setting.
     */
    public void initAutoUploadState() {
	String autoImage = ActionDB.getBackUpMeta(cxt,
		MelridexConst.AUTO_BACKUP_IMAGE);
	if (autoImage != null && autoImage.equalsIgnoreCase("1")) {
	    BackupRealtime.getInstance().setAutoBackupImage(true);
	}
	String autoVideo = ActionDB.getBackUpMeta(cxt,
		MelridexConst.AUTO_BACKUP_VIDEO);
	if (autoVideo != null && autoVideo.equalsIgnoreCase("1")) {
	    BackupRealtime.getInstance().setAutoBackupVideo(true);
	}
	// Set on every call whatever the stored values are, so the singleton reports that it is ready
	// to accept a batch.
	BackupRealtime.getInstance().setNeedBackup(true);
	String autoImageOnlyWify = ActionDB.getBackUpMeta(cxt,
		MelridexConst.AUTO_BACKUP_IMAGE_ONLY_WIFY);
	if (autoImageOnlyWify != null && autoImageOnlyWify.equalsIgnoreCase("0")) {
	    BackupRealtime.getInstance().setAutoBackupImageOnlyWify(false);
	}
	String autoOnlyVideoWify = ActionDB.getBackUpMeta(cxt,
		MelridexConst.AUTO_BACKUP_VIDEO_ONLY_WIFY);
	if (autoOnlyVideoWify != null && autoOnlyVideoWify.equalsIgnoreCase("0")) {
	    BackupRealtime.getInstance().setAutoBackupVideoOnlyWify(false);
	}
    }

    public void stop() {
	BackUpTask.cancel();
    }

    public void startBackupHandler() {
	// Any type whose remaining count is already zero gets its finish broadcast first, even when
	// the list still holds items.
	sendBroadFinish();// 发送广播
	ArrayList<Details> arrList = BackupRealtime.getInstance()
		.getmBackUpLoadList();
	// needBackup true means idle. A non-empty list sets it to false while the head item is
	// handled.
	if (arrList.size() == 0) {
	    BackupRealtime.getInstance().setNeedBackup(true);
	} else {
	    BackupRealtime.getInstance().setNeedBackup(false);
	    Details mDetail = BackupRealtime.getInstance().getmBackUpLoadList()
		    .get(0);
	    String parent = mDetail.getPath();
	    // The name with a leading slash is used only for the duplicate check below.
	    String name = "/" + mDetail.getName();
	    // For example, path "DCIM/Camera" and name "a.jpg" give ROOT_IMAGE_PATH +
	    // "DCIM/Camera/a.jpg", since File.separator is "/" on Android.
	    String uploadPath = ROOT_IMAGE_PATH + parent + File.separator
		    + mDetail.getName();
	    // The "bt_avi" icon marks a video, which goes under the video root instead.
	    if ("bt_avi".equals(mDetail.getIcon())) {
		uploadPath = ROOT_VIDEO_PATH + parent + File.separator
			+ mDetail.getName();
	    }
	    // 过滤重复目录
	    if (Utils.strCount(uploadPath, ROOT_VIDEO_PATH) > 1
		    || Utils.strCount(uploadPath, ROOT_IMAGE_PATH) > 1
		    || Utils.strCount(uploadPath, name) > 1) {
		// An entry whose built path holds a root more than once, or its "/name" more than once
		// (for example, a path that already carried a root prefix), is dropped. The next entry is
		// then tried by recursion.
		BackupRealtime.getInstance().getmBackUpLoadList().remove(0);
		startBackupHandler();
	    } else {
		// The detail's path is replaced by the remote path before upload, and endUpload later
		// saves it with this path.
		mDetail.setPath(uploadPath);
		mDetail.setParentID(0);
		mDetail.setStatus(-1);
		mDetail.setOldStatus(-1);
		// If the matching auto-backup flag is off, no request is sent. The item is still removed
		// below, and no response comes back to call startBackupHandler for the next item.
		if (mDetail.getIcon().equalsIgnoreCase("bt_avi")) {
		    if (BackupRealtime.getInstance().isAutoBackupVideo()) {
			doBackUp(mDetail);
		    }
		} else {
		    if (BackupRealtime.getInstance().isAutoBackupImage()) {
			doBackUp(mDetail);
		    }
		}
		ArrayList<Details> mBackUpLoadingList = BackupRealtime
			.getInstance().getmBackUpLoadList();
		// The head is removed right after dispatch, so index 0 is always the next item that has
		// not been sent.
		mBackUpLoadingList.remove(0);
		BackupRealtime.getInstance().setmBackUpLoadList(mBackUpLoadingList);
	    }
	}

    }

    private void sendBroadFinish() {
	Intent mIntent = null;
	// A zero image count means no images remain, so receivers get "finish" with count 0.
	if (BackupRealtime.getInstance().getImagesCount() == 0) {
	    mIntent = new Intent("com.galnovik.android.backup.images");
	    mIntent.putExtra("type", "finish");
	    mIntent.putExtra("count", 0);
	    mApplication.sendBroadcast(mIntent);
	}
	if (BackupRealtime.getInstance().getVideosCount() == 0) {
	    mIntent = new Intent("com.galnovik.android.backup.videos");
	    mIntent.putExtra("type", "finish");
	    mIntent.putExtra("count", 0);
	    mApplication.sendBroadcast(mIntent);
	}
    }

    protected void doBackUp(Details inDetail) {
	// The progress broadcast carries the counts from before this upload is counted.
	sendBroadcast(inDetail);// 发送广播

	Bundle extras = new Bundle();
	// endUpload reads the detail back from the response extras under the same "detail" key.
	extras.putSerializable("detail", inDetail);
	AutoUploaderRunnable uRunnable = new AutoUploaderRunnable(extras,
		(OperationListener) cxt);
	// The context must be both an Activity and an OperationListener for these casts to work.
	uRunnable.setCallBack(new UpProListener((Activity) cxt,
		(Details) extras.getSerializable("detail")));
	mApplication.request(uRunnable);
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean result,
	    String content, Object obj, MelridexServerException err) {
	endUpload(extras, result, obj, err);
    }

    /**
     * 上传完成
     */
    protected void endUpload(Bundle extras, boolean success, Object obj,
	    MelridexServerException err) {
	// The counters move on failure as well as on success. For example, imagesCount 3 and
	// imagesSend 0 become 2 and 1.
	Details inDetail = (Details) extras.getSerializable("detail");
	if (inDetail.getIcon().equalsIgnoreCase("bt_avi")) {
	    BackupRealtime.getInstance().setVideosCount(
		    BackupRealtime.getInstance().getVideosCount() - 1);
	    BackupRealtime.getInstance().setVideosSend(
		    BackupRealtime.getInstance().getVideosSend() + 1);
	} else {
	    BackupRealtime.getInstance().setImagesCount(
		    BackupRealtime.getInstance().getImagesCount() - 1);
	    BackupRealtime.getInstance().setImagesSend(
		    BackupRealtime.getInstance().getImagesSend() + 1);
	}

	// Only a successful upload continues the chain by calling startBackupHandler. A failure shows
	// a message and stops there.
	if (success) {
	    List<Details> list = new ArrayList<Details>();
	    if (inDetail.getIcon().equalsIgnoreCase("bt_avi")) {
		inDetail.setUploadType(MelridexConst.UPLOAD_TYPE_AUTO_UPLOAD_VIDEO);
	    } else {
		inDetail.setUploadType(MelridexConst.UPLOAD_TYPE_AUTO_UPLOAD_IMAGE);
	    }
	    // On success obj must be a MelridexAPI.Entry. Its values replace the local ones before the
	    // record is saved.
	    MelridexAPI.Entry item = (MelridexAPI.Entry) obj;
	    inDetail.setValue(item);
	    inDetail.setSuccess(true);
	    inDetail.setStatus(1);
	    list.add(inDetail);
	    // Saves the upload record, whose uploadType tells auto-uploaded videos apart from images.
	    ActionDB.addBackUpListDetails(cxt, list);// 添加上传记录
	    sendBroadcastTotalCount(inDetail);// 发送备份总数广播
	    startBackupHandler();
	} else {
	    Utils.MessageBox(cxt, (inDetail.getName()) + "上传失败了！");
	}
    }

    /**
     * 发送备份总广播
     */
    private void sendBroadcastTotalCount(Details inDetail) {
	// A stored total that rises by one on each successful upload. For example, 41 is read, 42 is
	// written and 42 is broadcast as "totalCount".
	Integer totalCount = 0;
	Intent mIntent = null;
	if (inDetail.getIcon().equalsIgnoreCase("bt_avi")) {
	    totalCount = BackupUtils.getBackupVideoCount(cxt);
	    totalCount++;
	    BackupUtils.setBackupVideoCount(cxt, totalCount);
	    mIntent = new Intent("com.galnovik.android.backup.videos");
	    mIntent.putExtra("totalCount", totalCount);
	} else {
	    totalCount = BackupUtils.getBackupImageCount(cxt);
	    totalCount++;

	    BackupUtils.setBackupImageCount(cxt, totalCount);
	    mIntent = new Intent("com.galnovik.android.backup.images");
	    mIntent.putExtra("totalCount", totalCount);
	}
	// Receivers tell the three kinds of event apart by the "type" extra: "progress", "totalCount"
	// or "finish".
	mIntent.putExtra("type", "totalCount");
	mIntent.putExtra("detail", inDetail);
	mApplication.sendBroadcast(mIntent);
    }

    /**
     * 发送备份进度广播
     */
    private void sendBroadcast(Details inDetail) {
	Intent mIntent = null;
	if (inDetail.getIcon().equalsIgnoreCase("bt_avi")) {
	    mIntent = new Intent("com.galnovik.android.backup.videos");
	    mIntent.putExtra("count", BackupRealtime.getInstance()
		    .getVideosCount());
	    mIntent.putExtra("videosSend", BackupRealtime.getInstance()
		    .getVideosSend());
	} else {
	    mIntent = new Intent("com.galnovik.android.backup.images");
	    mIntent.putExtra("count", BackupRealtime.getInstance()
		    .getImagesCount());
	    mIntent.putExtra("imagesSend", BackupRealtime.getInstance()
		    .getImagesSend());
	}
	mIntent.putExtra("type", "progress");
	mIntent.putExtra("detail", inDetail);
	mApplication.sendBroadcast(mIntent);
    }
}
