/*
 * Asks whether a Details is already listed, and redraws with a completion flag.
 */
package com.galnovik.android.melridex.interf.list;

import com.galnovik.android.melridex.model.Details;

/**
 * Adapter-level queries of a list screen.
 */
public interface ListAdapterCallback {
	public boolean isExist(Details details);

	public void notifyView(boolean completed);
}
