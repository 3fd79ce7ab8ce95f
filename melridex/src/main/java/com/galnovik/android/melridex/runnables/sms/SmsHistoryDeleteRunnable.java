/*
 * Deletes one SMS history record on the server as operation type 62, with an empty Bundle of
 * extras. The constructor passes the record to setData, which copies its signature into a field.
 * run then calls the API delete with that signature and passes the record itself back through
 * sendSuccessMsg. A MelridexServerException is forwarded as it is, while any other failure is
 * reported with the net_error string.
 */
package com.galnovik.android.melridex.runnables.sms;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.bean.sms.SmsHistory;
import com.melridex.client.exception.MelridexServerException;

public class SmsHistoryDeleteRunnable extends AbstractOperation {
	SmsHistory smsHistory;
	String signature;

	public SmsHistoryDeleteRunnable(SmsHistory smsHistory,
			OperationListener listeners) {
		super(62, new Bundle(), listeners);
		this.setData(smsHistory);
	}

	public void setData(SmsHistory smsHistoryDel) {
		smsHistory = smsHistoryDel;
		// setData reads the signature at once, so the record must not be null; calling it again
		// replaces both fields before run uses them.
		signature = smsHistory.signature;
	}

	@Override
	public void run() {
		MLog.d(getClass().getSimpleName(), "## start sms_history");
		smsHistoryStart();
		MLog.d(getClass().getSimpleName(), "end start sms_history ");
	}

	@Override
	protected void handleOperation() {

	}

	private void smsHistoryStart() {
		try {
			MelridexContext.mApi.smsdelete(signature);
			sendSuccessMsg(null, smsHistory);
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(), "## deleteSmsHistory is wrong error info "
							+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		} catch (Exception e) {
			this.sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(), "## deleteSmsHistory is wrong error info "
							+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
	}

}
