/*
 * Sends a feedback description through the shared API client and reports the outcome to the
 * operation's listener; the constructor fixes the description once, so handleOperation only
 * forwards it.
 */
package com.galnovik.android.melridex.runnables.setting;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

public class FeedbackRunnable extends AbstractOperation {
	private String description;

	/**
	 * 反馈信息
	 */
	public FeedbackRunnable(Bundle extras, OperationListener listener) {
		// Operation code 64. "description" is read from the extras once, here.
		super(64, extras, listener);
		setData(extras);
	}

	/**
	 * Also hands the extras to the base operation; a missing "description" key leaves the field
	 * null, and that null is passed to feedback as is.
	 */
	public void setData(Bundle extras) {
		super.setExtras(extras);
		description = extras.getString("description");
	}
	
	@Override
	protected void handleOperation() {
		MLog.d(this.getClass().getSimpleName(), "## start FeedbackRunnable");
		try {
			// Client exceptions carry their own text, and anything else gets net_error.
			MelridexContext.mApi.feedback(description);
			sendSuccessMsg(null, null);
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			
			e.printStackTrace();
		} catch (MelridexIOException e) {
			sendExceptionMsg(e);
		} catch (Exception e) {
			sendExceptionMsg(e,
					mService.getString(R.string.net_error));
			e.printStackTrace();
			// A null exception message is logged as placeholder text instead.
			MLog.e(this.getClass().getSimpleName(), "## DelRunnable is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e
							.getMessage()));
	
		}
		
		// Always reached, because every exception is caught above.
		MLog.d(this.getClass().getSimpleName(), "end FeedbackRunnable ");
	}
}
