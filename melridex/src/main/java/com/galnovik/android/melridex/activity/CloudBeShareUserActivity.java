/*
 * Shows a share the user received, with its path and owner uid taken from the "share" extra, and
 * lets the user leave it. The cancel_share button calls the disband operate of the shared
 * ShareOperateFactory with owner set to false, and flag-48 responses are routed back to that
 * operate. The factory is reset and given this activity as its callback in onCreate, then reset
 * again in onDestroy. The remaining ShareUserOperateCallback methods act on the adapter field or
 * the progress bar.
 */
package com.galnovik.android.melridex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.adapter.CloudUserAdapter;
import com.galnovik.android.melridex.bean.Share;
import com.galnovik.android.melridex.bean.Users;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.share.ShareUserOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.factory.ShareOperateFactory;
import com.melridex.client.exception.MelridexServerException;

public class CloudBeShareUserActivity extends BaseHttpActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,   ShareUserOperateCallback {
	private CloudUserAdapter adapter;
	protected ListView listView;
	private Share share;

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
		setContentView(R.layout.lw_activity_be_share);
		// Resets before setParams, so no operate state or callback from a previous screen survives
		// into this one.
		ShareOperateFactory.getInstance().destory();
		ShareOperateFactory.getInstance().setParams(this);

		initView();
	}

	@Override
	protected void onDestroy() {
		// Releases the factory's state before the activity goes away, mirroring the reset in
		// onCreate.
		ShareOperateFactory.getInstance().destory();
		super.onDestroy();
	}

	
	private void initView() {

		// back method
		findViewById(R.id.lw_btn_head_left).setOnClickListener(this);
		findViewById(R.id.cancel_share).setOnClickListener(this);
		// The "share" extra must be present, since its path and uid are read immediately.
		share = (Share) this.getIntent().getSerializableExtra("share");
		TextView path = (TextView) findViewById(R.id.sharePath);
		path.setText(share.getPath());
		TextView owner = (TextView) findViewById(R.id.lw_owner);
		owner.setText(share.getUid());
	}

	private void gotoShareList() {
		finish();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.lw_btn_head_left) {
			gotoShareList();
		} else if (id == R.id.btCancel) {
			gotoShareList();
		} else if (id == R.id.cancel_share) {
			Details details = new Details();
			details.setPath(share.path);

			// The disband operate is shared factory state, so the owner flag is set to false right
			// before each disband call.
			ShareOperateFactory.getInstance().getShareDisbandOperate()
					.setOwner(false);

			ShareOperateFactory.getInstance().getShareDisbandOperate()
					.diasband(details);
		}
		
	}


	@Override
	public void onResponse(int flag, Bundle params, boolean success,
			String msg, Object obj, MelridexServerException sse) {
		switch (flag) {
		// Only flag 48, the disband response, is handled; unlike CloudAppdataActivity, this
		// override does not call super.onResponse.
		case 48:
			ShareOperateFactory.getInstance().getShareDisbandOperate()
					.onResponse(flag, params, success, msg, obj, sse);
		
			break;
		default:
			break;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void insert(Users details, Integer index) {
		// The index argument is not used; entries are always inserted at the top.
		adapter.insert(details, 0);
		notifyView();
	}

	@Override
	public void remove(Users details) {
		
	}

	@Override
	public void refresh() {
		
	}

	public CloudUserAdapter getAdapter() {
		return this.adapter;
	}

	@Override
	public void add(Users details) {
		adapter.add(details);
		notifyView();
	}

	@Override
	public void notifyView() {
		// Turns automatic notification back on, in case a caller disabled it through
		// setNotifyOnChange(false), then refreshes the list.
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
	}

	@Override
	public MyApplication getmApplication() {
		return super.getmApplication();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen, and every key event is reported as consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gotoShareList();
		}
		return true;
	}

	@Override
	public void initMHandler() {
		
	}

	@Override
	public void clear() {
		adapter.clear();
	}

	@Override
	public Activity getActivity() {
		
		return this;
	}

	@Override
	public void setNotifyOnChange(boolean state) {
		
		adapter.setNotifyOnChange(state);
	}

	@Override
	public int getCount() {
		
		return adapter.getCount();
	}

	@Override
	public void hideProgress() {
		
		// Progress is shown and hidden by toggling one progressbar view between VISIBLE and GONE.
		findViewById(R.id.progressbar).setVisibility(View.GONE);
	}

	@Override
	public void showProgress() {
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
	}
}
