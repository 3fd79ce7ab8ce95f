/*
 * Routes operations to the service: request hands an op straight to a live service, or queues it
 * and starts the service, and onServiceStarted drains the queue once the service reports in. The
 * service is held only weakly, so once it is collected or stopped, requests go back to the queue.
 */
package com.galnovik.android.melridex.http.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galnovik.android.melridex.common.MelridexContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the settings of the operation thread pool and the service that runs it. It is a plain
 * object made by the first activity (not the Android Application); the service is started on
 * MelridexContext.cxt. Requests made before the service is up wait until onServiceStarted.
 */
public class HttpOperationApplication {
	public int corePoolSize = 2;
	public int maximumPoolSize = 4;
	/** seconds */
	public long keepAliveTime = 60;
	/** results of operations are posted here */
	public Handler mHandler = new Handler(Looper.getMainLooper());
	protected Activity curActivity;

	private Class<? extends HttpOperationService> serviceClass = HttpOperationService.class;
	/**
	 * Weak so this object never keeps the service alive; get() returns null before start and after
	 * stop.
	 */
	private WeakReference<HttpOperationService> mService = new WeakReference<HttpOperationService>(null);
	private final List<AbstractOperation> pending = new ArrayList<AbstractOperation>();

	public void setOperationService(Class<? extends HttpOperationService> serviceClass) {
		this.serviceClass = serviceClass;
	}

	public WeakReference<HttpOperationService> getOperationService() {
		return mService;
	}

	public void onServiceStarted(HttpOperationService service) {
		List<AbstractOperation> waiting;
		synchronized (pending) {
			mService = new WeakReference<HttpOperationService>(service);
			// Copy and clear under the lock, then run outside it, so doRequest never holds the
			// queue lock; queued ops run in arrival order.
			waiting = new ArrayList<AbstractOperation>(pending);
			pending.clear();
		}
		for (AbstractOperation op : waiting) {
			service.doRequest(op);
		}
	}

	public void setCorePoolSize(int n) {
		corePoolSize = n;
	}

	public void setMaxPoolSize(int n) {
		maximumPoolSize = n;
	}

	public void request(AbstractOperation op) {
		HttpOperationService service;
		// Checking and queueing under the same lock as onServiceStarted means an op is either
		// drained or sent to the new service, never dropped.
		synchronized (pending) {
			service = mService.get();
			if (service == null) {
				pending.add(op);
			}
		}
		if (service == null) {
			startSeviceFirst();
		} else {
			service.doRequest(op);
		}
	}

	public void startSeviceFirst() {
		startService(2);
	}

	public void stopServiceNow() {
		HttpOperationService service = mService.get();
		// Cleared before stopping, so requests that follow are queued and restart the service.
		mService = new WeakReference<HttpOperationService>(null);
		if (service != null) {
			service.stopServicNow();
		}
	}

	/** asks the running service to show its success icon */
	public void showSuccessIcon() {
		startService(1);
	}

	private void startService(int icon) {
		if (MelridexContext.cxt == null) {
			return;
		}
		Intent intent = new Intent(MelridexContext.cxt, serviceClass);
		intent.putExtra("icon", icon);
		MelridexContext.cxt.startService(intent);
	}
}
