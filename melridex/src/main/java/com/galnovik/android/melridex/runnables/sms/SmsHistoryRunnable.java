/*
 * Fetches the SMS history object from the server as operation type 43 and reports it to listeners.
 * The constructor's Bundle is stored as extras both by the superclass and by setData. run logs
 * around smsHistoryInfoStart, which sends one of three outcomes: a result, a null result or an
 * exception.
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

public class SmsHistoryRunnable extends AbstractOperation {

	public SmsHistoryRunnable(Bundle smshistory, OperationListener listeners) {
		super(43, smshistory, listeners);
		this.setData(smshistory);
	}

	public void setData(Bundle smsHistorys) {
		super.setExtras(smsHistorys);
	}

	@Override
	public void run() {
		MLog.d(getClass().getSimpleName(), "## start sms_history");
		smsHistoryInfoStart();
		MLog.d(getClass().getSimpleName(), "end start sms_history ");
	}

	@Override
	protected void handleOperation() {

	}

	private void smsHistoryInfoStart() {
		try {
			SmsHistory rets = MelridexContext.mApi.smshistory();
			// A null result is not treated as an exception. It goes out through sendNotOlayMsg
			// with code 0 and the sms_history_false string, while a non-null result goes out as a
			// success.
			if (rets == null) {
				this.sendNotOlayMsg(0,
						mService.getString(R.string.sms_history_false));
			} else {
				sendSuccessMsg(null, rets);
			}
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## sms_history is wrong error info "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		} catch (Exception e) {
			this.sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## sms_history is wrong error info "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		}
	}

}
