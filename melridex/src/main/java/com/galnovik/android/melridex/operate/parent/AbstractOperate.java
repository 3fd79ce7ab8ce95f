/*
 * Holds the state every operate shares: the context, the request extras, the running request and
 * its action number. It also holds the error report that subclasses call when a request fails.
 */
package com.galnovik.android.melridex.operate.parent;

import android.content.Context;
import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

/**
 * Root of the operates: one user-visible action that starts a request (runnable) on the
 * application's pool. The host activity gets the result and hands it to onResponse.
 */
public abstract class AbstractOperate {
	protected Context cxt;
	protected Bundle extras;
	protected AbstractOperation runnable;
	protected int curAction;

	public Context getCxt() {
		return cxt;
	}

	public void setCxt(Context cxt) {
		this.cxt = cxt;
	}

	/**
	 * false while another request is running.
	 */
	protected boolean hasWorking() {
		return MelridexContext.threadIsable;
	}

	/**
	 * Shows why a request failed; a null exception means a network failure.
	 */
	protected void httpFalse(MelridexServerException e) {
		// Without a context there is nothing to show the message on, so the error is dropped.
		if (cxt == null) {
			return;
		}
		// The network error is the default for a null exception and for any code not listed; for
		// example 403 shows login required, while 500 keeps the network error.
		int res = R.string.net_error;
		if (e != null) {
			switch (e.error) {
			case 401:
			case 403:
				res = R.string.error_login_required;
				break;
			case 410:
				res = R.string.error_devices_num;
				break;
			case 423:
				res = R.string.net_error_6;
				break;
			default:
				break;
			}
		}
		Utils.MessageBox(cxt, cxt.getString(res));
	}

	public abstract void onResponse(int id, Bundle extras, boolean success, String content,
			Object result, MelridexServerException e);
}
