/*
 * Shows an upload list: uploads still running, taken from RunningList, under one header, then
 * finished upload records read from ActionDB in "id desc" order under a second header. Unlike the
 * download list, the rows are built synchronously in initDatas. The list is rebuilt on each
 * resume, after the upload broadcast receiver has been registered, and the receiver is
 * unregistered on pause.
 */
package com.galnovik.android.melridex.widget.transport;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.adapter.CloudFileRunningAdapter;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.upload.RunningList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

@SuppressLint("ValidFragment")
public class CloudUploadFragment extends CloudRunningFragment {

	/**
	 * One instance, so that registration in onResume and unregistration in onPause refer to the
	 * same object.
	 */
	protected BroadcastReceiver uploadReceiver = new TransportBroadReceiver();

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galnovik.android.uploadend");
		intentFilter.addAction("com.galnovik.android.uploading");
		intentFilter.addAction("com.galnovik.android.uploaded");
		getActivity().registerReceiver(uploadReceiver, intentFilter);
		// Rebuilt on every resume; as in reload, the flags are cleared first so hasIngDes
		// and hasEndDes reflect only the headers added now.
		hasIngDes = false;
		hasEndDes = false;
		// doneCount is not reset here because initDatas overwrites it after building the rows.
		initDatas();
		// Set after initDatas, so the type is already correct when delete() runs from a click.
		setType(UPLOAD_LIST);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(uploadReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDatas() {
		ArrayList<Details> arrList = new ArrayList<Details>();
		LinkedHashMap<String, Details> running = RunningList.getInstance()
				.getMultiUploadList();
		int runningCount = running.size();
		if (runningCount > 0) {
			Details runningTag = new Details();
			runningTag.setMsg(getString(R.string.transport_uploading));
			arrList.add(runningTag);
			for (Object key : running.keySet()) {
				Details runningDetails = running.get(key);
				arrList.add(runningDetails);
			}
			// One header plus the running rows, the same count as in the download list.
			doneCount = runningCount + 1;
			hasIngDes = true;
		}
		// Reads one page of finished records, starting at offset 0 with a count of 20, newest id
		// first.
		ArrayList<Details> uploaded = ActionDB.getUploadedInfo(
				getActivity().getApplicationContext(), 0, 20, true, "id desc");
		if (uploaded.size() > 0) {
			Details runningEnd = new Details();
			runningEnd.setMsg(getString(R.string.transport_uploaded));
			arrList.add(runningEnd);
			doneCount ++;
			hasEndDes = true;
		}
		arrList.addAll(uploaded);
		runningCount = running.size();
		// From here on, doneCount holds the header-based index of the first uploaded record,
		// and down() uses it as the insertion index. For example, 2 running and 5 uploaded
		// leave 4.
		doneCount = arrList.size() - uploaded.size();
		showListView(arrList);
	}

	@Override
	protected void showListView(final ArrayList<Details> arrList) {
		// The first call creates the adapter with the upload row layout and wires up the list
		// view. Later calls clear the adapter and re-add the rows, with the list view detached
		// until notifyDataSetChanged has run.
		if (adapter == null) {
			adapter = new CloudFileRunningAdapter(getActivity(),
					R.layout.list_cloud_upload_item, arrList);
			adapter.setItemClick(this);
			lv.setAdapter(adapter);
			lv.setFocusableInTouchMode(true);
			lv.setFocusable(true);
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
		} else {
			adapter.setListView(null);
			adapter.clear();
			Details d;
			for (Iterator<Details> iterator = arrList.iterator(); iterator
					.hasNext();) {
				d = iterator.next();
				adapter.add(d);
			}
		}
		adapter.notifyDataSetChanged();
		adapter.setListView(lv);
	}

}
