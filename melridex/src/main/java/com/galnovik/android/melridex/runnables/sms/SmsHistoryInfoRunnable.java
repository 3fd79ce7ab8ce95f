/*
 * Fetches SMS history info from the server as a string, as operation type 63, and hands it to
 * listeners through sendSuccessMsg. The constructor's Bundle is stored twice: once by the
 * superclass and again through setData into setExtras. run only wraps the fetch with start and end
 * debug logs. A MelridexServerException is forwarded unchanged.
 */
package com.galnovik.android.melridex.runnables.sms;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.exception.MelridexServerException;

public class SmsHistoryInfoRunnable extends AbstractOperation {

	public SmsHistoryInfoRunnable(Bundle smsHistoryInfos,
			OperationListener listeners) {
		super(63, smsHistoryInfos, listeners);
		this.setData(smsHistoryInfos);
	}

	public void setData(Bundle smsHistoryInfos) {
		super.setExtras(smsHistoryInfos);
	}

	@Override
	public void run() {
		MLog.d(getClass().getSimpleName(), "## start sms_history_info");
		smsHistoryStart();
		MLog.d(getClass().getSimpleName(), "end start sms_history_info ");
	}

	@Override
	protected void handleOperation() {

	}

	private void smsHistoryStart() {
		try {
			// A null string from the API is not checked here; it goes out as the success payload
			// as it is.
			String smshistoryInfo = MelridexContext.mApi.smshistoryInfo();
			sendSuccessMsg(null, smshistoryInfo);
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## sms_history_info is wrong error info "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		} catch (Exception e) {
			// Any failure that is not a MelridexServerException, including runtime errors, is
			// reported as a network error.
			this.sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## sms_history_info is wrong error info "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		}
	}

}
