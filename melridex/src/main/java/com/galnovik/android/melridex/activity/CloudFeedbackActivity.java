/*
 * Checks the feedback text, then passes it to the application's request queue under the
 * "description" key; the response callback reports only a failed submission.
 */
package com.galnovik.android.melridex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.runnables.setting.FeedbackRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

/**
 * Feedback screen: sends the typed text (FeedbackRunnable, id 64). The screen thanks the user and
 * closes once it is queued; only a failure is shown later.
 */
public class CloudFeedbackActivity extends BaseHttpActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onClick queues the feedback request through this application reference.
		mApplication = MelridexContext.application;
		setContentView(R.layout.lw_setting_feedback);
		findViewById(R.id.btn_feedback).setOnClickListener(this);
	}

	@Override
	public void initMHandler() {

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_feedback) {
			String description = ((EditText) findViewById(R.id.feedback_content)).getText().toString().trim();
			// The text is trimmed first, so input of only spaces, such as "   ", becomes "" and
			// shows the prompt instead of sending anything.
			if ("".equals(description)) {
				Utils.MessageBox(this, "请输入反馈内容");
			} else if (Utils.hasNoNet(this)) {
				Utils.MessageBox(this, getResources().getString(R.string.nonet));
			} else {
				Bundle extras = new Bundle();
				extras.putString("description", description);
				mApplication.request(new FeedbackRunnable(extras, this));
				Utils.MessageBox(this, "感谢您的反馈");
				// The screen closes straight after queuing, so the response arrives after this
				// activity has finished.
				finish();
			}
		}
	}

	@Override
	public void onResponse(int reqId, Bundle bundle, boolean success, String content,
			Object responseTransfer, MelridexServerException exception) {
		// Successful responses and responses with any other request id show nothing.
		if (reqId == 64 && !success) {
			// Uses the shared MelridexContext.cxt context rather than this activity, which has
			// already finished by the time the response comes.
			Utils.MessageBox(MelridexContext.cxt, "反馈提交失败");
		}
	}

}
