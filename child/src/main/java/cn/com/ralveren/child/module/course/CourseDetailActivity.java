/*
 * Shows the detail of one elective in a zoomable WebView. Both onCreate and a returning result
 * with request code 1 call refresh(), which shows the progress dialog and requests the record
 * whose id is the launching intent's "id" extra. On success, the "description" field is rendered
 * as HTML. The dialog is built in onCreate before the first refresh, and refresh relies on it
 * existing.
 */
package cn.com.ralveren.child.module.course;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;

public class CourseDetailActivity extends RefreshableActivity {
	private WebView webView;
	
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		webView = (WebView) this.findViewById(R.id.courseDetail);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("内容获取中...");
		
		this.refresh();
	}

	@Override
	public void refresh() {
		progressDialog.show();
		
		// The intent must carry the id as a long extra; an id of 42 gives URL_REST +
		// "/elective/42".
		String url = MainActivity.URL_REST + "/elective/" + this.getIntent().getExtras().getLong("id");
		new HttpAsyncTask(url, new AuthorizedCallback(this, progressDialog) {
			
			@Override
			public void logined(String content) {
				JSONullableObject json = new JSONullableObject(content);

				WebSettings webSettings = webView.getSettings();
				webSettings.setSupportZoom(true);
				// Relative links or images inside the description HTML resolve against
				// MainActivity.URL; no history URL is recorded.
				webView.loadDataWithBaseURL(MainActivity.URL, json.getString("description"), "text/html", "utf-8", null);
				
				progressDialog.dismiss();
			}
			
		}).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 reloads the detail; every other code goes to the superclass
		// unchanged.
		if (requestCode == 1) {
			this.refresh();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_course_detail;
	}

	@Override
	protected int getTitleId() {
		return R.string.electiveDetail;
	}
	
}
