/*
 * Differs from UploaderRunnable only in the action number it passes up.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.http.base.OperationListener;

/**
 * Upload of one auto-backup photo or video (extras "detail"). It uploads like UploaderRunnable and
 * answers as action 31, which the host routes to AutoUploadOperate.
 */
public class AutoUploaderRunnable extends UploaderRunnable {

	public AutoUploaderRunnable(Bundle extras, OperationListener listener) {
		// 31 is the id the listener sees in its answer for auto-backup uploads.
		super(31, extras, listener);
	}

}
