/*
 * Singleton background task that collects local images and videos with no auto-upload record,
 * stores them as the shared pending list in BackupRealtime, and starts the AutoUploadOperate held
 * there. It runs only when Utils.hasNetwork is true and BackupRealtime reports that a backup is
 * needed. Each kind is included only when it is enabled and, if its only-wify flag is set,
 * Utils.isWify is true. For each included kind it sets the count and resets the sent counter; when
 * the kind found files it also broadcasts the count and records the backup time.
 */
package com.galnovik.android.melridex.task.images;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.AutoUploadOperate;
import com.galnovik.android.melridex.util.BackupUtils;
import com.galnovik.android.melridex.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class BackUpTask extends AsyncTask<Void, Integer, Void> {
	private static BackUpTask _instance;
	Context cxt = MelridexContext.cxt;
	MyApplication mApplication = MelridexContext.application;

	public static void exec() {
		exec(false);
	}

	/**
	 * A new instance replaces the stored one when kill is true, when none exists, or when the last
	 * one has FINISHED. The replaced instance is not cancelled, so it keeps running if it was.
	 */
	public static void exec(boolean kill) {
		if (kill || _instance == null
				|| Status.FINISHED == _instance.getStatus()) {
			_instance = null;
			_instance = new BackUpTask();
		}
		// An AsyncTask runs only once, and a FINISHED one was replaced above, so here the instance
		// is either started from PENDING or left RUNNING.
		if(Status.RUNNING != _instance.getStatus()){
			// From API 11 the task is put on the thread pool rather than the default serial
			// executor, so it does not wait behind other AsyncTasks.
			if (MelridexContext.SDK_INT >= 11) {
				_instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				_instance.execute();
			}
		}
	}

	/**
	 * cancel(true) may interrupt the running background thread; the instance stays stored.
	 */
	public static void cancel() {
		if (_instance != null) {
			_instance.cancel(true);
		}
	}

	/**
	 * Instances are created only through exec.
	 */
	private BackUpTask() {
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!Utils.hasNetwork(cxt)) {
			return null;
		}
		Boolean needBackup = BackupRealtime.getInstance().isNeedBackup();
		if (!needBackup) {
			return null;
		}
		// 设置自动同步数据
		ArrayList<Details> loadingList = new ArrayList<Details>();

		// 图片
		if (BackupRealtime.getInstance().isAutoBackupImage()) {
			// If the kind is disabled or this check fails, its count and sent values keep whatever
			// the previous run stored.
			boolean isOnlyWify = BackupRealtime.getInstance().isAutoBackupImageOnlyWify();
			if(!isOnlyWify || Utils.isWify(cxt)){
				ArrayList<Details> albumList = getAlbumBackupData();
				loadingList.addAll(albumList);
				// The counters are set even when the list is empty, which replaces an earlier
				// count with 0.
				BackupRealtime.getInstance().setImagesCount(albumList.size());
				BackupRealtime.getInstance().setImagesSend(0);
				if (albumList.size() > 0) {
					// The count is broadcast only when at least one file is waiting.
					Intent intent = new Intent("com.galnovik.android.backup.images");
					intent.putExtra("type", "count");
					intent.putExtra("count", albumList.size());
					mApplication.sendBroadcast(intent);
					
					BackupUtils.setBackupRecentTime(cxt,
							MelridexConst.AUTO_BACKUP_IMAGE_TIME);
				}
			}
		}
		// 视频
		if (BackupRealtime.getInstance().isAutoBackupVideo()) {
			boolean isOnlyWify = BackupRealtime.getInstance().isAutoBackupVideoOnlyWify();
			if (!isOnlyWify || Utils.isWify(cxt)) {
				ArrayList<Details> videoList = getVideoBackupData();
				loadingList.addAll(videoList);
				BackupRealtime.getInstance().setVideosCount(videoList.size());
				BackupRealtime.getInstance().setVideosSend(0);
				if(videoList.size()>0){
					Intent intent = new Intent("com.galnovik.android.backup.videos");
					intent.putExtra("type", "count");
					intent.putExtra("count", videoList.size());
					mApplication.sendBroadcast(intent);
					
					BackupUtils.setBackupRecentTime(cxt,
							MelridexConst.AUTO_BACKUP_VIDEO_TIME);
				}
			}
		}
		// The shared list is replaced even when it is empty, and the uploader is started in either
		// case.
		BackupRealtime.getInstance().setmBackUpLoadList(loadingList);
		AutoUploadOperate autoUploadOperate = BackupRealtime.getInstance().getAutoUploadOperate();
		if(autoUploadOperate != null){
			autoUploadOperate.startBackupHandler();
		}
		return null;
	}

	private ArrayList<Details> getAlbumBackupData() {
		ArrayList<Details> albumList = new ArrayList<Details>();
		// The album meta value is read as comma-separated folder paths. Each folder is scanned
		// with the "bt_jpg" filter, and a file is kept only when queryAutoBackUpExist returns 0
		// for its object path. For example, "a,b" scans a and then b.
		String value = ActionDB.getBackUpMeta(cxt, "album");
		if (value != null) {
			String[] data = value.split(",");
			for (String path : data) {
				ArrayList<Details> fileLists = Utils.getFilesForLocal(cxt,
						new File(path), "bt_jpg");
				for (Details detail : fileLists) {
					Integer id = ActionDB.queryAutoBackUpExist(cxt,
							detail.getObjectPath(),
							MelridexConst.UPLOAD_TYPE_AUTO_UPLOAD_IMAGE);
					if (id == 0) {
						albumList.add(detail);
					}
				}
			}
		}
		return albumList;
	}

	private ArrayList<Details> getVideoBackupData() {
		ArrayList<Details> videoList = new ArrayList<Details>();
		// Same as getAlbumBackupData, but it reads the "video" meta value, scans with "bt_avi" and
		// checks against the video auto-upload type.
		String value = ActionDB.getBackUpMeta(cxt, "video");
		if (value != null) {
			String[] data = value.split(",");
			for (String path : data) {
				ArrayList<Details> fileLists = Utils.getFilesForLocal(cxt,
						new File(path), "bt_avi");
				for (Details detail : fileLists) {
					Integer id = ActionDB.queryAutoBackUpExist(cxt,
							detail.getObjectPath(),
							MelridexConst.UPLOAD_TYPE_AUTO_UPLOAD_VIDEO);
					if (id == 0) {
						videoList.add(detail);
					}
				}
			}
		}
		return videoList;
	}
}
