/*
 * Callbacks an operation reports through: one onResult, onNotOkay, or an onError overload per
 * exception type.
 */
package com.galnovik.android.melridex.http.base;

import android.os.Bundle;

import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.io.IOException;

/**
 * Result callbacks of an AbstractOperation, posted on the application's handler. action is the
 * operation id, extras the bundle it was started with.
 */
public interface OperationListener {
	/**
	 * Java picks the overload from the argument's declared type at the call site, so an
	 * IOException held in an Exception variable reaches this general form.
	 */
	public void onError(int action, Bundle extras, String status, Exception e);

	public void onError(int action, Bundle extras, String status, IOException e);

	public void onError(int action, Bundle extras, String status, InterruptedException e);

	public void onError(int action, Bundle extras, String status, MelridexServerException e);

	public void onError(int action, Bundle extras, String status, MelridexIOException e);

	public void onResult(int action, Bundle extras, String status, Object result);

	public void onNotOkay(int action, Bundle extras, int errored, String status);
}
