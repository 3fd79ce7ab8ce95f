/*
 * Shows one notice, fetched from the REST service by the id in the launching intent, with its
 * author, date, class, text, voice clip and picture grid. onCreate binds the views, builds two
 * reusable progress dialogs and a pull-to-refresh listener, then calls refresh(), which every pull
 * also calls. The response callback fills the views and wires long-press copy, a confirmed delete
 * and a voice player. The player is created on the first successful load and stopped when the
 * activity stops or is destroyed.
 */
package cn.com.ralveren.child.module.notice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.module.VoiceClickListener;
import cn.com.ralveren.child.util.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;

public class NoticeDetailActivity extends RefreshableActivity {
	private TextView dateView;
	private TextView titleView;
	private TextView classesView;
	private ImageView imageView;
	public ImageView imagePraiseView;
	private TextView contentView;
	private TextView deleteText;
	private RelativeLayout voiceLayout;
	private ProgressBar voiceProgress;
	private TextView voiceText;
	private ImageView voiceImage;
	/**
	 * Built only once, on the first successful load, and kept across refreshes, so later refreshes
	 * reuse its URL, file and voice length.
	 */
	private VoiceClickListener voiceClickListener;
	private GridView gridView;
	private ImageAdapter adapter;
	private PullToRefreshScrollView listView;
	private ProgressDialog progressDialog;
	private ProgressDialog deleteProgressDialog;
	/**
	 * Re-read from the intent on every refresh.
	 */
	private Long noticeId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dateView = (TextView) findViewById(R.id.notice_date);
		titleView = (TextView) findViewById(R.id.notice_title);
		classesView = (TextView) findViewById(R.id.notice_classes);
		imageView = (ImageView) findViewById(R.id.notice_image);
		contentView = (TextView) findViewById(R.id.notice_content);
		contentView.setBackgroundResource(R.drawable.selector);
		deleteText = (TextView) findViewById(R.id.notice_delete);
		voiceLayout = (RelativeLayout) findViewById(R.id.notice_voice_layout);
		voiceProgress = (ProgressBar) findViewById(R.id.notice_voice_progressbar);
		// Voice download or playback progress is reported on a 0 to 100 scale.
		voiceProgress.setMax(100);
		voiceText = (TextView) findViewById(R.id.notice_voice_text);
		voiceImage = (ImageView) findViewById(R.id.notice_voice);
		adapter = new ImageAdapter(this, R.layout.list_weibo_pic);
		gridView = (GridView) findViewById(R.id.notice_pic_grid);
		gridView.setAdapter(adapter);
		listView = (PullToRefreshScrollView) findViewById(R.id.home_listview);
		// Pulling from either the top or the bottom runs the same full reload.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Stamps the pull header with the current date and time before reloading.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(DateUtils.formatDateTime(NoticeDetailActivity.this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
				refresh();
			}
		});
		// Both dialogs are created once here and shown again on each load or delete.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("内容获取中...");
		deleteProgressDialog = new ProgressDialog(this);
		deleteProgressDialog.setMessage("删除中...");
		refresh();
	}

	@Override
	public void refresh() {
		// Bundle.getLong returns 0 when the "id" extra is absent.
		noticeId = getIntent().getExtras().getLong("id");
		progressDialog.show();
		// The progress dialog is handed to the callback as well as shown here, and logined()
		// receives the response body.
		new HttpAsyncTask(MainActivity.URL_REST + "/notice/" + noticeId, new AuthorizedCallback(this, progressDialog) {
			@Override
			public void logined(String content) {
				final JSONullableObject object = new JSONullableObject(content);
				// createTime is formatted with the month/day hour:minute pattern shown.
				dateView.setText(cn.com.ralveren.child.util.DateUtils.format(Long.valueOf(object.getLong("createTime")), "MM月dd日 HH:mm"));
				classesView.setText(object.getString("classesName"));
				Long schoolId = object.getLong("schoolId");
				titleView.setText(object.getString("createUserName"));
				// A createUserType of 1 selects the "parents" avatar category, and any other value
				// selects "teacher".
				Helper.displayImage(imageView, object.getInt("createUserType") == 1 ? "parents" : "teacher", object.getLong("createUserId"), object.getLong("createUserUpdateTime"));
				// Only the viewer's own avatar gets a click handler.
				if (object.getLong("createUserId") == Session.getInstance().getAuthedId()) {
					imageView.setOnClickListener(new HomeClickListener(NoticeDetailActivity.this, object.getInt("createUserType"), false, object.getLong("createUserId")));
				}
				contentView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						// The description is read from the response captured at load time, so the
						// copy matches the text that load displayed.
						setClipBoard(object.getString("description"));
						Toast.makeText(NoticeDetailActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
						// Returning false leaves the long click unconsumed, so other long-click
						// handling on the view can still run.
						return false;
					}
				});
				deleteText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(NoticeDetailActivity.this).setTitle("删除微博").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteProgressDialog.show();
								// Deletes by the id in the response rather than the noticeId
								// field.
								new HttpAsyncTask(HttpAsyncTask.DELETE, MainActivity.URL_REST + "/notice/" + object.getLong("id"), new HttpAsyncTask.Callback() {
									@Override
									public void execute(HttpAsyncTask.Response response) {
										deleteProgressDialog.dismiss();
										// Both 200 and 204 count as success, and finish() then
										// closes the detail screen.
										if (response.code == 200 || response.code == 204) {
											Toast.makeText(NoticeDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
											finish();
										} else {
											Toast.makeText(NoticeDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
										}
									}
								}).execute();
							}
						}).setNegativeButton("取消", null).show();
					}
				});
				// The delete control is shown only to teacher admins and to the notice's author.
				if (Session.getInstance().isTeacherAdmin() || Session.getInstance().getAuthedId() == object.getLong("createUserId")) {
					deleteText.setVisibility(View.VISIBLE);
				} else {
					deleteText.setVisibility(View.GONE);
				}
				if (voiceClickListener == null) {
					// The voice file is stored under the notice module name as "<id>.amr".
					File file = new File(Helper.getPath(NoticeFragment.NAME, object.getLong("id") + ".amr"));
					// The URL uses the session's school id, not the schoolId in the response.
					String url = MainActivity.URL_FILE + "/" + Session.getInstance().getSchoolId() + "/" + NoticeFragment.NAME + "/" + object.getLong("id") + "/voice.amr";
					voiceClickListener = new VoiceClickListener(NoticeDetailActivity.this, voiceImage, voiceProgress, voiceText, object.getInt("voiceLength"), url, file);
					voiceImage.setOnClickListener(voiceClickListener);
					voiceImage.setOnLongClickListener(voiceClickListener);
				}
				// A voiceLength of 0 hides the whole voice area.
				if (object.getInt("voiceLength") == 0) {
					voiceImage.setVisibility(View.GONE);
					voiceProgress.setVisibility(View.GONE);
					voiceText.setVisibility(View.GONE);
					voiceLayout.setVisibility(View.GONE);
				} else {
					voiceLayout.setVisibility(View.VISIBLE);
				}
				contentView.setText(object.getString("description"));
				// The adapter receives the module name, notice id, the "pic" value and createTime,
				// and the grid is redrawn.
				adapter.set(NoticeFragment.NAME, object.getLong("id"), object.getInt("pic"), object.getLong("createTime"));
				adapter.notifyDataSetChanged();
				// The grid height is recalculated after the adapter changes.
				UIUtils.setGridViewHeightBasedOnChildren(gridView, 3);
				// The pull indicator and the loading dialog are both closed at the end of this
				// callback.
				listView.onRefreshComplete();
				progressDialog.dismiss();
			}
		}).execute();
	}

	@Override
	protected void onStop() {
		// Stopping voice playback here keeps audio from continuing once the screen is hidden.
		if (voiceClickListener != null) {
			voiceClickListener.stop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stopped again on destroy; the null check covers an activity whose first load never
		// succeeded.
		if (voiceClickListener != null) {
			voiceClickListener.stop();
		}
		super.onDestroy();
	}

	@Override
	protected int getTitleId() {
		return R.string.noticeDetail;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_notice_detail;
	}

	@SuppressLint("NewApi")
	public void setClipBoard(String contenString) {
		if (Build.VERSION.SDK_INT >= 11) {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("label", contenString);
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(contenString);
		}
	}
}
