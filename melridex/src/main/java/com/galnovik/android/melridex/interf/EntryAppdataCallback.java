/*
 * Lets code reach the pager adapter of its host and ask it to redraw.
 */
package com.galnovik.android.melridex.interf;

import android.support.v4.view.PagerAdapter;

/**
 * Host of the app-data pager.
 */
public interface EntryAppdataCallback {
	public PagerAdapter getAdapter();

	public void notifyView();
}
