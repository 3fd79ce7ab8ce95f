/*
 * Drives the broadcast and weibo modules end to end against the school server that SchoolTestBase
 * starts. Each test logs in as a teacher, admin or parent through open and switches to a module.
 * It then waits for the module's list, works its views the way a user would, and checks toasts,
 * row counts and files read back from the server. The app's requests finish on background threads,
 * so every check that follows an action goes through waitUntil. The private helpers at the end
 * locate the current fragment, its adapter and its rows, build the activities the app starts,
 * confirm dialogs and answer the picture picker.
 */
package cn.com.ralveren.child.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.SchoolTestBase;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.module.broadcast.BroadcastAddActivity;
import cn.com.ralveren.child.module.broadcast.BroadcastDetailActivity;
import cn.com.ralveren.child.module.broadcast.BroadcastFragment;
import cn.com.ralveren.child.module.weibo.WeiboAddActivity;
import cn.com.ralveren.child.module.weibo.WeiboDetailActivity;
import cn.com.ralveren.child.module.weibo.WeiboFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class BroadcastWeiboTest extends SchoolTestBase {

	@Test
	public void teacherPostsBroadcastWithPicturesAndVoiceThenPlaysIt() throws Exception {
		MainActivity main = open("13800000001", "teacher1", R.string.broadcast);
		// The seeded broadcast list holds 3 rows. Each later count is measured against it: a new
		// post makes 4, a deletion makes 2.
		AbstractAdapter list = listOf(main, 3);
		fragment(main).getView().findViewById(R.id.broadcast_add).performClick();
		BroadcastAddActivity form = start(main, BroadcastAddActivity.class);
		((TextView) form.findViewById(R.id.broadcast_add_title)).setText("运动会");
		ArrayList<File> pictures = pictures(form, R.id.broadcast_add_pic_add);
		View record = form.findViewById(R.id.broadcast_add_voice);
		// Pressing down starts recording. The test then writes known bytes into the temporary
		// recording file, so the uploaded voice can be compared with the copy downloaded later.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		byte[] voice = "recorded voice".getBytes();
		Files.write(new File(Environment.getExternalStorageDirectory(), "child/child_temp.amr").toPath(), voice);
		// Holding the press for 1.1 s makes the recorded length show as 1 second in the label
		// checked after release.
		Thread.sleep(1100);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("播放(1\")", text(form.getWindow().getDecorView(), R.id.broadcast_add_voice_display));
		form.findViewById(R.id.broadcast_add_submit).performClick();
		// The form closes itself only after the save succeeds, so waiting for isFinishing waits
		// for the upload.
		waitUntil(form::isFinishing);
		assertEquals("保存成功", lastToast());

		// After a refresh the new broadcast appears at row 0, ahead of the 3 seeded ones.
		fragment(main).refresh();
		waitUntil(() -> list.getCount() == 4);
		View row = row(list, 0);
		assertEquals("运动会", text(row, R.id.broadcast_title));
		assertEquals("一年级(1)班", text(row, R.id.broadcast_scope));
		long id = ((JSONullableObject) list.getItem(0)).getLong("id");
		// The second picked picture, at index 1, is stored on the server as 1.png under the
		// broadcast's id. Fetching it checks that the exact bytes were uploaded.
		assertArrayEquals(Files.readAllBytes(pictures.get(1).toPath()), fetch("/1/broadcast/" + id + "/1.png"));

		row.performClick();
		BroadcastDetailActivity detail = start(main, BroadcastDetailActivity.class);
		View screen = detail.getWindow().getDecorView();
		waitUntil(() -> "王老师".equals(text(screen, R.id.broadcast_teacher)));
		assertEquals(2, ((AdapterView<?>) detail.findViewById(R.id.broadcast_pic_grid)).getAdapter().getCount());
		File cached = new File(Helper.getPath("broadcast", id + ".amr"));
		// Registering a 1000 ms length for the cached voice file lets the shadow media player play
		// it. Without this it has no media info for that source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(cached).toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		detail.findViewById(R.id.broadcast_voice).performClick();
		waitUntil(() -> text(screen, R.id.broadcast_voice_text).startsWith("停止"));
		assertArrayEquals(voice, Files.readAllBytes(cached.toPath()));
		// Advancing the main looper by 2 s runs past the 1000 ms length, so playback ends and the
		// label switches back from stop to play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("播放(1\")", text(screen, R.id.broadcast_voice_text));
	}

	@Test
	public void adminReadsBroadcastCommentsAndDeletesCommentAndBroadcast() {
		MainActivity main = open("13800000002", "admin2", R.string.broadcast);
		AbstractAdapter list = listOf(main, 3);
		assertEquals("全校广播", text(row(list, 2), R.id.broadcast_scope));
		assertEquals("1年级", text(row(list, 1), R.id.broadcast_scope));
		row(list, 0).performClick();
		BroadcastDetailActivity detail = start(main, BroadcastDetailActivity.class);
		View screen = detail.getWindow().getDecorView();
		AdapterView<?> comments = detail.findViewById(R.id.broadcast_detail_comment);
		// The title and the comments load separately, so the wait covers both before the new
		// comment is typed.
		waitUntil(() -> "春游通知".equals(text(screen, R.id.broadcast_title)) && comments.getAdapter().getCount() == 1);
		((TextView) detail.findViewById(R.id.broadcast_detail_comment_add)).setText("请准时集合");
		detail.findViewById(R.id.broadcast_detail_comment_submit).performClick();
		waitUntil(() -> comments.getAdapter().getCount() == 2);
		// The comment just added is listed first, at position 0, above the older one.
		assertEquals("李校长", text(row((BaseAdapter) comments.getAdapter(), 0), R.id.comment_title));

		// This deletes the older comment at position 1. The confirmation dialog has to be accepted
		// before any request is sent.
		row((BaseAdapter) comments.getAdapter(), 1).findViewById(R.id.comment_delete).performClick();
		confirm();
		waitUntil(() -> "删除成功".equals(lastToast()));
		assertEquals(1, comments.getAdapter().getCount());

		detail.findViewById(R.id.broadcast_delete).performClick();
		confirm();
		waitUntil(detail::isFinishing);
		fragment(main).refresh();
		// Deleting the broadcast from its detail screen leaves 2 of the 3 seeded rows after a
		// refresh.
		waitUntil(() -> list.getCount() == 2);
	}

	@Test
	public void parentsNeitherPostNorDeleteBroadcastsNorCommentWhereClosed() {
		MainActivity main = open("13900000001", "parent1", R.string.broadcast);
		AbstractAdapter list = listOf(main, 3);
		// A parent gets no add button. The broadcast at row 1 has comments closed, so its detail
		// screen also hides both the comment box and delete.
		assertEquals(View.GONE, fragment(main).getView().findViewById(R.id.broadcast_add).getVisibility());
		row(list, 1).performClick();
		BroadcastDetailActivity closed = start(main, BroadcastDetailActivity.class);
		waitUntil(() -> "一年级家长会".equals(text(closed.getWindow().getDecorView(), R.id.broadcast_title)));
		assertEquals(View.GONE, closed.findViewById(R.id.comment_add).getVisibility());
		assertEquals(View.GONE, closed.findViewById(R.id.broadcast_delete).getVisibility());
	}

	@Test
	public void formsRefuseMissingText() {
		MainActivity main = open("13800000001", "teacher1", R.string.broadcast);
		listOf(main, 3);
		fragment(main).getView().findViewById(R.id.broadcast_add).performClick();
		BroadcastAddActivity form = start(main, BroadcastAddActivity.class);
		TextView title = form.findViewById(R.id.broadcast_add_title);
		((TextView) form.findViewById(R.id.broadcast_add_description)).setText("没有标题");
		form.findViewById(R.id.broadcast_add_submit).performClick();
		// An empty title is caught on the form, with a field error and no request.
		assertEquals(form.getString(R.string.error_field_required), title.getError().toString());
		title.setText("只有标题");
		((TextView) form.findViewById(R.id.broadcast_add_description)).setText("");
		form.findViewById(R.id.broadcast_add_submit).performClick();
		// A title alone is not enough: text, voice or pictures must also be given. The form stays
		// open after the toast.
		assertEquals("广播内容、语音或图片必须输入一个", lastToast());
		assertFalse(form.isFinishing());

		// Side-menu entries are found by their string resource ids, so the same form checks can
		// run in the weibo module.
		main.findViewById(R.string.weibo).performClick();
		listOf(main, 3);
		fragment(main).getView().findViewById(R.id.weibo_add).performClick();
		WeiboAddActivity weibo = start(main, WeiboAddActivity.class);
		weibo.findViewById(R.id.weibo_add_submit).performClick();
		assertEquals(form.getString(R.string.error_field_required), ((TextView) weibo.findViewById(R.id.weibo_add_description)).getError().toString());
	}

	@Test
	public void parentLikesAndReportsInTheClassFeed() {
		MainActivity main = open("13900000001", "parent1", R.string.weibo);
		AbstractAdapter list = listOf(main, 3);
		// Initially the newest post (row 0) is not liked and the oldest (row 2) is. Each tap flips
		// one of them, and the refresh check confirms the server kept both changes.
		View newest = row(list, 0), oldest = row(list, 2);
		assertEquals(View.VISIBLE, oldest.findViewById(R.id.weibo_favorit_on).getVisibility());
		newest.findViewById(R.id.weibo_favorit_layout).performClick();
		waitUntil(() -> newest.findViewById(R.id.weibo_favorit_on).getVisibility() == View.VISIBLE);
		oldest.findViewById(R.id.weibo_favorit_layout).performClick();
		waitUntil(() -> oldest.findViewById(R.id.weibo_favorit_off).getVisibility() == View.VISIBLE);
		fragment(main).refresh();
		// Rows are fetched again after the refresh because row builds a fresh view on each call,
		// and views taken earlier keep their old state.
		waitUntil(() -> row(list, 0).findViewById(R.id.weibo_favorit_on).getVisibility() == View.VISIBLE
				&& row(list, 2).findViewById(R.id.weibo_favorit_on).getVisibility() != View.VISIBLE);

		row(list, 1).findViewById(R.id.weibo_feedback).performClick();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 is the third reason in the report dialog. It is only sent once the positive
		// button is pressed.
		shadowOf(report.getListView()).performItemClick(2);
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "投诉成功".equals(lastToast()));
	}

	@Test
	public void teacherRepliesWithAtThenDeletesCommentAndWeibo() {
		MainActivity main = open("13800000001", "teacher1", R.string.weibo);
		AbstractAdapter list = listOf(main, 3);
		row(list, 2).performClick();
		WeiboDetailActivity detail = start(main, WeiboDetailActivity.class);
		View screen = detail.getWindow().getDecorView();
		AdapterView<?> comments = detail.findViewById(R.id.weibo_detail_comment);
		waitUntil(() -> comments.getAdapter().getCount() == 1 && "1".equals(text(screen, R.id.weibo_comment)));
		View parentsComment = row((BaseAdapter) comments.getAdapter(), 0);
		// A teacher cannot delete a parent's comment on this post, so its delete view is hidden.
		assertEquals(View.GONE, parentsComment.findViewById(R.id.weibo_comment_delete).getVisibility());
		parentsComment.findViewById(R.id.weibo_comment_at).performClick();
		// Tapping the comment's at button prefills the comment box with "@" and the commenter's
		// name. The appended words follow it, as the content check below shows.
		detail.getCommentEdit().append("不客气");
		detail.findViewById(R.id.weibo_detail_comment_submit).performClick();
		waitUntil(() -> "2".equals(text(screen, R.id.weibo_comment)) && comments.getAdapter().getCount() == 2);
		View mine = row((BaseAdapter) comments.getAdapter(), 0);
		assertEquals("@张小明的爸爸 不客气", text(mine, R.id.weibo_comment_content));
		mine.findViewById(R.id.weibo_comment_delete).performClick();
		confirm();
		waitUntil(() -> "删除成功".equals(lastToast()));
		assertEquals(1, comments.getAdapter().getCount());

		detail.findViewById(R.id.weibo_delete).performClick();
		confirm();
		waitUntil(detail::isFinishing);
		fragment(main).refresh();
		waitUntil(() -> list.getCount() == 2);
	}

	@Test
	public void parentPostsWeiboWithPicturesToTheClassFeed() throws Exception {
		MainActivity main = open("13900000001", "parent1", R.string.weibo);
		AbstractAdapter list = listOf(main, 3);
		fragment(main).getView().findViewById(R.id.weibo_add).performClick();
		WeiboAddActivity form = start(main, WeiboAddActivity.class);
		((TextView) form.findViewById(R.id.weibo_add_description)).setText("小明学会了跳绳");
		ArrayList<File> pictures = pictures(form, R.id.weibo_add_pic_add);
		form.findViewById(R.id.weibo_add_submit).performClick();
		waitUntil(form::isFinishing);
		fragment(main).refresh();
		waitUntil(() -> list.getCount() == 4);
		View row = row(list, 0);
		assertEquals("小明学会了跳绳", text(row, R.id.weibo_content));
		assertEquals("张小明的爸爸", text(row, R.id.weibo_title));
		assertEquals(2, ((AdapterView<?>) row.findViewById(R.id.weibo_pic_grid)).getAdapter().getCount());
		long id = ((JSONullableObject) list.getItem(0)).getLong("id");
		assertArrayEquals(Files.readAllBytes(pictures.get(0).toPath()), fetch("/1/weibo/" + id + "/0.png"));

		row.performClick();
		WeiboDetailActivity detail = start(main, WeiboDetailActivity.class);
		waitUntil(() -> "小明学会了跳绳".equals(text(detail.getWindow().getDecorView(), R.id.weibo_content)));
		// The author of a post sees the delete button on its detail screen.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.weibo_delete).getVisibility());
	}

	/**
	 * startMain(false) skips the first-run guide. A non-null session id shows that the login has
	 * completed before the module is opened.
	 */
	private MainActivity open(String user, String password, int module) {
		MainActivity main = startMain(false);
		login(main, user, password);
		waitUntil(() -> Session.getInstance().getId() != null);
		main.findViewById(module).performClick();
		return main;
	}

	/**
	 * Waits for the module's adapter to exist and hold exactly count rows, and fails through
	 * waitUntil's timeout otherwise.
	 */
	private static AbstractAdapter listOf(MainActivity main, int count) {
		waitUntil(() -> adapter(main) != null && adapter(main).getCount() == count);
		return adapter(main);
	}

	private static RefreshableFragment fragment(MainActivity main) {
		return (RefreshableFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static AbstractAdapter adapter(MainActivity main) {
		RefreshableFragment f = fragment(main);
		// Fragments other than these two give null, which keeps listOf waiting.
		return f instanceof BroadcastFragment ? ((BroadcastFragment) f).getAdapter() : f instanceof WeiboFragment ? ((WeiboFragment) f).getAdapter() : null;
	}

	private static View row(BaseAdapter adapter, int position) {
		// Passing a null convertView inflates a new row on each call, and the FrameLayout parent
		// supplies layout params for the inflation.
		return adapter.getView(position, null, new FrameLayout(org.robolectric.RuntimeEnvironment.getApplication()));
	}

	private static <T extends Activity> T start(Activity from, Class<T> type) {
		// If no activity of that class was started, nextStarted gives null and the activity is
		// built without the app's intent.
		return Robolectric.buildActivity(type, nextStarted(from, type)).setup().get();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Taps the form's add-picture button and returns two pictures as the picker's result. */
	private static ArrayList<File> pictures(Activity form, int addId) throws Exception {
		// The add button starts CaptureImageActivity. Its result is delivered below with request
		// code 1 and a "fileList" extra.
		form.findViewById(addId).performClick();
		Intent capture = nextStarted(form, CaptureImageActivity.class);
		ArrayList<File> files = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			File file = File.createTempFile("pic", ".jpg");
			try (FileOutputStream out = new FileOutputStream(file)) {
				// Widths of 4 and 5 pixels make the two pictures differ, so a byte comparison can
				// tell which index was stored.
				Bitmap.createBitmap(4 + i, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			files.add(file);
		}
		shadowOf(form).receiveResult(capture, 1, new Intent().putExtra("fileList", files));
		return files;
	}

	private static byte[] fetch(String path) throws Exception {
		// Reads the file straight from the server's file URL, without going through the app, to
		// check what was actually stored.
		try (InputStream in = new URL(MainActivity.URL_FILE + path).openStream()) {
			return in.readAllBytes();
		}
	}
}
