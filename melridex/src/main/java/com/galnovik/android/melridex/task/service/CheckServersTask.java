/*
 * Runs the server check off the main thread and reports only a failure back on it. The background
 * result has three values: null when no address was given, true when the configuration now in
 * place belongs to this bean, and false on a mismatch or an exception. Only false makes
 * onPostExecute show the error.
 */
package com.galnovik.android.melridex.task.service;

import android.os.AsyncTask;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.LoginChooseSeerverActivity;
import com.galnovik.android.melridex.bean.ServerBean;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.runnables.ServerRunnable;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;

/**
 * Reads the configuration of the chosen server address into MelridexContext.mServerInfo (through
 * ServerRunnable) and tells the user when the server cannot be reached. An empty address is not
 * checked.
 */
public class CheckServersTask extends AsyncTask<String, Object, Object> {
	private LoginChooseSeerverActivity activity;

	public CheckServersTask(LoginChooseSeerverActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Object doInBackground(String... addrs) {
		String addr = addrs.length > 0 ? addrs[0] : null;
		if (addr == null || addr.length() == 0) {
			return null;
		}
		ServerBean bean = new ServerBean(addr);
		try {
			// The constructor itself makes the request; a failure shows up either as an exception
			// or as mServerInfo still holding another bean.
			new ServerRunnable(activity, bean);
			// only a server that answered puts a new ServerInfo for this bean in place
			return MelridexContext.mServerInfo.getMainBean() == bean;
		} catch (Exception e) {
			MLog.e(getClass().getSimpleName(), "## check server " + addr + " error: "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
			return Boolean.FALSE;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		// No message is shown to an activity that is finishing, nor for the null result of an
		// empty address.
		if (Boolean.FALSE.equals(result) && !activity.isFinishing()) {
			Utils.MessageBox(activity, activity.getString(R.string.lw_info_error));
		}
	}
}
