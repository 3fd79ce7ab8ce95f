/*
 * Checks the server for an app upgrade as operation type 21. upGradeStart first points the shared
 * API session at a server through choseServer. It then calls checkUpGrade with the mobile string
 * resource and the version from MelridexContext.mSystemInfo. A null answer is sent through
 * sendNotOlayMsg with code 0 and an empty message, and any other answer is sent as a success.
 */
package com.galnovik.android.melridex.runnables.upgrade;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;

public class UpGradeRunnable extends AbstractOperation {

	public UpGradeRunnable(Bundle upGrade, OperationListener listeners) {
		super(21, upGrade, listeners);
	}

	@Override
	public void run() {
		MLog.d(this.getClass().getSimpleName(), "start UpGradeRunnable ");
		upGradeStart();
		MLog.d(this.getClass().getSimpleName(), "end UpGradeRunnable ");
	}

	private void choseServer() {
		// With no stored server URL, the app_server string resource is used instead. choseServer
		// runs before checkUpGrade, so the request goes to the server set here.
		if (MelridexContext.mServerInfo.getUrl() == null) {
			MelridexContext.mApi.getSession().setAPISERVER(mService.getString(R.string.app_server));
		} else {
			MelridexContext.mApi.getSession().setAPISERVER(MelridexContext.mServerInfo.getUrl());
		}
	}

	private void upGradeStart() {
		try {
			Thread.sleep(10L);
			choseServer();
			MelridexAPI.UpGrade result = MelridexContext.mApi.checkUpGrade(mService.getString(R.string.mobile),
					MelridexContext.mSystemInfo.getVersion());
			System.out.println(result);
			if (result == null) {
				this.sendNotOlayMsg(0, "");
			} else {
				Thread.sleep(10L);
				sendSuccessMsg(null, result);
			}
		} catch (InterruptedException ex) {
			sendExceptionMsg(ex, mService.getString(R.string.stop_thread));
			ex.printStackTrace();
			MLog.d(this.getClass().getSimpleName(), "## checkGrade is Force stop");
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(this.getClass().getSimpleName(), "## checkGrade error  "
							+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
	}

	@Override
	protected void handleOperation() {

	}
}
