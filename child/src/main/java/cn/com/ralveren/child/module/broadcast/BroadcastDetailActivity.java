/*
 * Shows one broadcast chosen by the "id" intent extra, together with its images, voice clip and
 * comment list, and lets the user add a comment or delete the broadcast. refresh() sends two
 * independent requests. One loads the broadcast and fills the text fields, the delete and comment
 * controls, the voice player and the image grid. The other replaces the comment list with the
 * first page of comments. A successful comment post, a pull in either direction, or a return with
 * request code 1 calls refresh() again, while a successful delete closes the activity.
 */
package cn.com.ralveren.child.module.broadcast;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import cn.com.ralveren.child.component.HeightListView;
import cn.com.ralveren.child.module.ImageAdapter;
import cn.com.ralveren.child.module.VoiceClickListener;
import cn.com.ralveren.child.util.DateUtils;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.UIUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;

public class BroadcastDetailActivity extends RefreshableActivity {
	private ImageAdapter adapter;
	private RelativeLayout voiceLayout;
	private ImageView voiceImage;
	private ProgressBar voiceProgress;
	private TextView voiceText;
	private GridView gridView;

	private TextView titleText;
	private TextView scopeText;
	private TextView timeText;
	private TextView teacherText;
	private TextView deleteText;
	private TextView descriptionText;
	private LinearLayout commentAddLayout;
	
	private HeightListView commentListView;
	private BroadcastCommentAdapter commentAdapter;
	private EditText commentEdit;
	private ImageView commentSubmitImage;

	private ProgressDialog progressDialog;
	private ProgressDialog commentProgressDialog;
	private ProgressDialog deleteProgressDialog;
	
	/**
	 * Read from the intent at the start of refresh(), which onCreate calls synchronously, so it is
	 * set before the comment button can send it.
	 */
	private Long broadcastId;
	private PullToRefreshScrollView listView;
	/**
	 * Stays null until the first broadcast response arrives, and is then kept for the life of the
	 * activity.
	 */
	private VoiceClickListener voiceClickListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleText = (TextView)findViewById(R.id.broadcast_title);
		timeText = (TextView)findViewById(R.id.broadcast_time);
		teacherText = (TextView)findViewById(R.id.broadcast_teacher);
		deleteText=(TextView)findViewById(R.id.broadcast_delete);
		scopeText = (TextView)findViewById(R.id.broadcast_scope);
		descriptionText = (TextView)findViewById(R.id.broadcast_content);
		commentAddLayout= (LinearLayout)findViewById(R.id.comment_add);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("内容获取中..");
		
		commentProgressDialog= new ProgressDialog(this);
		commentProgressDialog.setMessage("保存中..");
		
		deleteProgressDialog= new ProgressDialog(this);
		deleteProgressDialog.setMessage("删除中...");

		adapter = new ImageAdapter(this, R.layout.list_broadcast_pic);
		gridView = (GridView)findViewById(R.id.broadcast_pic_grid);
		gridView.setAdapter(adapter);

		voiceLayout = (RelativeLayout)findViewById(R.id.broadcast_voice_layout);
		voiceProgress = (ProgressBar)findViewById(R.id.broadcast_voice_progressbar);
		voiceProgress.setMax(100);
		voiceText = (TextView)findViewById(R.id.broadcast_voice_text);
		voiceImage = (ImageView)findViewById(R.id.broadcast_voice);
		
