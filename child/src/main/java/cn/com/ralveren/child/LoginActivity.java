/*
 * Runs the login screen, which offers a named login and an anonymous one. onCreate reads the logo
 * from MainActivity.school, fills in the username from saved preferences and wires up the buttons.
 * The named-login click checks the fields and sends the credentials in a request whose reply comes
 * back to execute. execute turns that reply into a list of identities, lets the user pick one when
 * there are several, and hands it to login, which saves it and then calls Helper.login. The
 * anonymous path fills the shared Session straight from its own reply, and both paths broadcast a
 * logged-in action and finish.
 */
package cn.com.ralveren.child;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.util.JSONUtils;

import java.net.URLEncoder;
import java.util.List;

/**
 * A login screen that offers login via username/password or anonymous login.
 */
public class LoginActivity extends Activity implements View.OnClickListener, HttpAsyncTask.Callback {

	private EditText usernameEdit;
	private EditText passwordEdit;
	/**
	 * Shared by both login paths: it is shown just before each request and dismissed first thing
	 * in each reply callback, whatever the outcome.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("登录中...");
		ImageView loginLogoImage = (ImageView) findViewById(R.id.logo_login);
		// The logo and its visibility come from the static MainActivity.school, so that field has
		// to be set before this screen is created.
		loginLogoImage.setImageResource(MainActivity.school.getLoginLogoId());
		if (MainActivity.school.isLoginLogoVisible()) {
			loginLogoImage.setVisibility(View.VISIBLE);
		} else {
			loginLogoImage.setVisibility(View.INVISIBLE);
		}
		usernameEdit = (EditText) findViewById(R.id.login_username);
		passwordEdit = (EditText) findViewById(R.id.login_password);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		SharedPreferences sp = Helper.getSharedPreferences(this);
		// A saved username takes priority, and the phone's line number is only the default when
		// none is stored. A saved name is the URL-encoded form that login writes, so a name such
		// as "a b" comes back as "a+b".
		usernameEdit
				.setText(sp.getString("username", tm.getLine1Number()));
		Button login = (Button) findViewById(R.id.login_button);
		login.setOnClickListener(this);
		Button loginAnonymous = (Button) findViewById(R.id.login_button_anonymous);
		loginAnonymous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressDialog.show();
				// The array passed to execute holds the schoolId name followed by this school's
				// code. The reply is handled by this inner callback, not by the activity's
				// execute.
				new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/auth/anonymous",
						new HttpAsyncTask.Callback() {

							@Override
							public void execute(HttpAsyncTask.Response response) {
								progressDialog.dismiss();
								// Both 200 and 204 count as success here, while the named-login
								// reply accepts only 200.
								if (response != null && (response.code == 200 || response.code == 204)) {
									JSONullableObject object = new JSONullableObject(
											response.content);
									// A reply without rsessionid leaves the screen open and shows
									// no message, and the progress dialog is already gone.
									if (object.getString("rsessionid") != null) {
										Session session = Session.getInstance();
										session.setSchool(object.getObject("school"));
										session.setGlobal(object.getObject("global"));
										session.setId(object.getString("rsessionid"));
										// -1 sets this session apart from the type values that
										// named login stores, where type 0 is labelled as teacher.
										session.setType(-1);
										Intent intent = new Intent();
										intent.setAction("com.zxcx.child.action.LOGINED");
										sendBroadcast(intent);
										LoginActivity.this.finish();
									}
								} else {
									Toast.makeText(LoginActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
								}
							}
						}).execute(new String[] { "schoolId", MainActivity.school.getCode() });
			}

		});

		TextView cancelText = (TextView) findViewById(R.id.login_cancel);
		cancelText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.zxcx.child.action.QUIT");
				sendBroadcast(intent);
				LoginActivity.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		Boolean cancel = false;
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();

		// Check for a valid password, if the user entered one.
		if (TextUtils.isEmpty(password)) {
			passwordEdit.setError(getString(R.string.error_field_required));
			cancel = true;
		}

		// Check for a valid username.
		if (TextUtils.isEmpty(username)) {
			usernameEdit.setError(getString(R.string.error_field_required));
			cancel = true;
		} else if (username.contains("@")) {
			usernameEdit.setError(getString(R.string.error_invalid_email));
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login.
			Toast.makeText(this, "登录失败，请检查用户名和密码", Toast.LENGTH_SHORT).show();
		} else {
			progressDialog.show();
			try {
				// Encoding makes characters such as "&" or spaces safe inside the query string
				// built below. If it fails, the exception is only printed.
				username = URLEncoder.encode(username, "utf-8");
				password = URLEncoder.encode(password, "utf-8");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// Passing this activity as the callback routes the reply to execute below. The
			// credentials travel in the URL's query string.
			new HttpAsyncTask(MainActivity.URL_REST + "/auth" + "?username="
					+ username + "&password=" + password, this)
					.execute(new String[] { null });
		}
	}

	/**
	 * Saves the chosen identity and the credentials, then asks Helper.login to finish logging in.
	 * The fields are read and encoded again because execute passes only the identity.
	 */
	private void login(JSONullableObject info) {
		SharedPreferences.Editor spEditor = Helper.getSharedPreferences(this).edit();
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		try {
			username = URLEncoder.encode(username, "utf-8");
			password = URLEncoder.encode(password, "utf-8");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		spEditor.putInt("type", info.getInt("type"));
		spEditor.putString("schoolId", info.getString("schoolId"));
		spEditor.putString("username", username);
		spEditor.putString("password", password);
		// commit writes synchronously, so the values are stored before Helper.login is called.
		spEditor.commit();
		Helper.login(this, new LoginCallback() {

			@Override
			public void logined() {
				Intent intent = new Intent();
				intent.setAction("com.zxcx.child.action.LOGINED");
				sendBroadcast(intent);
				Toast.makeText(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
				LoginActivity.this.finish();
			}
			
			@Override
			public void unlogin() {
				// On refusal the screen stays open with a toast, and the preferences written above
				// are kept.
				Toast.makeText(LoginActivity.this, "登录失败，无权访问", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void execute(HttpAsyncTask.Response response) {
		progressDialog.dismiss();
		// A null reply and any code other than 200 both end in the network-error toast below.
		if (response != null && response.code == 200) {
			final List<JSONullableObject> list = JSONUtils.nullableList(response.content);
			// A null or empty list means the credentials matched no identity.
			if (list != null && list.size() != 0) {
				if (list.size() != 1) {
					// Each choice joins the school name, the role and the person's name. For
					// example, an entry with type 0 is labelled as teacher, and any other type as
					// parent.
					String[] choices = new String[list.size()];
					int i = 0;
					for (JSONullableObject object : list) {
						choices[i++] = object.getString("schoolName") + "的"
								+ (object.getInt("type") == 0 ? "教师" : "家长") + "　"
								+ object.getString("name");
					}
					// Item 0 is only preselected: login runs for an entry only when it is tapped.
					// The negative button closes the dialog without logging in.
					new AlertDialog.Builder(this).setTitle("请选择登陆身份")
							.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									login(list.get(which));
									dialog.dismiss();
								}
							}).setNegativeButton("取消", null).show();
					// Returning here stops the single-identity login below from running before the
					// user has picked.
					return;
				}
				login(list.get(0));
			} else {
				Toast.makeText(this, "登录失败，请检查用户名和密码", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
		}
	}
}
