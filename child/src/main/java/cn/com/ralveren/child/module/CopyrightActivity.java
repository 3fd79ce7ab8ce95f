package cn.com.ralveren.child.module;

import android.os.Bundle;
import android.webkit.WebView;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;

/**
 * 版权信息
 * 
 */
public class CopyrightActivity extends RefreshableActivity {

	@Override
	protected int getTitleId() {
		return R.string.copyrght;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = (WebView) this.findViewById(R.id.copyright);
		// The query string carries the global asset.version, giving each version a distinct URL.
		webView.loadUrl(MainActivity.school.getCopyrightUrl() + "?" + Session.getInstance().getGlobal().getString("asset.version"));
		// Colour 0 is fully transparent, so the activity's own background shows through the page.
		webView.setBackgroundColor(0);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_copyright;
	}


}
