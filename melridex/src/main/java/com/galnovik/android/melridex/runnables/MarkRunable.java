/*
 * Adds a remark to a file on the server. The Details passed under "user" supplies the path and the
 * remark text. A result code of 0 forwards the Result as success. Any other code, or any exception
 * including an interrupt during the short pauses, reports the same up_mark_no message.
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

/**
 * 添加标记
 * 
 * 
 */
public class MarkRunable extends AbstractOperation {

	private String fromPath;
	private String markString;
	Details detail = null;

	public MarkRunable(Bundle bundle, OperationListener mListener) {
		super(7225, bundle, mListener);
		setData(bundle);
	}

	public void setData(Bundle bundle) {
		super.setExtras(bundle);
		// The key is "user" here, not "detail" as in the other operations.
		detail = (Details) bundle.getSerializable("user");
		fromPath = detail.getPath();
		markString = detail.getRemark();
	}

	@Override
	public void handleOperation() {
		MLog.d(getClass().getSimpleName(), "## start markBuilder ");
		makeStart();
		MLog.d(getClass().getSimpleName(), "end ReNameBuilder ");
	}

	/** 开始添加备注 */
	private void makeStart() {
		try {
			Thread.sleep(10);
			MelridexAPI.Result result = MelridexContext.mApi.uploadRemarks(fromPath, markString);
			// Only a code of exactly 0 counts as success.
			if (result.code == 0L) {
				Thread.sleep(10);
				sendSuccessMsg(null, result);

			} else {
				sendNotOlayMsg(0, mService.getString(R.string.up_mark_no));
			}
		} catch (Exception e) {
			// Interrupts and server errors are not told apart; every failure gives the same
			// message.
			sendNotOlayMsg(0, mService.getString(R.string.up_mark_no));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(), "## ReNameBuilder is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
	}
}
