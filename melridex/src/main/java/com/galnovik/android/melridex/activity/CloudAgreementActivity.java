/*
 * Displays the static agreement layout opened from CloudAboutActivity's agreement link.
 */
package com.galnovik.android.melridex.activity;

import android.app.Activity;
import android.os.Bundle;

import com.galnovik.android.melridex.R;

public class CloudAgreementActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lw_activity_agreement_layout);
	}

}
