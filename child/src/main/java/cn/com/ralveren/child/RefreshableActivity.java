/*
 * Base for detail screens. onCreate sets the subclass layout, wires the title and back views to
 * close the screen with a slide animation, and listens for the quit broadcast. onStart calls
 * refresh each time the screen becomes visible, which fetches getUrl and passes the body to ok.
 * Subclasses supply the layout and may override getTitleId, getUrl and ok.
 */
package cn.com.ralveren.child;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class RefreshableActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutId());
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				RefreshableActivity.this.finish();
				RefreshableActivity.this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		};
		
		TextView titleText = (TextView) findViewById(R.id.head_title);
		// -1 is the sentinel from the default getTitleId and selects the generic detail title.
		if(getTitleId()==-1) {
			titleText.setText(R.string.detail);	
		}else {
			titleText.setText(getTitleId());
		}
		// The subclass layout must contain head_title and back, since both are dereferenced
		// without null checks.
		titleText.setOnClickListener(listener);
		ImageView backImage=(ImageView)findViewById(R.id.back);
		backImage.setOnClickListener(listener);
		
		registerReceiver(quitBroadcastReceiver, new IntentFilter(MainActivity.ACTION_QUIT), Manifest.permission.JPUSH_MESSAGE, null);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Runs on every start, so returning from another screen reloads the content.
		refresh();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(quitBroadcastReceiver);
		
		super.onDestroy();
	}
	
	private BroadcastReceiver quitBroadcastReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			RefreshableActivity.this.finish();
		}
    };
	
	/**
	 * Return a string resource id to replace the default title.
	 */
	protected int getTitleId() {
		return -1;
	}
	
	protected abstract int getLayoutId();
	
	protected String getUrl() {
		return null;
	}
	
	public void refresh(AuthorizedCallback callback) {
		// With the default null URL no request is made and ok is never called.
		if(getUrl()!=null) {
			new HttpAsyncTask(getUrl(), callback).execute();
		}
	}
	
	public void refresh() {
		// No progress dialog is shown; a successful authorised response reaches ok with more set
		// to false.
		refresh(new AuthorizedCallback(this, (ProgressDialog)null) {
			@Override
			public void logined(String response)
			{
				ok(response, false);
			}
		});
	}
	
	protected void ok(String response, boolean more) {
		
	}
	
	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	private Handler handler;
}
