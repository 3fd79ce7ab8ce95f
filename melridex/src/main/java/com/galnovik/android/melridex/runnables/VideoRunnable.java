/*
 * Fetches one page of server entries through the API's filter call and reports the list to the
 * operation's listener. The constructor copies paging and sort settings from the Bundle, and run()
 * performs the request once on the calling thread.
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
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

public class VideoRunnable extends AbstractOperation {

	private String path;

	private int fileLimit;

	private int offset;

	private int order;

	private int mode;
	
	private boolean includeDeleted;

	public VideoRunnable(final Bundle pDatas,
			final OperationListener pListener) {
		// Passes action id 71 and reads the settings at once, so they stay fixed unless setData is
		// called again.
		super(71, pDatas, pListener);

		this.setData(pDatas);
	}

	public void setData(final Bundle pDatas) {
		super.setExtras(pDatas);
		this.path = "";
		Details pDetails = (Details) pDatas.getSerializable("detail");
		if (pDetails != null) {
			this.path = pDetails.getPath();
		}
		// Missing keys fall back to a limit of 10000, zero for offset, order and mode, and false
		// for includeDeleted.
		this.fileLimit = pDatas.getInt("limit", 10000);
		this.offset = pDatas.getInt("offset");
		this.order = pDatas.getInt("order");
		this.mode = pDatas.getInt("mode");
		this.includeDeleted = pDatas.getBoolean("includeDeleted",false);
	}

	@Override
	public void run() {
		MLog.d(this.getClass().getSimpleName(), "## start listfile");
		listPhotoStart();
		MLog.d(this.getClass().getSimpleName(), "end ListFileBuilder ");

	}

	/**
	 * Left empty; run() does the work.
	 */
	@Override
	protected void handleOperation() {

	}

	private void listPhotoStart() {
		try {
			List<MelridexAPI.Entry> entries = MelridexContext.mApi.filter(
					3, offset, fileLimit, order, mode,includeDeleted);

			// A null list is reported as a failure; a non-null one, even an empty one, is sent as
			// the success payload.
			if (entries == null) {
				this
						.sendNotOlayMsg(0, this.mService
								.getString(R.string.listfile_false));
			} else {
				// Sleeping lets an interrupt surface as InterruptedException, which is reported
				// below as a forced stop.
				Thread.sleep(1);
				this.sendSuccessMsg(null, entries);
			}
		} catch (InterruptedException e) {
			this.sendExceptionMsg(e, this.mService
					.getString(R.string.stop_thread));
			MLog.d(this.getClass().getSimpleName(),
					"## listfile is Force stop");
		} catch (MelridexServerException e) {
			this.sendExceptionMsg(e);
			MLog.e(this.getClass().getSimpleName(),
					"## listfile is wrong error info "+e.getMessage());
		} catch (Exception e) {
			this.sendExceptionMsg(e, this.mService
					.getString(R.string.net_error));
			MLog.e(this.getClass().getSimpleName(),
					"## listfile is wrong error info "+e.getMessage());
		}
	}

}
