/*
 * Folder picker used to choose a directory to share: it lists the server folder tree from the root
 * "/", lets the user step into folders and back, and returns the chosen folder. navigations holds
 * the path from the root to the folder being shown, and layNav holds one breadcrumb view per entry
 * in the same order. Every move, whether into a folder, up one level, or to a breadcrumb, changes
 * navigations and layNav together, clears the adapter and calls listFile on the share select
 * operate for the new currentDetails. Listing results come back through onResponse id 8 and
 * through the ListOperateCallback methods and handler messages, which fill the adapter. Pressing
 * Select on any folder other than the root finishes with RESULT_OK and a result Intent carrying
 * "details" and type "create".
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
import com.galnovik.android.melridex.operate.factory.ShareOperateFactory;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshListView;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择共享目录
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class CloudShareSelectActivity extends BaseHttpActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, ListOperateCallback {

	// currentDetails is the folder whose contents are listed, and it is also what Select returns.
	// It is always the last entry of navigations.
	private Details currentDetails;
	private int action;
	// navigations is kept parallel to the children of layNav, so index i of the list and child i
	// of layNav describe the same folder. The removals by index in both fallback methods depend on
	// this.
	private List<Details> navigations = new ArrayList<Details>();
	private LinearLayout layNav;
	private CloudFileAdapter adapter;
	private PullToRefreshListView lv;
	protected ListView listView;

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
		mApplication = MelridexContext.application;
		setContentView(R.layout.lw_activity_cloud_share_select);
		// resetNavigation has to run before initDatas, because initDatas lists currentDetails and
		// currentDetails is first set in resetNavigation. setParams also comes before initDatas,
		// so the factory is bound to this activity before listFile is called.
		resetNavigation();
		ShareOperateFactory.getInstance().destory();
		ShareOperateFactory.getInstance().setParams(this,this);
		initButtonView();
		initListView();
		initDatas();
	}

	@Override
	protected void onDestroy() {
		ShareOperateFactory.getInstance().destory();
		super.onDestroy();
	}

	private void initButtonView() {
		findViewById(R.id.lw_btn_head_left).setOnClickListener(this);
		findViewById(R.id.btCancel).setOnClickListener(this);
		findViewById(R.id.btnSelect).setOnClickListener(this);
	}

	
	@Override
	public void onResponse(int id, Bundle param, boolean succsess,
			String errorMessage, Object result, MelridexServerException se) {
		// Id 8 is the folder listing handled by the share select operate, and id 9 goes to the
		// create folder operate. Other ids are dropped.
		switch (id) {
		case 8:
			ShareOperateFactory.getInstance().getShareSelectOperate()
					.onResponse(id, param, succsess, errorMessage, result, se);
			break;
		case 9:
			ShareOperateFactory.getInstance().getCreateFolderOperate()
					.onResponse(id, param, succsess, errorMessage, result, se);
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
				if (action == 8) {
					action = 8;
				}
			}
		});
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-to-refresh lists the current folder again. setCanShowWait(false) is set
				// on the operate first, and the pull animation is ended by notifyView through
				// onRefreshComplete.
				action = 8;
				ShareOperateFactory.getInstance().getShareSelectOperate().setCanShowWait(false);
				ShareOperateFactory.getInstance().getShareSelectOperate().listFile(currentDetails);
			}
		});
		lv.setOnItemClickListener(this);
	}

	/**
	 * 重置导航栏
	 */
	private void resetNavigation() {
		layNav = (LinearLayout) findViewById(R.id.pathNavigations);
		String rootpath = "/";
		// The root entry has path "/" with ID and parent ID 0. navigations is cleared before the
		// root is added, so after a reset the path is exactly [root] with one breadcrumb.
		currentDetails = new Details(rootpath, "retreat");
		currentDetails.setName("根目录");
		currentDetails.setID(0);
		currentDetails.setParentID(0);
		navigations.clear();
		navigations.add(currentDetails);
		addLayoutNav();
	}
	
	private void initDatas() {
		adapter = new CloudFileAdapter(this, new ArrayList<Details>());
		adapter.setHiddenBack(true);
		adapter.setItemClick(this);
		lv.setAdapter(adapter);
		action = 8;
		ShareOperateFactory.getInstance().getShareSelectOperate().listFile(currentDetails);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.lw_btn_head_left) {
			fallback();
		} else if (viewId == R.id.btCancel) {
			finish();
		} else if (viewId == R.id.btnSelect) {
			// The root is refused by its path "/", compared without case. Any other folder is
			// returned to the caller through setResult before finish.
			if (currentDetails.getPath().equalsIgnoreCase("/")) {
				Utils.MessageBox(this, "根目录不能共享");
			} else {
				Intent intent = new Intent();
				intent.putExtra("details", currentDetails);
				intent.putExtra("type", "create");
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	@Override
	public void initMHandler() {
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// The handler uses what 2 to add the Details in obj to the adapter and what 5
					// to remove it. 65537 redraws the list and ends the refresh, 65538 lists the
					// current folder again, and -100 shows the selected_info message.
					case 2: {
						Details add = (Details) msg.obj;
						adapter.add(add);
						break;
					}
					case 5: {
						Details del = (Details) msg.obj;
						adapter.remove(del);
						break;
					}
					case 65537: {
						notifyView();
						break;
					}
					case 65538: {
						ShareOperateFactory.getInstance().getShareSelectOperate().listFile(currentDetails);
						break;
					}
					case -100: {
						Utils.MessageBox(CloudShareSelectActivity.this, getResources().getString(R.string.selected_info));
						break;
					}
				}
			}
		};
	}

	/**
	 * 后退
	 */
	private void fallback() {
		// This goes up one level. With the path [root, A, B] the size is 3: B is removed,
		// currentDetails becomes A at index 1, B's breadcrumb at child 2 is removed, and A is
		// listed again.
		int length = navigations.size();
		if (length > 1) {
			navigations.remove(length - 1);
			currentDetails = navigations.get(length - 2);
			layNav.removeView(layNav.getChildAt(length - 1));
			adapter.clear();
			ShareOperateFactory.getInstance().getShareSelectOperate()
					.listFile(currentDetails);
		}

		// This checks the size taken before the removal, so it is true only when the path was
		// already just the root. Going back from the root closes the screen, and going back from
		// deeper does not.
		if (length <= 1) {
			finish();
		}
	}

	/**
	 * 切换选中状态
	 * 
	 * @param position
	 */
	private void toggleSelected(int position) {
		Details d = adapter.getItem(position);
		// Only entries with a fileType above 0 are opened as folders. Tapping any other entry does
		// nothing.
		if (d.getFileType() > 0) {
			currentDetails = d;
			navigations.add(currentDetails);
			addLayoutNav();
			adapter.clear();
			ShareOperateFactory.getInstance().getShareSelectOperate()
					.listFile(currentDetails);
		}
	}

	/**
	 * 直接返回到指定的目录
	 * 
	 * @param num
	 */
	private void fallback(int num) {
		// num is the 1-based breadcrumb position. With the path [root, A, B, C] and num 2, the
		// loop removes entries 3 and 2 along with their breadcrumbs, which leaves [root, A], and
		// currentDetails becomes get(1), which is A. When num equals the size, nothing is removed,
		// but the folder is still listed again.
		for (int length = navigations.size(); length > num; length--) {
			navigations.remove(length - 1);
			layNav.removeView(layNav.getChildAt(length - 1));
		}
		currentDetails = navigations.get(num - 1);
		adapter.clear();
		ShareOperateFactory.getInstance().getShareSelectOperate()
				.listFile(currentDetails);
	}

	/**
	 * 增加导航条
	 */
	private void addLayoutNav() {
		// num is read after the caller has already pushed currentDetails, so it equals this
		// breadcrumb's 1-based position. It is captured as final for the click handler that calls
		// fallback(num).
		final int num = navigations.size();
		LayoutInflater inflater = LayoutInflater.from(this);
		View layout1 = inflater.inflate(R.layout.folder_path_item, null);
		TextView tv = (TextView) layout1.findViewById(R.id.item_text);
		tv.setText(currentDetails.getName());
		layout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fallback(num);
			}
		});
		layNav.addView(layout1);
	}

	@Override
	public void insert(Details details, Integer index) {
		// The index argument is ignored, and new entries always go to the top of the list.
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

	@Override
	public void notifyView() {
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
		// onRefreshComplete is also called when the change did not come from a pull, which ends
		// any pull-to-refresh animation that is still running.
		lv.onRefreshComplete();
	}

	@Override
	public MyApplication getmApplication() {
		return super.getmApplication();
	}

	@Override
	public void refresh() {
		ShareOperateFactory.getInstance().getShareSelectOperate().listFile(currentDetails);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes up one folder and closes the screen only at the root. The method returns true
		// for every key, so the base class never receives key events.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			fallback();
		}
		return true;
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list's position runs one ahead of the adapter index, so position 1 is adapter item
		// 0. Positions past the adapter's last item are ignored.
		int realPosition = position - 1;
		if (realPosition < adapter.getCount()) {
			toggleSelected(realPosition);
		}
	}
}
