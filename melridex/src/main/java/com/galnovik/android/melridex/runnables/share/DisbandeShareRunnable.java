/*
 * Disbands the share at a given path by calling MelridexContext.mApi.sharesDisband. The work
 * happens in the overridden run through shareDissove, which sends one message to the listener.
 * That message is success, a not-ok notice, a stop notice after an interrupt, or an error.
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

public class DisbandeShareRunnable extends AbstractOperation {
	String path;

	/**
	 * Only "path" is read, and it must be a String stored as a Serializable, or the cast fails.
	 */
	public void setData(Bundle extras) {

		super.setExtras(extras);
		path = (String) extras.getSerializable("path");
	}

	public DisbandeShareRunnable(Bundle extras, OperationListener listener) {
		super(48, extras, listener);
		setData(extras);
	}

	/**
	 * Empty because run is overridden and never calls it.
	 */
	@Override
	protected void handleOperation() {
		// 不使用控制的类，逻辑在run()中
	}
	@Override
	public void run() {
		MLog.d(this.getClass().getSimpleName(), "## start shareDissove");
		shareDissove();
		MLog.d(this.getClass().getSimpleName(), "end Dissove ");
	}

	private void shareDissove() {
		try {
			// The short sleep is an interrupt checkpoint; if the thread was interrupted, the
			// request is skipped and stop_thread is reported.
			Thread.sleep(1);
			
			MelridexAPI.Result result = MelridexContext.mApi.sharesDisband(path);
			
			// A null result is reported through sendNotOlayMsg with code 0 and the
			// sharedisband_false text.
			if(result ==  null){
				sendNotOlayMsg(0, mService.getString(R.string.sharedisband_false));
			}else{
				// An interrupt that arrives during the request makes this sleep throw, so the
				// result is not delivered.
				Thread.sleep(1);
				sendSuccessMsg(null, result);
			}
		} catch (InterruptedException e) {
			sendExceptionMsg(e, mService.getString(R.string.stop_thread));
			e.printStackTrace();
			MLog.d(this.getClass().getSimpleName(), "## sharedisband is Force stop");
		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			e.printStackTrace();
			MLog.e(this.getClass().getSimpleName(), "## sharedisband is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(this.getClass().getSimpleName(), "## sharedisband is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
	}

}
