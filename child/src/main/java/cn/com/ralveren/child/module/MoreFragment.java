package cn.com.ralveren.child.module;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.SwitchViewActivity;
import cn.com.ralveren.child.UpdateManager;
import cn.jpush.android.api.JPushInterface;

/**
 * Settings screen. It loads nothing from the network: getUrl returns null and ok ignores
 * responses.
 */
public class MoreFragment extends RefreshableFragment {

	/**
	 * Looked up in onCreateView and filled by refresh, so the username can be updated after the
	 * view exists.
	 */
	private TextView usernameText;
	/**
	 * Only kept for the base class. Null until setHandler is called, and never posted to here.
	 */
	private Handler handler;
	private Context context;
	private ProgressDialog progressDialog;
	/**
	 * One dialog per view creation, reused by every feedback submission. Shown before the POST and
	 * hidden in its callback.
	 */
	private ProgressDialog feedbackProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Kept for the listeners below, which all run after this method returns.
		context = view.getContext();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("设置中...");

		usernameText = (TextView) view.findViewById(R.id.more_username);
		TextView usernameChangeText = (TextView) view.findViewById(R.id.more_username_change);
		usernameChangeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, UsernameActivity.class);
				startActivity(intent);
			}
		});

		// Per-school flags on MainActivity.school decide which entries appear.
		if (MainActivity.school.isUsernameChangeable()) {
			usernameChangeText.setVisibility(View.VISIBLE);

		} else {
			usernameChangeText.setVisibility(View.GONE);
		}

		// Read once for the toggle's starting state. The listener fetches the preferences again
		// each time it fires.
		SharedPreferences sp = Helper.getSharedPreferences(context);

		ToggleButton pushButton = (ToggleButton) view.findViewById(R.id.more_push);
		// Push counts as off until the user has switched it on.
		pushButton.setChecked(sp.getBoolean("push", false));
		// The toggle's stored state is set before this listener is attached, so restoring it does
		// not call resumePush or stopPush.
		pushButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The preference is committed synchronously before the push service is switched,
				// so the stored value matches the toggle.
				SharedPreferences.Editor editor = Helper.getSharedPreferences(context).edit();
				editor.putBoolean("push", isChecked);
				editor.commit();

				// Push state follows the new toggle value. For example, switching off stores false
				// and then calls stopPush.
				if (isChecked) {
					JPushInterface.resumePush(context);

				} else {
					JPushInterface.stopPush(context);
				}
			}
		});

		TextView versionText = (TextView) view.findViewById(R.id.more_version);

		try {
			PackageManager packageManager = context.getPackageManager();
			// If the lookup fails, the text keeps its layout default.
			versionText.setText(packageManager.getPackageInfo(context.getPackageName(), 0).versionName);

		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView agreementText = (TextView) view.findViewById(R.id.more_agreement);
		TextView agreementLineText = (TextView) view.findViewById(R.id.more_agreement_line);
		agreementText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, AgreementActivity.class);
				context.startActivity(intent);
			}
		});

		// Entry and separator line are shown or hidden together.
		if (MainActivity.school.isAgreementVisible()) {
			agreementText.setVisibility(View.VISIBLE);
			agreementLineText.setVisibility(View.VISIBLE);

		} else {
			agreementText.setVisibility(View.GONE);
			agreementLineText.setVisibility(View.GONE);
		}

		TextView copyrightText = (TextView) view.findViewById(R.id.more_copyright);
		// The separator line is looked up with its entry so the pair can be hidden together below.
		TextView copyrightLineText = (TextView) view.findViewById(R.id.more_copyright_line);
		copyrightText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, CopyrightActivity.class);
				context.startActivity(intent);
			}
		});

		if (MainActivity.school.isCopyrightVisible()) {
			copyrightText.setVisibility(View.VISIBLE);
			copyrightLineText.setVisibility(View.VISIBLE);

		} else {
			copyrightText.setVisibility(View.GONE);
			copyrightLineText.setVisibility(View.GONE);
		}

		TextView updateText = (TextView) view.findViewById(R.id.t1);
		updateText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Update check started by the user's tap.
				new UpdateManager(context).check(true);
			}
		});

		// Unlike the other entries, this one has no school flag, so it always appears.
		TextView installText = (TextView) view.findViewById(R.id.more_install);
		installText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, InstallActivity.class);
				context.startActivity(intent);
			}
		});

		// Uses a title, not a message, unlike progressDialog above.
		feedbackProgressDialog = new ProgressDialog(context);
		feedbackProgressDialog.setTitle("反馈中...");

		TextView feedbackText = (TextView) view.findViewById(R.id.more_feedback);
		feedbackText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A fresh input is built on each tap, so text from an earlier dialog is not
				// carried over.
				final EditText edit = new EditText(context);
				edit.setHint("反馈内容");

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setView(edit);
				builder.setTitle("意见反馈");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only an empty string is rejected. Whitespace-only text such as "  "
						// passes this check and is sent.
						String description = edit.getText().toString();

						// Empty text is rejected locally and no request is sent.
						if (TextUtils.isEmpty(description)) {
							Toast.makeText(context, "无反馈内容", Toast.LENGTH_SHORT).show();

						} else {
							// The dialog stays up until the request's callback hides it.
							feedbackProgressDialog.show();

							// The text is sent under the key "description".
							new HttpAsyncTask(HttpAsyncTask.POST,
									MainActivity.URL_REST + "/feedback", new HttpAsyncTask.Callback() {
										public void execute(HttpAsyncTask.Response response) {
											// Hidden before the outcome toast, whatever the
											// status.
											feedbackProgressDialog.hide();

											// Both 200 and 204 count as success.
											if (response.code == 200
													|| response.code == 204) {
												Toast.makeText(context, "感谢您的反馈", Toast.LENGTH_SHORT).show();

											} else {
												// Any code besides 200 and 204 lands here, for
												// example 201, 401 or 500.
												Toast.makeText(context, "反馈失败", Toast.LENGTH_SHORT).show();
											}
										}
									}).execute("description", description);
						}
					}
				});
				// A null listener lets the button just dismiss the dialog, and no request is sent.
				builder.setNegativeButton("取消", null);
				builder.show();
				// Focus goes to the input once the dialog is shown.
				edit.requestFocus();
			}
		});

		((TextView) view.findViewById(R.id.head_title)).setText("更多");

		((TextView) view.findViewById(R.id.TextView04)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				Intent intent = new Intent(context, SwitchViewActivity.class);
				startActivity(intent);
			}
		});

		Button passwordButton = (Button) view.findViewById(R.id.more_password);
		passwordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, PasswordActivity.class);
				startActivity(intent);
			}
		});

		CheckBox checkBox = (CheckBox) view.findViewById(R.id.more_password_save);
		checkBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(context, "暂未开放此功能", Toast.LENGTH_SHORT).show();
			}
		});

		return view;
	}

	@Override
	protected void ok(String response, boolean more) {
	}

	@Override
	public Handler getHandler() {
		// Returns whatever setHandler last stored, or null if it was never called.
		return handler;
	}

	@Override
	protected int getTitleId() {
		// The base class uses this string resource as the fragment's title.
		return R.string.fragment_more;
	}

	@Override
	protected int getLayoutId() {
		// The layout resource the base class supplies. The ids looked up in onCreateView must
		// exist in it.
		return R.layout.fragment_more;
	}

	@Override
	public void refresh() {
		// Shows the stored username. Nothing is shown if none has been stored yet.
		SharedPreferences sp = Helper.getSharedPreferences(context);
		usernameText.setText(sp.getString("username", null));
	}

	@Override
	protected String getUrl() {
		// With no URL, the base class has nothing to request for this screen.
		return null;
	}

	@Override
	public void setHandler(Handler handler) {
		// Replaces any earlier handler. Nothing else in this class reads it besides getHandler.
		this.handler = handler;
	}
}
