/*
 * Asks the server to create a link for the given names under one path and reports the returned
 * link object. The extras supply the path, the names array, and an Integer under "action" that
 * becomes this operation's id. A null reply becomes a not-OK result with code 0. Server exceptions
 * go to the exception helper on their own, and any other exception is reported as a network error.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

public class CreateLinkRunnable extends AbstractOperation {

	private String path;
	private String[] names;

	public CreateLinkRunnable(Bundle extras, OperationListener listener) {
		super(32, extras, listener);
		setData(extras);
	}

	public void setData(Bundle extras) {
		super.setExtras(extras);
		path = (String) extras.getSerializable("path");
		names = (String[]) extras.getSerializable("names");
		// The "action" value is set as the operation id; it must be stored as a serializable
		// Integer in the extras.
		Integer id = (Integer) extras.getSerializable("action");
		setId(id);
	}

	@Override
	public void handleOperation() {
		MLog.d(getClass().getSimpleName(), "## start CreateLinkBuilder ");
		createLinkStart();
		MLog.d(getClass().getSimpleName(), "end CreateLinkBuilder ");
	}

	private void createLinkStart() {
		try {

			MelridexAPI.MelridexLink ret = MelridexContext.mApi.link(path, names);
			// The link's URL is logged only when a link object comes back.
			if (ret == null) {
				sendNotOlayMsg(0, mService.getString(R.string.createdir_error3));
			} else {
				MLog.i(com.galnovik.android.melridex.runnables.CreateLinkRunnable.class
						.getName(), ret.url);
				sendSuccessMsg(null, ret);
			}
		} catch (MelridexServerException e) {

			// Server errors are handled apart from the generic catch, so the helper gets the
			// exception without the network-error text.
			sendExceptionMsg(e);
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## CreateLinkBuilder is wrong error info "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## CreateLinkBuilder is wrong error info "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		}
	}
}
