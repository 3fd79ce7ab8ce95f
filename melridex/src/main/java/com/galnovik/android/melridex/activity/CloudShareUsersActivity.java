/*
 * Screen for the user list of one shared folder, which comes in the "details" Intent extra, with a
 * "type" extra of "create" or "modify". In create mode the list starts empty, and in modify mode
 * the share user list operate loads the current users. The submit button shares the folder with
 * one typed user name, a row's cancel button removes that user, and disShare disbands the share
 * unless the folder's fileType is 1. Each action binds the ShareOperateFactory singleton to this
 * activity again through setParams before calling its operate. Responses 46 to 49 are routed to
 * the create, cancel, disband and user-list operates, which update the list through the
 * ShareUserOperateCallback methods.
 */
package com.galnovik.android.melridex.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.adapter.CloudUserAdapter;
import com.galnovik.android.melridex.bean.Users;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.share.ShareUserOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.factory.ShareOperateFactory;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

import java.util.ArrayList;
import java.util.List;

/**
 * 共享用户
 */
public class CloudShareUsersActivity extends BaseHttpActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener, ShareUserOperateCallback {

	private CloudUserAdapter adapter;
	/**
	 * shareDetails is the shared folder read from the "details" extra. Its path is displayed and
	 * is passed to every share operation.
	 */
	private Details shareDetails;
	private String type;
	protected ListView listView;
	View emptyView;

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
		setContentView(R.layout.lw_activity_share);
		// destory runs before setParams, and onDestroy calls destory again.
		ShareOperateFactory.getInstance().destory();
		ShareOperateFactory.getInstance().setParams(this);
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
		findViewById(R.id.lw_btn_head_left).setOnClickListener(this);
		findViewById(R.id.shareSubmit).setOnClickListener(this);
		findViewById(R.id.disShare).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.userList);
		emptyView = getLayoutInflater().inflate(R.layout.empty, null);
		listView.setEmptyView(emptyView);
		((TextView) emptyView.findViewById(R.id.nofile_tv)).setText("没有共享用户");
		// Both extras are read here, before initDatas, which uses shareDetails and type.
		shareDetails = (Details) getIntent().getSerializableExtra("details");
		type = getIntent().getStringExtra("type");
	}

	private void gotoShareList() {
		finish();
	}

	
	@Override
	public void onResponse(int id, Bundle param, boolean succsess,
			String errorMessage, Object result, MelridexServerException se) {
		// Each id goes to the operate that made the request: 46 to create, 47 to cancel, 48 to
		// disband and 49 to the user list. Any other id is dropped.
		switch (id) {
		case 46:
			ShareOperateFactory.getInstance().getShareCreateOperate()
					.onResponse(id, param, succsess, errorMessage, result, se);
			break;
		case 47:
			ShareOperateFactory.getInstance().getShareCancelOperate()
					.onResponse(id, param, succsess, errorMessage, result, se);
			break;
		case 48:
			ShareOperateFactory.getInstance().getShareDisbandOperate()
					.onResponse(id, param, succsess, errorMessage, result, se);
			break;
		case 49:
			ShareOperateFactory.getInstance().getShareUserListOperate()
					.onResponse(id, param, succsess, errorMessage, result, se);
			break;
		}
	}

	private void initListView() {
		adapter = new CloudUserAdapter(this, new ArrayList<Users>());
		adapter.setHiddenBack(true);
		adapter.setItemClick(this);
		listView.setAdapter(adapter);
		View emptyView = getLayoutInflater().inflate(R.layout.empty, null);
		listView.setEmptyView(emptyView);
	}

	private void initDatas() {
		TextView tv = (TextView) findViewById(R.id.sharePath);
		tv.setText(shareDetails.getPath());
		// Create mode has no users to fetch yet, so the progress bar is hidden at once. Modify
		// mode starts listUser for the folder. Any other type value leaves the progress bar as it
		// is.
		if ("create".equalsIgnoreCase(type)) {
			hideProgress();
		} else if ("modify".equalsIgnoreCase(type)) {
			ShareOperateFactory.getInstance().getShareUserListOperate()
					.listUser(shareDetails);
		}
	}

	/**
	 * check returns true when Utils.hasNoNet reports a network is available.
	 */
	public boolean check() {
		return !Utils.hasNoNet(this);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.lw_btn_head_left) {
			gotoShareList();
		} else if (viewId == R.id.btCancel) {
			gotoShareList();
		} else if (viewId == R.id.shareSubmit) {
			submitShare();
		} else if (viewId == R.id.cancelShare) {
			// The row's tag is read as an Integer adapter position, and it picks the user to
			// remove from this share.
			int pos = (Integer) v.getTag();
			Users users = adapter.getItem(pos);
			ShareOperateFactory.getInstance().setParams(this);
			ShareOperateFactory.getInstance().getShareCancelOperate()
					.cancelShare(shareDetails, users);
		} else if (viewId == R.id.disShare) {
			// A fileType of 1 only closes the screen. Any other type disbands the share, with
			// setOwner(true) set on the operate before diasband is called.
			if (shareDetails.getFileType() == 1) {
				finish();
			} else {
				ShareOperateFactory.getInstance().setParams(this);
				ShareOperateFactory.getInstance().getShareDisbandOperate()
						.setOwner(true);
				ShareOperateFactory.getInstance().getShareDisbandOperate()
						.diasband(shareDetails);
			}
		}
	}

	public void submitShare() {
		EditText editText = (EditText) findViewById(R.id.userInputText);
		String userName = editText.getText().toString();
		// Only the exact empty string is rejected, and the name is otherwise sent as typed.
		if ("".equalsIgnoreCase(userName)) {
			Utils.MessageBox(this, "共享用户名不能为空");
		} else {
			hideKeyboard();
			// createShare takes an array of names, and this screen always sends an array holding
			// one name.
			String[] users = { userName };
			ShareOperateFactory.getInstance().setParams(this);
			ShareOperateFactory.getInstance().getShareCreateOperate()
					.createShare(shareDetails.getPath(), users);
		}
	}

	/**
	 * This hides the soft keyboard for the focused view's window. The flag value 2 is
	 * InputMethodManager.HIDE_NOT_ALWAYS.
	 */
	public void hideKeyboard() {
		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				getActivity().getCurrentFocus().getWindowToken(), 2);
	}

	@Override
	public void insert(Users details, Integer index) {
		// This skips a user whose name is already in the share list. For example, when "amy" is
		// listed, a second "amy" is ignored, and a new name goes to the top whatever index is
		// given.
		List<Users> users = adapter.getShareList();
		for (Users user : users) {
			if (user.getUserName().equals(details.getUserName())) {
				return;
			}
		}
		adapter.insert(details, 0);
	}

	@Override
	public void remove(Users details) {
		adapter.remove(details);
	}

	public CloudUserAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void add(Users details) {
		adapter.add(details);
		notifyView();
	}

	@Override
	public void notifyView() {
		adapter.setNotifyOnChange(true);
		adapter.notifyDataSetChanged();
	}

	@Override
	public MyApplication getmApplication() {
		return super.getmApplication();
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen. The method returns true for every key, so other keys are
		// consumed here as well.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			gotoShareList();
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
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
	public void setNotifyOnChange(boolean b) {
		adapter.setNotifyOnChange(b);
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public void hideProgress() {
		findViewById(R.id.progressbar).setVisibility(View.GONE);
		// The no_file view is shown only when the adapter is empty once loading ends. showProgress
		// hides it again.
		if (adapter.getCount() == 0) {
			emptyView.findViewById(R.id.no_file).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void showProgress() {
		findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
		emptyView.findViewById(R.id.no_file).setVisibility(View.GONE);
	}
}
