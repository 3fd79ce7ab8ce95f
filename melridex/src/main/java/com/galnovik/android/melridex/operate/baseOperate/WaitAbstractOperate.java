/*
 * Adds only the protected callback field; subclasses set it and reach the host's wait dialog
 * through it.
 */
package com.galnovik.android.melridex.operate.baseOperate;

import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.operate.parent.AbstractOperate;

/**
 * Base of operates that show a wait dialog of their host; the host is the callback.
 */
public abstract class WaitAbstractOperate extends AbstractOperate {
	protected ListOperateCallback callback;
}
