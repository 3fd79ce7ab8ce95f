/*
 * Gives an operate access to its host's application, UI handler and refresh without naming the
 * concrete screen.
 */
package com.galnovik.android.melridex.interf;

import android.os.Handler;

import com.common.app.MyApplication;

/**
 * Host of an operate: the application that runs requests, the UI handler, and a refresh.
 */
public interface BaseOperate {
	public MyApplication getmApplication();

	public Handler getmHandler();

	public void refresh();
}
