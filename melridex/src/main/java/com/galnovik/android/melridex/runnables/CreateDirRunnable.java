/*
 * Creates a server folder at the path taken from a Details object in the extras. On success it
 * reports the new entry, tagged with the parent ID as a string. It reports a null reply as a
 * not-OK result, an interruption as a stopped thread, a server exception as is, and anything else
 * as a network error.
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

public class CreateDirRunnable extends AbstractOperation {
	private String path;
	private Details details;

	public CreateDirRunnable(Bundle extras, OperationListener listener) {
		super(9, extras, listener);
		setData(extras);
	}

	public void setData(Bundle extras) {
		super.setExtras(extras);
		// The extras must hold a Details under "detail"; if it is missing, reading its path fails
		// in the constructor.
		details = (Details) extras.getSerializable("detail");
		path = details.getPath();

	}

	@Override
	public void handleOperation() {
		MLog.d(getClass().getSimpleName(), "## start CreateDirBuilder ");
		createDirStart();
		MLog.d(getClass().getSimpleName(), "end CreateDirBuilder ");
	}

	private void createDirStart() {
		try {
			MelridexAPI.Entry ret = MelridexContext.mApi.createFolder(path);
			// A null reply from createFolder is treated as a failure with code 0.
			if (ret == null)
				sendNotOlayMsg(0, mService.getString(R.string.createdir_error3));
			else {
				// This sleep is the only call here that throws InterruptedException, so the
				// stop_thread branch covers interruption just before the success report.
				Thread.sleep(10);
				sendSuccessMsg(String.valueOf(details.getParentID()), ret);
			}
		} catch (InterruptedException e) {

			sendExceptionMsg(e, mService.getString(R.string.stop_thread));
			e.printStackTrace();
			MLog.d(getClass().getSimpleName(),
					"## CreateDirBuilder is Force stop");
		} catch (MelridexServerException e) {

			// Server exceptions go to the helper without fallback text, unlike the generic catch
			// below.
			sendExceptionMsg(e);
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## CreateDirBuilder is wrong error info "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		} catch (Exception e) {
			sendExceptionMsg(e, mService.getString(R.string.net_error));
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## CreateDirBuilder is wrong error info "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		}
	}

}
