/*
 * Shows cloud search results in a pull-to-refresh swipe list and lets the user open folders, view
 * files and run download, move, delete, rename and link actions on them. The activity binds itself
 * to the SearchOperateFactory singleton as the parameter and list callback, then hands each user
 * action to one of the factory's operations. Server replies come back through onResponse, which
 * routes them by tag to those operations, while list changes arrive as handler messages or calls
 * such as add and notifyView. A navigation stack starts with one search-results root: opening a
 * folder pushes it and lists its contents, and back pops it, re-running the search at the root or
 * finishing when nothing is left to pop.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.adapter.CloudFileAdapter;
import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.ListParamsCallback;
import com.galnovik.android.melridex.interf.list.ListAdapterCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.LinkOperate;
import com.galnovik.android.melridex.operate.factory.SearchOperateFactory;
import com.galnovik.android.melridex.util.FileTypeUtils;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.EmptyView;
import com.galnovik.android.melridex.widget.HeadBar;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshSwipeListView;
import com.galnovik.android.melridex.widget.swipelistview.BaseSwipeListViewListener;
import com.galnovik.android.melridex.widget.swipelistview.SwipeListView;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class CloudSearchActivity extends BaseHttpActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, ListOperateCallback,
		ListParamsCallback, ListAdapterCallback {

	protected SwipeListView listView;
	private CloudFileAdapter adapter;
	public PullToRefreshSwipeListView lv;

	private CloudTabActivity parent;
	private HeadBar headBar;
	private TextView tvFileCount;
	private TextView tvDirCount;

	// Row index read from the tag of the last per-row action button, set by getSelectDetails and
	// getSelectDetailsList.
	private int position;
	private Details currentDetails; // 当前编辑的目录
	// Stack of opened directories. Index 0 is the search-results root from initNavigation and
	// fallback never pops it, so a size above one means a folder from the results is open.
	private List<Details> navigation;

	private int offset = 0;
	// Page size passed to startListFile when a folder is opened or refreshed.
	private int limit = 10000;

	// These listing parameters are only stored here; operations read and change them through the
	// ListParamsCallback getters and setters.
	protected int sort = 0;

	protected int order = 0;

	private int filter = 0;

	private int action = 8;
	// Search mode passed to executeSearch. initDatas overwrites this initial value with the
	// intent's searchType extra, which defaults to SEARCH_FULL_CONTENT.
	Integer  searchType=MelridexConst.SEARCH_FILENAME;

	private View bottomTools;

	// Term sent by execueSearch; it is set only from the intent's query extra.
	String queryText;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears whatever the shared factory still holds before binding this activity through
		// setParams; onDestroy clears it again.
		SearchOperateFactory.getInstance().destory();
		SearchOperateFactory.getInstance().setParams(this);
		mApplication = MelridexContext.application;
		setContentView(R.layout.lw_search);
		initView();
		initListView();
		initNavigation();
		// Progress bar and empty marker stay hidden until a search or listing reports back.
		hideAllWait();
	}

	protected void onResume() {
		super.onResume();
		// Runs on every resume, but initDatas only acts while the adapter is null, so returning
		// from the detail screen does not repeat the search.
		initDatas();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onDestroy() {
		SearchOperateFactory.getInstance().destory();
		super.onDestroy();
	}

	/**
	 * 初始化路径导航信息默认的当前路径的根目录信息
	 */
	private void initNavigation() {
		if (navigation == null) {
			navigation = new ArrayList<Details>();
		}
		// Root entry with path "/"; fallback re-runs the search rather than listing a folder once
		// only this entry is left.
		Details details = new Details("/", "retreat");
		details.setName("搜索结果");
		currentDetails = details;
		navigation.clear();
		navigation.add(details);
	}

	/**
	 * 初始化标题栏
	 */
	private void initView() {
		headBar = (HeadBar) findViewById(R.id.lw_headbar);
		headBar.getLeftItem().setOnClickListener(this);

	}

	@Override
	public void onResponse(int tag, Bundle bundle, boolean isOk, String msg,
			Object o, MelridexServerException ex) {
		switch (tag) {
		// A tag 8 reply carries one entry. Its contents replace o and control falls into tag 24,
		// so showSearchResult and the load-data operation both receive a list.
		case 8:
			MelridexAPI.Entry entry2 = (MelridexAPI.Entry) o;
			o = entry2.contents;
		case 24:
			showSearchResult(isOk, o);
			SearchOperateFactory.getInstance().getLoadDataOperate()
					.onResponse(tag, bundle, isOk, msg, o, ex);
			break;

		case 13:
			SearchOperateFactory.getInstance().getDownloadFileOperate()
					.onResponse(tag, bundle, isOk, msg, o, ex);
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 51:
			SearchOperateFactory.getInstance().getLinkOperate()
					.onResponse(tag, bundle, isOk, msg, o, ex);
			break;
		case 15:
			SearchOperateFactory.getInstance().getRenameOperate()
					.onResponse(tag, bundle, isOk, msg, o, ex);
			break;
		case 16:
			SearchOperateFactory.getInstance().getDeleteOperate()
					.onResponse(tag, bundle, isOk, msg, o, ex);
			break;
		// The move operation is told not to remove details itself before it handles the reply.
		case 39:
			SearchOperateFactory.getInstance().getMoveFileOperate()
					.setNeedRemoveDetail(false);
			SearchOperateFactory.getInstance().getMoveFileOperate()
					.onResponse(tag, bundle, isOk, msg, o, ex);
			break;
		// Full-text search replies update the status bar before the full-search operation handles
		// them.
		case 50:
			showSearchResult(isOk, o);
			SearchOperateFactory.getInstance().getFullSearchOperate()
					.onResponse(tag, bundle, isOk, msg, o, ex);
			break;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from screens this activity starts, such as the detail screen opened with request
		// code 0, are handed to the factory.
		SearchOperateFactory.getInstance()
				.onActivityResult(requestCode, resultCode, data);
	}

	// key is only status text. The term comes from queryText, the search runs under
	// currentDetails, and canShowWait decides whether the entry operation shows its wait
	// indicator.
	public void execueSearch(Boolean canShowWait, String key) {

		String filename = queryText;
		showSearchStatus(key);
		SearchOperateFactory.getInstance().getSearchEntryOperate().setCanShowWait(canShowWait);
		SearchOperateFactory.getInstance().getSearchEntryOperate().setCurrentDetails(currentDetails)
				.executeSearch(filename,searchType);
	}

	/**
	 * 初始化列表控件
	 */
	private void initListView() {
		// Footer row showing the file and folder counts, kept under the list.
		View footView = getLayoutInflater().inflate(R.layout.lw_list_cloud_foot,
				null);
		lv = (PullToRefreshSwipeListView) findViewById(R.id.lv);
		EmptyView emptyView = new EmptyView(this);
		lv.setEmptyView(emptyView.getEmptyView());
		emptyView.setEmpytDescription(getResources()
				.getText(R.string.lw_no_search_result).toString());
		emptyView.setEmptyImageResource(R.drawable.lw_disk_search_no_data);
		listView = lv.getRefreshableView();
		listView.addFooterView(footView);
		footView.setVisibility(View.VISIBLE);
		listView.requestFocus();
		tvFileCount = (TextView) footView
				.findViewById(R.id.tvFileCount);
		tvDirCount = (TextView) footView
				.findViewById(R.id.tvDirCount);
		// Tapping the front of a swipe row acts like an item click.
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				toggleSelected(position);
			}
		});
		lv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
		// Scroll events go to the swipe list's own listener so it can track opened rows.
		lv.setOnScrollListener(lv.getRefreshableView().getScrollListener());
		lv.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<SwipeListView>() {

			@Override
			public void onPullEvent(
					PullToRefreshBase<SwipeListView> refreshView, PullToRefreshBase.State state,
					PullToRefreshBase.Mode direction) {
				// Any pull closes rows whose swipe actions are open.
				refreshView.getRefreshableView().closeOpenedItems();
			}
		});
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<SwipeListView> refreshView) {
				// Inside a folder a pull reloads that folder; at the root it repeats the search
				// without the wait indicator.
				if (navigation.size() > 1) {
					SearchOperateFactory.getInstance().getLoadDataOperate()
							.setCurrentDetails(currentDetails)
									.startListFile(limit, order);
				} else {
					execueSearch(false, "搜索中...");
				}

			}
		});
	}

	// On success with a list, shows its size: 12 entries give "搜索结果（12）". Success with null leaves
	// the status unchanged, and failure shows the failure text. The cast assumes a list of
	// entries, which is why tag 8 replies are unwrapped first.
	public void showSearchResult(Boolean success,Object obj) {
		if(success){
			if(obj!=null){
				List<MelridexAPI.Entry> list=(List<MelridexAPI.Entry>) obj;
				showSearchStatus("搜索结果（"+list.size()+"）");
			}

		}
		else{
			showSearchStatus("搜索失败");
		}

	}

	public void showSearchStatus(String searchIngText) {
		// The same bar shows both progress text and final results.
		findViewById(R.id.search_result_bar).setVisibility(View.VISIBLE);
		TextView textView = (TextView) findViewById(R.id.searching_text);
		textView.setText(searchIngText);
	}


	/**
	 * 更新当前路径信息
	 *
	 * @param d
	 *            当前路径
	 */
	private void updateNavigation(Details d) {
		// Pushes the folder and makes it current; duplicates are not checked.
		this.currentDetails = d;
		navigation.add(d);
		if ("/".equalsIgnoreCase(d.getPath())) {
			headBar.getCenterTitleView().setText(R.string.lw_clould_files);
		} else {
			headBar.getCenterTitleView().setText(d.getName());
		}

	}

	private void initDatas() {
		// First call only, because the adapter is created here.
		if (adapter == null) {
			adapter = new CloudFileAdapter(this, new ArrayList<Details>());
			int fileCount;
			fileCount = 0;
			tvFileCount
					.setText(new StringBuilder(String.valueOf(fileCount))
							.append("个文件").toString());
			tvDirCount.setText("0个文件夹");
			adapter.setItemClick(this);
			listView.setAdapter(adapter);

			searchType=getIntent().getIntExtra("searchType",MelridexConst.SEARCH_FULL_CONTENT);
			String query = getIntent().getStringExtra("query");
			// A null or empty query leaves the empty list in place and sends no request.
			if(query!=null&&!"".equals(query)){
				this.queryText = query;
				execueSearch(true, "搜索中...");
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position,
			long id) {
		if (v.getId() == R.id.lw_list_item_cloud_front) {
			// A position at or past the adapter count, such as the footer, passes only in
			// multi-selection mode, and toggleSelected ignores it again.
			if (position < adapter.getCount() || adapter.getIsMuliMode()) {
				toggleSelected(position);
			}
		}
	}

	public void toggleSelected(int position) {
		if (position < adapter.getCount()) {
			if (adapter.getIsMuliMode()) {
				adapter.toggleSelected(position);
			} else {
				Details d = adapter.getItem(position);
				// Entries with a positive file type are opened in place: the counts reset, the
				// folder is pushed, the list is cleared and its contents are requested.
				if (d.getFileType() > 0) {
					tvFileCount.setText("0个文件");
					tvDirCount.setText("0个文件夹");
					updateNavigation(d);
					closeOpenedItems();
					adapter.clear();
					SearchOperateFactory.getInstance().getSearchEntryOperate().setCanShowWait(true);
					showSearchStatus("搜索中...");
					SearchOperateFactory.getInstance().getLoadDataOperate()
							.setCurrentDetails(d).startListFile(limit, order);
				} else {
					List<Details> lDetails = new ArrayList<Details>();
					// For an image file the adapter's image list for this position is sent instead
					// of the single entry.
					if (d.getFileType() == 0
							&& FileTypeUtils.checkIsImage(d.getName())) {
						lDetails = adapter.getImagesList(position);
					} else {
						lDetails.add(d);
					}
					Intent it = new Intent(this, CloudFileDetailActivity.class);
					it.putParcelableArrayListExtra("files",
							(ArrayList) lDetails);
					it.putExtra("position", position);
					startActivityForResult(it, 0);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Each action has a per-row button and a bottom-bar button; the row version acts on the
		// entry named by the button's tag, the bottom version on the multi-selection.
		int id = v.getId();
		List<Details> listsDetails;
		switch (id) {
		case R.id.btnListDownload:
		case R.id.btnBottomDownload:
			closeOpenedItems();

			// The selection is read before toggleMutliHiden leaves multi-selection mode.
			listsDetails = getSelectDetailsList(id, R.id.btnListDownload, v);

			toggleMutliHiden();
			SearchOperateFactory.getInstance().getDownloadFileOperate()
					.startDownLoad(listsDetails);

			break;
		case R.id.btnBottomMove:
		case R.id.btnListMove:
			listsDetails = getSelectDetailsList(id, R.id.btnListMove, v);
			toggleMutliHiden();
			SearchOperateFactory.getInstance().getMoveFileOperate()
					.startMoveSelect(listsDetails);
			break;
		case R.id.btnBottomDelete:
		case R.id.btnListDelete:
			listsDetails = getSelectDetailsList(id, R.id.btnListDelete, v);
			toggleMutliHiden();
			SearchOperateFactory.getInstance().getDeleteOperate()
					.startFileDelete(listsDetails);
			break;
		case R.id.btnListRename:
		case R.id.btnBottomRename:
			// Rename works on one entry: the tagged row, or the first selected item from the
			// bottom bar.
			Details details = getSelectDetails(id, R.id.btnListRename, v);

			SearchOperateFactory.getInstance().getRenameOperate().show();
			SearchOperateFactory.getInstance().getRenameOperate()
					.setRenameText(details);
			SearchOperateFactory.getInstance().getRenameOperate()
					.setDetails(details);
			break;
		case R.id.btnListLink:
		case R.id.btnBottomLink:
			listsDetails = getSelectDetailsList(id, R.id.btnListLink, v);
			LinkOperate linkOperate = SearchOperateFactory.getInstance()
					.getLinkOperate();
			linkOperate.setDetails(listsDetails);
			linkOperate.show();
			closeOpenedItems();
			break;
		case R.id.lw_btn_head_left:
			fallback();
			break;
		}
	}

	// When the clicked id equals the row-button id, the view's tag must be an Integer row
	// position. Otherwise the first selected item is used, so at least one must be selected.
	public Details getSelectDetails(int currentItemId, int itemId, View v) {
		Details details = null;
		if (currentItemId == itemId) {
			int pos = (Integer) v.getTag();
			this.position = pos;
			details = adapter.getItem(pos);
		} else {
			details = adapter.getSelectedItems().get(0);
		}
		return details;
	}

	// Returns a new one-item list for a row button, or the adapter's own selection list for the
	// bottom bar.
	public List<Details> getSelectDetailsList(int currentItemId, int itemId,
			View v) {
		List<Details> detailsList;
		if (currentItemId == itemId) {
			int pos = (Integer) v.getTag();
			this.position = pos;
			detailsList = new ArrayList<Details>();
			detailsList.add(adapter.getItem(pos));
		} else {
			detailsList = adapter.getSelectedItems();
		}
		return detailsList;
	}

	@Override
	public void notifyView(boolean completed) {
		// Files are all entries minus folders: 7 entries with 2 folders show "5个文件" and "2个文件夹".
		tvFileCount
				.setText(new StringBuilder(String.valueOf(adapter.getCount()
						- adapter.getFolderCount())).append("个文件").toString());
		tvDirCount.setText(new StringBuilder(String.valueOf(adapter
				.getFolderCount())).append("个文件夹").toString());

		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
		// The pull-to-refresh header is stopped only when the load is reported complete.
		if (completed) {
			lv.onRefreshComplete();
		}
	}

	@Override
	public void notifyView() {
		tvFileCount
				.setText(new StringBuilder(String.valueOf(adapter.getCount()
						- adapter.getFolderCount())).append("个文件").toString());
		tvDirCount.setText(new StringBuilder(String.valueOf(adapter
				.getFolderCount())).append("个文件夹").toString());

		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
		// Unlike notifyView(boolean), this always ends the refresh animation.
		lv.onRefreshComplete();
		LocalNavigation Navigation = LocalNavigation.getInstance();
		Navigation.getNavigations().size();
	}

	@Override
	public void initMHandler() {
		// Operations report progress through this handler by message code.
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 65537:
					hideWait(false);
					notifyView();
					break;
				case 65539:
					// The empty marker is shown only when the finished load left the list empty.
					if (adapter.getCount() == 0) {
						hideWait(true);
					} else {
						hideWait(false);
					}
					break;
				case 2:
					// Codes 2 and 5 carry the Details to add or remove in msg.obj.
					Details add = (Details) msg.obj;
					adapter.add(add);
					break;
				case 5:
					Details del = (Details) msg.obj;
					adapter.remove(del);
					break;
				case 12:

					adapter.notifyDataSetChanged();
					break;
				case -100:
					Utils.MessageBox(CloudSearchActivity.this,
					getResources().getString(R.string.selected_info));
					break;
				}

			}
		};

	}

	// Pops one level. With [root, A, B], length is 3: B is removed, A becomes current and its
	// title is shown, and because two entries remain A is listed again. With [root, A], the root
	// is left and the search runs again through startSearch.
	private void fallback() {
		int length = navigation.size();
		if (length > 1 ) {
			SearchOperateFactory.getInstance().getSearchEntryOperate().setCanShowWait(true);
			showSearchStatus("搜索中...");
			// Popping before reading length - 2 is what makes the new top entry the parent.
			navigation.remove(length - 1);
			Details details = navigation.get(length - 2);
			currentDetails = details;
			headBar.getCenterTitleView().setText(details.getName());
			closeOpenedItems();
			adapter.clear();
			if(navigation.size()==1) {
				SearchOperateFactory.getInstance().getLoadDataOperate()
						.setCurrentDetails(details).startSearch(length, length);
			}
			else{
				SearchOperateFactory.getInstance().getLoadDataOperate()
						.setCurrentDetails(details).startListFile(length,length);
			}
		}
		// At the root there is nothing to pop, so any pending load is cancelled and the screen
		// closes.
		if(length<=1) {
			SearchOperateFactory.getInstance().getLoadDataOperate().cancel();
			finish();
		}

	}

	@Override
	public void insert(Details details, Integer index) {
		// The index argument is not used; the entry always goes to the front, then the counts and
		// list refresh.
		this.adapter.insert(details, 0);
		notifyView();
	}

	@Override
	public void remove(Details details) {
		// Unlike add and insert, no notifyView follows, so the caller must refresh the view.
		this.adapter.remove(details);
	}

	@Override
	public CloudFileAdapter getAdapter() {
		return this.adapter;
	}

	@Override
	public void add(Details details) {
		this.adapter.add(details);
		notifyView();
	}

	@Override
	public MyApplication getmApplication() {
		return super.getmApplication();
	}

	@Override
	public void refresh() {

	}

	private void toggleMutliHiden() {
		if (adapter.getIsMuliMode()) {
			adapter.setMuliMode(false);
			this.parent.displayBottomTools(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves multi-selection mode and only then walks up the navigation. Every key
		// returns true, so all key events count as handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (adapter != null && adapter.getIsMuliMode()) {
				toggleMutliHiden();
			} else {
				fallback();
			}
		}
		return true;
	}

	@Override
	public void closeOpenedItems() {
		listView.closeOpenedItems();
	}

	@Override
	public View getBottomTools() {
		return this.bottomTools;
	}

	@Override
	public int activityType() {
		return MelridexConst.ACTIVITY_CLOUD_FILE;
	}

	public void setAdapter(CloudFileAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public int getSort() {
		return sort;
	}

	@Override
	public void setSort(int sort) {
		this.sort = sort;
	}

	@Override
	public int getOrder() {
		return order;
	}

	@Override
	public void setOrder(int order) {
		this.order = order;
	}

	@Override
	public int getFilter() {
		return filter;
	}

	@Override
	public void setFilter(int filter) {
		this.filter = filter;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	@Override
	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public void setOffset(int offset) {
		this.offset = offset;
	}

	@Override
	public int getAction() {
		return action;
	}

	@Override
	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public void showWait() {
		// Shows the progress bar and hides the no-file marker.
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		findViewById(R.id.no_file).setVisibility(View.GONE);

	}

	public void hideAllWait(){
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		findViewById(R.id.no_file).setVisibility(View.GONE);
	}

	@Override
	public void hideWait(boolean isShowEmpty) {
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		if (isShowEmpty) {
			findViewById(R.id.no_file).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideWait() {
		// The no-file marker is shown only when the adapter is empty once waiting ends.
		if (adapter.getCount() == 0) {
			hideWait(true);
		} else {
			hideWait(false);
		}

	}

	@Override
	public boolean isExist(Details details) {
		return adapter.isExist(details);
	}

	@Override
	public void onResult(int tag, Bundle bundle, String msg, Object o) {
		super.onResult(tag, bundle, msg, o);
	}

}
