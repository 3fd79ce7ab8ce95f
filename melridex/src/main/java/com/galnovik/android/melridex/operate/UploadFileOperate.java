/*
 * Queues picked, shared, photographed or recorded files for upload into the folder currently open
 * in LocalNavigation, and runs the uploads one after another. A file arrives through
 * onActivityResult or uploadShared, is turned into a Details record, and is added both to the
 * shared RunningList queue (keyed by path) and to ActionDB. startMultiFileUpload then starts the
 * head of that queue. endUpload receives the network reply and removes that entry. The next upload
 * is started only from the success runner or from delFalse, so only the head entry is ever in
 * flight. When the queue is empty, the finished records collected in backupInfoList are written to
 * the database.
 */
package com.galnovik.android.melridex.operate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.UploadActivity;
import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.list.ListAdapterCallback;
import com.galnovik.android.melridex.listener.UpProListener;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.parent.OperateBase;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.runnables.UploaderRunnable;
import com.galnovik.android.melridex.util.FileTypeUtils;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.NotificationUtils;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 这个操作主要是做文件上传的功能.
 * 目前是支持相机，录像，从相册中选择文件等，只要走系统的文件选择框，都是支持的.
 * 
 */
public class UploadFileOperate extends OperateBase {

	/**
	 * Cast from the context in the constructor, so the context passed in must implement
	 * ListAdapterCallback; the code also casts it to Activity and OperationListener.
	 */
	ListAdapterCallback listCallback;

	/** 当前进行操作的文件详细信息. **/
	private Details curDetails;

	/** 在这里主要是保存从服务器上获取到的数据0。 **/
	private List<Details> backupInfoList = new ArrayList<Details>();

	/**
	 * One Intent is reused for every broadcast, and its action and "path" extra are overwritten
	 * each time.
	 */
	private Intent intent;

	public UploadFileOperate(Context cxt, ListOperateCallback callback) {
		this.cxt = cxt;
		this.listCallback = (ListAdapterCallback) cxt;
		this.callback = callback;
		intent = new Intent();
	}

	/**
	 * 弹出文件选择对框.
	 * 
	 */
	public void selectFile(Integer action) {
		curDetails = LocalNavigation.getInstance().getCurrentDetails();
		// Actions above 1 skip the free-space check, but all actions need an SD card: action 0
		// with a full card does nothing.
		if ((action > 1 || !Utils.hasNoSdcardSpace(cxt)) && !Utils.hasNoSdcard(cxt)) {
			UploadActivity d = UploadActivity.getInstance((Activity) cxt);
			d.uploadComments(action, LocalNavigation.getInstance().getCurrentDetails().getPath());
		}
	}

	/**
	 * 上传文件 .
	 * 
	 * 
	 */
	public void uploadFile(Integer action) {
		selectFile(action);
	}

