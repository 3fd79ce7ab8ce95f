/*
 * Base activity that meets ListOperateCallback with empty list callbacks, a null adapter and null
 * bottom tools, and reports ACTIVITY_CLOUD_FILE_DETAIL as its type. Subclasses override only the
 * callbacks they need.
 */
package com.galnovik.android.melridex.activity;

import android.view.View;
import android.widget.Adapter;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;

public class OperateBaseActivity extends BaseHttpActivity implements
		ListOperateCallback {

	@Override
	public void insert(Details d, Integer pos) {

	}

	@Override
	public void add(Details d) {
	}

	@Override
	public void remove(Details d) {
	}

	@Override
	public void notifyView() {
	}

	@Override
	public void closeOpenedItems() {
	}

	/**
	 * Returns null, so callers must not assume an adapter exists unless a subclass provides one.
	 */
	@Override
	public Adapter getAdapter() {
		return null;
	}

	@Override
	public void refresh() {
	}

	@Override
	public View getBottomTools() {
		return null;
	}

	@Override
	public void initMHandler() {
	}

	@Override
	public int activityType() {
		return MelridexConst.ACTIVITY_CLOUD_FILE_DETAIL;
	}

	@Override
	public MyApplication getmApplication() {
		return super.getmApplication();
	}

}
