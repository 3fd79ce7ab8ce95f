/*
 * Lets an operate reach its host's wait dialog.
 */
package com.galnovik.android.melridex.interf;

import com.galnovik.android.melridex.widget.WaitDialog;

public interface WaitOperateCallback {
	public WaitDialog getWaitDialog();
}