	/**
	 * 处理文件选择、拍照和录像的返回结果.
	 * 
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception, including a null curDetails when the picker was not opened through
		// selectFile, ends here: the notification is cancelled and the error only logged.
		try {
			Details mDetail = null;
			boolean success = false;
			String path;
			UploadActivity ua = UploadActivity.getInstance((Activity) cxt);
			switch (requestCode) {
			case 2000:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						startFileUpload(data);
						return;
					}
				}
				break;
			// Request codes 2001 and 2002 do not check resultCode; any non-null data is uploaded.
			case 2001:
				if (data != null) {
					startFileUpload(data);
					return;
				}
				break;
			case 2002:
				if (data != null) {
					startFileUpload(data);
					return;
				}
				break;
			case 2003:
				if (resultCode == Activity.RESULT_OK) {
					path = LocalNavigation.getInstance().getMediaPath();
					mDetail = ua.getMedia(path, null, "bt_jpg");
					if (mDetail != null) {
						success = true;
					}
				}
				// The stored camera path is cleared whether or not the capture succeeded, so a
				// later result cannot reuse it.
				LocalNavigation.getInstance().setMediaPath(null);
				break;
			case 2004:
				if (resultCode == Activity.RESULT_OK) {
					if (data != null) {
						Uri uriVideo = data.getData();
						// The video Uri is resolved to a file path through the "path" entry of the
						// map that ActionDB returns.
						HashMap<String, Object> thisHash = ActionDB.getThumbnail(cxt, uriVideo);
						if (thisHash != null) {
							String strVideoPath = thisHash.get("path").toString();
							mDetail = ua.getMedia(strVideoPath, null, "bt_avi");
							if (mDetail != null) {
								success = true;
							}
						}
					}	
				}
				break;
			case 2005:
				MLog.d(getClass().getSimpleName(), "## callback shared web resulteCode : " + resultCode);
				return;
			}
			// Unknown request codes and cancelled captures reach this point with success false and
			// show the error message.
			if (success) {
				setUploadList(mDetail);
				startMultiFileUpload();
			} else {
				Utils.MessageBox(cxt, cxt.getResources().getString(R.string.getfile_error));
			}
		} catch (Exception e) {
			NotificationUtils.cancelNotification(MelridexContext.cxt, 1337);
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(), "## create camera error : "
					+ ((e.getMessage() == null) ? "none error message" : e.getMessage()));
		}
	}

	/**
	 * Resumes the queue without adding files; it does nothing when hasWorking is false or there is
	 * no network.
	 */
	public void startFileUpload() {
		if (hasWorking()) {
			if (!Utils.hasNoNet(cxt)) {
				startMultiFileUpload();
			}
		}
	}

	/**
	 * Uploads the file another app shared (ShareActivity keeps its path in
	 * MelridexContext.sharedPath; endUpload clears it) into the current folder, as a picked file.
	 */
	public void uploadShared() {
		curDetails = LocalNavigation.getInstance().getCurrentDetails();
		String icon = FileTypeUtils.iconName(new File(MelridexContext.sharedPath).getName());
		// Builds one entry in the same "a::b::path" form that setUploadList(String[]) splits, with
		// the icon name in both of the first two fields.
		startFileUpload(new Intent().putExtra("data", new String[] { icon + "::" + icon + "::" + MelridexContext.sharedPath }));
	}

	private void startFileUpload(Intent intent) {
		// Stored in the inherited extras field, which doUpload later replaces.
		extras = intent.getExtras();
		if (extras == null) {
			Utils.MessageBox(cxt, cxt.getResources().getString(R.string.getfile_error));
		} else {
			String[] data = extras.getStringArray("data");
			// 当没有文件还是上传时，也会走这个循环，所以要加上这个判断条件
			if (data == null || data.length == 0) {
				Utils.MessageBox(cxt, cxt.getResources().getString(R.string.getfile_error));
			} else {
				setUploadList(data);
				if (hasWorking() && (!Utils.hasNoNet(cxt))) {
					startMultiFileUpload();
				}
			}
		}
	}

	/**
	 * Queues a single camera or video file. Unlike the array version, it does not pass the path
	 * through formatPath or default the thumbnail.
	 */
	private void setUploadList(Details mDetail) {
		mDetail.setParentID(curDetails.getID());
		boolean needShelf = curDetails.isSpecial();

		int parentID = curDetails.getID();
		String uploadPath = curDetails.getPath() + File.separator + mDetail.getName();
		mDetail.setPath(uploadPath);
		mDetail.setParentID(parentID);
		mDetail.setStatus(-1);
		mDetail.setOldStatus(-1);
		LinkedHashMap<String, Details> running = RunningList.getInstance().getMultiUploadList();
		// The sort value falls as the queue grows: with 3 queued entries it becomes 2120000000 - 3
		// = 2119999997. An equal path replaces the queued entry.
		mDetail.setSort(2120000000 - running.size());
		running.put(mDetail.getPath(), mDetail);
		List<Details> list = new ArrayList<Details>();
		list.add(mDetail);
		ActionDB.addListDetails(cxt, list, needShelf);
	}

