/*
 * Changes the account password by reading the old and new values from the extras and calling
 * MelridexContext.mApi.modifyPassword on the operation's thread. The API result goes back through
 * sendSuccessMsg. Failures are reported through sendExceptionMsg.
 */
package com.galnovik.android.melridex.runnables.setting;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

public class ModifyPasswordRunnable extends AbstractOperation {
	String olderPwd;
	String newPwd;
	
	/**
	 * Stores the extras in the base class, then copies both password strings; a missing key leaves
	 * the field null.
	 */
	public void setData(Bundle extras) {
		super.setExtras(extras);
		olderPwd = extras.getString("olderPwd");
		newPwd = extras.getString("newPwd");
	}
	/**
	 * 修改密码
	 */
	public ModifyPasswordRunnable(Bundle extras, OperationListener listener) {
		super(65, extras, listener);
		setData(extras);
	}

	
	@Override
	protected void handleOperation() {
		MLog.d(this.getClass().getSimpleName(), "## start FeedbackRunnable");
		MelridexAPI.Result result = null;
		try {
			// Server and I/O exceptions from this call are forwarded without extra text. Any other
			// exception is reported with the net_error message and logged.
			result = MelridexContext.mApi.modifyPassword(olderPwd, newPwd);
			sendSuccessMsg(null, result);
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			e.printStackTrace();
		} catch (MelridexIOException e) {
			sendExceptionMsg(e);
		} catch (Exception e) {
			sendExceptionMsg(e,
					mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(this.getClass().getSimpleName(), "## DelRunnable is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e
							.getMessage()));
		}
		
		MLog.d(this.getClass().getSimpleName(), "end FeedbackRunnable ");
	}
}
