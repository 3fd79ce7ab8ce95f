/*
 * Shows one cook entry, chosen by the long extra "id" in the launching intent. onCreate looks up
 * the views after the parent's onCreate and then calls refresh, which shows a progress dialog,
 * fetches the entry and fills the title, creation date and an HTML description.
 */
package cn.com.ralveren.child.module.cook;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.util.DateUtils;

public class CookDetailActivity extends RefreshableActivity {

	private TextView titleText;

	private TextView timeText;

	private WebView descriptionWeb;

	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.titleText = (TextView) findViewById(R.id.cook_title);
		this.timeText = (TextView) findViewById(R.id.cook_time);
		this.descriptionWeb = (WebView) findViewById(R.id.cook_description);
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setMessage("内容获取中...");
		refresh();
	}

	@Override
	public void refresh() {
		progressDialog.show();
		// Bundle.getLong returns 0 when the key is absent, so a missing id requests /cook/0;
		// getExtras itself must not be null.
		new HttpAsyncTask(MainActivity.URL_REST + "/cook/" + getIntent().getExtras().getLong("id"), new AuthorizedCallback(CookDetailActivity.this, progressDialog) {
			
			@Override
			public void logined(String response) {
				JSONullableObject object = new JSONullableObject(response);
				titleText.setText(object.getString("name"));
				timeText.setText(DateUtils.format(Long.valueOf(object.getLong("createTime"))));
				descriptionWeb.getSettings().setSupportZoom(true);
				// Using the site URL as base lets relative links and images in the description
				// HTML resolve against it.
				descriptionWeb.loadDataWithBaseURL(MainActivity.URL, object.getString("description"), "text/html", "utf-8", null);
				// Colour 0 is fully transparent, so the page background shows through the web
				// view.
				descriptionWeb.setBackgroundColor(0);
				progressDialog.dismiss();
			}
		}).execute();

	}

	@Override
	protected int getLayoutId() {
		return (R.layout.activity_cook);
	}
}
