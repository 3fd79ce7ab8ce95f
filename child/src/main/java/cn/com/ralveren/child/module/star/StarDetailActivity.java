/*
 * Shows one star entry, chosen by the "id" long extra, and lets permitted users delete it. refresh
 * shows a progress dialog and fetches the entry. It then fills the text views and image from the
 * JSON, wires the delete action, decides whether delete is visible and dismisses the dialog.
 * Deleting asks for confirmation and sends a DELETE for the loaded id. On a 200 or 204 response
 * the screen closes. A result for request code 1 triggers another refresh.
 */
package cn.com.ralveren.child.module.star;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.DateUtils;

public class StarDetailActivity extends RefreshableActivity {

	/**
	 * Shown while the entry loads; it is also handed to AuthorizedCallback along with this
	 * activity.
	 */
	private ProgressDialog progressDialog;
	private TextView nameText;

	private TextView descriptionWeb;

	private TextView timeText;

	private TextView teacherText;

	private TextView scopeText;

	private ImageView imageView;

	private TextView deleteText;
	/**
	 * Kept apart from the load dialog. It is shown when a delete is confirmed and dismissed on
	 * every delete response.
	 */
	private ProgressDialog deleteProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nameText = (TextView) findViewById(R.id.star_name);
		descriptionWeb = (TextView) findViewById(R.id.star_description);
		timeText = (TextView) findViewById(R.id.star_time);
		teacherText = (TextView) findViewById(R.id.star_teacher);
		deleteText = (TextView) findViewById(R.id.star_delete);
		scopeText = (TextView) findViewById(R.id.star_scope);
		imageView = (ImageView) findViewById(R.id.star_pic);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("内容获取中...");

		deleteProgressDialog = new ProgressDialog(this);
		deleteProgressDialog.setMessage("删除中...");

		// Loads at once on creation. The views and dialogs above must be bound first because
		// refresh writes into them.
		refresh();
	}

	@Override
	public void refresh() {
		progressDialog.show();
		// The id comes from the launching intent's extras, which are used directly, so the intent
		// must carry them.
		new HttpAsyncTask(MainActivity.URL_REST + "/star/" + getIntent().getExtras().getLong("id"), new AuthorizedCallback(this, progressDialog) {

			@Override
			public void logined(String content) {
				// Final so the delete dialog callbacks, which run later, can still read this
				// entry's id.
				final JSONullableObject object = new JSONullableObject(content);
				nameText.setText(object.getString("name"));
				scopeText.setText(object.getString("classesName"));
				timeText.setText(DateUtils.format(object.getLong("createTime")));
				teacherText.setText(object.getString("createTeacherName"));
				descriptionWeb.setText(object.getString("description"));
				Helper.displayImage(imageView, StarFragment.NAME, object.getLong("id"), object.getLong("updateTime"));

				// The listener is replaced on every refresh and captures that refresh's object, so
				// a delete always targets the entry last loaded.
				deleteText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(StarDetailActivity.this).setTitle("删除").setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteProgressDialog.show();
								// 4 = DELETE
								new HttpAsyncTask(HttpAsyncTask.DELETE, MainActivity.URL_REST + "/" + StarFragment.NAME + "/" + object.getLong("id"), new HttpAsyncTask.Callback() {

									@Override
									public void execute(HttpAsyncTask.Response response) {
										deleteProgressDialog.dismiss();
										// 200 and 204 count as deleted and close the screen; any
										// other code keeps it open with a failure toast.
										if (response.code == 200 || response.code == 204) {
											Toast.makeText(StarDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
											StarDetailActivity.this.finish();
										} else {
											Toast.makeText(StarDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
										}
									}
								}).execute();
							}
						}).setNegativeButton("取消", null).show();

					}
				});

				// Delete stays visible for teachers, and for anyone whose authed id equals
				// createTeacherId; for everyone else it is hidden with GONE.
				if (!Session.getInstance().isTeacher() && Session.getInstance().getAuthedId() != object.getLong("createTeacherId")) {
					deleteText.setVisibility(View.GONE);
				} else {
					deleteText.setVisibility(View.VISIBLE);
				}

				// Dismissed only after every view has been filled.
				progressDialog.dismiss();
			}
		}).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 refreshes whatever the result code; every other request code goes to the
		// base class.
		if (requestCode == 1) {
			refresh();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_star;
	}
}
