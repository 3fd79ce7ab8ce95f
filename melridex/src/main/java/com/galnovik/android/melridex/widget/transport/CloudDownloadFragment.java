/*
 * Shows a download list: downloads still running, taken from RunningList, under one header, then
 * the finished files found in the current folder under a second header. The folder is kept in
 * curRoot and stays inside the user SD path. browseTo sets curRoot and posts the list-building
 * runnable to mHandler. The runnable fills the rows, sets the header flags and doneCount, and
 * hands the rows to showListView. initDatas must create that runnable before browseTo posts it.
 * The download broadcast receiver is registered in onResume and unregistered in onPause.
 */
package com.galnovik.android.melridex.widget.transport;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.adapter.CloudFileRunningAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.util.FileUtils;
import com.galnovik.android.melridex.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

@SuppressLint("ValidFragment")
public class CloudDownloadFragment extends CloudRunningFragment implements
		View.OnClickListener {
	/**
	 * One instance is kept so that the same object passed to registerReceiver in onResume can be
	 * passed to unregisterReceiver in onPause.
	 */
	protected BroadcastReceiver downloadReceiver = new TransportBroadReceiver();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private Runnable getDownloadRunnable;

	@Override
	protected void initDatas() {
		// Built before browseTo, because browseTo posts this runnable to mHandler.
		getDownloadRunnable = getDataRunnable();
		browseTo(null, 0);
		setType(DOWNLOAD_LIST);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.galnovik.android.downloadend");
		intentFilter.addAction("com.galnovik.android.downloading");
		intentFilter.addAction("com.galnovik.android.downloaded");
		getActivity().registerReceiver(downloadReceiver, intentFilter);
		// reload clears the header flags and doneCount and calls initDatas, so each resume goes
		// back to the SD root and rebuilds the list.
		reload();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(downloadReceiver);
	}
	
	@Override
	protected void showListView(final ArrayList<Details> arrList) {
		// The first call, made from onCreateView with an empty list, creates the adapter and wires
		// up the list view. Later calls keep that adapter and replace its contents.
		if (adapter == null) {
			adapter = new CloudFileRunningAdapter(getActivity(),
					R.layout.list_cloud_download_item, arrList);
			adapter.setItemClick(this);
			lv.setAdapter(adapter);
			lv.setFocusableInTouchMode(true);
			lv.setFocusable(true);
			lv.setOnItemClickListener(this);
			lv.setOnItemLongClickListener(this);
		} else {
			// The adapter is detached from the list view while its items are replaced, and
			// reattached after notifyDataSetChanged.
			adapter.setListView(null);
			adapter.clear();
			Details d;
			int fileCount=0;
			int folderCount=0;
			for (Iterator<Details> iterator = arrList.iterator(); iterator
					.hasNext();) {
				d = iterator.next();
				if (d.getFileType() == 0) {
					fileCount++;
				} else if ("bt_folder".equals(d.getIcon())) {
					folderCount++;
				}
				adapter.add(d);
			}
		}
		adapter.notifyDataSetChanged();
		adapter.setListView(lv);
	}

	private Runnable getDataRunnable() {
		return new Runnable() {

			@Override
			public void run() {
				// When there is no SD card space the list is left as it was, and any further
				// queued run of this runnable is dropped.
				if (Utils.hasNoSdcardSpace(getActivity())) {
					mHandler.removeCallbacks(this);
					return;
				}

				ArrayList<Details> arrList = new ArrayList<Details>();
				LinkedHashMap<String, Details> running = RunningList
						.getInstance().getMultiDownloadList();
				int runningCount = running.size();
				if (runningCount > 0) {
					Details runningTag = new Details();
					runningTag.setMsg(getString(R.string.transport_downloading));
					arrList.add(runningTag);
					for (Object key : running.keySet()) {
						Details runningDetails = running.get(key);
						arrList.add(runningDetails);
					}
					// doneCount becomes the index just past the running rows. For example, 2
					// running downloads give header, r1, r2 and doneCount 3. The finished header
					// then raises it to 4, the index of the first finished file.
					doneCount = runningCount + 1;
					hasIngDes = true;
				}
				ArrayList<Details> arr = FileUtils.getFileListByUpdated(
						getActivity(), curRoot);
				// The finished header is added only when the folder has entries. browseTo has
				// already reset doneCount, so with no running rows it becomes 1.
				if (arr.size() > 0) {
					Details runnEndTag = new Details();
					runnEndTag
							.setMsg(getString(R.string.transport_downloaded));
					arrList.add(runnEndTag);
					doneCount++;
					hasEndDes = true;
				}
				arrList.addAll(arr);
				// Below the SD root, the up-one-level row goes in at doneCount: just after the
				// finished header, or at index 0 when neither header exists.
				if (!curRoot.getAbsolutePath().equals(
						MelridexContext.mSystemInfo.getUserSdPath())) {
					arrList.add(
							doneCount,
							new Details(getString(R.string.up_one_level),
									"retreat"));
				}
				showListView(arrList);
				mHandler.removeCallbacks(this);
			}
		};
	}

	public void gotoRoot() {
		browseTo(null, 0);
	}

	private File curRoot;

	/**
	 * A path is used only if it is non-null, is not "/", and starts with the user SD path.
	 * Anything else, such as null from gotoRoot, falls back to the SD root.
	 */
	private void browseTo(String path, int position) {
		doneCount = 0;
		if (path != null
				&& (!path.equals("/") && path.startsWith(MelridexContext.mSystemInfo
						.getUserSdPath()))) {
			curRoot = new File(path);
		} else {
			String sdkPath = MelridexContext.mSystemInfo.getUserSdPath();
			curRoot = new File(sdkPath);
		}
		// The list is built later on the handler's thread, and it reads curRoot at that moment.
		mHandler.postDelayed(getDownloadRunnable, 1);
	}

	/**
	 * Returns false and does nothing at the SD root. Otherwise it browses to the parent folder and
	 * returns true.
	 */
	private boolean upOneLevel() {
		boolean b = false;
		if (!curRoot.getAbsolutePath().equals(
				MelridexContext.mSystemInfo.getUserSdPath())) {
			browseTo(curRoot.getParent(), 0);
			b = true;
		}
		return b;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Details details = adapter.getItem(position);
		if ("back_up_level".equals(details.getIcon())) {
			upOneLevel();
		} else if(details.getFileType()>0){
			browseTo(details.getObjectPath(), 0);
		} else {
			super.onItemClick(parent, view, position, id);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves long presses unconsumed.
		return false;
	}

}