		// An exception while wiring the comment views is only printed, so the pull-to-refresh
		// setup and the first refresh still run.
		try{
		commentEdit=(EditText)findViewById(R.id.broadcast_detail_comment_add);
		commentAdapter= new BroadcastCommentAdapter(this);
		commentListView= (HeightListView)findViewById(R.id.broadcast_detail_comment);
		commentListView.setAdapter(commentAdapter);
		commentSubmitImage=(ImageView)findViewById(R.id.broadcast_detail_comment_submit);
		commentSubmitImage.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				String text = commentEdit.getText().toString();
				// Empty input only shows the required-field error and sends nothing.
				if (TextUtils.isEmpty(text)){
					commentEdit.setError(getString(R.string.error_field_required));
				}
				else{
					commentProgressDialog.show();
				
					// method 2: POST
					new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/broadcastComment", new HttpAsyncTask.Callback() {
						@Override
						public void execute(HttpAsyncTask.Response response) {
							commentProgressDialog.dismiss();
							// Both 200 and 204 count as success; the input is cleared, the
							// keyboard toggled away, and the broadcast and comments reloaded.
							if (response.code == 200 || response.code == 204){
								Toast.makeText(BroadcastDetailActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
								commentEdit.setText("");
								InputMethodManager manager = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
								manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
								refresh();
							}
							else{
								Toast.makeText(BroadcastDetailActivity.this, "保存失败！", Toast.LENGTH_SHORT).show();
							}
						}
					}).execute("broadcastId",broadcastId.toString(),"description",commentEdit.getText().toString());
					
					}
				
			}
		});
		} catch (Exception e) {
		    e.printStackTrace();
		}
		listView = (PullToRefreshScrollView)findViewById(R.id.home_listview);
		// Pulling from either end does a full reload, not paging.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				refresh();
			}
		});
		refresh();
	}

	@Override
	protected void onStop() {
		// Stops voice playback when the screen is left; onDestroy does the same.
		if (voiceClickListener != null){
			voiceClickListener.stop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (voiceClickListener != null){
			voiceClickListener.stop();
		}
		super.onDestroy();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_broadcast;
	}

	@Override
	public  void refresh(){
		progressDialog.show();
		// Bundle.getLong returns 0 when the "id" key is absent, so the request would then target
		// broadcast 0.
		broadcastId = getIntent().getExtras().getLong("id");
		
		// AuthorizedCallback is given progressDialog and calls logined with the response body;
		// logined dismisses the dialog itself at its end.
		new HttpAsyncTask(MainActivity.URL_REST + "/broadcast/" + broadcastId, new AuthorizedCallback(this, progressDialog){
			@Override
			public void logined(String content) {
				final JSONullableObject object = new JSONullableObject(content);
				titleText.setText(object.getString("title"));
				scopeText.setText(BroadcastHelper.getScope(object));
				timeText.setText(DateUtils.format(Long.valueOf(object.getLong("createTime"))));
				teacherText.setText(object.getString("createTeacherName"));
				descriptionText.setText(object.getString("description"));
				descriptionText.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						// Copies the description captured from this response; returning false
						// leaves the long click unconsumed.
						setClipBoard(object.getString("description"));
						Toast.makeText(BroadcastDetailActivity.this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
						return false;
					}
				});
				
				// The broadcast's "comment" flag decides whether the add-comment row is shown.
				if(object.getBoolean("comment")){
					commentAddLayout.setVisibility(View.VISIBLE);
				}
				else{
					commentAddLayout.setVisibility(View.GONE);
				}
				
				// Replaced on every refresh, so the DELETE always targets the id from the latest
				// response.
				deleteText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(BroadcastDetailActivity.this).setTitle("删除广播")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteProgressDialog.show();
								// method 4: DELETE
								new HttpAsyncTask(HttpAsyncTask.DELETE, MainActivity.URL_REST +"/broadcast/" + object.getLong("id"), new HttpAsyncTask.Callback() {
									@Override
									public void execute(HttpAsyncTask.Response response) {
										deleteProgressDialog.dismiss();
										if (response.code == 200 ||response.code == 204) {
											Toast.makeText(BroadcastDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
											// Closing the activity after a successful delete keeps
											// the user off a broadcast that no longer exists.
											finish();
										}
										else{
											Toast.makeText(BroadcastDetailActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
										}
									}
								}).execute();
							}
						}).setNegativeButton("取消",null).show();
					}
				});
				
				// The delete link is visible to teachers, and to the user whose authed id matches
				// createTeacherId.
				if(Session.getInstance().isTeacher()||Session.getInstance().getAuthedId()==object.getLong("createTeacherId")){
					deleteText.setVisibility(View.VISIBLE);
				}
				else{
					deleteText.setVisibility(View.GONE);
				}
				// Built only on the first load, so later refreshes keep the first response's
				// voiceLength, URL and cache file.
				if (voiceClickListener == null){
					// The local cache file is named after the broadcast id, and the remote URL
					// combines the session's school id with the broadcast id.
					File file = new File(Helper.getPath("broadcast", object.getLong("id") + ".amr"));
					String path = MainActivity.URL_FILE + "/"+Session.getInstance().getSchoolId()+"/broadcast/" + object.getLong("id") + "/voice.amr";
					voiceClickListener = new VoiceClickListener(BroadcastDetailActivity.this, voiceImage, voiceProgress, voiceText, object.getInt("voiceLength"), path, file);
					voiceImage.setOnClickListener(voiceClickListener);
					voiceImage.setOnLongClickListener(voiceClickListener);
				}
				// A voiceLength of 0 hides the whole voice area, though the listener above is
				// still created and attached.
				if (object.getInt("voiceLength") == 0){
					voiceImage.setVisibility(View.GONE);
					voiceProgress.setVisibility(View.GONE);
					voiceText.setVisibility(View.GONE);
					voiceLayout.setVisibility(View.GONE);
				}
				else{
					voiceLayout.setVisibility(View.VISIBLE);
				}
				// Passes the "pic" and createTime fields to the image adapter, then resizes the
				// grid so it fits inside the scroll view.
				adapter.set("broadcast", object.getLong("id"), object.getInt("pic"), object.getLong("createTime"));
				adapter.notifyDataSetChanged();
				UIUtils.setGridViewHeightBasedOnChildren(gridView, 1);
				progressDialog.dismiss();
			}
		}).execute();
		// Runs alongside the broadcast request and fetches page 0 with 10 rows. The pull indicator
		// is completed whatever the result, but the list is replaced only on 200.
		new HttpAsyncTask(MainActivity.URL_REST + "/broadcastComment?page=0&rows=10&broadcastId="+getIntent().getExtras().getLong("id"), new HttpAsyncTask.Callback() {
			@Override
			public void execute(HttpAsyncTask.Response response) {
				listView.onRefreshComplete();
				if (response.code == 200) {
					getAdapter().setList(JSONUtils.<JSONullableObject> nullableList(response.content));
					getAdapter().notifyDataSetChanged();
				}
			}
		}).execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 1 reloads the screen; any other code goes to the superclass.
		if (requestCode == 1){
			refresh();
		}
		else{
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	private BroadcastCommentAdapter getAdapter(){
		return commentAdapter;
	}
	
	@Override
	protected int getTitleId() {
		return R.string.broadcastDetail;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setClipBoard(String content){
		// API 11 and above use the content ClipboardManager with a plain-text ClipData; older
		// versions fall back to the text ClipboardManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("label", content);
			clipboard.setPrimaryClip(clip);
		}
		else{
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(content);
		}
	}
	
}
