/*
 * Extends BaseOperate with edits of a share-user list: count, add, insert, remove and clear Users,
 * control change notifications, redraw, show and hide progress, and reach the activity.
 */
package com.galnovik.android.melridex.interf.share;

import android.app.Activity;

import com.galnovik.android.melridex.bean.Users;
import com.galnovik.android.melridex.interf.BaseOperate;

/**
 * Host of a share-user list.
 */
public interface ShareUserOperateCallback extends BaseOperate {
	public Activity getActivity();

	public int getCount();

	public void add(Users user);

	public void insert(Users user, Integer index);

	public void remove(Users user);

	public void clear();

	public void setNotifyOnChange(boolean notifyOnChange);

	public void notifyView();

	public void showProgress();

	public void hideProgress();
}
