/*
 * Extends BaseOperate with list edits, so an operate can insert, add or remove Details, redraw,
 * close open items and reach the adapter, bottom tools and screen type of its host.
 */
package com.galnovik.android.melridex.interf;

import android.view.View;
import android.widget.Adapter;

import com.galnovik.android.melridex.model.Details;

/**
 * Host of a Details list; operates change the list through these calls.
 */
public interface ListOperateCallback extends BaseOperate {
	public void insert(Details details, Integer index);

	public void add(Details details);

	public void remove(Details details);

	public void notifyView();

	public void closeOpenedItems();

	public Adapter getAdapter();

	public View getBottomTools();

	/** one of the MelridexConst.ACTIVITY_* values */
	public int activityType();
}