	/**
	 * 对上传的文件到正在上传的队列中.
	 */
	private void setUploadList(String[] data) {
		// 得到正在上传中的队列
		LinkedHashMap<String, Details> running = RunningList.getInstance().getMultiUploadList();
		ArrayList<Details> addList = new ArrayList<Details>();
		boolean needShelf = curDetails.isSpecial();
		String[] info;
		String curPath = curDetails.getPath();
		int parentID = curDetails.getID();
		UploadActivity ua = UploadActivity.getInstance((Activity) cxt);
		// Sort values count down from below the existing entries. With 2 queued and 3 new items
		// they become 2119999995, 2119999994 and 2119999993, decremented only for items that
		// getMedia accepts.
		int sort = 2120000000 - running.size() - data.length;
		for (String item : data) {
			// Each item needs at least three "::" parts: the third is the file path, and the first
			// two go to getMedia in reverse order.
			info = item.split("::");
			Details mDetail = ua.getMedia(info[2], info[1], info[0]);
			if (mDetail == null) {
				continue;
			}
			String uploadPath = curPath + File.separator + mDetail.getName();
			uploadPath = Utils.formatPath(uploadPath);
			mDetail.setPath(uploadPath);
			mDetail.setParentID(parentID);
			mDetail.setStatus(-1);
			mDetail.setOldStatus(-1);
			if (mDetail.getThumbnail() == null) {
				mDetail.setThumbnail(mDetail.getPath());
			}
			mDetail.setSort(sort--);
			running.put(mDetail.getPath(), mDetail);
			addList.add(mDetail);
		}
		ActionDB.addListDetails(cxt, addList, needShelf);
	}

	private void endMultiFileUpload() {
		// Persists every record collected by UploadRunner since this object was created.
		ActionDB.addBackUpListDetails(cxt, backupInfoList);
	}

	/**
	 * 启动上传多个文件的方法.
	 */
	private void startMultiFileUpload() {
		// 队列为空时表示全部上传结束
		LinkedHashMap<String, Details> runningUpload = RunningList.getInstance().getMultiUploadList();
		// An empty queue means the whole batch is done, so this branch broadcasts the end with
		// path "/", rescans external storage, persists the backup list and posts the final
		// notification.
		if (!runningUpload.values().iterator().hasNext()) {
			intent.setAction("com.galnovik.android.uploadend");
			intent.putExtra("path", "/");
			// 发送广播
			callback.getmApplication().sendBroadcast(intent);
			MLog.d(getClass().getSimpleName(), "## upload multi action end success. ");
			// 更新多媒体库
			Utils.mediaStoreFileScan(cxt, Environment.getExternalStorageDirectory());
			Utils.MessageBox(cxt, cxt.getResources().getString(R.string.upload_success));
			endMultiFileUpload();
			notifyUploadEnd();
		} else {
			boolean needStartUpload = false;
			Iterator<String> it = runningUpload.keySet().iterator();
			// Only the first key in insertion order is looked at. If it is already running,
			// nothing starts, which keeps uploads one at a time.
			String path = it.next();
			Details mDetail = runningUpload.get(path);
			if (mDetail == null) {
				MLog.e(getClass().getSimpleName(), "## upload multi action   error !!! ");
				endMultiFileUpload();
			} else {
				if (mDetail.isRunning()) {// 如果正在运行
					needStartUpload = false;
				} else {
					needStartUpload = true;
				}
				if (needStartUpload) {
					mDetail.setRunning(true);
					intent.setAction("com.galnovik.android.uploading");
					intent.putExtra("path", mDetail.getPath());
					getmApplication().sendBroadcast(intent);
					startUploadHanding(mDetail);
				}
			}
		}
	}

