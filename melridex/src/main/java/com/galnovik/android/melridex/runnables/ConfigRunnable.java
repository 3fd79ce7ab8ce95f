/*
 * Runs the account setup step: it logs in when needed, authenticates the session's identity for
 * the given username, and reports the resulting user. configStart sets the session timeout and
 * builds an Identity from the session's token pair. If the session is not linked, login obtains
 * fresh tokens through a Client and installs them on the identity first. A 401 or 402 from
 * authenticate wipes local tables and configs, unlinks the session and runs configStart one more
 * time. The outcome goes out through the success, exception or not-OK message helpers.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.components.Client;
import com.galnovik.android.melridex.components.Identity;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.exception.DevicesException;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.exception.MelridexServerException;

import java.util.Date;

public class ConfigRunnable extends AbstractOperation {

	/**
	 * Limits the clear-and-retry path to one pass per instance, so a second 401 or 402 cannot
	 * recurse again; it is never reset to true.
	 */
	private boolean reAuthenticate = true;

	public ConfigRunnable(Bundle extras, OperationListener listener) {
		super(18, extras, listener);
	}

	@Override
	public void handleOperation() {
		MLog.d(getClass().getSimpleName(), "start ConfigBuilder "
				+ new Date().getTime());
		configStart();
		MLog.d(getClass().getSimpleName(), "end ConfigBuilder "
				+ new Date().getTime());
	}

	private void configStart() {
		try {
			String username = extras.getString("username");
			// Every call made by this step shares the 30-second session timeout, given here in
			// milliseconds.
			MelridexContext.mApi.getSession().setTimeOut(30 * 1000);
			Identity identity = new Identity(MelridexContext.cxt,
					MelridexContext.mApi.getSession().getAccessTokenPair());

			// Login runs only for an unlinked session with a username; after the retry's unlink it
			// runs again, so the retry authenticates with new tokens.
			if (!MelridexContext.mApi.getSession().isLinked()
					&& username != null) {
				login(identity, username);
			}

			try {
				identity.authenticate(username);
			} catch (MelridexServerException e) {
				// After the first clear-and-retry, or for other error codes, the server exception
				// is swallowed and control falls through to the user check below.
				if (reAuthenticate
						&& (e.error == 401 || e.error == 402)) {
					reAuthenticate = false;
					MLog.i(Identity.class.getName(), "切换账户，清空本地数据");
					ActionDB.clearAllTables(MelridexContext.cxt);
					ActionDB.reSetCongfigs(MelridexContext.cxt);
					MelridexContext.mApi.getSession().unlink();
					configStart();
					return;
				} 
			} catch (DevicesException e) {
				// Too many devices is reported with code 410, and the step ends without checking
				// the user.
				sendNotOlayMsg(410, mService.getString(R.string.error_devices_num));
				MLog.e(getClass().getSimpleName(), "## ConfigBuilder is wrong error info "
						+ (e.getMessage() == null ? "none error message" : e.getMessage()));
				return;
			} catch (Exception e) {
				e.printStackTrace();
				sendExceptionMsg(e, mService.getString(R.string.net_error));
				MLog.e(getClass().getSimpleName(), "## ConfigBuilder is wrong error info "
						+ (e.getMessage() == null ? "none error message" : e.getMessage()));
				return;
			}
			// A null user after authentication is reported as a not-OK result with code 0 rather
			// than as an exception.
			if (identity.getUser() == null)
				sendNotOlayMsg(0, mService.getString(com.galnovik.android.melridex.R.string.createdir_error3));
			else
				sendSuccessMsg(null, identity.getUser());
		} catch (Exception e) {
			// Catches failures outside the inner try, such as login or Identity construction, and
			// reports them as a network error.
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(), "## ConfigBuilder is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
	}
	
	private void login(Identity identity, String username){
		String url;
		// The configured server URL is used when present; otherwise the app_server string resource
		// is the default.
		if (MelridexContext.mServerInfo.getUrl() == null)
			url = MelridexContext.cxt.getString(R.string.app_server);
		else {
			url = MelridexContext.mServerInfo.getUrl();
		}
		
		String deviceName = MelridexContext.mSystemInfo.getDeviceName();
		String deviceInfo = MelridexContext.mSystemInfo.getDeviceInfo();
		String deviceType = "4";

		Client client = new Client(url, deviceName, deviceInfo, deviceType);
		client.authorize(username);

		// The identity takes the client's tokens and then pushes them into the API session, so
		// authenticate uses the new credentials.
		identity.setTokenPair(client.getTokenPair());
		identity.setAPISession();
	}

}
