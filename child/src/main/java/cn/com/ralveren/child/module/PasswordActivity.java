/*
 * Lets the signed-in user change their password on a form with an old-password field and two
 * new-password fields. The fields are checked in order on submit, and then a PUT request goes to a
 * path chosen by the session's user type and id. A response body of exactly "true" ends the
 * session and opens the login screen, and any other result only shows a toast. Layout and title
 * ids are supplied to the base activity through getLayoutId and getTitleId.
 */
package cn.com.ralveren.child.module;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.LoginActivity;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;

public class PasswordActivity extends RefreshableActivity {

	/**
	 * Type 1 picks the parents path and any other value picks the teacher path: type 1 with id 42
	 * gives URL_REST followed by "/parents/42/password".
	 */
	private static String getRequestUrl(int type, long id) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(MainActivity.URL_REST);
		stringBuilder.append("");
		stringBuilder.append((type == 1) ? "/parents/" : "/teacher/");
		stringBuilder.append(id);
		stringBuilder.append("/password");
		return stringBuilder.toString();
	}
	
	@Override
	protected int getTitleId() {
		return R.string.password;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final TextView oldText = (TextView) findViewById(R.id.password_old);
		final TextView newText = (TextView) findViewById(R.id.password_new);
		final TextView newReText = (TextView) findViewById(R.id.password_new_re);
		
		Button button = (Button) findViewById(R.id.password_submit);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldValue = oldText.getText().toString();
				String newValue = newText.getText().toString();
				String newReValue = newReText.getText().toString();
				
				// Only the first failing check gets an error mark, so if all three fields are
				// empty only the old-password field is flagged.
				if (TextUtils.isEmpty(oldValue)) {
					oldText.setError(getString(R.string.error_field_required));
				} else if (TextUtils.isEmpty(newValue)) {
					newText.setError(getString(R.string.error_field_required));
				} else if (TextUtils.isEmpty(newReValue)) {
					newReText.setError(getString(R.string.error_field_required));
				} else if (newValue.equals(newReValue)) {
					final ProgressDialog progressDialog = new ProgressDialog(PasswordActivity.this);
					progressDialog.setTitle("修改中...");
					progressDialog.show();
					// The strings passed to execute alternate parameter names and values, sending
					// the old and new passwords under the keys password_old and password_new.
					new HttpAsyncTask(HttpAsyncTask.PUT, 
							getRequestUrl(Session.getInstance().getType(), Session.getInstance().getAuthedId()), 
							new HttpAsyncTask.Callback() {
						@Override
						public void execute(HttpAsyncTask.Response response) {
							progressDialog.hide();
							// A null response or any code other than 200 counts as a failed
							// change.
							if (response == null || response.code != 200) {
								Toast.makeText(PasswordActivity.this, "密码修改失败", Toast.LENGTH_SHORT).show();
							} else {
								// A 200 response whose body is anything other than the exact text
								// "true" is reported as a wrong old password.
								if ("true".equals(response.content)) {
									// The session is destroyed before login opens, so the user has
									// to sign in again with the new password.
									Session.getInstance().destroy();
									Toast.makeText(PasswordActivity.this, "密码修改成功，请重新登陆", Toast.LENGTH_SHORT).show();
									PasswordActivity.this.finish();
									progressDialog.setTitle("跳转中...");
									progressDialog.show();
									Intent intent = new Intent(PasswordActivity.this, LoginActivity.class);
									startActivity(intent);
									progressDialog.dismiss();
									
								} else {
									Toast.makeText(PasswordActivity.this, "原密码错误", Toast.LENGTH_SHORT).show();
								}
							} 
						}
					}).execute(new String[]{"password_old", oldValue, "password_new", newValue});
				} else {
					newReText.setError(getString(R.string.error_field_notmatch));
				}
				
			}
		});
		
		TextView cancelText = (TextView) findViewById(R.id.password_cancel);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the form without sending any request.
				PasswordActivity.this.finish();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_password;
	}
}
