/*
 * Base fragment for the running and finished transfer lists. Subclasses supply initDatas, which
 * builds the rows, and showListView, which loads them into the shared adapter. onCreateView
 * installs an empty list first so the adapter exists, then calls initDatas. The shared state holds
 * the header flags hasIngDes and hasEndDes, plus doneCount, the index where finished rows begin.
 * TransportBroadReceiver turns progress, finished and end broadcasts into a row refresh, a move
 * into the finished section, or a full reload. The ListOperateCallback methods let delete
 * operations change the adapter directly.
 */
package com.galnovik.android.melridex.widget.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.CloudFileDetailActivity;
import com.galnovik.android.melridex.adapter.CloudFileRunningAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.factory.DialogFactory;
import com.galnovik.android.melridex.operate.transfer.DownListDeleteOperate;
import com.galnovik.android.melridex.operate.transfer.UploadListDeleteOperate;
import com.galnovik.android.melridex.operate.upload.RunningList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 正在运行的（上传，下载）Abs Fragment
 */
public abstract class CloudRunningFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ListOperateCallback {
	protected CloudFileRunningAdapter adapter;
	protected ListView lv;
	protected LinearLayout titleTxt;
	public Integer UPLOAD_LIST = 1;
	public Integer DOWNLOAD_LIST = 2;
	protected Handler mHandler = new Handler();
	/**
	 * True only when the running-section header is in the current list.
	 */
	protected boolean hasIngDes = false;
	/**
	 * True only when the finished-section header is in the current list.
	 */
	protected boolean hasEndDes = false;
	/**
	 * Index of the first finished row. down() uses it to decide where a completed item is
	 * inserted.
	 */
	protected int doneCount = 0;
	protected int type = UPLOAD_LIST;

	/**
	 * The flags and doneCount are cleared first because initDatas sets them only for sections that
	 * are present.
	 */
	protected void reload() {
		hasIngDes = false;
		hasEndDes = false;
		doneCount = 0;
		initDatas();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cloud_file_download,
				container, false);
		titleTxt = (LinearLayout)view.findViewById(R.id.download_txt);
		titleTxt.setVisibility(View.GONE);
		
