/*
 * onClick validates the input, disables the button and queues a RegRunable with itself as
 * OperationListener. onResult maps the server's result code to a message and closes on success.
 * Every failure callback re-enables the button through failed, so the user can try again.
 */
package com.galnovik.android.melridex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.runnables.RegRunable;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.io.IOException;

/**
 * Registration screen: user name, password and its confirmation go to the current server's
 * register call (RegRunable, request 1); the screen closes after a successful registration. It is
 * a plain Activity so that opening it leaves the server chosen on the login screen unchanged.
 */
public class CloudRegisterActivity extends Activity implements OperationListener, View.OnClickListener {

	private EditText userNameEdt;
	private EditText passwordEdt;
	private EditText confirmEdt;
	private View registerBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lw_activity_register);
		userNameEdt = (EditText) findViewById(R.id.reg_username);
		passwordEdt = (EditText) findViewById(R.id.reg_password);
		confirmEdt = (EditText) findViewById(R.id.reg_confirm);
		registerBtn = findViewById(R.id.btn_register);
		registerBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the user name is trimmed; the password is compared and sent as typed, so spaces
		// count.
		String userName = userNameEdt.getText().toString().trim();
		String password = passwordEdt.getText().toString();
		if ("".equals(userName) || "".equals(password)) {
			Utils.MessageBox(this, getString(R.string.input_null));
		} else if (!password.equals(confirmEdt.getText().toString())) {
			Utils.MessageBox(this, "确认密码必须相等");
		} else if (Utils.hasNoNet(this)) {
			Utils.MessageBox(this, getString(R.string.nonet));
		} else {
			Bundle bundle = new Bundle();
			bundle.putString("username", userName);
			bundle.putString("password", password);
			// Stays disabled until a callback arrives, so a second tap cannot queue a duplicate
			// registration.
			registerBtn.setEnabled(false);
			MelridexContext.application.request(new RegRunable(bundle, this));
		}
	}

	/** result code 0 registered, 1 name already taken, anything else refused */
	@Override
	public void onResult(int action, Bundle extras, String status, Object result) {
		// Re-enabled first, so the button works again for every code except 0, where the screen
		// closes.
		registerBtn.setEnabled(true);
		// result is cast to MelridexAPI.Result, so RegRunable must deliver that type.
		long code = ((MelridexAPI.Result) result).code;
		if (code == 0) {
			Utils.MessageBox(this, "注册成功");
			finish();
		} else if (code == 1) {
			Utils.MessageBox(this, "用户名已存在");
		} else {
			Utils.MessageBox(this, "注册失败");
		}
	}

	/**
	 * Shared by every failure callback: shows the status text, or net_error when status is null;
	 * the exception itself is never shown.
	 */
	private void failed(String status) {
		registerBtn.setEnabled(true);
		Utils.MessageBox(this, status != null ? status : getString(R.string.net_error));
	}

	@Override
	public void onNotOkay(int action, Bundle extras, int errored, String status) {
		failed(status);
	}

	@Override
	public void onError(int action, Bundle extras, String status, Exception e) {
		failed(status);
	}

	@Override
	public void onError(int action, Bundle extras, String status, IOException e) {
		failed(status);
	}

	@Override
	public void onError(int action, Bundle extras, String status, InterruptedException e) {
		failed(status);
	}

	@Override
	public void onError(int action, Bundle extras, String status, MelridexServerException e) {
		failed(status);
	}

	@Override
	public void onError(int action, Bundle extras, String status, MelridexIOException e) {
		failed(status);
	}
}
