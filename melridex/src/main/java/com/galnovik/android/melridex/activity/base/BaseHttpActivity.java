/*
 * Base for activities that talk to the server. onCreate does one-time process-wide setup in
 * MelridexContext (application context, a new MyApplication, a fresh session and the first service
 * start) and, for smart logins, fixes server settings. Every OperationListener callback is
 * funnelled into one onResponse with an okay flag and a MelridexServerException carrying a status
 * code, which subclasses override. Subclasses must also supply initMHandler, called at the end of
 * onCreate.
 */
package com.galnovik.android.melridex.activity.base;

import android.os.Bundle;
import android.os.Handler;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.model.Details;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.io.IOException;
import java.util.HashMap;

/**
 * activity基础类
 *
 */
public abstract class BaseHttpActivity extends BaseFragmentActivity implements OperationListener {

/**
 * Set in onCreate from the shared MelridexContext.application, not created per activity.
 */
protected MyApplication mApplication;
/**
 * Created when the activity is constructed, so it posts to the looper of that thread.
 */
protected Handler mHandler = new Handler();
protected Bundle extras;

/**
 * mobile存放上传文件的队列，以文件的路径为key
 */
public HashMap<String, Details> running = new HashMap<String, Details>();

	public MyApplication getmApplication() {
	    return mApplication;
    }

	public void setmApplication(MyApplication mApplication) {
	    this.mApplication = mApplication;
    }

	public Handler getmHandler() {
	    return mHandler;
    }

	public void setmHandler(Handler mHandler) {
	    this.mHandler = mHandler;
    }

    protected void onCreate(Bundle savedInstanceState) {
		// All shared setup happens before super.onCreate, and initMHandler runs only after it
		// returns.
		if (!MelridexContext.SystemInitialized) {
			MelridexContext.cxt = this.getApplicationContext();
			MelridexContext.application = new MyApplication();
			if (MelridexContext.mApi == null || MelridexContext.mApi.getSession() == null) {
			}else{
				// An existing session is unlinked so the new MyApplication starts without the
				// previous one.
				MelridexContext.mApi.getSession().unlink();
			}
			MyApplication mApp = MelridexContext.application;
			mApp.getDisPlay(this);
			mApp.startSeviceFirst();
		}
		// Set unconditionally, so the block above runs once until end() in the authenticating
		// subclass clears it again.
		MelridexContext.SystemInitialized = true;
		mApplication = MelridexContext.application;
		if (MelridexContext.mSystemInfo.getLoginFromType() == MelridexConst.LOGIN_FROM_SMART) {
			// The system property melridex.server overrides the server URL; without it the
			// app_server resource is used.
			MelridexContext.mServerInfo.setUrl(System.getProperty("melridex.server", this.getResources().getString(R.string.app_server)));
			MelridexContext.mServerInfo.setIsSmart(1);
			MelridexContext.mServerInfo.setEnableContacts(1);
			MelridexContext.mServerInfo.setEnableFullSearch(1);
			MelridexContext.mServerInfo.setEnableSms(1);
		}
		super.onCreate(savedInstanceState);
		initMHandler();
    }

    protected boolean hasWorking() {
		// A global switch; the delayed account request skips its work when it is false.
		return MelridexContext.threadIsable;
    }
    
    public void doAction(int action) {}

	public void onResponse(final int action, final Bundle extras, boolean okay, String status, Object result, MelridexServerException e) {}

	/**
	 * Failures are mapped to codes: a generic exception gives 509, while interruption,
	 * MelridexIOException and onNotOkay give 502. An IOException passes a null exception, so
	 * readers must check okay before e.
	 */
	public void onError(final int action, final Bundle extras, String status, Exception e) {
		onResponse(action, extras, false, status, null, new MelridexServerException(509));
	}

	@Override
    public void onError(int action, Bundle extras, String status, IOException e) {
		onResponse(action, extras, false, status, null, null);
	}

	@Override
    public void onError(int action, Bundle extras, String status, InterruptedException e) {
		onResponse(action, extras, false, status, null, new MelridexServerException(502));
	}

	@Override
    public void onError(int action, Bundle extras, String status, MelridexServerException e) {
		onResponse(action, extras, false, status, null, e);
	}

	@Override
    public void onError(int action, Bundle extras, String status, MelridexIOException e) {
		// This routes through the MelridexServerException overload, so it reaches onResponse with
		// code 502.
		onError(action, extras, status, new MelridexServerException(502));
	}

	@Override
    public void onResult(int action, Bundle extras, String status, Object result) {
		// Success also carries an exception object (code 200), so handlers must use okay, not a
		// null e, to tell success from failure.
		onResponse(action, extras, true, status, result, new MelridexServerException(200));
	}

	@Override
    public void onNotOkay(int action, Bundle extras, int errored, String status) {
		// The errored value is not forwarded; every not-okay reply looks the same to onResponse.
		onResponse(action, extras, false, status, null,  new MelridexServerException(502));
	}

    public void doAction(int action, Bundle bundle) {}

	/**
	 * 初始化hanlder
	 */
	public abstract void initMHandler();
}
