/*
 * Receives each loaded thumbnail with the list position it belongs to.
 */
package com.galnovik.android.melridex.interf;

import android.graphics.Bitmap;

/**
 * A thumbnail has been loaded for a list position.
 */
public interface LoadImageCallback {
	public void imageLoaded(Bitmap bitmap, int position);
}
