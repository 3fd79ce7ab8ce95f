/*
 * Displays the usage agreement page in a WebView, loading the school's agreement URL.
 */
package cn.com.ralveren.child.module;

import android.os.Bundle;
import android.webkit.WebView;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;

/**
 * 使用协议
 * 
 */
public class AgreementActivity extends RefreshableActivity {

	@Override
	protected int getTitleId() {
		return R.string.agreement;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = (WebView) this.findViewById(R.id.agreement);
		// The global asset.version is appended as a query string, so each asset version requests a
		// distinct URL.
		webView.loadUrl(MainActivity.school.getAgreementUrl() + "?" + Session.getInstance().getGlobal().getString("asset.version"));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_agreement;
	}


}
