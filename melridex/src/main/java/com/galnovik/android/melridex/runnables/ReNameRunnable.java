/*
 * Renames a file on the server by moving it from its current path to the full path held in the
 * Details message. A null entry from the move reports rename_false. Otherwise the original Details
 * is forwarded as success. The running flag is cleared on every path.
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

/**
 * 重命名接口
 * 
 * 
 */
public class ReNameRunnable extends AbstractOperation {

	private String fromPath;
	private String toPath;
	private Details details;

	public ReNameRunnable(Bundle bundle, OperationListener mListener) {
		super(15, bundle, mListener);
		setData(bundle);
	}

	public void setData(Bundle bundle) {
		super.setExtras(bundle);
		Details detail = (Details) bundle.getSerializable("detail");
		fromPath = detail.getPath();
		// The message must already hold the complete destination path, because it is used as is.
		toPath = detail.getMsg();
		details = detail;
	}

	@Override
	public void handleOperation() {
		MLog.d(getClass().getSimpleName(), "## start ReNameBuilder ");
		reNameStart();
		MLog.d(getClass().getSimpleName(), "end ReNameBuilder ");
	}

	/** 开始重命名 */
	private void reNameStart() {
		try {
			MelridexAPI.Entry entry = MelridexContext.mApi.move(fromPath, toPath);
			// A null entry means the move produced nothing, which is reported as a failed rename.
			if (entry == null) {
				details.setRunning(false);
				sendNotOlayMsg(0, mService.getString(R.string.rename_false));
			} else {
				Thread.sleep(10);
				sendSuccessMsg(null, details);
			}
		} catch (InterruptedException e) {
			sendExceptionMsg(e, mService.getString(R.string.stop_thread));
			e.printStackTrace();
			MLog.d(getClass().getSimpleName(), "## ReNameBuilder is Force stop");
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(), "## ReNameBuilder is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(), "## ReNameBuilder is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		} finally {
			// This runs on every path, including after the null-entry branch has already cleared
			// the flag.
			details.setRunning(false);
		}
	}
}
