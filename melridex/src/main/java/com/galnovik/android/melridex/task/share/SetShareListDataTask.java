/*
 * Passes a share list through the background step unchanged. On the UI thread it adds the list to
 * the activity's adapter when the list is not empty, then sends the handler a message whose what
 * is the list size.
 */
package com.galnovik.android.melridex.task.share;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.galnovik.android.melridex.activity.MyShareActivity;
import com.galnovik.android.melridex.adapter.CloudShareAdapter;
import com.melridex.client.MelridexAPI;

import java.util.List;

public class SetShareListDataTask extends
		AsyncTask<Object, Object, List<MelridexAPI.Shares>> {


	Handler  handler;
	private MyShareActivity activity;
	private CloudShareAdapter adapter;
	public SetShareListDataTask(MyShareActivity activity,Handler handler) {
		this.activity = activity;
		// The adapter is taken once here, so a later change of the activity's adapter is not seen.
		this.adapter = activity.getAdapter();
		this.handler = handler;
	}

	@Override
	protected List<MelridexAPI.Shares> doInBackground(Object... arg0) {
		@SuppressWarnings("unchecked")
		List<MelridexAPI.Shares> list = (List<MelridexAPI.Shares>) arg0[0];

		return list;
	}

	@Override
	protected void onPostExecute(List<MelridexAPI.Shares> result) {
		
		if(result.size()>0){
			adapter.add(result);
		}
		super.onPostExecute(result);
		
		 // Sent after the add, and sent even for an empty list, with what 0.
		 Message message = handler.obtainMessage(result.size());
		handler.sendMessage(message);
	}
}
