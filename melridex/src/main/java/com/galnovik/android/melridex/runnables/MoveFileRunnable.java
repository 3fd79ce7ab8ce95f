/*
 * Moves a file into another folder on the server. The destination is built from the target folder
 * in the bundle plus the file's own name. Success forwards the same Details object. Server and IO
 * exceptions are forwarded as they are, and any other failure is reported as a network error. The
 * Details running flag is cleared on every path.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;

/**
 * 移动文件
 * 
 */
public class MoveFileRunnable extends AbstractOperation {

	private Details details;
	private String path;
	private String toPath;

	public MoveFileRunnable(Bundle bundle, OperationListener mListener) {
		super(39, bundle, mListener);
		setData(bundle);
	}

	public void setData(Bundle extras) {
		super.setExtras(extras);
		details = (Details) extras.getSerializable("detail");
		path = details.getPath();
		// For example, toPath "/docs" and name "a.txt" give "/docs/a.txt". A missing "toPath"
		// gives the string "null" followed by the separator and the name.
		toPath = extras.getString("toPath") + File.separator + details.getName();

	}

	@Override
	public void handleOperation() {
		MLog.d(getClass().getSimpleName(), "## start MoveFileBuilder ");
		moveFileStart();
		MLog.d(getClass().getSimpleName(), "end MoveFileBuilder ");
	}

	/**
	 * 开始移动文件
	 */
	private void moveFileStart() {
		try {
			// The returned value is ignored; success means only that no exception was thrown.
			MelridexContext.mApi.move(path, toPath);
			Thread.sleep(1);
			sendSuccessMsg(null, details);
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			e.printStackTrace();
		} catch (MelridexIOException ie) {
			// IO failures are forwarded without a stack trace or log entry.
			sendExceptionMsg(ie);
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(), "## MoveFileRunnable is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		} finally {
			// This runs after success and after each failure, so the item never stays marked as
			// running.
			details.setRunning(false);
		}
	}

}
