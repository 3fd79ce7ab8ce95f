/*
 * Sends one server-configuration request per call to info, with the ServerBean in the extras and
 * curAction set to 72. The answer goes straight to the context as OperationListener, so this
 * class's own onResponse has nothing to do.
 */
package com.galnovik.android.melridex.operate.login;

import android.content.Context;
import android.os.Bundle;

import com.galnovik.android.melridex.bean.ServerBean;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.operate.parent.AbstractOperate;
import com.galnovik.android.melridex.runnables.info.ServerInfoRunnable;
import com.melridex.client.exception.MelridexServerException;

/**
 * Asks a server for its configuration (request 72). The context must be the OperationListener
 * that receives the answer.
 */
public class ServiceInfoOperate extends AbstractOperate {

	public ServiceInfoOperate(Context cxt) {
		this.cxt = cxt;
	}

	public void info(ServerBean server) {
		extras = new Bundle();
		extras.putSerializable("serverBean", server);
		curAction = 72;
		// The cast fails with a ClassCastException when the context does not implement
		// OperationListener.
		runnable = new ServerInfoRunnable(extras, (OperationListener) cxt);
		MelridexContext.application.request(runnable);
	}

	@Override
	public void onResponse(int id, Bundle extras, boolean success, String content, Object result,
			MelridexServerException e) {
	}
}
