/*
 * Lists the photo or video backups of a cloud store in a pull-to-refresh swipe list, in a mode
 * chosen from the "type" intent extra. Loading, opening, deleting, moving, renaming, linking and
 * downloading are all handed to operations held by the DialogFactory singleton. Those operations
 * call back into this activity through the list callback interfaces, which fill the adapter,
 * report progress and update the footer counters. Server replies come back through onResponse,
 * routed by request id. The LocalNavigation singleton holds the current folder and the folder
 * stack, which this activity shares with those operations. The header's right item switches a
 * multi-select mode, and that mode decides whether swiping and pulling are enabled.
 */
package com.galnovik.android.melridex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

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
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.HeadBar;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase.Mode;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase.OnLastItemVisibleListener;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase.OnPullEventListener;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase.OnRefreshListener;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase.State;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshSwipeListView;
import com.galnovik.android.melridex.widget.swipelistview.BaseSwipeListViewListener;
import com.galnovik.android.melridex.widget.swipelistview.SwipeListView;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the list callbacks so that the DialogFactory operations, which receive this activity
 * through setParams, can read paging and sort settings and push results and wait-state changes
 * back into the screen.
 */
public class BackupViewActivity extends BaseHttpActivity implements OnItemClickListener, OnClickListener,
    ListOperateCallback, ListParamsCallback, ListAdapterCallback {
    /**
     * Decides which loader a pull-to-refresh starts and which title onResume shows; onCreate sets
     * 71 for the photo tag and 73 for the video tag.
     */
    private int action = 71;
    /**
     * Passed as the paging start to startLoadPhoto; inside this class it changes only through
     * setOffset.
     */
    private int offset = 0;

    /**
     * Passed together with filter and order when the list is reloaded after entering or leaving a
     * folder.
     */
    private int limit = 10000;
    /**
     * Passed to the loaders, and used as the sort key of the DetailsComparator when items added
     * elsewhere are merged in initDatas.
     */
    protected int sort = 0;

    /**
     * Used both as a loader argument and as the comparator mode when merged items are resorted.
     */
    protected int order = 0;
    private int filter = 1; // photo=1 and video=3

    /**
     * Compared with the "type" extra; a missing or different extra keeps the defaults of action 71
     * and filter 1, so the screen behaves as the photo view.
     */
    public static final String PHOTOVIEW = "photo";
    public static final String VIDEOVIEW = "video";

    /**
     * A new empty adapter replaces this one on every onResume, so the list, selection and multi
     * mode all start fresh each time the activity resumes.
     */
    private CloudFileAdapter adapter;

    /**
     * Footer counter; notifyView sets it to the row count minus the folder count.
     */
    private TextView tvFileCount;

    private TextView tvDirCount;

    private View bottomTools;

    protected SwipeListView listView;
    /**
     * Pull-to-refresh wrapper; listView is the swipe list inside it, and the pull mode set on this
     * wrapper is switched off while multi mode is active.
     */
    public PullToRefreshSwipeListView lv;

    /**
     * Row index read from the tag of the row button that was tapped, kept after each single-row
     * action.
     */
    private int position;
    private HeadBar headBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_activity_photo_backup_view);

        // Read before the DialogFactory is reset so that setAction and setFilter can pick the mode
        // below.
        String tag = getIntent().getStringExtra("type");

        // Clears operation state left by an earlier screen, then binds the shared operations to
        // this activity as both context and callback; onDestroy calls destory again.
        DialogFactory.getInstance().destory();
        DialogFactory.getInstance().setParams(this, this);

        if (PHOTOVIEW.equals(tag)) {
            setAction(71);
            setFilter(1);
        } else if (VIDEOVIEW.equals(tag)) {
            setAction(73);
            setFilter(3);
        }

        // Must run before onResume, because initDatas reads the current folder's ID, which starts
        // out as the root set here.
        resetNavigation();
        initView();
        initListView();

        // Created only after initView and initListView, once the views exist.
        DialogFactory.getInstance().getSortListOperate().create();
        DialogFactory.getInstance().getSearchOperate().initSearch();
    }

    private void initView() {
        headBar = (HeadBar)findViewById(R.id.lw_headbar);

        findViewById(R.id.btnSort).setOnClickListener(this);

        headBar.getRightItem().setOnClickListener(this);
        headBar.getLeftItem().setOnClickListener(this);

        bottomTools = findViewById(R.id.llBottomTools);
        bottomTools.findViewById(R.id.btnBottomDelete).setOnClickListener(this);
        bottomTools.findViewById(R.id.btnBottomLink).setOnClickListener(this);
        bottomTools.findViewById(R.id.btnBottomRename).setOnClickListener(this);
        bottomTools.findViewById(R.id.btnBottomMove).setOnClickListener(this);
        bottomTools.findViewById(R.id.btnBottomDownload).setOnClickListener(this);
    }

    private void initListView() {
        View footView = getLayoutInflater().inflate(R.layout.lw_list_cloud_foot, null);
        lv = (PullToRefreshSwipeListView)this.findViewById(R.id.lv);

        // The empty view is attached to the wrapper, but the "no file" text is looked up in the
        // activity's own layout instead of inside this inflated view.
        View emptyView = getLayoutInflater().inflate(R.layout.empty, null);

        lv.setEmptyView(emptyView);
        TextView textView = (TextView)findViewById(R.id.nofile_tv);
        textView.setText(getResources().getText(R.string.no_file_bg_text));

        // The progress bar stays visible until a hideWait call from the handler or a load
        // operation.
        showWait();
        listView = lv.getRefreshableView();
        listView.addFooterView(footView);
        footView.setVisibility(View.VISIBLE);
        listView.requestFocus();
        tvFileCount = (TextView)footView.findViewById(R.id.tvFileCount);
        tvDirCount = (TextView)footView.findViewById(R.id.tvDirCount);
        // A tap on a row's front view passes its position straight to toggleSelected, while taps
        // routed through onItemClick are first shifted by one.
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                toggleSelected(position);
            }
        });
        listView.setOnItemClickListener(this);
        // Sends the wrapper's scroll events on to the swipe list's own scroll listener.
        lv.setOnScrollListener(lv.getRefreshableView().getScrollListener());

        lv.setOnPullEventListener(new OnPullEventListener<SwipeListView>() {

            @Override
            public void onPullEvent(PullToRefreshBase<SwipeListView> refreshView, State state, Mode direction) {
                // Any pull closes swiped-open rows, so no row stays half open while the list
                // refreshes.
                refreshView.getRefreshableView().closeOpenedItems();
            }

        });
        // Reaching the last visible item starts no further loading.
        lv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

            @Override
            public void onLastItemVisible() {
            }
        });
        lv.setOnRefreshListener(new OnRefreshListener<SwipeListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<SwipeListView> refreshView) {
                // Label shows the current date and time in abbreviated form.
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // The reload targets whichever folder LocalNavigation currently points at, which
                // may be a subfolder entered through toggleSelected.
                LocalNavigation navigation = LocalNavigation.getInstance();

                Details details = navigation.getCurrentDetails();

                // Actions 71, 73 and 29 start a reload here. For any other action, a pull starts
                // no load.
                if (getAction() == 71) {
                    DialogFactory.getInstance().getListPhotoOperate().startListPhoto(details);
                } else if (getAction() == 73) {
                    DialogFactory.getInstance().getListPhotoOperate().setCurrentDetails(details)
                        .startLoadVideo(0, 0, 0, 1, false);
                } else if (getAction() == 29) {
                    // Only the action-29 reload turns off the wait indicator, since the pull
                    // animation already shows progress.
                    DialogFactory.getInstance().getListPhotoOperate().setCanShowWait(false);
                    DialogFactory.getInstance().getListPhotoOperate().setCurrentDetails(details)
                        .startLoadPhoto(sort, order, offset, 0, false);
                }
            }
        });
    }

    /**
     * Ignores positions at or past the adapter count, such as the footer row. In multi mode it
     * toggles the row and updates the header label and bottom bar. Otherwise rows with a positive
     * file type are entered like folders, and other rows are opened.
     */
    public void toggleSelected(int position) {
        if (position < adapter.getCount()) {
            if (adapter.getIsMuliMode()) {
                adapter.toggleSelected(position);
                // With 5 rows, selecting a fourth leaves the label at "全选"; selecting the fifth
                // makes selected equal to count and changes it to "取消".
                if (adapter.getSelectedCount() < adapter.getCount()) {
                    headBar.getRightItem().setText("全选");
                } else if (adapter.getSelectedCount() == adapter.getCount()) {
                    headBar.getRightItem().setText("取消");
                }

                String title =
                    String.format(getResources().getString(R.string.lw_multi_selected_title),
                        adapter.getSelectedCount());
                headBar.getCenterTitleView().setText(title);

                List<Details> secectList = adapter.getSelectedItems();
                Integer selectFileCount = adapter.getSelectFileCountInteger();
                Integer selectFolderCount = adapter.getSelectFolderCountInteger();

                // The bottom bar is told the totals so that it can enable the actions that fit the
                // current selection.
                DialogFactory.getInstance().getBottomStateOperate()
                    .setBottomavailable(secectList.size(), selectFileCount, selectFolderCount);
            } else {
                Details d = adapter.getItem(position);
                // Entering a folder resets both counters to 0, pushes the row onto the navigation
                // stack and empties the adapter before the load refills it.
                if (d.getFileType() > 0) {
                    tvFileCount.setText(new StringBuilder(Integer.toString(0)).append("个文件").toString());
                    tvDirCount.setText(new StringBuilder(Integer.toString(0)).append("个文件夹").toString());
                    updateNavigation(d);
                    this.closeOpenedItems();
                    adapter.clear();
                    DialogFactory.getInstance().getListPhotoOperate().setCurrentDetails(d)
                        .startLoadPhoto(filter, limit, order, 0, false);
                } else {
                    List<Details> lDetails = new ArrayList<Details>();
                    // A file with a thumbnail opens together with the adapter's image list for
                    // that position, so the detail screen can page through the neighbouring
                    // images; any other file opens as a one-item list.
                    if (d.getFileType() == 0 && d.isThumbExists()) {
                        lDetails = adapter.getImagesList(position);
                    } else {
                        lDetails.add(d);
                    }
                    OpenSoftDownOperate opDownOperate = DialogFactory.getInstance().getOpenSoftDownOperate();
                    opDownOperate.open(lDetails);
                    // The detail activity starts only when the open operation reports that no
                    // download is needed first; otherwise that operation handles the file itself.
                    if (!opDownOperate.isNeedDown()) {
                        Intent it = new Intent(this, CloudFileDetailActivity.class);
                        // lDetails is an ArrayList of Serializable Details; the reader takes it back with getSerializableExtra.
                        it.putParcelableArrayListExtra("files", (ArrayList)lDetails);
                        it.putExtra("position", position);
                        this.startActivityForResult(it, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onResponse(int id, Bundle data, boolean result, String requestPath, Object resultObj,
        MelridexServerException exception) {
        // Routes each reply to the operation that sent the request, matched by request id; ids
        // with no case are dropped.
        switch (id) {
            case 71:
                DialogFactory.getInstance().getListPhotoOperate().onResponse(id, data, result, requestPath, resultObj,
                    exception);
                break;

            case 13:
                DialogFactory.getInstance().getDownloadFileOperate()
                    .onResponse(id, data, result, requestPath, resultObj, exception);
                break;
            case 9:
                DialogFactory.getInstance().getCreateFolderOperate()
                    .onResponse(id, data, result, requestPath, resultObj, exception);
                break;
            case 10:
                DialogFactory.getInstance().getUploadFileOperate()
                    .onResponse(id, data, result, requestPath, resultObj, exception);
                break;
            case 39:
                DialogFactory.getInstance().getMoveFileOperate().onResponse(id, data, result, requestPath, resultObj,
                    exception);
                break;
            case 15:
                DialogFactory.getInstance().getRenameOperate().onResponse(id, data, result, requestPath, resultObj,
                    exception);
                break;
            case 16:
                DialogFactory.getInstance().getDeleteOperate().onResponse(id, data, result, requestPath, resultObj,
                    exception);
                break;
            case 29:
                // Before delegating, the list operation is pointed at the current folder so the
                // reply fills the folder now on screen.
                DialogFactory.getInstance().getListPhotoOperate()
                    .setCurrentDetails(LocalNavigation.getInstance().getCurrentDetails())
                    .onResponse(id, data, result, requestPath, resultObj, exception);
                break;
            // All seven of these ids belong to link requests and go to the same LinkOperate.
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 51:
                DialogFactory.getInstance().getLinkOperate()
                    .onResponse(id, data, result, requestPath, resultObj, exception);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on each resume, so changes made on the detail screen appear after
        // returning; for any action other than 71 or 73 the title is left unchanged.
        initDatas();
        if (action == 73) {
            headBar.getCenterTitleView().setText(R.string.video_back_view_title);
        } else if (action == 71) {
            headBar.getCenterTitleView().setText(R.string.photo_back_view_title);
        }
    }

    private void initDatas() {
        adapter = new CloudFileAdapter(this, new ArrayList<Details>());
        int fileCount = 0;
        tvFileCount.setText(new StringBuilder(Integer.toString(fileCount)).append("个文件").toString());
        tvDirCount.setText(new StringBuilder(Integer.toString(0)).append("个文件夹").toString());
        adapter.setItemClick(this);
        listView.setAdapter(adapter);
        // Filter 1 loads photos with the current sort, order and offset; any other filter loads
        // videos with zero values, since fileCount is still 0 at this point.
        if (1 == this.getFilter()) {
            DialogFactory.getInstance().getListPhotoOperate()
                .setCurrentDetails(LocalNavigation.getInstance().getCurrentDetails())
                .startLoadPhoto(sort, order, offset, 1, false);
        } else {
            DialogFactory.getInstance().getListPhotoOperate()
                .setCurrentDetails(LocalNavigation.getInstance().getCurrentDetails())
                .startLoadVideo(fileCount, fileCount, fileCount, 1, false);
        }

        // Applies deletions and additions that other screens recorded in LocalNavigation, then
        // clears both lists at the end so each change is applied only once.
        List<Details> dels = LocalNavigation.getInstance().getDeleteList();
        for (int i = 0; i < dels.size(); i++) {
            adapter.remove(dels.get(i));
        }

        List<Details> adds = LocalNavigation.getInstance().getAddList();

        Details currentDetails = LocalNavigation.getInstance().getCurrentDetails();
        boolean updated = false;
        for (int i = 0; i < adds.size(); i++) {
            Details details = adds.get(i);

            // An item is merged only if its parent is the folder on screen and it isn't already
            // listed; for example, of two pending items with parents equal to and different from
            // the current ID, only the first is added and a resort follows.
            if (details.getParentID() == currentDetails.getID() && adapter.getPosition(details) < 0) {
                adapter.add(details);
                updated = true;
            }
        }

        if (updated) {
            // Resorting happens only when something was actually added, using the current order as
            // the comparator mode and sort as its key.
            DetailsComparator comparator = new DetailsComparator();
            comparator.setMode(order);
            comparator.setSort(sort);
            adapter.sort(comparator);
        }

        adds.clear();
        dels.clear();
    }

    /**
     * Makes a root Details at "/" both the current folder and the single stack entry; a stack size
     * of 1 is what fallback and revertTopStatus treat as being at the root.
     */
    private void resetNavigation() {

        LocalNavigation navigation = LocalNavigation.getInstance();

        String rootpath = "/";

        Details details = new Details(rootpath, "retreat");

        navigation.setCurrentDetails(details);

        navigation.getNavigations().clear();

        navigation.getNavigations().add(details);
    }

    /**
     * Does nothing outside multi mode. Inside it, the selection is cleared before toggleMutliMode
     * flips the mode off, and the check below then reads the new mode to restore swiping and
     * pulling. The title depends on the stack depth: the photo title at the root, otherwise the
     * current folder's name.
     */
    private void revertTopStatus() {
        if (adapter != null && adapter.getIsMuliMode()) {
            headBar.getRightItem().setText("编辑");
            adapter.clearSelected();// clear the selection

            adapter.toggleMutliMode();// reset previous multi mode

            DialogFactory.getInstance().getBottomStateOperate().setBottomUnavailable();

            if (adapter.getIsMuliMode()) {
                lv.getRefreshableView().setSwipeOpenOnLongPress(false);
                lv.setMode(Mode.DISABLED);
                lv.getRefreshableView().setSwipeMode(0);
            } else {
                lv.getRefreshableView().setSwipeOpenOnLongPress(true);
                lv.getRefreshableView().setSwipeMode(3);
                lv.setMode(Mode.PULL_FROM_START);
            }

            LocalNavigation navigation = LocalNavigation.getInstance();
            if (navigation.getNavigations().size() <= 1) {
                headBar.getCenterTitleView().setText(R.string.photo_back_view_title);
                headBar.getCenterDownArrowView().setVisibility(View.GONE);
                headBar.setShowDownArrow(false);
            } else {
                headBar.getCenterTitleView().setText(navigation.getCurrentDetails().getName());
                headBar.setShowDownArrow(false);
            }
        }
    }

    /**
     * Pushes the entered folder and makes it current; fallback later pops this entry to go back.
     */
    private void updateNavigation(Details d) {
        LocalNavigation navigation = LocalNavigation.getInstance();
        navigation.setCurrentDetails(d);
        navigation.getNavigations().add(d);
        if ("/".equalsIgnoreCase(d.getPath())) {
            headBar.getCenterTitleView().setText(R.string.photo_back_view_title);
            headBar.getCenterDownArrowView().setVisibility(View.GONE);
        } else {
            headBar.getCenterTitleView().setText(d.getName());
            headBar.getCenterDownArrowView().setVisibility(View.GONE);
        }
    }

    /**
     * Lets the operations ask whether an item is already listed before adding it.
     */
    @Override
    public boolean isExist(Details details) {
        return adapter.isExist(details);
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

    /**
     * The file count is derived as rows minus folders: 12 rows with 3 folders show "9个文件" and
     * "3个文件夹". The refresh animation ends only when completed is true, so partial updates keep the
     * pull indicator running.
     */
    @Override
    public void notifyView(boolean completed) {
        tvFileCount.setText(new StringBuilder(Integer.toString(adapter.getCount() - adapter.getFolderCount()))
            .append("个文件").toString());
        tvDirCount.setText(new StringBuilder(Integer.toString(adapter.getFolderCount())).append("个文件夹").toString());

        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
        if (completed) {
            lv.onRefreshComplete();
        }
        LocalNavigation navigation = LocalNavigation.getInstance();
        int length = navigation.getNavigations().size();
    }

    /**
     * Hides the "no file" view while loading so it never shows beside the progress bar.
     */
    @Override
    public void showWait() {
        this.findViewById(R.id.lw_back_view_progressbar).setVisibility(View.VISIBLE);

        this.findViewById(R.id.no_file).setVisibility(View.GONE);
    }

    /**
     * Passing false leaves the "no file" view as it was instead of hiding it.
     */
    @Override
    public void hideWait(boolean isShowEmpty) {

        this.findViewById(R.id.lw_back_view_progressbar).setVisibility(View.GONE);
        if (isShowEmpty) {
            this.findViewById(R.id.no_file).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows the "no file" view only when the adapter holds no rows.
     */
    @Override
    public void hideWait() {
        if (adapter.getCount() == 0) {
            hideWait(true);
        } else {
            hideWait(false);
        }
    }

    @Override
    public int getAction() {
        return action;
    }

    @Override
    public void setAction(int action) {
        this.action = action;

    }

    /**
     * Puts the item at the top, position 0, then refreshes the counters and ends any running pull.
     */
    @Override
    public void insert(Details details, Integer index) {
        adapter.insert(details, 0);
        notifyView();
    }

    @Override
    public void add(Details details) {
        adapter.add(details);
        notifyView();
    }

    /**
     * Removes the row without refreshing the counters or the list.
     */
    @Override
    public void remove(Details details) {
        adapter.remove(details);
    }

    /**
     * Same counter update as notifyView(boolean), but it always ends the refresh animation.
     */
    @Override
    public void notifyView() {
        tvFileCount.setText(new StringBuilder(Integer.toString(adapter.getCount() - adapter.getFolderCount()))
            .append("个文件").toString());
        tvDirCount.setText(new StringBuilder(Integer.toString(adapter.getFolderCount())).append("个文件夹").toString());

        adapter.setNotifyOnChange(true);
        adapter.notifyDataSetChanged();
        lv.onRefreshComplete();

        LocalNavigation navigation = LocalNavigation.getInstance();
        int length = navigation.getNavigations().size();
    }

    /**
     * Has two roles. In multi mode it only leaves that mode and restores swiping and pulling,
     * keeping the current folder. Otherwise it goes up one folder, or finishes the activity when
     * already at the root.
     */
    private void fallback() {
        if (adapter != null && adapter.getIsMuliMode()) {
            headBar.getRightItem().setText("编辑");

            adapter.clearSelected();// clear the selection
            adapter.toggleMutliMode();// reset previous multi mode

            headBar.getCenterTitleView().setText(R.string.photo_back_view_title);
            headBar.setShowDownArrow(false);

            DialogFactory.getInstance().getBottomStateOperate().setBottomUnavailable();

            if (adapter.getIsMuliMode()) {
                lv.setMode(Mode.DISABLED);
                lv.getRefreshableView().setSwipeMode(0);
                lv.getRefreshableView().setSwipeOpenOnLongPress(false);
            } else {
                lv.getRefreshableView().setSwipeOpenOnLongPress(true);
                lv.getRefreshableView().setSwipeMode(3);
                lv.setMode(Mode.PULL_FROM_START);
            }
            closeOpenedItems();
        } else {
            // Example: with a stack of root, A and B, length is 3, so B is removed, A at index 1
            // becomes current and is reloaded; with only the root, length is 1, nothing is popped
            // and the activity finishes.
            LocalNavigation navigation = LocalNavigation.getInstance();
            int length = navigation.getNavigations().size();
            if (length > 1) {
                navigation.getNavigations().remove(length - 1);
                Details details = navigation.getNavigations().get(length - 2);
                navigation.setCurrentDetails(details);
                headBar.getCenterTitleView().setText(details.getName());
                headBar.getCenterDownArrowView().setVisibility(View.GONE);
                closeOpenedItems();
                adapter.clear();
                DialogFactory.getInstance().getListPhotoOperate().setCurrentDetails(details)
                    .startLoadPhoto(filter, limit, order, 0, false);
            }

            if (navigation.getNavigations().size() <= 1) {
                headBar.getCenterTitleView().setText(R.string.photo_back_view_title);
                headBar.getCenterDownArrowView().setVisibility(View.GONE);
            }
            // length was taken before the pop, so the activity finishes only when it was already
            // at the root, not right after returning to it.
            if (length <= 1) {
                this.finish();
            }
        }
    }

    /**
     * When the tapped view's id equals the row-level id, the position comes from that view's tag;
     * for a bottom-bar button it takes the first selected item, so at least one item must be
     * selected.
     */
    public Details getSelectDetails(int currentItemId, int itemId, View v) {
        Details details = null;
        if (currentItemId == itemId) {
            position = (Integer)v.getTag();
            details = adapter.getItem(position);
        } else {
            details = adapter.getSelectedItems().get(0);
        }
        return details;
    }

    /**
     * Row buttons give a one-item list built from the tagged position; bottom-bar buttons give the
     * adapter's selected-items list as returned.
     */
    public List<Details> getSelectDetailsList(int currentItemId, int itemId, View v) {
        List<Details> detailsList = null;
        if (currentItemId == itemId) {
            position = (Integer)v.getTag();
            detailsList = new ArrayList<Details>();
            detailsList.add(adapter.getItem(position));
        } else {
            detailsList = adapter.getSelectedItems();
        }
        return detailsList;
    }

    @Override
    public void closeOpenedItems() {
        listView.closeOpenedItems();
    }

    @Override
    public CloudFileAdapter getAdapter() {
        return adapter;
    }

    /**
     * revertTopStatus already leaves multi mode when it is on; the check below forces the mode off
     * and resets the label if it is still set afterwards.
     */
    private void toggleMutliHiden() {
        revertTopStatus();
        if (adapter.getIsMuliMode()) {
            adapter.setMuliMode(false);
            headBar.getRightItem().setText("编辑");
        }
    }

    /**
     * Reloads the folder LocalNavigation points at, through the same call used for a photo-mode
     * pull.
     */
    @Override
    public void refresh() {
        LocalNavigation navigation = LocalNavigation.getInstance();
        Details details = navigation.getCurrentDetails();
        DialogFactory.getInstance().getListPhotoOperate().startListPhoto(details);
    }

    @Override
    public View getBottomTools() {
        return bottomTools;
    }

    @Override
    public int activityType() {
        return MelridexConst.ACTIVITY_CLOUD_FILE_DETAIL;
    }

    /**
     * Acts when the position is below the adapter count or multi mode is on. Example: position 3
     * becomes toggleSelected(2), and position 0 stays 0.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < adapter.getCount() || adapter.getIsMuliMode()) {
            // shift by one row, unless that would go below the first item
            position = position - 1;
            if (position < 0) {
                position = position + 1;
            }
            toggleSelected(position);
        }

    }

    /**
     * Created with the no-argument Handler constructor, so messages run on the thread that calls
     * initMHandler. Codes 2 and 5 add and remove rows, and 12 redraws the list.
     */
    @Override
    public void initMHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        Details add = (Details)msg.obj;
                        adapter.add(add);
                        break;
                    case 5:
                        Details del = (Details)msg.obj;
                        adapter.remove(del);
                        break;
                    // 刷新整个列表
                    case 12:
                        adapter.notifyDataSetChanged();
                        break;
                    case 65538:
                        // With no network it only stops the wait indicator; otherwise it reloads
                        // the current folder.
                        if (Utils.hasNoNet(MelridexContext.cxt))
                            hideWait();
                        else {
                            LocalNavigation localNavigation = LocalNavigation.getInstance();
                            Details currentDetails = localNavigation.getCurrentDetails();
                            DialogFactory.getInstance().getListPhotoOperate().startListPhoto(currentDetails);
                        }

                        break;
                    case 65537:
                        // Stops waiting without showing the empty view, then refreshes the
                        // counters and ends the pull.
                        hideWait(false);
                        notifyView();
                        break;
                    case 65539:
                        // Same choice as hideWait(): the empty view appears only for an empty
                        // list.
                        if (adapter.getCount() == 0) {
                            hideWait(true);
                        } else {
                            hideWait(false);
                        }
                        break;
                    case -100:
                        Utils.MessageBox(BackupViewActivity.this,
                            BackupViewActivity.this.getResources().getString(R.string.selected_info));
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Operations are released before super.onDestroy, while the activity they are bound to
        // still exists.
        DialogFactory.getInstance().getWpsOpenOfficeOperate().unRegisterReceiver();
        DialogFactory.getInstance().destory();// destroy events
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each row-level button and its bottom-bar twin share a case; passing the row id as itemId
        // tells the selection helpers which of the two was tapped.
        switch (v.getId()) {
            case R.id.btnListRename:
            case R.id.btnBottomRename:
                // The selection is read before revertTopStatus clears it; in the reverse order a
                // bottom-bar rename would find nothing selected.
                Details details = getSelectDetails(v.getId(), R.id.btnListRename, v);
                revertTopStatus();// revert top status
                DialogFactory.getInstance().getRenameOperate().show();
                DialogFactory.getInstance().getRenameOperate().setRenameText(details);
                DialogFactory.getInstance().getRenameOperate().setDetails(details);
                break;
            case R.id.btnListDelete:
            case R.id.btnBottomDelete:
                // Delete, move and download all capture their items before toggleMutliHiden clears
                // the selection, for the same reason.
                List<Details> listsDetails = getSelectDetailsList(v.getId(), R.id.btnListDelete, v);
                toggleMutliHiden();
                DialogFactory.getInstance().getDeleteOperate().startFileDelete(listsDetails);
                break;
            case R.id.btnListLink:
            case R.id.btnBottomLink:
                // Link keeps multi mode and the selection; it only closes swiped rows.
                listsDetails = getSelectDetailsList(v.getId(), R.id.btnListLink, v);
                LinkOperate linkOperate = DialogFactory.getInstance().getLinkOperate();
                linkOperate.setDetails(listsDetails);
                linkOperate.show();
                closeOpenedItems();
                break;
            case R.id.btnListMove:
            case R.id.btnBottomMove:
                listsDetails = getSelectDetailsList(v.getId(), R.id.btnListMove, v);
                toggleMutliHiden();
                DialogFactory.getInstance().getMoveFileOperate().startMoveSelect(listsDetails);
                break;
            case R.id.btnListDownload:
            case R.id.btnBottomDownload:
                // A 1 ms animation makes the swiped row close almost at once before the download
                // starts; the time is then set to 0.
                listView.setAnimationTime(1);
                closeOpenedItems();
                listView.setAnimationTime(0);
                listsDetails = getSelectDetailsList(v.getId(), R.id.btnListDownload, v);
                toggleMutliHiden();
                DialogFactory.getInstance().getDownloadFileOperate().startDownLoad(listsDetails);
                break;
            case R.id.btnSort:
                // The sort menu is anchored to the button's parent, and the button stays marked
                // selected.
                DialogFactory.getInstance().getSortListOperate().show((View)v.getParent());
                v.setSelected(true);
                break;
            case R.id.lw_head_btn_right:
                toggleSelectedByRight(v);
                break;
            case R.id.lw_btn_head_left:
                fallback();
                break;
        }

    }

    /**
     * Works as a cycle driven by the right label's text: "全选" selects every row and switches the
     * label to "取消"; "取消" clears the selection, leaves multi mode and hides the bottom tools; any
     * other text enters multi mode and switches the label to "全选". After any branch, the new mode
     * decides whether pulling and swiping are enabled.
     */
    private void toggleSelectedByRight(View v) {
        if (adapter != null) {
            listView.closeOpenedItems();
            // The selected state follows the bottom tools' visibility as it was before this tap
            // changes it.
            v.setSelected(bottomTools.getVisibility() == View.VISIBLE ? true : false);

            if ("全选".equalsIgnoreCase(headBar.getRightItem().getText().toString())) {
                headBar.getRightItem().setText("取消");
                adapter.toggleSelectedAll(true);

                String title =
                    String.format(getResources().getString(R.string.lw_multi_selected_title),
                        adapter.getSelectedCount());
                headBar.getCenterTitleView().setText(title);
                headBar.setShowDownArrow(false);

                List<Details> secectList = adapter.getSelectedItems();
                Integer selectFileCount = adapter.getSelectFileCountInteger();
                Integer selectFolderCount = adapter.getSelectFolderCountInteger();
                DialogFactory.getInstance().getBottomStateOperate()
                    .setBottomavailable(secectList.size(), selectFileCount, selectFolderCount);

            } else if ("取消".equalsIgnoreCase(headBar.getRightItem().getText().toString())) {
                headBar.getRightItem().setText("编辑");
                adapter.clearSelected();
                adapter.toggleMutliMode();
                headBar.getCenterTitleView().setText(R.string.photo_back_view_title);
                headBar.setShowDownArrow(false);
                displayBottomTools(adapter.getIsMuliMode());
                LocalNavigation navigation = LocalNavigation.getInstance();
                // Below the root, the title reverts to the current folder's name instead of the
                // photo title set just above.
                int length = navigation.getNavigations().size();
                if (length > 1) {
                    Details details = navigation.getCurrentDetails();
                    headBar.getCenterTitleView().setText(details.getName());
                    headBar.setShowDownArrow(false);
                }
                DialogFactory.getInstance().getBottomStateOperate().setBottomUnavailable();
            } else {
                headBar.setShowDownArrow(false);
                headBar.getRightItem().setText("全选");

                // The title shows the selected count as it stands when multi mode starts.
                String title =
                    String.format(getResources().getString(R.string.lw_multi_selected_title),
                        adapter.getSelectedCount());
                headBar.getCenterTitleView().setText(title);

                adapter.toggleMutliMode();
                displayBottomTools(adapter.getIsMuliMode());
                DialogFactory.getInstance().getBottomStateOperate().setBottomUnavailable();
            }

            if (adapter.getIsMuliMode()) {
                lv.setMode(Mode.DISABLED);
                lv.getRefreshableView().setSwipeOpenOnLongPress(false);
                lv.getRefreshableView().setSwipeMode(0);
            } else {
                lv.getRefreshableView().setSwipeOpenOnLongPress(true);
                lv.getRefreshableView().setSwipeMode(3);
                lv.setMode(Mode.PULL_FROM_START);
            }
            closeOpenedItems();
        }

    }

    /**
     * Shows the bottom action bar only in multi mode; callers pass the adapter's mode right after
     * toggling it.
     */
    public void displayBottomTools(Boolean display) {
        if (display) {
            bottomTools.setVisibility(View.VISIBLE);
        } else {
            bottomTools.setVisibility(View.GONE);
        }
    }
}
