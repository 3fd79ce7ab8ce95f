/*
 * Forwards every ListOperateCallback method to another callback, so a list operation can stand in
 * for the screen that owns the list. It also gives the inherited context back as an Activity or as
 * an OperationListener. Callers must set a callback before using any of the forwarded methods.
 */
package com.galnovik.android.melridex.operate;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Adapter;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.parent.AbstractOperate;

public abstract class AbstractListOperate extends AbstractOperate implements
		ListOperateCallback {
	/**
	 * Every overridden callback method reads this field, so if none has been set, each one throws
	 * a NullPointerException.
	 */
	protected ListOperateCallback callback;

	public ListOperateCallback getCallback() {
		return callback;
	}

	public void setCallback(ListOperateCallback callback) {
		this.callback = callback;
	}

	@Override
	public MyApplication getmApplication() {
		return callback.getmApplication();
	}

	@Override
	public Handler getmHandler() {
		return callback.getmHandler();
	}

	@Override
	public void insert(Details details, Integer index) {
		callback.insert(details, index);
	}

	@Override
	public void add(Details details) {
		callback.add(details);
	}

	@Override
	public void remove(Details details) {
		callback.remove(details);
	}

	@Override
	public void notifyView() {
		callback.notifyView();
	}

	@Override
	public void closeOpenedItems() {
		callback.closeOpenedItems();
	}

	@Override
	public Adapter getAdapter() {
		return callback.getAdapter();
	}

	@Override
	public void refresh() {
		callback.refresh();
	}

	@Override
	public View getBottomTools() {
		return callback.getBottomTools();
	}

	@Override
	public int activityType() {
		return callback.activityType();
	}

	public Activity getActivity() {
		// The cast throws ClassCastException unless the inherited context is an Activity.
		return (Activity) cxt;
	}

	/**
	 * 得到具体的activity
	 */
	public OperationListener getOperationListener() {
		// The context must also implement OperationListener, or this cast fails at runtime.
		return (OperationListener) cxt;
	}

}