		lv = (ListView) view.findViewById(R.id.lv);
		// Called before initDatas so that the adapter and list listeners exist even if no rows are
		// ever found.
		showListView(new ArrayList<Details>());
		initHandler();
		initDatas();
		return view;
	}


	/**
	 * The view's tag holds the adapter position. The pause button's tag "0" marks an active item:
	 * a tap pauses it, shows the play icon and sets status 6.
	 */
	private void changeRunningStatus(View view,Details details) {
		View btn = view.findViewById(R.id.btnPause);
		int position = (Integer)view.getTag();
		if("0".equals(btn.getTag())){
			adapter.pause(position,btn.getTag());
			btn.setBackgroundResource(R.drawable.play);
			btn.setTag("1");
			details.setStatus(6);
		}else{
			adapter.pause(position,btn.getTag());
			btn.findViewById(R.id.btnPause).setBackgroundResource(R.drawable.pause);
			btn.setTag("0");
			details.setStatus(-6);
			if(!details.isRunning()){
				if(details.getOldStatus() == -2){
					DialogFactory.getInstance().getDownloadFileOperate().startDownLoad();
				}else if(details.getOldStatus() == -1){
					DialogFactory.getInstance().getUploadFileOperate().startFileUpload();
				}
			}
		}
	}

	/**
	 * Without both headers the section boundary can't be trusted, so the list is rebuilt instead.
	 */
	private void down(int position) {
		if(!hasEndDes || !hasIngDes) {
			reload();
			return;
		}
		Details item = adapter.getItem(position);
		
		int i = position;
		// Moves a finished row to the top of the finished section. Example: header, r1, r2,
		// finished header, files gives doneCount 4. When r1 at position 1 finishes, rows 1 to 3
		// move up one, doneCount drops to 3, and r1 is inserted at 3, just after the finished
		// header.
		for (; i < doneCount; i++) {
			Details dd = adapter.getItem(i);
			dd.setRow(dd.getRow() - 1);
		}
		item.setRow(doneCount);
		this.adapter.remove(item);
		doneCount--;
		if(doneCount<1){
			adapter.add(item);
		}else{
			adapter.insert(item, doneCount);
		}
	}

	/**
	 * A running item is marked with status 7. A stopped one is removed from the matching running
	 * map, keyed by path. The list delete operation is then chosen by the fragment's type.
	 */
	private void delete(Details details) {
		List<Details> listDetails = new ArrayList<Details>();
		listDetails.add(details);
		if(details.isRunning()){
			details.setStatus(7);
		}else if(details.getStatus() == -2){
			LinkedHashMap<String, Details> runningDownload = RunningList.getInstance().getMultiDownloadList();
			runningDownload.remove(details.getPath());
		}else if(details.getStatus() == -1){
			LinkedHashMap<String, Details> runningUpload = RunningList.getInstance().getMultiUploadList();
			runningUpload.remove(details.getPath());
		}
		if (getType()==UPLOAD_LIST) {
			UploadListDeleteOperate deleteOperate = new UploadListDeleteOperate(
					getActivity(), this);
			deleteOperate.delete(listDetails);
		}else if(getType()==DOWNLOAD_LIST){
			DownListDeleteOperate deleteOperate = new DownListDeleteOperate(
					getActivity(), this);
			deleteOperate.delete(listDetails);
		}
	}

	private void initHandler() {
		mHandler = new Handler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		try {
			// Every handled view carries its adapter position as an Integer tag. Any exception in
			// the handling is caught and ignored.
			int position = (Integer) view.getTag();
			Details details = adapter.getItem(position);
			switch (view.getId()) {
			case R.id.btnListOpen:
				List<Details> list = adapter.getAdapterList();
				// Index 0 holds a section header, so it is dropped, and position - 1 then points
				// to the same item in the shorter list.
				list.remove(0);
				Intent it = new Intent(getActivity(),
						CloudFileDetailActivity.class);
				it.putParcelableArrayListExtra("files", (ArrayList) list);
				it.putExtra("showBottomTools", false);
				it.putExtra("index", position - 1);
				startActivity(it);
				adapter.closeExpandSelected();
				break;
			case R.id.btnListDelete:
				delete(details);
				adapter.closeExpandSelected();
				break;
			case R.id.rlCircleProgress:
				changeRunningStatus(view,details);
				adapter.closeExpandSelected();
				break;
			case R.id.cbListArraw:
				adapter.toggleSelected(position);
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Details details = adapter.getItem(position);
		// Running items with a negative status can't be selected. Every other row toggles its
		// selection.
		if (details.isRunning() && details.getStatus() < 0) {
		} else {
			adapter.toggleSelected(position);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		return false;
	}

	/**
	 * Serves both subclasses. Which actions actually arrive depends on the filter each subclass
	 * registers.
	 */
	public class TransportBroadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String path = intent.getStringExtra("path");
			if(path==null){
				return;
			}
			// When the list is empty or has no running header, it is rebuilt before the row is
			// looked up, so the row refers to the new contents.
			if(adapter.getCount()==0||!hasIngDes){
				reload();
			}
			int row = adapter.getItemRow(path);
			String action = intent.getAction();
			if ("com.galnovik.android.downloading".equals(action)
					|| "com.galnovik.android.uploading".equals(action)) {
				adapter.updateItemView(row);
			} else if ("com.galnovik.android.downloaded".equals(action)
					|| "com.galnovik.android.uploaded".equals(action)) {
				// A finished transfer moves its row into the finished section, using the doneCount
				// boundary.
				down(row);
			} else if ("com.galnovik.android.downloadend".equals(action)
					|| "com.galnovik.android.uploadend".equals(action)) {
				reload();
			}
		}
	}

	@Override
	public MyApplication getmApplication() {
		return MelridexContext.application;
	}

	/**
	 * Callback used by the delete operations, which receive this fragment, to change the adapter
	 * directly.
	 */
	@Override
	public void insert(Details details, Integer index) {
		adapter.insert(details, index);
	}

	@Override
	public void add(Details details) {
		this.adapter.add(details);
	}

	@Override
	public void remove(Details details) {
		adapter.remove(details);
	}

	@Override
	public void notifyView() {

	}

	@Override
	public void closeOpenedItems() {

	}

	@Override
	public Adapter getAdapter() {
		return this.adapter;
	}

	@Override
	public void refresh() {
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public View getBottomTools() {
		return null;
	}

	@Override
	public int activityType() {
		return 0;
	}

	@Override
	public Handler getmHandler() {
		return null;
	}
	
	protected abstract void initDatas();
	protected abstract void showListView(final ArrayList<Details> arrList);

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	
}
