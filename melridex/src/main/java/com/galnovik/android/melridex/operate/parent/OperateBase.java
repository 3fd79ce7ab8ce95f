/*
 * Gives list operates whose answers are handled elsewhere an empty onResponse, so they need not
 * write one.
 */
package com.galnovik.android.melridex.operate.parent;

import android.os.Bundle;

import com.galnovik.android.melridex.operate.AbstractListOperate;
import com.melridex.client.exception.MelridexServerException;

/**
 * The list operate of AbstractListOperate with a response that does nothing unless overridden.
 */
public abstract class OperateBase extends AbstractListOperate {

	/**
	 * Ignores every answer, success or failure, unless a subclass overrides it.
	 */
	@Override
	public void onResponse(int id, Bundle extras, boolean success, String content, Object result,
			MelridexServerException e) {
	}
}
