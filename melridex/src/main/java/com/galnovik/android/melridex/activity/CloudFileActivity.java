/*
 * Shows one folder of server-held files and folders in a pull-to-refresh swipe list, and lets the
 * user open folders and files, select several items, and start download, rename, move, delete and
 * link actions on them. Each action and each server reply is handed to an operate object from the
 * DialogFactory singleton, which onCreate binds to this activity as its context and callback. The
 * folder path lives in the LocalNavigation singleton as a stack of Details whose last entry is the
 * current folder. Entering a folder pushes onto that stack and fallback pops it and reloads. Load
 * results come back through notifyView and the Handler built in initMHandler, and onResume merges
 * the pending add and delete lists into the adapter.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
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
import com.galnovik.android.melridex.components.DetailsComparator;
import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.interf.ListParamsCallback;
import com.galnovik.android.melridex.interf.list.ListAdapterCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.LinkOperate;
import com.galnovik.android.melridex.operate.factory.DialogFactory;
import com.galnovik.android.melridex.operate.listopen.OpenSoftDownOperate;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.HeadBar;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshSwipeListView;
import com.galnovik.android.melridex.widget.swipelistview.BaseSwipeListViewListener;
import com.galnovik.android.melridex.widget.swipelistview.SwipeListView;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the list, parameter and adapter callback that the DialogFactory operates call into;
 * the list parameters below are read and written by them through the getters and setters at the
 * end of the class.
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class CloudFileActivity extends BaseHttpActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener, ListOperateCallback,ListParamsCallback,ListAdapterCallback{

    /***** 分页显示总数 *******/
    private int offset = 0;
    // limit, filter and order are passed into the load requests made here; offset is only stored
    // and returned in this class.
    private int limit = 10000;
    protected int sort = 0;
    protected int order = 0;
    private int filter = 0;
    // action picks what a pull-to-refresh does: 8 relists the current folder through the list-file
    // operate, 29 reloads through the load-data operate; onCreate sets it to 8.
    private int action = 8;
    /***** 分页显示总数 *******/

    private CloudFileAdapter adapter;
    protected SwipeListView listView;
    public PullToRefreshSwipeListView lv;
    private TextView tvFileCount, tvDirCount;
    // Row position of the last item acted on from a row button, taken from that button's tag in
    // getSelectDetails and getSelectDetailsList.
    private int position;
    private HeadBar headBar;
    private View bottomTools;
    // Enclosing tab activity, which owns the bottom toolbar shown in multi-select mode.
    private CloudTabActivity parent;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = MelridexContext.application;
		setContentView(R.layout.lw_activity_cloud_file);
		// The shared factory is reset and then bound to this activity before any code here asks it
		// for an operate.
		DialogFactory.getInstance().destory();
		DialogFactory.getInstance().setParams(this,this);

		this.setAction(8);
		// The navigation stack must hold the root entry before the views and the first load read
		// the current folder.
		resetNavigation();
		initView();
		initListView();
		// The filter, sort and search UI are prepared once per creation; onDestroy tears the
		// factory down again.
		DialogFactory.getInstance().getFilterOperate().initAllPopup();//初始化筛选组popup
		DialogFactory.getInstance().getSortListOperate().create();
		DialogFactory.getInstance().getSearchOperate().initSearch();
		
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
	    // initDatas runs on every resume: the first time it builds the adapter and starts loading,
	    // later it applies adds and deletes recorded while this screen was away.
	    initDatas();
	    // A path left in MelridexContext.sharedPath starts an upload of that shared item when the
	    // activity comes back to the foreground.
	    if (MelridexContext.sharedPath != null) {
	        DialogFactory.getInstance().getUploadFileOperate().uploadShared();
	    }
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.out.println("this is the first activity!");
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// The receiver is unregistered before destory, while the factory still holds the operate
		// that registered it.
		DialogFactory.getInstance().getWpsOpenOfficeOperate().unRegisterReceiver();
		DialogFactory.getInstance().destory();
		super.onDestroy();
		
	}



	// Wires the head bar, the sort button and the parent's bottom toolbar to onClick; it casts
	// getParent(), so the activity must be hosted inside CloudTabActivity.
	private void initView() {
		headBar = (HeadBar) findViewById(R.id.lw_headbar);
		parent = (CloudTabActivity) getParent();
		findViewById(R.id.btnSort).setOnClickListener(this);
		headBar.getRightItem().setOnClickListener(this);
		headBar.getCenterView().setOnClickListener(this);
		headBar.getLeftItem().setOnClickListener(this);
		bottomTools = parent.getBottomToolsView();
		bottomTools.findViewById(R.id.btnBottomDelete).setOnClickListener(this);
		bottomTools.findViewById(R.id.btnBottomLink).setOnClickListener(this);
		bottomTools.findViewById(R.id.btnBottomRename).setOnClickListener(this);
		bottomTools.findViewById(R.id.btnBottomMove).setOnClickListener(this);
		bottomTools.findViewById(R.id.btnBottomDownload).setOnClickListener(this);
	}
	

	
	// Routes each server reply to the operate that handles that request type; for example type 16
	// goes to the delete operate, and types 32 to 37 and 51 all go to the link operate. Any other
	// type is ignored.
	@Override
	public void onResponse(int type, Bundle request, boolean sucess,String response,Object resultObj, MelridexServerException err) {
		switch (type) {
		case 8:
			DialogFactory.getInstance().getListFileOperate().onResponse(type, request, sucess, response, resultObj, err);
			break;
		case 13:
			DialogFactory.getInstance().getDownloadFileOperate().onResponse(type, request, sucess, response, resultObj, err);
			break;
		case 9:
			DialogFactory.getInstance().getCreateFolderOperate().onResponse(type, request, sucess, response, resultObj, err);
			break;
		case 10:
			DialogFactory.getInstance().getUploadFileOperate().onResponse(type, request, sucess, response, resultObj, err);
			break;
		case 15:
			DialogFactory.getInstance().getRenameOperate().onResponse(type, request, sucess, response, resultObj, err);
			break;
		case 16:
			DialogFactory.getInstance().getDeleteOperate().onResponse(type, request, sucess, response, resultObj, err);
			break;
		case 29:
			// The load-data operate is pointed at the current folder first, so the reply is
			// applied to the folder now shown.
			DialogFactory.getInstance().getLoadDataOperate().setCurrentDetails(LocalNavigation.getInstance().getCurrentDetails()).onResponse(type, request, sucess, response, resultObj, err);
			break;
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 51:
			DialogFactory.getInstance().getLinkOperate().onResponse(type, request, sucess, response, resultObj, err);
			break;
        case 39:
        	DialogFactory.getInstance().getMoveFileOperate().onResponse(type, request, sucess, response, resultObj, err);
        break;
		default:
			break;
		}

	}

	// Builds the list with a footer showing file and folder counts and an empty view, shows the
	// spinner until a load finishes, and hooks tapping, pulling and refreshing.
	private void initListView() {
		View footView = getLayoutInflater().inflate(R.layout.lw_list_cloud_foot, null);
		lv = (PullToRefreshSwipeListView) this.findViewById(R.id.lv);
		View emptyView = getLayoutInflater().inflate(R.layout.empty, null);
		lv.setEmptyView(emptyView);
		TextView nofile_tv = (TextView) this.findViewById(R.id.nofile_tv);
		nofile_tv.setText(this.getResources().getText(R.string.no_file_bg_text));
		// The spinner stays until hideWait is called from the handler or from an operate.
		this.showWait();
		listView = lv.getRefreshableView();
		listView.addFooterView(footView);
		footView.setVisibility(View.VISIBLE);
		listView.requestFocus();
		tvFileCount = (TextView) footView.findViewById(R.id.tvFileCount);
		tvDirCount = (TextView) footView.findViewById(R.id.tvDirCount);
		// A tap on a row's front view goes to toggleSelected with the raw position, while
		// onItemClick shifts the position first.
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				CloudFileActivity.this.toggleSelected(position);
			}
		});
		listView.setOnItemClickListener(this);
		
		lv.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
		// The swipe list's own scroll listener is forwarded so swiping and pulling both see scroll
		// events.
		lv.setOnScrollListener(lv.getRefreshableView().getScrollListener());
		lv.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<SwipeListView>() {

			@Override
			public void onPullEvent(
					PullToRefreshBase<SwipeListView> refreshView,
					PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
				// Any swiped-open row is closed as soon as a pull starts.
				refreshView.getRefreshableView().closeOpenedItems();
			}
		});
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<SwipeListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<SwipeListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				LocalNavigation instance = LocalNavigation.getInstance();
				Details  details = instance.getCurrentDetails();
				// Refresh reloads the current folder; which operate does it depends on action, and
				// any action other than 8 or 29 does nothing.
				if(getAction() == 8){
					DialogFactory.getInstance().getListFileOperate().startListFile(details);
				}else if(getAction() == 29){
					// The load-data reload runs with its wait spinner turned off, using the
					// current filter, sort and order.
					DialogFactory.getInstance().getLoadDataOperate().setCanShowWait(false);
					DialogFactory.getInstance().getLoadDataOperate().setCurrentDetails(details)
					.startLoadData(filter, getSort(),getOrder());
				}
			
			}

		});

	}

	// Puts a single root entry with path "/" on the navigation stack and makes it current;
	// fallback and the title code treat a stack of one as the root.
	private void resetNavigation() {
		LocalNavigation instance = LocalNavigation.getInstance();
		Details details = new Details("/", "retreat");
		instance.setCurrentDetails(details);
		instance.getNavigations().clear();
		instance.getNavigations().add(details);
	}

	// Pushes an entered folder and sets the title: the root keeps the app title and the down
	// arrow, any other folder shows its own name without the arrow.
	private void updateNavigation(Details details) {
		LocalNavigation instance = LocalNavigation.getInstance();
		instance.setCurrentDetails(details);
		instance.getNavigations().add(details);
		if ("/".equalsIgnoreCase(details.getPath())) {
			headBar.getCenterTitleView().setText(R.string.lw_clould_files);
			headBar.getCenterDownArrowView().setVisibility(View.VISIBLE);

		} else {
			headBar.getCenterTitleView().setText(details.getName());
			headBar.getCenterDownArrowView().setVisibility(View.GONE);
		}

	}

	// The adapter is created only once; this method is also where changes recorded in
	// LocalNavigation by other screens reach the visible list.
	private void initDatas() {
		if(adapter == null){
            adapter = new CloudFileAdapter(this, new ArrayList<Details>());
            int fileCount = 0;
            tvFileCount.setText(new StringBuilder().append(fileCount)
                    .append("个文件").toString());
            tvDirCount.setText("0个文件夹");
            adapter.setItemClick(this);
            listView.setAdapter(adapter);
            DialogFactory.getInstance().getLoadDataOperate().setCurrentDetails(LocalNavigation.getInstance().getCurrentDetails())
            .startLoadData(filter,limit, order);

		}
	
        List<Details> dels = LocalNavigation.getInstance().getDeleteList();
        for (int i = 0; i < dels.size(); i++) {
			adapter.remove(dels.get(i));
		}
        List<Details> adds = LocalNavigation.getInstance().getAddList();
        Details currentDetails = LocalNavigation.getInstance().getCurrentDetails();
        boolean needSort = false;
        for (int i = 0; i < adds.size(); i++) {
        	Details details = adds.get(i);
        	// An added item is shown only if its parent is the folder now displayed and it is not
        	// already in the adapter, so adds made in other folders are skipped and none is added
        	// twice.
        	if(details.getParentID() == currentDetails.getID() && adapter.getPosition(details) < 0){
        		adapter.add(details);
        		needSort = true;
        	}
		}
        // Sorting runs once after all adds, with the current sort and order, so new items land in
        // the same order as the rest.
        if(needSort){
        	DetailsComparator cmp = new DetailsComparator();
        	cmp.setMode(order);
        	cmp.setSort(sort);
        	adapter.sort(cmp);
        }
        // Both pending lists are emptied so the next resume does not apply them again.
        adds.clear();
        dels.clear();

	}

	// Taps on the footer row fall through unless multi-select mode is on, since the footer's
	// position is past the adapter's last item.
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position < adapter.getCount() || adapter.getIsMuliMode()) {
		   // The position is shifted down by one, except that 0 stays 0; e.g. position 3 toggles
		   // item 2.
		   int posistion1 = position - 1;
		   posistion1 = posistion1 < 0 ? position : posistion1;
           toggleSelected(posistion1);
        }

	}

    // Positions past the last item, such as the footer, are ignored; in multi-select mode a tap
    // toggles selection, otherwise it opens the folder or file.
    public void toggleSelected(int position) {
        if ( position < adapter.getCount()) {
            if (adapter.getIsMuliMode()) {
                adapter.toggleSelected(position);
                // The right button reads "全选" while some items are unselected and "取消" once all
                // are; e.g. 3 of 5 selected gives "全选".
                if (adapter.getSelectedCount() < adapter.getCount()) {
                	headBar.getRightItem().setText("全选");
                } else if (adapter.getSelectedCount() == adapter.getCount()) {
                	headBar.getRightItem().setText("取消");
                }
                String title =String.format(
                      getResources()
                              .getString(
                                      R.string.lw_multi_selected_title),
                                     adapter.getSelectedCount());
                headBar.getCenterTitleView().setText(title);

                List<Details> secectList = adapter.getSelectedItems();
                Integer selectFileCount = adapter.getSelectFileCountInteger();
                Integer selectFolderCount = adapter.getSelectFolderCountInteger();
            	// The bottom toolbar buttons are enabled from the counts of selected items, files
            	// and folders.
            	DialogFactory.getInstance().getBottomStateOperate().setBottomavailable(secectList.size(), selectFileCount, selectFolderCount);
            }else {
                Details d = adapter.getItem(position);
            	if(d.getFileType() > 0){  //如果是文件夹
                    // The footer counts show zero until notifyView fills them in for the newly
                    // loaded folder.
                    tvFileCount.setText("0个文件");
                    tvDirCount.setText("0个文件夹");
                    updateNavigation(d);
                    closeOpenedItems();
                    // The adapter is emptied before the load starts, so the old folder's items are
                    // not shown under the new title.
                    adapter.clear();
                    DialogFactory.getInstance().getLoadDataOperate().setCurrentDetails(d).startLoadData(filter,limit, order);
            	}else {  //如果是文件
            		List<Details> lDetails = new ArrayList<Details>();
            		// An image that has a thumbnail is opened together with the image list from
            		// getImagesList(position); any other file is opened alone.
            		if(d.getFileType() == 0 && d.isThumbExists()){
            			lDetails = adapter.getImagesList(position);
            		}else {
                        lDetails.add(d);
            		}
                	OpenSoftDownOperate opDownOperate = DialogFactory.getInstance().getOpenSoftDownOperate();
                	opDownOperate.open(lDetails);
                	// The detail screen starts only when the open operate reports that no download
                	// is needed; its result returns through onActivityResult with request code 0.
                	if(!opDownOperate.isNeedDown()){
                        Intent it = new Intent(this, CloudFileDetailActivity.class);
        				it.putParcelableArrayListExtra("files", (ArrayList)lDetails);
        				it.putExtra("position",position);
        				startActivityForResult(it,0);
                	}
            	}
            }

        }
    }


    //listview 中的操作
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Each action has a row-button id and a bottom-toolbar id; comparing the fired id with the
		// row id tells getSelectDetails and getSelectDetailsList whether to read the tapped row or
		// the selection.
		switch (id) {
		case R.id.btnListDownload:
		case R.id.btnBottomDownload:
			// The animation time is set to 1 while swiped-open rows close and then set to 0.
			listView.setAnimationTime(1);
			closeOpenedItems();
			listView.setAnimationTime(0);
			// The items are read before toggleMutliHiden leaves multi-select mode and clears the
			// selection.
			List<Details> listsDetails = getSelectDetailsList(id, R.id.btnListDownload,v);
			toggleMutliHiden();
			DialogFactory.getInstance().getDownloadFileOperate().startDownLoad(listsDetails);
			break;
		case R.id.btnListRename:
		case R.id.btnBottomRename:
			// Must run before revertTopStatus, which clears the adapter's selection that the
			// bottom-toolbar path reads from.
			Details details = getSelectDetails(id,R.id.btnListRename,v);
			revertTopStatus();
			DialogFactory.getInstance().getRenameOperate().show();
			DialogFactory.getInstance().getRenameOperate().setRenameText(details);
			DialogFactory.getInstance().getRenameOperate().setDetails(details);
			break;
		case R.id.btnListMove:
		case R.id.btnBottomMove:
			List<Details> moveList = getSelectDetailsList(id, R.id.btnListMove, v);
			toggleMutliHiden();
			DialogFactory.getInstance().getMoveFileOperate().startMoveSelect(moveList);
			break;
		case R.id.btnListDelete:
		case R.id.btnBottomDelete:
			List<Details> detailList = getSelectDetailsList(id, R.id.btnListDelete, v);
			toggleMutliHiden();
			DialogFactory.getInstance().getDeleteOperate().startFileDelete(detailList);
			break;
		case R.id.btnListLink:
		case R.id.btnBottomLink:
			// Unlike the other actions, link keeps multi-select mode and the selection; only
			// swiped-open rows are closed.
			List<Details> listDetails = getSelectDetailsList(id, R.id.btnListLink, v);
			LinkOperate linkOperate = DialogFactory.getInstance().getLinkOperate();
			linkOperate.setDetails(listDetails);
			linkOperate.show();
			closeOpenedItems();
			break;
		case R.id.btnSort:
			// The sort popup is anchored to the button's parent view, and the button stays marked
			// selected.
			DialogFactory.getInstance().getSortListOperate().show((View)v.getParent());
			v.setSelected(true);
			break;
		case R.id.lw_head_btn_right:// 右上角的按钮置于完成删除和批量删除状态
			toggleSelectedByRight(v);
			break;
		case R.id.lw_head_btn_center:
				LocalNavigation instance = LocalNavigation.getInstance();
				int filelist = instance.getNavigations().size();
				// The filter popup opens only at the root folder and outside multi-select mode;
				// otherwise the tap does nothing.
				if (filelist > 1 ||  adapter.getIsMuliMode()) {
				} else {
					DialogFactory.getInstance().getFilterOperate().show();
				}
			break;
		case R.id.lw_btn_head_left:// 左上角的按钮置于完成返回目录状态
			fallback();
			break;
		default:
			break;
		}

	}

	// The right head-bar button cycles through three states read from its label: "编辑" enters
	// multi-select mode and shows the bottom toolbar, "全选" selects every item, and "取消" clears the
	// selection and leaves the mode. The label is the state, so any code that sets it must use
	// these same strings.
	private void toggleSelectedByRight(View v) {
		if (adapter != null) {
			listView.closeOpenedItems();
			// The button is marked selected when the bottom toolbar is visible at the moment of
			// the tap.
			v.setSelected(bottomTools.getVisibility() == View.VISIBLE ); //多选
			if("全选".equalsIgnoreCase(headBar.getRightItem().getText().toString())){   //点击全选按钮
				headBar.getRightItem().setText("取消");
				adapter.toggleSelectedAll(true);
				String title =String.format(
	                      getResources()
	                              .getString(
	                                      R.string.lw_multi_selected_title),
	                                     adapter.getSelectedCount());
				headBar.getCenterTitleView().setText(title);
				headBar.setShowDownArrow(false);
				List<Details> secectList = adapter.getSelectedItems();
				Integer selectFileCount = adapter.getSelectFileCountInteger();
				Integer selectFolderCount = adapter.getSelectFolderCountInteger();
				DialogFactory.getInstance().getBottomStateOperate().setBottomavailable(secectList.size(), selectFileCount, selectFolderCount);
			
			} else if ("取消"
					.equalsIgnoreCase(headBar.getRightItem().getText().toString())) {   //点击取消按钮
				headBar.getRightItem().setText("编辑");
				adapter.clearSelected();
				adapter.toggleMutliMode();
				headBar.getCenterTitleView().setText(R.string.lw_clould_files);
				headBar.setShowDownArrow(true);
				parent.displayBottomTools(adapter.getIsMuliMode());
				LocalNavigation instance = LocalNavigation.getInstance();
				int size = instance.getNavigations().size();
				// Below the root the title shows the current folder's name instead of the app
				// title.
				if (size > 1) {
					Details details = instance.getCurrentDetails();
					headBar.getCenterTitleView().setText(details.getName());
					headBar.setShowDownArrow(false);
				}
				
				DialogFactory.getInstance().getBottomStateOperate().setBottomUnavailable();

			} else {   //点击编辑按钮
				headBar.setShowDownArrow(false);
				headBar.getRightItem().setText("全选");
		        String title =String.format(
	                      getResources()
	                              .getString(
	                                      R.string.lw_multi_selected_title),
	                                     adapter.getSelectedCount());
				headBar.getCenterTitleView().setText(title);

				adapter.toggleMutliMode();
				parent.displayBottomTools(adapter.getIsMuliMode());
				// Entering the mode leaves the toolbar buttons disabled until something is
				// selected.
				DialogFactory.getInstance().getBottomStateOperate().setBottomUnavailable();
			}
            
            // In multi-select mode pull-to-refresh and long-press swipe are off and swipe mode is
            // 0; outside it they come back with swipe mode 3 and pull-from-start.
            if (adapter.getIsMuliMode()) {
            	lv.setMode(PullToRefreshBase.Mode.DISABLED);
                lv.getRefreshableView().setSwipeOpenOnLongPress(
                        false);
                lv.getRefreshableView().setSwipeMode(0);
            } else {
                lv.getRefreshableView().setSwipeOpenOnLongPress(
                        true);
                lv.getRefreshableView().setSwipeMode(3);
                lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
            closeOpenedItems();
		}
	}

	// When the fired id equals topId the view is a row button whose tag holds its row position;
	// otherwise the first selected item is used, so the toolbar path needs a non-empty selection,
	// as get(0) on an empty list throws.
	public Details getSelectDetails(int id, int topId, View view) {
		Details details;
		if (id == topId) { // top 显示
			int pos = (Integer) view.getTag();
			this.position =pos;
			details = adapter.getItem(pos);
		} else {// 底部显示

             details = adapter.getSelectedItems().get(0);
		}

		return details;
	}
	
	// Same lookup as getSelectDetails, but returns a one-item list for a row button and the whole
	// selection for the toolbar.
	public List<Details> getSelectDetailsList(int id, int topId, View view) {
		List<Details> listDetails;
		if (id == topId) { // top 显示
			int pos = (Integer) view.getTag();
			this.position =pos;
			listDetails = new ArrayList<Details>();
			listDetails.add(adapter.getItem(pos));
		} else {// 底部显示
             listDetails = adapter.getSelectedItems();
		}

		return listDetails;
	}

	// The footer counts split adapter items into folders and the rest; e.g. 12 items with 4
	// folders shows 8 files and 4 folders. The pull header is closed only when isUpdateFresh is
	// true.
	@Override
	public void notifyView(boolean isUpdateFresh) {
        tvFileCount.setText(new StringBuilder().append(adapter.getCount() - adapter.getFolderCount()).append("个文件").toString());
        tvDirCount.setText(new StringBuilder().append(adapter.getFolderCount()).append("个文件夹").toString());
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
		if(isUpdateFresh){
			lv.onRefreshComplete();
		}
		LocalNavigation instance = LocalNavigation.getInstance();
		instance.getNavigations().size();

	}
	// Same as notifyView(boolean) with the pull header always closed.
	@Override
	public void notifyView() {
		tvFileCount.setText(new StringBuilder().append(adapter.getCount() - adapter.getFolderCount()).append("个文件").toString());
        tvDirCount.setText(new StringBuilder().append(adapter.getFolderCount()).append("个文件夹").toString());
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
		lv.onRefreshComplete();
		LocalNavigation instance = LocalNavigation.getInstance();
		instance.getNavigations().size();

	}

	
	// Messages from the operates update the list: what 2 adds and 5 removes the Details in obj, 12
	// redraws, -100 shows the selected_info message, 65537 ends waiting and refreshes the counts,
	// 65538 relists the current folder unless there is no network, and 65539 ends waiting, showing
	// the empty view when the list has no items.
	@Override
	public void initMHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 2: {
					Details add = (Details) msg.obj;
					adapter.add(add);
				}
					break;
				case 5: {
					Details del = (Details) msg.obj;
					adapter.remove(del);
				}
					break;
				case 12:
					adapter.notifyDataSetChanged();
					break;
				case -100: {
					Utils.MessageBox(CloudFileActivity.this, getResources().getString(R.string.selected_info));
				}
					break;
				case 65537:
					hideWait(false);
					notifyView();
					break;
				case 65538: {
					// Without a network only the spinner is hidden, through hideWait(), which also
					// shows the empty view if nothing is listed.
					if(Utils.hasNoNet(MelridexContext.cxt)){
						hideWait();
					}else{
						LocalNavigation localNavigation = LocalNavigation
								.getInstance();
						Details currentDetails = localNavigation
								.getCurrentDetails();
						DialogFactory.getInstance().getListFileOperate()
						.startListFile(currentDetails);
					}
					
				}
					break;
				case 65539:
					if (adapter.getCount() == 0) {
						hideWait(true);
					} else {
						hideWait(false);
					}
					break;
				default:
					break;

				}
			}

		};

	}	
	


	// Leaves multi-select mode if it is on, clears the selection, hides the bottom toolbar and
	// restores the title; outside the mode it does nothing.
	private void revertTopStatus() {
		if(adapter != null && adapter.getIsMuliMode()){
			headBar.getRightItem().setText("编辑");
			adapter.clearSelected();
			adapter.toggleMutliMode();
			parent.displayBottomTools(adapter.getIsMuliMode());
			DialogFactory.getInstance().getBottomStateOperate().setBottomUnavailable();
			
			// Checked after toggleMutliMode, so the pull and swipe settings follow the mode it
			// switched to.
			if (adapter.getIsMuliMode()) {
				lv.getRefreshableView().setSwipeOpenOnLongPress(false);
				lv.setMode(PullToRefreshBase.Mode.DISABLED);
				lv.getRefreshableView().setSwipeMode(0);
            } else {
                lv.getRefreshableView().setSwipeOpenOnLongPress(true);
                lv.getRefreshableView().setSwipeMode(3);
                lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }

			LocalNavigation instance = LocalNavigation.getInstance();
			// A stack of one means the root, which gets the app title and the down arrow.
			if (instance.getNavigations().size() <= 1) {
				headBar.getCenterTitleView().setText(R.string.lw_clould_files);
				headBar.getCenterDownArrowView().setVisibility(View.VISIBLE);
				headBar.setShowDownArrow(true);

			} else {
				headBar.getCenterTitleView().setText(
						instance.getCurrentDetails().getName());
				headBar.setShowDownArrow(false);

			}
		}
	}

	// Back from the head bar or the back key: in multi-select mode it only leaves the mode;
	// otherwise it pops one folder and loads its parent, and at the root it cancels any load and
	// finishes the activity.
	private void fallback() {
        if(adapter != null && adapter.getIsMuliMode()){
			headBar.getRightItem().setText("编辑");
			adapter.clearSelected();
			adapter.toggleMutliMode();
			headBar.getCenterTitleView().setText(R.string.lw_clould_files);
			headBar.setShowDownArrow(true);
			parent.displayBottomTools(adapter.getIsMuliMode());
			DialogFactory.getInstance().getBottomStateOperate().setBottomUnavailable();
			
			if (adapter.getIsMuliMode()) {
				lv.setMode(PullToRefreshBase.Mode.DISABLED);
				lv.getRefreshableView().setSwipeMode(0);
				lv.getRefreshableView().setSwipeOpenOnLongPress(false);
            } else {
                lv.getRefreshableView().setSwipeOpenOnLongPress(true);
                lv.getRefreshableView().setSwipeMode(3);
                lv.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
			closeOpenedItems();
        }else {
        	
        	LocalNavigation instance = LocalNavigation.getInstance();
    		// navigationSize is taken before the pop; e.g. a stack of root, A, B (size 3) drops B,
    		// makes A at index 1 current and loads it, while a stack holding only the root (size
    		// 1) cancels and finishes.
    		int navigationSize = instance.getNavigations().size();
    		if (navigationSize > 1) {
    			instance.getNavigations().remove(navigationSize - 1);
    			Details details = instance.getNavigations().get(navigationSize - 2);
    			instance.setCurrentDetails(details);
    			headBar.getCenterTitleView().setText(details.getName());
    			headBar.getCenterDownArrowView().setVisibility(View.INVISIBLE);
    			closeOpenedItems();
    			adapter.clear();
    			
                DialogFactory.getInstance().getLoadDataOperate().setCurrentDetails(details).startLoadData(filter,limit, order);
    		}
    		// 判断navigation是不是为根
    		if (instance.getNavigations().size() <= 1) {
    			headBar.getCenterTitleView().setText(R.string.lw_clould_files);
    			headBar.getCenterDownArrowView().setVisibility(View.VISIBLE);
    		}
    		
			if (navigationSize <= 1) {
				DialogFactory.getInstance().getLoadDataOperate().cancel();
				finish();
			}
    	}
	}

    
    // Results, including the one from the detail screen started in toggleSelected, are passed to
    // the factory so its operates can handle them.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	MLog.i("onActivityResult", "aaaa");
    	DialogFactory.getInstance().onActivityResult(requestCode, resultCode, data);
    }



    // 监听键盘事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监听返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			fallback();
		}
		// Returns true for every key, so the back key never finishes the activity directly; only
		// fallback does that, at the root.
		return true;
	}



	// New items go to index 0, then the footer counts and the list are refreshed.
	@Override
	public void insert(Details details, Integer position) {
		adapter.insert(details, 0);
		notifyView();
	}



	// Unlike add and insert, removal does not call notifyView.
	@Override
	public void remove(Details details) {
		adapter.remove(details);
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
	public MyApplication getmApplication() {
		return super.getmApplication();
	}

	// Relists the current folder through the list-file operate whatever action is set.
	@Override
	public void refresh() {
		LocalNavigation instance = LocalNavigation.getInstance();
		Details details =  instance.getCurrentDetails();
		DialogFactory.getInstance().getListFileOperate().startListFile(details);
		
	}

   // Leaves multi-select mode before an action starts; if the mode is still on after
   // revertTopStatus, it is forced off and the toolbar is hidden.
   private void toggleMutliHiden(){
	   revertTopStatus();
	   if(adapter.getIsMuliMode()){
		   adapter.setMuliMode(false);
		   parent.displayBottomTools(false);
		   headBar.getRightItem().setText("编辑");
	   }
	    
   }



   @Override
   public void closeOpenedItems() {
   	listView.closeOpenedItems();
   }


   @Override
   public View getBottomTools() {
   	return bottomTools;
   }



   @Override
   public int activityType() {
   	return MelridexConst.ACTIVITY_CLOUD_FILE;
   }



    // Setting an adapter does not attach it to the list view; initDatas only creates and attaches
    // one while this field is null.
    public void setAdapter(CloudFileAdapter adapter) {
    	this.adapter = adapter;
    }

    
    /*以下为筛选分页的数据对应的get&set*/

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



	// Shows the spinner and hides the no-file view so the two never show together.
	@Override
	public void showWait() {
		this.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		this.findViewById(R.id.no_file).setVisibility(View.GONE);
	}



	// The no-file view is shown here and hidden only by showWait.
	@Override
	public void hideWait(boolean isShowEmpty) {
		this.findViewById(R.id.progressbar).setVisibility(View.GONE);
		if(isShowEmpty){
			this.findViewById(R.id.no_file).setVisibility(View.VISIBLE);
		}
	}



	// Shows the empty view only when the adapter holds no items.
	@Override
	public void hideWait() {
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
	public void onResult(int type, Bundle request, String toastMessage,Object o) {
		super.onResult(type, request, toastMessage, o);
	}
	
}
