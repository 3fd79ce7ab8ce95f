/*
 * Settings screen that shows the signed-in user name and app version, keeps the
 * message-notification checkbox in step with the stored setting, and sends each settings row
 * either to another activity or to an operate from SettingOperateFactory (clear cache, check
 * upgrade) or QuitOperate. The shared SettingOperateFactory singleton has destory called on it
 * when this screen is created and again when it is destroyed, and setParams binds it to this
 * activity in between. A CacheTack started from init reports the cache size through mHandler,
 * which writes it into the temp-size label. Server responses go first to the contacts operate,
 * then to the base class, and id 21 also goes to the upgrade operate.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.interf.BaseOperate;
import com.galnovik.android.melridex.operate.factory.ContactsOperateFactory;
import com.galnovik.android.melridex.operate.factory.SettingOperateFactory;
import com.galnovik.android.melridex.operate.setting.QuitOperate;
import com.galnovik.android.melridex.task.setting.CacheTack;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

/**
 * 设置，帮助
 */
@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class CloudSettingActivity extends BaseHttpActivity implements
		View.OnClickListener, BaseOperate {

	CheckBox switchMessageTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// destory runs before setParams, so the later calls to getClearCacheOperate and
		// getUpgradeOperate are made after this activity has been handed to the factory.
		SettingOperateFactory.getInstance().destory();
		SettingOperateFactory.getInstance().setParams(this);
		mApplication = MelridexContext.application;
		setContentView(R.layout.lw_activity_setting_main);
		init();
	}

	@Override
	protected void onDestroy() {
		SettingOperateFactory.getInstance().destory();
		super.onDestroy();
	}

	/**
	 * 初始化
	 */
	public void init() {
		TextView textView = (TextView) findViewById(R.id.lw_setting_user_name);
		textView.setText(MelridexContext.mDevice.getUserName());
		TextView textViewVersion = (TextView) findViewById(R.id.lw_version);
		textViewVersion.setText("V"
				+ getResources().getString(R.string.version));
		switchMessageTip = (CheckBox) findViewById(R.id.switchMessageTip);
		switchMessageTip.setOnClickListener(this);
		findViewById(R.id.lw_setting_account).setOnClickListener(this);
		findViewById(R.id.lw_modify_password).setOnClickListener(this);
		findViewById(R.id.lw_clear_temp).setOnClickListener(this);
		findViewById(R.id.lw_update_version).setOnClickListener(this);
		findViewById(R.id.lw_feedback_manage).setOnClickListener(this);
		findViewById(R.id.lw_about_manage).setOnClickListener(this);
		findViewById(R.id.lw_exit_apk).setOnClickListener(this);
		
		// The checkbox starts from the in-memory notify flag in MelridexContext.mSystemInfo, which
		// onClick keeps equal to what it writes to ActionDB.
		if(MelridexContext.mSystemInfo.hasNotify()){
			switchMessageTip.setChecked(true);
		}else{
			switchMessageTip.setChecked(false);
		}
			
		// The task is given mHandler, and its result comes back as a what 0 message carrying a
		// Long, which the handler formats into the lw_temp_tv label.
		new CacheTack(this, mHandler).execute();
	}

	
	public void onClick(View v) {
		int viewId = v.getId();
		// A CheckBox has already flipped its checked state when its click listener runs, so
		// isChecked here is the new value. It is stored as 1 or 0 through ActionDB and mirrored
		// into mSystemInfo, so the setting outlasts this screen and other code sees it at once.
		if (viewId == R.id.switchMessageTip) {
			if (switchMessageTip.isChecked()) {
				ActionDB.updateNotifyInfoConfigs(this, 1);
				MelridexContext.mSystemInfo.setNotify(true);
			} else {
				ActionDB.updateNotifyInfoConfigs(this, 0);
				MelridexContext.mSystemInfo.setNotify(false);
			}
		} else if (viewId == R.id.lw_setting_account) {
			Intent accountDetails = new Intent(this, CloudAccountDetailsActivity.class);
			startActivity(accountDetails);
		} else if (viewId == R.id.lw_modify_password) {
			Intent feedback = new Intent(this, CloudModifyPasswordActivity.class);
			startActivity(feedback);
		} else if (viewId == R.id.lw_clear_temp) {
			SettingOperateFactory.getInstance().getClearCacheOperate().clearCache();
		} else if (viewId == R.id.lw_update_version) {
			SettingOperateFactory.getInstance().getUpgradeOperate().checkUpgrade();
		} else if (viewId == R.id.lw_feedback_manage) {
			Intent feedback = new Intent(this, CloudFeedbackActivity.class);
			startActivity(feedback);
		} else if (viewId == R.id.lw_about_manage) {
			Intent itShare = new Intent(this, CloudAboutActivity.class);
			startActivity(itShare);
		} else if (viewId == R.id.lw_exit_apk) {
			QuitOperate quitOperate = new QuitOperate(this);
			quitOperate.quit();
		}
	}


	@Override
	public void onResponse(int id, Bundle param, boolean succsess,
			String errorMessage, Object result, MelridexServerException se) {
		// Every response id reaches the contacts operate and the base class, whatever its value.
		// Only id 21 is also routed to the upgrade operate, which is the one started by
		// checkUpgrade.
		ContactsOperateFactory.getInstance().getContactsOperate()
				.onResponse(id, param, succsess, errorMessage, result, se);
		super.onResponse(id, param, succsess, errorMessage, result, se);
		switch (id) {
		case 21:
			SettingOperateFactory.getInstance().getUpgradeOperate()
					.onResponse(id, param, succsess, errorMessage, result, se);
			break;
		}
	}

	@Override
	public void refresh() {

	}

	@Override
	public void initMHandler() {
		// Only what 0 is handled: msg.obj must be a Long size, and Utils.getSize turns it into
		// display text. Other what values are ignored.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0: {
					Long size = (Long) msg.obj;
					TextView textView = (TextView) findViewById(R.id.lw_temp_tv);
					textView.setText(Utils.getSize(size));
					break;
				}
				}
			}
		};
	}
}
