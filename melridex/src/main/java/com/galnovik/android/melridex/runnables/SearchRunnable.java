/*
 * Searches for entries by name under a folder on the server and forwards whatever list the search
 * returns as success, including null or empty lists. The folder, the search text and the result
 * limit come from the bundle's Details and extras. Server and IO exceptions are forwarded as they
 * are, and anything else is reported as a network error.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

/**
 * 搜索接口
 * 
 * 
 */
public class SearchRunnable extends AbstractOperation {

	private int limit;
	private String path;
	private String name;

	public SearchRunnable(Bundle bundle, OperationListener mListener) {
		super(24, bundle, mListener);
		setData(bundle);
	}

	public void setData(Bundle bundle) {
		super.setExtras(bundle);
		Details details = (Details) bundle.getSerializable("detail");
		// An empty path becomes the root "/". A null path is passed on unchanged.
		path = "".equals(details.getPath()) ? "/" : details.getPath();
		// The Details message holds the search text.
		name = details.getMsg();
		// With no "limit" entry, 0 is passed to the search unchanged.
		limit = bundle.getInt("limit", 0);
	}

	@Override
	public void handleOperation() {
		MLog.d(getClass().getSimpleName(), "## start SearchRunnable ");
		searchStart();
		MLog.d(getClass().getSimpleName(), "end SearchRunnable ");
	}

	/** 开始搜索 */
	private void searchStart() {
		try {
			List<MelridexAPI.Entry> entryList = MelridexContext.mApi.search(path, name, limit, false);

			// No check is made on the list, so the listener must handle null and empty results.
			sendSuccessMsg(null, entryList);

		} catch (MelridexServerException e) {
			sendExceptionMsg(e);
			e.printStackTrace();
		} catch (MelridexIOException ie) {
			sendExceptionMsg(ie);
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(), "## DelRunnable is wrong error info "
					+ (e.getMessage() == null ? "none error message" : e.getMessage()));
		}
	}
}
