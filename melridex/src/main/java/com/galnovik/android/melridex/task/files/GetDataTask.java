/*
 * Fills the list screen's adapter from the local database in the background, using the screen's
 * sort, order, offset and limit. Only after that page is on screen does it ask the host to fetch
 * the same folder from the server.
 */
package com.galnovik.android.melridex.task.files;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.galnovik.android.melridex.adapter.CloudFileAdapter;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.ListParamsCallback;
import com.galnovik.android.melridex.interf.list.ListAdapterCallback;
import com.galnovik.android.melridex.model.Details;

import java.util.ArrayList;

/**
 * Shows the folder in bundle "detail" from the local database at once, then sends 65538 to the
 * host's handler so it lists the folder from the server. The parameter is passed on to
 * notifyView(completed). The context must be the list screen (ListOperateCallback,
 * ListParamsCallback and ListAdapterCallback).
 */
public class GetDataTask extends AsyncTask<Boolean, Object, ArrayList<Details>> {

	private Context cxt;

	private Bundle bundle;

	private boolean completed;

	public GetDataTask(Context cxt, Bundle bundle) {
		this.cxt = cxt;
		this.bundle = bundle;
	}

	@Override
	protected ArrayList<Details> doInBackground(Boolean... params) {
		// A missing or false parameter gives false, so execute() with no argument leads to
		// notifyView(false).
		completed = params.length > 0 && params[0];
		Details details = (Details) bundle.getSerializable("detail");
		ListParamsCallback listParams = (ListParamsCallback) cxt;
		// SORTS is indexed by sort and then by order; for example sort 1 with order 0 selects
		// SORTS[1][0] as the database ordering.
		String sequence = MelridexConst.SORTS[listParams.getSort()][listParams.getOrder()];
		return ActionDB.getFileListByParentID(cxt, details.getID(), details.isSpecial(),
				listParams.getOffset(), listParams.getLimit(), false, sequence);
	}

	@Override
	protected void onPostExecute(ArrayList<Details> list) {
		ListOperateCallback callback = (ListOperateCallback) cxt;
		CloudFileAdapter adapter = (CloudFileAdapter) callback.getAdapter();
		// Notification is off while the entries are replaced, so the list is drawn once, by
		// notifyView, and not on every add.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		for (Details details : list) {
			adapter.add(details);
		}
		((ListAdapterCallback) cxt).notifyView(completed);
		callback.getmHandler().sendEmptyMessage(65538);
	}

}
