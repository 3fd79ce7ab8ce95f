/*
 * Runs one conversation on top of RefreshableActivity. getUrl builds the page request from
 * userType, userId and the page counter num; refresh resets num and reloads, refreshMore advances
 * num and appends an older page, and ok merges each response into MessageAdapter. send posts text,
 * a picture from CaptureImageActivity or a recorded clip, then refreshes the first page. The input
 * area switches between a text row, a voice row and an extras panel by visibility alone.
 */
package cn.com.ralveren.child.module;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableActivity;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.util.JSONUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversation with one person (extras userType, userId, userName): text, a picture or a voice
 * clip.
 *
 * Endpoints: GET /message?userType=&userId=&page=&rows= gives that conversation newest first (the
 * array MessageAdapter reads, shown reversed); POST /message with userType, userId, type (0 text,
 * 1 image, 2 voice), description, voiceLength, and the file part image or voice (multipart).
 */
public class MessageActivity extends RefreshableActivity {

	private static final int ROWS = 10;
	private static final int CAPTURE_IMAGE = 1;

	private int userType;
	private long userId;
	/**
	 * Page number read by getUrl: 0 is the newest page, and each pull adds one.
	 */
	private long num = 0;
	private MessageAdapter adapter;
	private PullToRefreshListView listView;
	private TextView messageText;
	private View textLayout;
	private View voiceLayout;
	private View moreLayout;
	private ProgressDialog progressDialog;
	/**
	 * Both paths go to VoiceTouchListener; when a clip is recorded, the file at path is uploaded.
	 */
	private String pathTemp = Environment.getExternalStorageDirectory() + "/child/message_temp.amr";
	private String path = Environment.getExternalStorageDirectory() + "/child/message.amr";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userType = getIntent().getIntExtra("userType", 0);
		userId = getIntent().getLongExtra("userId", 0);
		((TextView) findViewById(R.id.head_title)).setText(getIntent().getStringExtra("userName"));

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("发送中...");

		adapter = new MessageAdapter(this);
		listView = (PullToRefreshListView) findViewById(R.id.message_list);
		listView.setAdapter(adapter);
		// The newest messages are at the bottom, so pulling down at the top loads older ones.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshMore();
			}
		});

		textLayout = findViewById(R.id.message_text_layout);
		voiceLayout = findViewById(R.id.message_voice_layout);
		moreLayout = findViewById(R.id.message_more_layout);
		// Only the text row shows at first; the voice row and extras panel stay hidden until their
		// buttons are pressed.
		voiceLayout.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		findViewById(R.id.message_voice_change).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textLayout.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.message_text_change).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				voiceLayout.setVisibility(View.GONE);
				textLayout.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.message_more_change).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extras button toggles its panel rather than only opening it.
				moreLayout.setVisibility(moreLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});

		messageText = (TextView) findViewById(R.id.message_text);
		findViewById(R.id.message_text_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String description = messageText.getText().toString();
				// An empty message is not sent; the field shows the required-field error instead.
				if (TextUtils.isEmpty(description)) {
					messageText.setError(getString(R.string.error_field_required));
				} else {
					send(0, description, 0, null, null);
				}
			}
		});

		View.OnClickListener imageListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MessageActivity.this, CaptureImageActivity.class);
				intent.putExtra("w", 800);
				intent.putExtra("h", 800);
				// custom=true makes CaptureImageActivity return one File under "file", which
				// onActivityResult reads.
				intent.putExtra("custom", true);
				intent.putExtra("num", 1);
				intent.putExtra("module", "message");
				startActivityForResult(intent, CAPTURE_IMAGE);
			}
		};
		findViewById(R.id.message_image).setOnClickListener(imageListener);
		findViewById(R.id.message_image_capture).setOnClickListener(imageListener);

		Button voiceButton = (Button) findViewById(R.id.message_voice);
		voiceButton.setOnTouchListener(new VoiceTouchListener(this, voiceButton, pathTemp, path, new VoiceTouchListener.VoiceRecordedListener() {
			@Override
			public void recorded(int length) {
				// Voice messages carry an empty description and the clip length reported by the
				// recorder.
				send(2, "", length, "voice", new File(path));
			}
		}));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// CaptureImageActivity finishes with code 1 on success, so RESULT_OK is not tested; a
		// cancel leaves the extras panel open.
		if (requestCode == CAPTURE_IMAGE && resultCode == 1) {
			moreLayout.setVisibility(View.GONE);
			send(1, "", 0, "image", (File) data.getSerializableExtra("file"));
		}
	}

	private void send(final int type, String description, int voiceLength, String part, File file) {
		progressDialog.show();
		HttpAsyncTask task = new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/message", new AuthorizedCallback(this,
				progressDialog) {
			@Override
			public void logined(String content) {
				// The typed text is cleared only in this callback, so the field keeps it until the
				// post answers.
				if (type == 0) {
					messageText.setText("");
				}
				// Reloads from page 0 so the sent message shows at the bottom.
				refresh();
			}
		});
		// Only picture and voice messages attach a file, under the part name image or voice.
		if (file != null) {
			Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
			fileMap.put(part, Arrays.asList(file));
			task.setFileMap(fileMap);
		}
		// Parameters are name-value pairs in order, and every value is sent as a string; a picture
		// sends type 1 and voiceLength 0.
		task.execute("userType", Integer.toString(userType), "userId", Long.toString(userId), "type", Integer.toString(type),
				"description", description, "voiceLength", Integer.toString(voiceLength));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_message;
	}

	@Override
	protected int getTitleId() {
		return R.string.message;
	}

	@Override
	protected String getUrl() {
		return MainActivity.URL_REST + "/message?userType=" + userType + "&userId=" + userId + "&page=" + num + "&rows=" + ROWS;
	}

	@Override
	public void refresh() {
		// Resetting num first makes getUrl ask for the newest page again.
		num = 0;
		super.refresh();
	}

	private void refreshMore() {
		// num is advanced before getUrl reads it, so the first pull asks for page 1 and the second
		// for page 2.
		num++;
		new HttpAsyncTask(getUrl(), new AuthorizedCallback(this, listView) {
			@Override
			public void logined(String content) {
				// more=true appends the page instead of replacing the list.
				ok(content, true);
			}
		}).execute();
	}

	@Override
	protected void ok(String response, boolean more) {
		List<JSONullableObject> list = JSONUtils.nullableList(response);
		// When nullableList returns null, the current rows are kept.
		if (list != null) {
			// Older pages go to the end of the list, which MessageAdapter shows at the top.
			if (more && adapter.getList() != null) {
				adapter.getList().addAll(list);
			} else {
				adapter.setList(list);
			}
		}
		// The adapter is told who the other party is on every update, along with the redraw.
		adapter.notifyDataSetChanged(userType, userId);
		if (!more) {
			// After a first-page load the list jumps to its last row, the newest message; an older
			// page does not move the scroll position here.
			listView.getRefreshableView().setSelection(adapter.getCount() - 1);
		}
	}
}
