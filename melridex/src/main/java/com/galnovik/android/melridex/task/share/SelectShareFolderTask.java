/*
 * Filters a list of MelridexAPI.Entry on a background thread, keeping folders whose type is
 * neither 2 nor 3. It wraps each kept folder in a Details with status 1, sends the handler a
 * message whose what is the count, and then passes each Details to the context's
 * ListOperateCallback on the UI thread.
 */
package com.galnovik.android.melridex.task.share;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.melridex.client.MelridexAPI;

import java.util.ArrayList;
import java.util.List;

public class SelectShareFolderTask extends
		AsyncTask<Object, Object, List<Details>> {

	Handler handler;
	Context cxt;
	ListOperateCallback callback;

	public SelectShareFolderTask(Context cxt, Handler handler) {
		this.cxt = cxt;
		// The context must implement ListOperateCallback, or this cast throws ClassCastException
		// when the task is created.
		callback = (ListOperateCallback) cxt;
		this.handler = handler;
	}

	@Override
	protected List<Details> doInBackground(Object... arg0) {
		@SuppressWarnings("unchecked")
		List<MelridexAPI.Entry> list = (List<MelridexAPI.Entry>) arg0[0];

		return compareData(list);
	}

	@Override
	protected void onPostExecute(List<Details> result) {

		if (result.size() > 0) {
			for (Details details : result) {
				callback.add(details);
			}
		}
		super.onPostExecute(result);
	}

	private List<Details> compareData(List<MelridexAPI.Entry> list) {
		List<Details> items = new ArrayList<Details>();

		try {
			Details additem;
			for (int i = 0, len = list.size(); i < len; i++) {

				MelridexAPI.Entry item = list.get(i);
				// keep folders, except those of type 2 or 3
				if (item.isDir) {
					if(item.type!=2 && item.type != 3){
						additem = new Details(item);
						additem.setStatus(1);
						items.add(additem);
					}
				}
			}
			// Sent from the background thread before onPostExecute hands the items to the
			// callback, and also sent with what 0 when no folder matched. If an exception occurs,
			// no message is sent, and the items gathered so far are returned.
			Message message = handler.obtainMessage(items.size());
			handler.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return items;
	}
}
