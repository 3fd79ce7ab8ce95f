/*
 * Lets an operate reach its host's progress wait dialog.
 */
package com.galnovik.android.melridex.interf;

import com.galnovik.android.melridex.widget.load.WaitProgressDialog;

public interface WaitProgressOperateCallback {
	public WaitProgressDialog getWaitProgressDialog();
}
