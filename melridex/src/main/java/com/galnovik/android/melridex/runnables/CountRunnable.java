/*
 * Asks the API for counts and reports the outcome through the base class's success or exception
 * messages. The constructor passes operation code 54 and the extras to the base class, then reads
 * isAll and keys. handleOperation makes one count call and sends the returned Count on success.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;
import com.melridex.client.model.Count;

import java.util.Date;

/**
 * Requests counts for the given keys, or for everything when isAll is set.
 */
public class CountRunnable extends AbstractOperation {
	private String[] keys;
	private boolean isAll;

	public CountRunnable(Bundle extras, OperationListener listener) {
		super(54, extras, listener);
		setData(extras);
	}

	public void setData(Bundle extras) {
		// The bundle goes to the base class as well as being read into the fields here.
		super.setExtras(extras);
		// Missing "isAll" reads as false; missing "keys" leaves keys null.
		this.isAll = extras.getBoolean("isAll");
		this.keys = extras.getStringArray("keys");
	}

	@Override
	protected void handleOperation() {
		MLog.d(getClass().getSimpleName(),
				"## start CountRunnable" + new Date().getTime());
		try {
			// isAll and keys go to the API as read, so keys may be null here.
			Count ret = MelridexContext.mApi.count(isAll, keys);
			sendSuccessMsg(null, ret);
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			e.printStackTrace();
		} catch (MelridexIOException e) {
			sendExceptionMsg(e);
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## CountRunnable is wrong error info "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		}
		MLog.d(getClass().getSimpleName(),
				"end CountRunnable " + new Date().getTime());

	}
}