	/**
	 * 开始获取信息，并开始上传的操作.
	 * 
	 * @param inDetail
	 *            文件的详细信息
	 */
	protected void startUploadHanding(Details inDetail) {
		notifyUploadIng();
		// The MD5 of the local path is the key under which upload progress is kept, so an
		// interrupted file can report how far it got.
		inDetail.setMsg(Utils.getMd5(inDetail.getPath()));
		if (inDetail.getSize() > MelridexContext.mSystemInfo.getBlockSize()) {
			String b = getmApplication().getProMultipart(inDetail.getMsg());
			inDetail.setProDescription(b);
			// For multipart files, the index of the first "0" in the progress string counts
			// completed blocks. With a block size of 1000, a size of 5000 and index 2, progress is
			// 2*1000*100/5000 = 40; the 100L keeps the product in long arithmetic.
			inDetail.setProgress((int) (b.indexOf("0") * MelridexContext.mSystemInfo.getBlockSize() * 100L / inDetail
					.getSize()));
		} else {
			long bt = getmApplication().getProValue(inDetail.getMsg());
			inDetail.setProValue(bt);
			if (inDetail.getSize() == 0) {
				inDetail.setProgress(0);
			} else {
				// The stored byte value is divided by the size; a zero size is handled separately
				// to avoid dividing by zero.
				inDetail.setProgress((int) (bt / inDetail.getSize()));
			}
		}
		doUpload(inDetail);
	}

	private void doUpload(Details inDetail) {
		extras = new Bundle();
		extras.putSerializable("detail", inDetail);
		// Sets the inherited action id to 10 before the request is queued.
		curAction = 10;
		MelridexContext.mSystemNotify.setNotifyUploadStop(false);
		// The runnable gets the context as its OperationListener, and the UpProListener receives
		// progress for this Details.
		UploaderRunnable uRunnable = new UploaderRunnable(extras, (OperationListener) cxt);
		UpProListener upProListener = new UpProListener((Activity) cxt, inDetail);
		upProListener.setNotify(true);
		uRunnable.setCallBack(upProListener);
		getmApplication().request(uRunnable);
	}

	/**
	 * 当网络请求回调时，执行这个方法.
	 * 
	 */
	@Override
	public void onResponse(int id, Bundle extras, boolean result, String content, Object obj, MelridexServerException err) {
		endUpload(extras, result, obj, err);
	}

	protected void endUpload(Bundle extras, boolean success, Object obj, MelridexServerException err) {
		// The shared path is cleared after every upload, successful or not.
		MelridexContext.sharedPath = null;
		Details inDetail = (Details) extras.getSerializable("detail");
		// Removed from the queue before any follow-up, so the next startMultiFileUpload sees the
		// following entry at the head.
		RunningList.getInstance().removeMultiUploadList(inDetail.getPath());
		inDetail.setSort(0);
		inDetail.setRunning(false);
		intent.setAction("com.galnovik.android.uploaded");
		intent.putExtra("path", inDetail.getPath());
		getmApplication().sendBroadcast(intent);
		if (success) {
			MelridexAPI.Entry item = (MelridexAPI.Entry) obj;
			getmApplication().removeProValue(inDetail.getMsg());
			inDetail.setThumbExists(item.thumbExists);
			inDetail.setValue(item);
			MLog.d(getClass().getSimpleName(), "## end getsize.d..:  " + item.size);
			MLog.d(getClass().getSimpleName(), "## end getsize...:  " + item.bytes);
			// Finishing is delayed by 1000 ms and runs on the handler thread through UploadRunner,
			// which continues the queue.
			getmHandler().postDelayed(new UploadRunner(inDetail), 1000);
		} else {
			httpFalse(err);
			// For error code 507 the item is dropped and the view refreshed, but the queue is not
			// continued, unlike delFalse.
			if (507 == err.error) {
				inDetail.setProgress(0);
				remove(inDetail);
				ActionDB.delToDetails(cxt, inDetail);
				notifyView();
			} else {
				delFalse(inDetail);
			}
		}
	}

