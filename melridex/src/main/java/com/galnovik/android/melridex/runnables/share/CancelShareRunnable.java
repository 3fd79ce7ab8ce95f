/*
 * Removes the given users from the share at a path by calling MelridexContext.mApi.sharesExclude.
 * run is overridden directly and calls shareCancelStart, which performs the whole request and
 * reports the outcome. A null result, an interrupt, a server error and any other failure each go
 * to the listener through a different message.
 */
package com.galnovik.android.melridex.runnables.share;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

public class CancelShareRunnable extends AbstractOperation {
	
	String path;
	String[] usernames;

	/**
	 * path must be stored as a String under "path", or the cast throws ClassCastException.
	 * usernames is null if "usernames" is absent.
	 */
	public void setData(Bundle extras) {

		super.setExtras(extras);
		path = (String) extras.getSerializable("path");
		usernames = extras.getStringArray("usernames");
	}


	public CancelShareRunnable(Bundle extras, OperationListener listener) {
		super(47, extras, listener);
		setData(extras);
	}

	/**
	 * Left empty because run is overridden and never calls it.
	 */
	@Override
	protected void handleOperation() {
		// 不使用控制的类，逻辑在run()中
	}

	@Override
	public void run() {
		MLog.d(this.getClass().getSimpleName(),
				"## start shareshare_cancel");
		shareCancelStart();
		MLog.d(this.getClass().getSimpleName(), "end shareshare_cancelBuilder ");
	}

	private void shareCancelStart() {
		try {
			// The sleep is where an interrupt surfaces; an interrupted thread reports stop_thread
			// and never sends the request.
			Thread.sleep(1);

			MelridexAPI.Result result = MelridexContext.mApi.sharesExclude(path, usernames);

			// A null result is reported through sendNotOlayMsg with code 0 and the
			// shareshare_cancel_false text, not as an exception.
			if (result == null) {
				sendNotOlayMsg(0, mService.getString(R.string.shareshare_cancel_false));
			} else {
				// A second interrupt check: if the thread was interrupted during the request, the
				// result is dropped and stop_thread is reported instead.
				Thread.sleep(1);
				sendSuccessMsg(null, result);
			}
		} catch (InterruptedException e) {
			sendExceptionMsg(e, mService.getString(R.string.stop_thread));
			
			e.printStackTrace();
			MLog.d(this.getClass().getSimpleName(), "## shareshare_cancel is Force stop");
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			
			e.printStackTrace();
			MLog.e(this.getClass().getSimpleName(), "## shareshare_cancel is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		} catch (Exception e) {
			sendExceptionMsg(e,
					mService.getString(R.string.net_error));
			
			e.printStackTrace();
			MLog.e(this.getClass().getSimpleName(), "## shareshare_cancel is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
	}

}
