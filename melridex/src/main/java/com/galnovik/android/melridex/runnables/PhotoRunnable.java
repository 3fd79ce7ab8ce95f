/*
 * Fetches a paged, sorted list of photo entries from the server through mApi.filter. Paging and
 * sort settings come from the bundle, with defaults. A null list reports listfile_false, and a
 * non-null list, even an empty one, is forwarded as success. Interrupts, server errors and other
 * exceptions each send their own message.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

/**
 * 相册列表
 * 
 */
public class PhotoRunnable extends AbstractOperation {

	private String path;// 文件地址
	private int fileLimit; // 结果数量
	private int offset; // 偏移量
	private int order;// 排序方式
	private int mode;// 升/降序方式
	private boolean includeDeleted;

	public PhotoRunnable(Bundle b, OperationListener listener) {
		super(71, b, listener);
		setData(b);
	}

	public void setData(Bundle b) {
		super.setExtras(b);
		// The path defaults to an empty string when no Details is supplied.
		path = "";
		Details detail = (Details) b.getSerializable("detail");
		if (detail != null)
			path = detail.getPath();// 文件地址
		// With no "limit" entry, up to 10000 results are asked for. Offset, order and mode default
		// to 0 when missing.
		fileLimit = b.getInt("limit", 10000); // 结果数量
		offset = b.getInt("offset"); // 偏移量
		order = b.getInt("order");// 排序方式
		mode = b.getInt("mode");// 升/降序方式
		includeDeleted = b.getBoolean("includeDeleted", false);
	}

	@Override
	protected void handleOperation() {

	}

	/**
	 * run is overridden and calls listPhotoStart directly, so the empty handleOperation is not
	 * used for this operation.
	 */
	@Override
	public void run() {
		MLog.d(getClass().getSimpleName(), "## start listfile");
		listPhotoStart();
		MLog.d(getClass().getSimpleName(), "end ListFileBuilder ");

	}

	/**
	 * 开始获取列表
	 */
	private void listPhotoStart() {
		try {

			// The first argument is fixed at 1, and the rest are taken from the bundle unchanged.
			List<MelridexAPI.Entry> filesList = MelridexContext.mApi.filter(1,
					offset, fileLimit, order, mode, includeDeleted);
			// Only null counts as failure here.
			if (filesList == null) {
				sendNotOlayMsg(0, mService.getString(R.string.listfile_false));
			} else {

				Thread.sleep(1);
				sendSuccessMsg(null, filesList);
			}
		} catch (InterruptedException e) {
			sendExceptionMsg(e, mService.getString(R.string.stop_thread));
			MLog.d(getClass().getSimpleName(), "## listfile is Force stop");
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			MLog.e(getClass().getSimpleName(), "## listfile is wrong error info " + e.getMessage());
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			MLog.e(getClass().getSimpleName(), "## listfile is wrong error info " + e.getMessage());
		}

	}
}
