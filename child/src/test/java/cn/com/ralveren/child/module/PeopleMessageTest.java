/*
 * Robolectric tests drive the app's home, classmate, person and messaging screens after logging in
 * as a teacher or parent account, and check what the server hands back through list adapters and
 * stored files. Each test starts MainActivity through home, which logs in and waits for the header
 * name. Screens opened by clicks are caught as started intents and built by open, so control moves
 * from activity to activity through intents. Picture flows go through pick, which feeds a
 * generated PNG into the capture screen and returns its result to the host. Uploads are checked by
 * fetching the stored file over HTTP with fetch and comparing its bytes.
 */
package cn.com.ralveren.child.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.SchoolTestBase;
import cn.com.ralveren.child.component.CaptureImageActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PeopleMessageTest extends SchoolTestBase {

	@Test
	public void avatarOpensThePersonWithTheirWeiboAndParents() {
		MainActivity main = home("13800000001", "teacher1");
		AdapterView<?> feed = page(main).findViewById(R.id.home_weibo_list);
		// Rows are read only once the adapter holds all three entries, so position 1 refers to the
		// same entry every run.
		waitUntil(() -> feed.getAdapter().getCount() == 3);
		row(feed, feed.getAdapter(), 1).findViewById(R.id.weibo_image).performClick(); // 张小明的爸爸's weibo
		Activity person = open(main, PersonActivity.class);
		waitUntil(() -> "张小明".equals(text(person.getWindow().getDecorView(), R.id.home_name)));
		AdapterView<?> weibo = person.findViewById(R.id.home_weibo_list), parents = person.findViewById(R.id.home_parents);
		waitUntil(() -> parents.getAdapter().getCount() == 2 && weibo.getAdapter().getCount() == 1);
		// On this page home_message is GONE, while each parent row has its own message button,
		// which is used below.
		assertEquals(View.GONE, person.findViewById(R.id.home_message).getVisibility());
		View father = row(parents, parents.getAdapter(), 0);
		assertEquals("张小明的爸爸", text(father, R.id.parents_name));
		father.findViewById(R.id.parents_call).performClick();
		// getNextStartedActivity takes the dial intent off the queue, so the following nextStarted
		// only sees the chat intent.
		assertEquals("tel:13900000001", shadowOf(person).getNextStartedActivity().getDataString());
		father.findViewById(R.id.parents_message).performClick();
		Intent message = nextStarted(person, MessageActivity.class);
		// A parent is opened with userType 1 here, while the teacher in the classmates test gets
		// 0.
		assertEquals(1, message.getIntExtra("userType", -1));
		assertEquals(401, message.getLongExtra("userId", 0));
	}

	@Test
	public void classmatesAndTeachersOpenTheirPages() {
		MainActivity main = home("13800000001", "teacher1");
		main.selectItem(R.string.classmate);
		// A one-element array lets the lambda store the layout it found. The wait also covers
		// page(main) being null while the classmate fragment replaces the home one.
		ViewGroup[] teachers = new ViewGroup[1];
		waitUntil(() -> page(main) != null
				&& (teachers[0] = page(main).findViewById(R.id.classmate_teacher_layout)).getChildCount() == 4);
		AdapterView<?> students = page(main).findViewById(R.id.classmate_student_list);
		waitUntil(() -> students.getAdapter().getCount() == 2);
		assertEquals("赵小红", text(row(students, students.getAdapter(), 1), R.id.classmate_student_name));
		// Indexes into the four children counted in the wait above.
		View principal = teachers[0].getChildAt(1);
		assertEquals("李校长", text(principal, R.id.classmate_teacher_name));
		assertEquals("数学", text(principal, R.id.classmate_teacher_course));
		principal.findViewById(R.id.classmate_teacher_image).performClick();
		Activity person = open(main, PersonActivity.class);
		waitUntil(() -> "李校长".equals(text(person.getWindow().getDecorView(), R.id.home_name)));
		person.findViewById(R.id.home_call).performClick();
		assertEquals("tel:13800000002", shadowOf(person).getNextStartedActivity().getDataString());
		person.findViewById(R.id.home_message).performClick();
		Intent message = nextStarted(person, MessageActivity.class);
		assertEquals(0, message.getIntExtra("userType", -1));
		assertEquals(202, message.getLongExtra("userId", 0));
		assertEquals("李校长", message.getStringExtra("userName"));
	}

	@Test
	public void myNewPhotoIsStoredAndServedBack() throws Exception {
		MainActivity main = home("13800000001", "teacher1");
		page(main).findViewById(R.id.home_image).performClick();
		File sent = pick(main, picture());
		// The length check runs first, so the wait cannot pass on two null reads before the
		// picture is written; fetch keeps returning null until the server serves the file.
		waitUntil(() -> sent.length() > 0 && java.util.Arrays.equals(fetch(MainActivity.URL_FILE + "/1/teacher/201.png"), bytes(sent)));
	}

	@Test
	public void conversationListShowsUnreadAndReadingClearsIt() {
		MainActivity main = home("13800000001", "teacher1");
		View home = page(main);
		ImageView icon = home.findViewById(R.id.home_message);
		// The icon's drawable resource shows the unread state: home_message_on while a
		// conversation is unread, home_message once it has been read and the page reloaded.
		waitUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.home_message_on);
		icon.performClick();
		MessageActivity chat = openConversation(main, "张小明的爸爸", true);
		waitUntil(() -> adapter(chat).getCount() == 1);
		assertEquals("王老师您好，小明明天请假一天。", text(row(chat), R.id.message_description));
		((cn.com.ralveren.child.RefreshableFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refresh();
		waitUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.home_message);
	}

	@Test
	public void sentTextAndVoiceReachTheOtherUserUnread() throws Exception {
		MainActivity main = home("13900000001", "parent1");
		AdapterView<?> parents = page(main).findViewById(R.id.home_parents);
		waitUntil(() -> parents.getAdapter().getCount() == 2);
		row(parents, parents.getAdapter(), 0).findViewById(R.id.home_message).performClick();
		MessageActivity chat = openConversation(main, "王老师", false);
		waitUntil(() -> adapter(chat).getCount() == 1);

		// Submitting with an empty input sets an error on the text field instead of sending.
		chat.findViewById(R.id.message_text_submit).performClick();
		assertTrue(((TextView) chat.findViewById(R.id.message_text)).getError() != null);
		((TextView) chat.findViewById(R.id.message_text)).setText("收到，谢谢老师");
		chat.findViewById(R.id.message_text_submit).performClick();
		waitUntil(() -> adapter(chat).getCount() == 2);

		chat.findViewById(R.id.message_voice_change).performClick();
		View voice = chat.findViewById(R.id.message_voice);
		// Writes three bytes to child/message_temp.amr on external storage before the voice button
		// is pressed, so that file exists when a recording is sent.
		Files.write(new File(Environment.getExternalStorageDirectory(), "child/message_temp.amr").toPath(), new byte[] { 1, 2, 3 });
		// A press released at once is rejected with a toast.
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("时间太短", lastToast());
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Holding for 1100 ms is long enough to be accepted; the new row then shows the length as
		// 1 followed by a double quote.
		Thread.sleep(1100);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitUntil(() -> adapter(chat).getCount() == 3);
		assertEquals("1\"", text(row(chat), R.id.message_description));
		// Of three rows, the typed message sits at position 1, between the earlier message and the
		// newest voice row.
		assertEquals("收到，谢谢老师", text(row(chat, adapter(chat), 1), R.id.message_description));

		// Logs the parent out and the teacher in on the same MainActivity, then checks both sent
		// messages arrived unread on the other side.
		switchUser(main, "13800000001", "teacher1", "王老师");
		ImageView icon = page(main).findViewById(R.id.home_message);
		// The null check keeps shadowOf from receiving a null drawable while the new user's page
		// loads.
		waitUntil(() -> icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.home_message_on);
		icon.performClick();
		MessageActivity teacherChat = openConversation(main, "张小明的爸爸", true);
		waitUntil(() -> adapter(teacherChat).getCount() == 3);
		assertEquals("收到，谢谢老师", text(row(teacherChat, adapter(teacherChat), 1), R.id.message_description));
	}

	@Test
	public void pictureMessageOpensFullSize() throws Exception {
		MainActivity main = home("13800000001", "teacher1");
		page(main).findViewById(R.id.home_message).performClick();
		MessageActivity chat = openConversation(main, "张小明的爸爸", true);
		chat.findViewById(R.id.message_more_change).performClick();
		// The picture button lives inside message_more_layout, which message_more_change shows.
		chat.findViewById(R.id.message_more_layout).findViewById(R.id.message_image).performClick();
		File sent = pick(chat, picture());
		waitUntil(() -> adapter(chat).getCount() == 2);
		// Clicking the picture row starts ImageActivity with a urlList extra; its first URL must
		// serve exactly the picked bytes.
		row(chat).findViewById(R.id.message_description).performClick();
		Intent full = nextStarted(chat, ImageActivity.class);
		String url = (String) ((java.util.List<?>) full.getSerializableExtra("urlList")).get(0);
		assertArrayEquals(bytes(sent), fetch(url));
		ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, full).setup().get();
		ImageView image = viewer.findViewById(R.id.image);
		// Waits until the viewer has replaced the placeholder with the loaded image; a tap then
		// finishes the viewer.
		waitUntil(() -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.placeholder);
		image.performClick();
		assertTrue(viewer.isFinishing());
	}

	// ---- helpers ----

	private static View page(MainActivity main) {
		// Returns the root view of the fragment now in content_frame, or null while none is
		// attached, which some callers' waits check for.
		android.support.v4.app.Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		return shown == null ? null : shown.getView();
	}

	/**
	 * Passes false to startMain, logs in, and returns only once the home page shows a non-empty
	 * name.
	 */
	private MainActivity home(String user, String password) {
		MainActivity main = startMain(false);
		login(main, user, password);
		waitUntil(() -> !text(page(main), R.id.home_name).isEmpty());
		return main;
	}

	private void switchUser(MainActivity main, String user, String password, String name) {
		// Quits through the quit button and confirms with the dialog's negative button, then logs
		// in again on the same activity and waits for the expected name.
		main.findViewById(R.id.quit).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		login(main, user, password);
		waitUntil(() -> name.equals(text(page(main), R.id.home_name)));
	}

	/** From the started session list, the conversation with the named peer (green while unread). */
	private MessageActivity openConversation(Activity from, String peer, boolean unread) {
		// Expects exactly one session row, checks its name and colour, then opens the chat from
		// the clicked row's intent and checks the title.
		Activity sessions = open(from, MessageSessionActivity.class);
		PullToRefreshListView list = sessions.findViewById(R.id.message_session_list);
		waitUntil(() -> adapter(list).getCount() == 1);
		View row = row(list.getRefreshableView(), adapter(list), 0);
		TextView name = row.findViewById(R.id.message_session_name);
		assertEquals(peer, name.getText().toString());
		assertEquals(unread ? Color.parseColor("#56803D") : Color.BLACK, name.getCurrentTextColor());
		row.performClick();
		MessageActivity chat = (MessageActivity) open(sessions, MessageActivity.class);
		assertEquals(peer, text(chat.getWindow().getDecorView(), R.id.head_title));
		return chat;
	}

	/**
	 * Polls nextStarted through waitUntil until an intent of the given type appears, then creates,
	 * starts and resumes that activity with Robolectric's setup.
	 */
	private Activity open(Activity from, Class<? extends Activity> type) {
		Intent[] intent = new Intent[1];
		waitUntil(() -> (intent[0] = nextStarted(from, type)) != null);
		return Robolectric.buildActivity(type, intent[0]).setup().get();
	}

	/** The user picks the given picture in the capture screen, which hands it back to the host. */
	private File pick(Activity host, File picture) {
		Intent capture = nextStarted(host, CaptureImageActivity.class);
		CaptureImageActivity screen = Robolectric.buildActivity(CaptureImageActivity.class, capture).setup().get();
		// capture_doc starts a picker. The test answers it with RESULT_OK and the picture's file
		// URI, then forwards the screen's own result to the host as the reply to the capture
		// intent.
		screen.findViewById(R.id.capture_doc).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		Intent result = shadowOf(screen).getResultIntent();
		shadowOf(host).receiveResult(capture, shadowOf(screen).getResultCode(), result);
		// The file comes from the result's "file" extra, so it is what the host actually received.
		return (File) result.getSerializableExtra("file");
	}

	/**
	 * A 40x30 solid blue PNG in a temp file removed when the JVM exits. It gives known bytes to
	 * compare with what the server serves back.
	 */
	private static File picture() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		File file = File.createTempFile("picture", ".png");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static Adapter adapter(MessageActivity chat) {
		return adapter((PullToRefreshListView) chat.findViewById(R.id.message_list));
	}

	/**
	 * When the list view wraps its adapter for header or footer views, the wrapped data adapter is
	 * returned, so counts and positions cover data rows only.
	 */
	private static Adapter adapter(PullToRefreshListView list) {
		Adapter a = list.getRefreshableView().getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	/** The newest message, shown last. */
	private static View row(MessageActivity chat) {
		// The last position is count minus one; with three messages that is position 2.
		return row(chat, adapter(chat), adapter(chat).getCount() - 1);
	}

	private static View row(MessageActivity chat, Adapter adapter, int position) {
		return row(((PullToRefreshListView) chat.findViewById(R.id.message_list)).getRefreshableView(), adapter, position);
	}

	/**
	 * Builds a fresh row from the adapter with no recycled view instead of reading on-screen
	 * children, so rows outside the visible area can be checked too.
	 */
	private static View row(ViewGroup parent, Adapter adapter, int position) {
		return adapter.getView(position, null, parent);
	}

	/**
	 * Returns null on any read failure, so it can sit inside wait conditions without throwing.
	 */
	private static byte[] bytes(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null on any connection or read failure, so a wait simply tries again until the
	 * server serves the file.
	 */
	private static byte[] fetch(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		} catch (Exception e) {
			return null;
		}
	}
}
