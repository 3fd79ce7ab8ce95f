/*
 * Shows the user's shares in a pull-to-refresh list. All loading goes through the
 * ShareOperateFactory singleton: it is reset with destory, bound to this activity with setParams,
 * and then its share-list operate runs listShare. onCreate, onResume and pull-to-refresh each run
 * this. Server responses for action 45 go to that operate, and handler messages refresh the view,
 * show a notice or reload. The header's right button opens a picker for a result, and that result
 * is passed on to CloudShareUsersActivity. A tapped row opens one of two screens, depending on the
 * share type.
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
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.adapter.CloudShareAdapter;
import com.galnovik.android.melridex.bean.Share;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.factory.ShareOperateFactory;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.EmptyView;
import com.galnovik.android.melridex.widget.HeadBar;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase.OnLastItemVisibleListener;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshBase.OnRefreshListener;
import com.galnovik.android.melridex.widget.ptrlibrary.PullToRefreshListView;
import com.melridex.client.MelridexAPI.Shares;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class MyShareActivity extends BaseHttpActivity implements
		OnItemClickListener, OnClickListener {

	private HeadBar headBar;
	private CloudShareAdapter adapter;
	// Read only by the last-item listener; it is set from outside through setAction.
	private int action;
	protected int sort = 0;
	protected int order = 0;

	private PullToRefreshListView lv;
	protected ListView listView;
	View emptyView;

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ShareOperateFactory.getInstance().destory();
		ShareOperateFactory.getInstance().setParams(this);
		ShareOperateFactory.getInstance().getShareListOperate().listShare();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = MelridexContext.application;
		setContentView(R.layout.lw_activity_my_share);
		// Resets the singleton before binding it with a null second argument. initListView must
		// run before initDatas, because initDatas sets the adapter on lv.
		ShareOperateFactory.getInstance().destory();
		ShareOperateFactory.getInstance().setParams(this, null);
		initView();
		initListView();
		initDatas();
	}

	@Override
	protected void onDestroy() {
		ShareOperateFactory.getInstance().destory();
		super.onDestroy();
	}

	private void initView() {
		headBar = (HeadBar) findViewById(R.id.lw_headbar);
		headBar.getRightItem().setOnClickListener(this);
		headBar.getLeftItem().setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			try {
				Details shareDetails = (Details) data
						.getSerializableExtra("details");
				String type = data.getStringExtra("type");
				Intent it = new Intent(this, CloudShareUsersActivity.class);
				it.putExtra("details", shareDetails);
				it.putExtra("type", type);
				startActivity(it);
			} catch (Exception e) {
				e.printStackTrace();
				MLog.e(getClass().getSimpleName(), "## create camera error : "
						+ (e.getMessage() == null ? "none error message"
								: e.getMessage()));
			}
			break;

		default:
			break;
		}
	}

	private void initListView() {
		lv = (PullToRefreshListView) findViewById(R.id.lv);
		listView = lv.getRefreshableView();
		EmptyView emptyViewCreate = new EmptyView(this);
		emptyView = emptyViewCreate.getEmptyView();
		// The list shows this view while the adapter is empty, with the no-share text and image
		// set on it.
		lv.setEmptyView(emptyView);
		emptyViewCreate.setEmpytDescription(getResources().getString(R.string.no_share_text));
		emptyViewCreate.setEmptyImageResource(R.drawable.lw_empty_share);

		lv.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
				if (action == 8) {
					action = 8;
				}
			}
		});
		lv.setOnRefreshListener(new OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Label made of the current date and time in abbreviated form, shown as the
				// last-updated text.
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Same reset-bind-load sequence as onResume, except that canShowWait is cleared on
				// the operate before listShare.
				ShareOperateFactory.getInstance().destory();
				ShareOperateFactory.getInstance().setParams(MyShareActivity.this);
				ShareOperateFactory.getInstance().getShareListOperate()
						.setCanShowWait(false);
				ShareOperateFactory.getInstance().getShareListOperate()
						.listShare();
			}
		});
		lv.setOnItemClickListener(this);
	}

	private void initDatas() {
		adapter = new CloudShareAdapter(this, new ArrayList<Shares>());
		adapter.setHiddenBack(true);
		adapter.setItemClick(this);
		lv.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.lw_btn_head_left) {
			gotoEntry();
		} else if (viewId == R.id.lw_head_btn_right) {
			if (check()) {
				Intent it = new Intent(this, CloudShareSelectActivity.class);
				startActivityForResult(it, 0);
			}
		}
	}

	public boolean check() {
		// Returns false, blocking the picker, whenever Utils.hasNoNet reports no network.
		if (Utils.hasNoNet(MyShareActivity.this)) {
			return false;
		}
		return true;
	}

	private void gotoEntry() {
		finish();
	}

	@Override
	public void onResponse(int action, Bundle bundle, boolean success,
			String msg, Object object, MelridexServerException exception) {
		switch (action) {
		case 45:
			ShareOperateFactory.getInstance().getShareListOperate()
					.setContext(this);
			ShareOperateFactory.getInstance().getShareListOperate()
					.onResponse(action, bundle, success, msg, object, exception);
			break;
		}
	}

	@Override
	public void initMHandler() {
		// Handler() with no arguments binds to the looper of the thread calling initMHandler.
		// Message 65537 redraws the list, -100 shows the selected_info text and 65538 reloads the
		// shares.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 65537:
					notifyView();
					break;

				case -100:
					Utils.MessageBox(MyShareActivity.this, getResources()
							.getString(R.string.selected_info));
					break;

				case 65538:
					ShareOperateFactory.getInstance().getShareListOperate()
							.listShare();
					break;
				default:
					break;
				}
			}
		};
	}

	// Type 2 opens CloudShareUsersActivity in "modify" mode with only the path set. Type 3 copies
	// count, path, time, type and uid into a Share and opens CloudBeShareUserActivity. Any other
	// type does nothing.
	private void toggleSelected(int position) {
		Shares d = adapter.getItem(position);
		if (d.type == 2) {
			Details currentDetails = new Details();
			currentDetails.setPath(d.path);
			Intent it = new Intent(this, CloudShareUsersActivity.class);
			it.putExtra("details", currentDetails);
			it.putExtra("type", "modify");
			startActivity(it);
		} else if (d.type == 3) {
			Share share = new Share();
			share.setCount(d.count);
			share.setPath(d.path);
			share.setTime(d.time);
			share.setType(d.type);
			share.setUid(d.uid);
			Intent it = new Intent(this, CloudBeShareUserActivity.class);
			it.putExtra("share", share);
			startActivity(it);
		}
	}

	public CloudShareAdapter getAdapter() {
		return adapter;
	}

	public void add(Shares details) {
		adapter.add(details);
		notifyView();
	}

	// Also calls onRefreshComplete, so both a pull and a handler-driven update end the refresh
	// indicator.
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// List positions run one ahead of adapter indexes here. Example: position 1 maps to
		// adapter item 0, while a position equal to the item count fails the check and is ignored.
		int index = position - 1;
		if (index < adapter.getCount()) {
			toggleSelected(index);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			gotoEntry();
			break;
		}
		return true;
	}

	public View progressView() {
		return emptyView;
	}

}
