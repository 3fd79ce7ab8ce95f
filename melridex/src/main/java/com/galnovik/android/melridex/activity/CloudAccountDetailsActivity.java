/*
 * Read-only account screen that copies the server URL, user name, nickname, phone, email and app
 * version into text views once, in onCreate. The user and server values come from static
 * MelridexContext fields, and they are not refreshed if those fields change while the screen is
 * open.
 */
package com.galnovik.android.melridex.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.common.MelridexContext;

public class CloudAccountDetailsActivity extends BaseHttpActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Each field below reads MelridexContext directly, so mServerInfo and mDevice must be
		// non-null before this screen opens.
		mApplication = MelridexContext.application;
		// mApplication is taken from the shared context before the layout is inflated, as the
		// other BaseHttpActivity screens here do.
		setContentView(R.layout.lw_activity_account_details);
		
		((TextView) findViewById(R.id.lw_service_url_text)).setText(MelridexContext.mServerInfo.getUrl());
		((TextView) findViewById(R.id.lw_user_name_text)).setText(MelridexContext.mDevice.getUserName());
		((TextView) findViewById(R.id.lw_nick_name_text)).setText(MelridexContext.mDevice.getNick());
		((TextView) findViewById(R.id.lw_phone_text)).setText(MelridexContext.mDevice.getPhone());
		((TextView) findViewById(R.id.lw_mail_text)).setText(MelridexContext.mDevice.getEmail());
		((TextView) findViewById(R.id.lw_version_text)).setText(getResources().getString(R.string.version));
	}

	/**
	 * Left empty because this screen sends no requests of its own.
	 */
	@Override
	public void initMHandler() {
		
	}

}