	protected void addDetailItem(Details details) {
		if (curDetails == null) {
			curDetails = LocalNavigation.getInstance().getCurrentDetails();
		}
		curDetails = LocalNavigation.getInstance().getCurrentDetails();
		// Only items whose parent is the folder currently on screen are inserted, at the top, and
		// only if the list does not already hold them.
		if (details.getParentID() == curDetails.getID()) {
			int position = 0;
			details.setRow(position);
			if (!listCallback.isExist(details)) {
				insert(details, position);
			}
		}
	}

	protected void delFalse(Details inDetail) {
		inDetail.setProgress(0);
		remove(inDetail);
		ActionDB.delToDetails(cxt, inDetail);
		notifyView();
		// The failed item is dropped from the list and database, then the queue continues unless
		// uploads were stopped globally.
		if (!MelridexContext.uploadStop) {
			startMultiFileUpload();
		}
	}

	private void getMediaInfo(Details inDetail, boolean isPath) {
		inDetail.setSuccess(true);
		String path;
		// After upload, the server object path is used for the lookup; otherwise the local path is
		// used.
		if (isPath) {
			path = inDetail.getObjectPath();
		} else {
			path = inDetail.getPath();
		}
		HashMap<String, String> reHash;
		try {
			reHash = ActionDB.getThumbnail(cxt, path, inDetail.getIcon());
			if (reHash.containsKey("thumbnail")) {
				inDetail.setThumbnail(reHash.get("thumbnail"));
			}
			if (reHash.containsKey("latitude")) {
				inDetail.setLatitude(reHash.get("latitude"));
			}
			if (reHash.containsKey("longitude")) {
				inDetail.setLongitude(reHash.get("longitude"));
			}
		} catch (Exception error) {
			error.printStackTrace();
		}

		if (inDetail.getThumbnail() == null) {
			inDetail.setThumbnail(inDetail.getPath());
		}
	}

	/**
	 * 上传结束后，要进行通知的一些操作.
	 * 
	 */
	public void notifyUploadEnd() {
		NotificationUtils.notifyUpload(MelridexContext.cxt, R.drawable.app_icon, "上传完毕", "文件全部上传成功", "点击查看详情");
	}

	/**
	 * 上传过程中.
	 * 
	 */
	public void notifyUploadIng() {
		LinkedHashMap<String, Details> running = RunningList.getInstance().getMultiUploadList();
		// The count includes the file about to start, because entries leave the queue only in
		// endUpload.
		NotificationUtils.notifyUpload(MelridexContext.cxt, R.drawable.app_icon, "正在上传文件中", "开始上传文件", "还需要上传" + running.size()
				+ "个");
	}

	/**
	 * 封装上传结束的一些基本操作.
	 * 
	 * 
	 */
	public class UploadRunner implements Runnable {
		Details mDetail;

		public UploadRunner(Details detail) {
			this.mDetail = detail;
		}

		@Override
		public void run() {
			if (mDetail != null) {
				getMediaInfo(mDetail, true);
				mDetail.setStatus(1);
				mDetail.setOldStatus(1);
				mDetail.setSuccess(true);
				mDetail.setUI(false);
				mDetail.setUploadType(MelridexConst.UPLOAD_TYPE_UPLOAD_CUSTOM);
				// Only records that update in the database are added to backupInfoList, so a
				// database failure leaves the file out of the final backup write.
				if (!ActionDB.updateDetail(cxt, mDetail, 0)) {
					Log.e(getClass().getSimpleName() + Utils.getFile() + " Line: " + Utils.getLine(),
							"db_error: " + mDetail.toString());
					Utils.MessageBox(cxt, cxt.getResources().getString(R.string.db_error));
				} else {
					backupInfoList.add(mDetail);
				}
				addDetailItem(mDetail);
				notifyView();
				MelridexContext.mSystemNotify.setNotifyDownload(true);
				MelridexContext.mSystemNotify.setNotifySystem(true);
				// Continuing from here keeps the one-at-a-time chain going until the queue is
				// empty or uploads are stopped.
				if (!MelridexContext.uploadStop) {
					startMultiFileUpload();
				}
			}
		}
	}
}
