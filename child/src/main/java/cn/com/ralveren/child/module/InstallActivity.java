/*
 * Displays one image loaded from the install URL held by MainActivity.school and closes on a tap.
 * MainActivity.school must be set before this screen opens.
 */
package cn.com.ralveren.child.module;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the school's install QR code so another phone can download the app. A tap closes it.
 */
public class InstallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_install);
		ImageView imageView = (ImageView) findViewById(R.id.install);
		ImageLoader.getInstance().displayImage(MainActivity.school.getInstallUrl(), imageView);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
