/*
 * Base for form screens. Subclasses supply the layout, title, validation and submit(). A click on
 * the submit view validates the form, disables that view and shows a "saving" dialog before
 * calling submit(). The subclass must call finishSubmit() when the request ends, to re-enable the
 * view and close the dialog. The title and back arrow ask for confirmation before leaving. A
 * receiver registered for the QUIT action closes the form from elsewhere and is unregistered in
 * onDestroy.
 */
package cn.com.ralveren.child;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public abstract class FormActivity extends Activity implements FormListener {

	private ProgressDialog progressDialog;

	private View clickedView;

	/**
	 * Finishes this form whenever the QUIT action is broadcast while it is alive.
	 */
	private BroadcastReceiver quitBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("保存中...");
		// One listener is shared by the title text and the back image: confirming finishes with a
		// slide-out animation, and cancelling only closes the dialog.
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(FormActivity.this).setTitle("你确定不保存内容吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
							}
						}).setNegativeButton("取消", null).show();

			}
		};
		TextView titleText = (TextView) findViewById(R.id.head_title);
		titleText.setText(getTitleId());
		titleText.setOnClickListener(listener);
		ImageView backImage = (ImageView) findViewById(R.id.back);
		backImage.setOnClickListener(listener);
		registerReceiver(quitBroadcastReceiver, new IntentFilter("com.zxcx.child.action.QUIT"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(quitBroadcastReceiver);
		progressDialog.hide();
		progressDialog.dismiss();
		super.onDestroy();
	}

	protected abstract int getLayoutId();

	protected abstract int getTitleId();

	protected abstract boolean validate();

	/**
	 * Counterpart to onClick; clickedView stays null if no submission ever passed validation,
	 * hence the check.
	 */
	protected void finishSubmit() {
		if (clickedView != null) {
			clickedView.setClickable(true);
		}
		progressDialog.dismiss();
	}

	/**
	 * Disabling the clicked view until finishSubmit stops a second tap from submitting twice while
	 * the first request runs.
	 */
	@Override
	public void onClick(View v) {
		if (validate()) {
			clickedView = v;
			clickedView.setClickable(false);
			progressDialog.show();
			submit();
		}
	}

	/**
	 * The progress dialog is closed before finishing so it is not left showing over a closing
	 * activity.
	 */
	@Override
	public void finish() {
		progressDialog.hide();
		progressDialog.dismiss();
		super.finish();
	}

}
