/*
 * Shows the about screen. Its title is the about_title string resource formatted with the version
 * string, and tapping the agreement text opens CloudAgreementActivity.
 */
package com.galnovik.android.melridex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnovik.android.melridex.R;

public class CloudAboutActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lw_activity_about_layout);
		
		String aboutTitleFormat = getResources().getString(R.string.about_title);
		// Only one argument is supplied, so a format with no specifier drops the version and one
		// with two specifiers makes String.format throw MissingFormatArgumentException.
		String content = String.format(aboutTitleFormat, getResources().getString(R.string.version));
		TextView title = (TextView) findViewById(R.id.lw_about_title_tv);
		title.setText(content);
		
		TextView agreement = (TextView) findViewById(R.id.lw_agreement);
		agreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent itShare = new Intent(CloudAboutActivity.this, CloudAgreementActivity.class);
				startActivity(itShare);
			}
		});
	}
	
	
}
