/*
 * Lets the signed-in user change their username, which must be a mobile number typed twice. On
 * submit the two fields are checked in order, and only a valid, matching entry is sent as a PUT to
 * a REST path built from the session's user type and authenticated id. The response callback hides
 * the progress dialog and shows a toast. When the server body is "true", it closes this screen and
 * opens the login screen. The layout and title resources are supplied through the getLayoutId and
 * getTitleId overrides.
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

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.LoginActivity;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;

public class UsernameActivity extends RefreshableActivity {

	/**
	 * Type 1 selects the parents path and any other value selects the teacher path, so type 1 with
	 * id 42 gives URL_REST followed by "/parents/42/username".
	 */
	private static String getRequestUrl(int type, long id) {
		StringBuilder sbUrl = new StringBuilder(MainActivity.URL_REST);
		sbUrl.append("");
		sbUrl.append(type == 1 ? "/parents/" : "/teacher/");
		sbUrl.append(id);
		sbUrl.append("/username");
		return sbUrl.toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final TextView newText = (TextView) findViewById(R.id.username_new);
		final TextView newReText = (TextView) findViewById(R.id.username_new_re);

		Button button = (Button) findViewById(R.id.username_submit);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String newUsername = newText.getText().toString();
				String newReUsername = newReText.getText().toString();

				// The checks run in order and stop at the first failure, so only one field shows
				// an error per tap: empty new value, empty repeat, not a mobile number, then the
				// final else for a mismatch.
				if (TextUtils.isEmpty(newUsername)) {
					newText.setError(getString(R.string.error_field_required));
				} else if (TextUtils.isEmpty(newReUsername)) {
					newReText.setError(getString(R.string.error_field_required));
				} else if (!Helper.isMobile(newUsername)) {
					newText.setError(getString(R.string.error_invalid_username));
				} else if (newUsername.equals(newReUsername)) {
					final ProgressDialog progressDialog = new ProgressDialog(UsernameActivity.this);
					progressDialog.setTitle("修改中...");
					progressDialog.show();

					HttpAsyncTask.Callback callback = new HttpAsyncTask.Callback() {
						@Override
						public void execute(HttpAsyncTask.Response object) {
							progressDialog.hide();
							// A null response or any code other than 200 counts as failure. A 200
							// whose body is not exactly "true" is read as the number already being
							// taken.
							if (object != null && object.code == 200) {
								if ("true".equals(object.content)) {
									Toast.makeText(UsernameActivity.this, "号码修改成功，请重新登陆", Toast.LENGTH_SHORT).show();
									UsernameActivity.this.finish();
									progressDialog.setTitle("跳转中...");
									progressDialog.show();
									Intent intent = new Intent(UsernameActivity.this, LoginActivity.class);
									UsernameActivity.this.startActivity(intent);
									progressDialog.dismiss();
								} else {
									Toast.makeText(UsernameActivity.this, "号码已存在", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(UsernameActivity.this, "号码修改失败", Toast.LENGTH_SHORT).show();
							}
						}
					};
					// The new value is passed to execute as the "username" key/value pair of the
					// PUT body, and the callback runs when the request returns.
					new HttpAsyncTask(HttpAsyncTask.PUT, getRequestUrl(Session.getInstance().getType(), Session.getInstance().getAuthedId()), callback).execute("username", newUsername);

				} else {
					newReText.setError(getString(R.string.error_field_notmatch));
				}
			}
		});

		TextView cancelText = (TextView) findViewById(R.id.username_cancel);
		cancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UsernameActivity.this.finish();
			}
		});
	}

	@Override
	protected int getTitleId() {
		return R.string.username;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_username;
	}
}
