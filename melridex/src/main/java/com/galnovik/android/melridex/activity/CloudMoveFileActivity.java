/*
 * Lets the user browse remote folders and choose a destination for a move of cloud files. A stack
 * of folder entries (navigations) is mirrored by breadcrumb views in layNav, and currentDetails is
 * always the stack's top. Each navigation step clears the adapter and asks the shared
 * MoveOperateFactory list operation to reload that folder. Replies come back through onResponse
 * (routed by action code) and through mHandler messages, which add, remove or refresh rows.
 * Pressing Move returns the chosen path to the caller with result code 2014, unless the
 * destination is the source's own folder.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.adapter.CloudFileAdapter;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.factory.MoveOperateFactory;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.util.PathUtils;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshListView;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

@SuppressLint({"HandlerLeak", "DefaultLocale"})
public class CloudMoveFileActivity extends BaseHttpActivity implements 
	 AdapterView.OnItemClickListener ,View.OnClickListener,ListOperateCallback{

	// Breadcrumb container; the code relies on child i mirroring navigations entry i.
	private LinearLayout layNav;
	private PullToRefreshListView lv;
	private Details currentDetails;
	private CloudFileAdapter adapter;
	// Folder stack from root to current folder; its size is never below one while browsing.
	private List<Details> navigations = new ArrayList<Details>();

	private int offset = 0;
	protected ListView listView;
	private int limit = 50;

	protected int sort = 0;
	protected int order = 0;

	// Request code passed to onResponse; list requests set it to 8 before calling the list
	// operation.
	private int action;

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication=MelridexContext.application;
		setContentView(R.layout.lw_activity_cloud_file_move);
		// Must run before initDatas, because it creates the root currentDetails that the first
		// listing uses.
		resetNavigation();
		// Clears any earlier binding on the shared factory, then binds this activity as both
		// context and list callback.
		MoveOperateFactory.getInstance().destory();
		MoveOperateFactory.getInstance().setParams(this, this);
		initButtonView();
		initListView();
		initDatas();
	}

	@Override
	protected void onDestroy() {
		// Releases the factory binding so the shared singleton keeps no reference to a destroyed
		// activity.
		MoveOperateFactory.getInstance().destory();
		super.onDestroy();
	}

	private void initButtonView() {
		findViewById(R.id.lw_btn_head_left).setOnClickListener(this);
		findViewById(R.id.btnMove).setOnClickListener(this);
		findViewById(R.id.btCancel).setOnClickListener(this);
		findViewById(R.id.btnCreateNewFolder).setOnClickListener(this);
	}
	
	// Routes action 8 replies to the list operation and action 9 replies to the create-folder
	// operation; any other action is dropped.
	@Override
	public void onResponse(int action, Bundle param, boolean success, String msg, 
			Object result, MelridexServerException se) {
		switch (action) {
		case 8 : 
			MoveOperateFactory.getInstance().getMoveListOperate().onResponse(action, param, success, msg, result, se);
			break;
		case 9 : 
			MoveOperateFactory.getInstance().getCreateFolderOperate().onResponse(action, param, success, msg, result, se);
			break;
		default :
			break;
		}
	}
	
	private void initListView() {
		lv = (PullToRefreshListView) findViewById(R.id.lv);
		listView = lv.getRefreshableView();
		View emptyView = getLayoutInflater().inflate(R.layout.empty, null);
		lv.setEmptyView(emptyView);
		lv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

					@Override
					public void onLastItemVisible() {
						if (action==8) {
							action = 8;
						}
					}
				});

		// Set a listener to be invoked when the list should be refreshed.
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				action = 8;
				// Disables the operation's wait display for pull-triggered reloads, then reloads
				// the current folder.
				MoveOperateFactory.getInstance().getMoveListOperate().setCanShowWait(false);
				MoveOperateFactory.getInstance().getMoveListOperate().listMoveFile(currentDetails);
			}
		});
		lv.setOnItemClickListener(this);

	}

	// Seeds the stack with a root entry for path "/" with ID 0 and parent ID 0, and adds its
	// breadcrumb.
	private void resetNavigation() {
		layNav = (LinearLayout) findViewById(R.id.pathNavigations);
		String rootpath="/"; 
		currentDetails = new Details(rootpath, "retreat");
		currentDetails.setName("根目录");
		currentDetails.setID(0);
		currentDetails.setParentID(0);
		navigations.clear();
		navigations.add(currentDetails);
		addLayoutNav();
	}

	// The adapter starts empty and is filled by callbacks to add, insert or mHandler once the
	// first listing replies.
	private void initDatas() {
		adapter = new CloudFileAdapter(this, new ArrayList<Details>());
		adapter.setHiddenBack(true);
		adapter.setItemClick(this);
		lv.setAdapter(adapter);
		action = 8;
		MoveOperateFactory.getInstance().getMoveListOperate().listMoveFile(currentDetails);
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.lw_btn_head_left) {
			fallback();
		} else if (i == R.id.btCancel) {
			finish();
		} else if (i == R.id.btnCreateNewFolder) {
			MoveOperateFactory.getInstance().getCreateFolderOperate().createFolder(currentDetails.getPath(), currentDetails
					.getID());
		} else if (i == R.id.btnMove) {
			String toPath = currentDetails.getPath();
			String fromPath=null;
			// Takes the source path from the first running entry whose array has at least two
			// slots, where slot 1 holds the Details being moved.
			LinkedHashMap<String,Object[]> runningOther=RunningList.getInstance().getMultiOtherList();
			Iterator<String> iter=runningOther.keySet().iterator();
			while(iter.hasNext()){
				String key=iter.next();
				Object [] obj=runningOther.get(key);
				if(obj.length>=2){
					Details details=(Details)obj[1];
					fromPath=details.getPath();
					break;
				}
			}
			if(fromPath!=null){
				boolean canotMove=false;
				// Root is handled on its own, because appending "/" below turns "/" into "//",
				// which the parent-path comparison would not match.
				if("/".equalsIgnoreCase(fromPath)&&"/".equalsIgnoreCase(toPath)){
					canotMove=true;
				}
				// Trailing slashes make both sides comparable; for example, if getParentPath gives
				// /docs for /docs/a.txt, then moving into /docs compares /docs/ with /docs/ and is
				// blocked.
				toPath=toPath+"/";
				fromPath=PathUtils.getParentPath(fromPath)+"/";
				if(toPath.equalsIgnoreCase(fromPath)){
					canotMove=true;
				}
				// A move into the same folder is ended early with a message and no result, so the
				// caller receives no path.
				if(canotMove){
					Utils.MessageBox(this,getString(R.string.move_success));
					finish();
					return;
				}
			}
			// Reuses the launching intent to carry the chosen path back to the caller.
			Intent intent=this.getIntent();
			intent.putExtra("path", currentDetails.getPath());
			this.setResult(2014, intent);
			finish();
		}

	}

	// What 2 adds a row, 5 removes a row, 65537 refreshes the view, -100 shows the selected_info
	// message and 65538 reloads the current folder.
	@Override
	public void initMHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) { // handle message
				switch (msg.what) {
				case 2:
					Details add = (Details) msg.obj;
					adapter.add(add);
					break;
				case 5:
					Details del = (Details) msg.obj;
					adapter.remove(del);
					break;
				case 65537:
					notifyView();
					break;
				case -100:
					Utils.MessageBox(CloudMoveFileActivity.this,CloudMoveFileActivity.this.getResources().getString(R.string.selected_info));
					break;
				case 65538:
					MoveOperateFactory.getInstance().getMoveListOperate().listMoveFile(currentDetails);
					break;
				default:
					break;
				}
			}

		};
	}

	// Pops one level; for a stack [root, A, B], it removes B and its breadcrumb at index 2 and
	// reloads A. At root it closes the activity instead.
	private void fallback() {
		int num = navigations.size();
		if (num > 1) {
			navigations.remove(num - 1);
			currentDetails = navigations.get(num - 2);
			layNav.removeView(layNav.getChildAt(num - 1));

			adapter.clear();
			adapter.setNotifyOnChange(true);
			adapter.notifyDataSetChanged();

			MoveOperateFactory.getInstance().getMoveListOperate().listMoveFile(currentDetails);
		}
		if (num <= 1)
			finish();
	}

	// Only entries with a fileType above 0 are entered as folders; other rows are ignored.
	private void toggleSelected(int position) {
		Details d = adapter.getItem(position);
		if (d.getFileType() > 0) {
			currentDetails = d;
			navigations.add(currentDetails);
			addLayoutNav();

			adapter.clear();

			MoveOperateFactory.getInstance().getMoveListOperate().listMoveFile(currentDetails);
		} 
	}

	// Trims the stack to num entries; num is the 1-based depth captured by the clicked breadcrumb,
	// so clicking root (num 1) leaves only root.
	private void fallback(int num) {

		for (int i = navigations.size(); i > num; i--) {
			navigations.remove(i - 1);
			layNav.removeView(layNav.getChildAt(i - 1));
		}
		currentDetails = navigations.get(num - 1);

		adapter.clear();

		MoveOperateFactory.getInstance().getMoveListOperate().listMoveFile(currentDetails);
	}

	private void addLayoutNav() {
		// Captured after the push, so this breadcrumb's depth matches the index of currentDetails
		// plus one, which fallback(int) uses to trim back to it.
		final int num = navigations.size();

		// 显示当前路径
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.folder_path_item, null);
		TextView tv = (TextView) layout.findViewById(R.id.item_text);
		tv.setText(currentDetails.getName());

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fallback(num);
			}
		});
		layNav.addView(layout);
	}

	// Places the item at the top regardless of index.
	@Override
	public void insert(Details details, Integer index) {
		adapter.insert(details, 0);
		notifyView();
	}

	@Override
	public void remove(Details details) {
		
	}

	@Override
	public CloudFileAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void add(Details details) {
		adapter.add(details);
		notifyView();
	}

	// Also ends the pull-to-refresh animation, so every listing reply stops the spinner.
	@Override
	public void notifyView() {
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
		lv.onRefreshComplete();
	}

	@Override
	public MyApplication getmApplication() {
		return super.getmApplication();
	}

	@Override
	public void refresh() {
		MoveOperateFactory.getInstance().getMoveListOperate().listMoveFile(currentDetails);
	}

	// Returns true for every key, so all key events are consumed here and Back navigates up one
	// folder rather than closing directly.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			fallback();
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions are shifted by one for the list's header row before indexing the adapter.
		position = position - 1;
		if (position < adapter.getCount()) {
			toggleSelected(position);
		}
	}

	@Override
	public void closeOpenedItems() {
		
	}

	@Override
	public View getBottomTools() {
		return null;
	}

	@Override
	public int activityType() {
		return MelridexConst.ACTIVITY_CLOUD_FILE_MOVE;
	}

}
