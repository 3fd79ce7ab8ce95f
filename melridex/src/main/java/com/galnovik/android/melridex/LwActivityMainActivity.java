/*
 * Test launcher whose single button opens EntryActivity with fixed demo values for the userid,
 * userType and deviceId extras.
 */
package com.galnovik.android.melridex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.galnovik.android.melridex.activity.EntryActivity;

public class LwActivityMainActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lw_deploy_test);
		
		findViewById(R.id.lw_button_test).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.lw_button_test) {
			Intent i = new Intent(this, EntryActivity.class);
			String userid = "demo";
			String userType = "1";
			String deviceId = "test-demo";
			// The userid and userType keys are the same ones CloudAppdataActivity.finish uses when
			// it returns to EntryActivity.
			i.putExtra("userid", userid);
			i.putExtra("userType", userType);
			i.putExtra("deviceId", deviceId);
			startActivity(i);
		}
	}
}
