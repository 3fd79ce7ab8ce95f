/*
 * Asks the server for contact counts relative to the last contact sync time and reports the
 * returned long array as a success result. Because it overrides run directly, the empty
 * handleOperation never does the work.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.operate.AbstractItemOperate;
import com.galnovik.android.melridex.util.MLog;

import java.util.Date;

public class ContactsCountRunnable extends AbstractOperation {
	private int action;
	public static final String DEFAULT_SORT_ORDER = "id DESC";
	
	public ContactsCountRunnable(Bundle extras, OperationListener listener,
			AbstractItemOperate pro) {
		super(22, extras, listener);
		setData(extras, pro);
	}
	
	public void setData(Bundle extras, AbstractItemOperate pro) {
		// Action defaults to 0 when the extras lack it; the pro argument is not kept.
		this.action = extras.getInt("action", 0);
	}

	@Override
	public void run() {
		MLog.d(getClass().getSimpleName(), "## start contactsCountStart "
				+ new Date().getTime());
		// Action is written back into extras before the query, so the extras hold the value this
		// instance read.
		extras.putInt("action", action);
		getContactsCount();
		MLog.d(getClass().getSimpleName(), "end contactsCountStart "
				+ new Date().getTime());

	}
	
	private void getContactsCount() {
		try {
			long[] retval = MelridexContext.mApi
					.contactsCount(MelridexContext.mSystemInfo
							.getSyncContactsTime());
			// Any failure, including a missing API or system info, is reported as a network error
			// and logged.
			sendSuccessMsg(null, retval);
		} catch (Exception error) {
			error.printStackTrace();
			sendExceptionMsg(error, mService.getString(R.string.net_error));
			MLog.e(getClass().getSimpleName(),
					"## restoreStart is wronging info: " + error.getMessage());
		}

	}

	@Override
	protected void handleOperation() {
		
	}
	

}
