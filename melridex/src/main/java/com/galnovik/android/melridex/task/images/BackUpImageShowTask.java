/*
 * Loads a list of entries into the backup image adapter on a background thread and signals the
 * handler with message 1 so the screen can refresh in batches. For each entry with a path it
 * prefers the Details stored in ActionDB for that path; otherwise it builds a Details from the
 * entry, or an empty one when the path is null.
 */
package com.galnovik.android.melridex.task.images;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.adapter.PhotoBackUpImageAdapter;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.model.Details;
import com.melridex.client.MelridexAPI;

import java.util.List;

public class BackUpImageShowTask extends
		AsyncTask<List<MelridexAPI.Entry>, Integer, Void> {

	Context cxt;
	Handler mHandler;
	MyApplication mApplication;
	PhotoBackUpImageAdapter adapter;
	Integer action;

	public BackUpImageShowTask(PhotoBackUpImageAdapter adapter, Context cxt,
			Handler handler, Integer action) {
		this.cxt = cxt;
		this.adapter = adapter;
		this.mHandler = handler;
		this.action = action;
	}

	@Override
	protected Void doInBackground(List<MelridexAPI.Entry>... params) {
		// Only the first list argument is read; with no argument nothing is loaded.
		if (params == null || params.length == 0) {
			return null;
		}
		List<MelridexAPI.Entry> list = params[0];

		// An exception stops the loading at the entry that raised it, and the items added before
		// it stay in the adapter.
		try {
			showList(list);
		} catch (Exception e) {
		}
		return null;
	}

	public void showList(List<MelridexAPI.Entry> lists) {
		if (adapter == null || lists == null) {
			return;
		}
		// With automatic notification off, adds do not refresh the list one by one, and refreshes
		// come from the handler messages.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		// Counts the items added since the last message was sent.
		Integer index = 0;
		for (int i = 0; i < lists.size(); i++) {
			index++;
			MelridexAPI.Entry entry = lists.get(i);
			Details details = null;
			if(entry.path != null){
				details = ActionDB.queryFileByPath(cxt, entry.path);
				adapter.setNotifyOnChange(false);

				if (details != null) {
					// A stored true flag is kept, and only a false one takes the entry's
					// thumbExists value.
					if (!details.isThumbExists()) {
						details.setThumbExists(entry.thumbExists);
					}
					adapter.add(details);
				} else {
					details = new Details(entry);
					adapter.add(details);
				}
			} else {
				details = new Details();
				adapter.add(details);
			}
			// notify the UI every 10 items, or on each item for action 52
			if (index >= 10 || action == 52) {
				Message message = mHandler.obtainMessage(1);
				mHandler.sendMessage(message);
				index = 0;
			}
		}
		// Leftover items get a final message only for action 53; for example, 25 entries send
		// messages after items 10 and 20 inside the loop, and this check covers the last 5. Action
		// 52 resets the count after every item, so nothing is left over.
		if (index > 0 && action == 53) {
			Message message = mHandler.obtainMessage(1);
			mHandler.sendMessage(message);
		}
	}
}
