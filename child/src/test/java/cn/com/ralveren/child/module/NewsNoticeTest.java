/*
 * Exercises the news and notice modules under Robolectric: tests log in, open a module from the
 * side menu and drive its pull-to-refresh list, its detail screens and notice posting. open finds
 * the module's fragment through MainActivity.school's module list, list and ptr dig the adapter
 * out of that fragment's view, and pull calls the refresh listener the library holds, as a user's
 * pull would. Gallery serves as the device's MediaStore so the picture picker and camera run on
 * files in a DCIM folder. Screens the app starts are built from their intents with start, and
 * picker results go back with returnResult.
 */
package cn.com.ralveren.child.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.SchoolTestBase;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.module.news.NewsDetailActivity;
import cn.com.ralveren.child.module.news.NewsFragment;
import cn.com.ralveren.child.module.notice.NoticeAddActivity;
import cn.com.ralveren.child.module.notice.NoticeDetailActivity;
import cn.com.ralveren.child.module.notice.NoticeFragment;
import cn.com.ralveren.child.school.CsshangdongSchool;
import cn.com.ralveren.child.school.SchoolModule;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class NewsNoticeTest extends SchoolTestBase {

	@Test
	public void newsListsPageReloadAndOpenAnItem() throws Exception {
		MainActivity main = loggedIn("13900000001", "parent1");
		NewsFragment news0 = open(main, R.string.news0);
		ListAdapter list = list(news0);
		waitUntil(() -> list.getCount() == 10);
		pull(news0, false);
		waitUntil(() -> list.getCount() == 12);
		pull(news0, true);
		waitUntil(() -> list.getCount() == 10);
		View first = list.getView(0, null, null);
		assertEquals("校园新闻第12期", text(first, R.id.overview_content));
		first.performClick();
		Activity detail = start(main, NewsDetailActivity.class);
		waitUntil(() -> "校园新闻第12期".equals(text(detail, R.id.news_title)));
		ShadowWebView.LoadDataWithBaseURL html = shadowOf((WebView) detail.findViewById(R.id.news_content)).getLastLoadDataWithBaseURL();
		assertEquals("<p>第12期校园新闻正文。</p>", html.data);
		assertEquals(MainActivity.URL, html.baseUrl);

		// Each other news tab shows its own title field on row 0.
		assertEquals("读书节开幕", firstTitle(open(main, R.string.news1), R.id.news1_title));
		assertEquals("数学教研活动", firstTitle(open(main, R.string.news2), R.id.teach_title));
		assertEquals("李校长", firstTitle(open(main, R.string.news3), R.id.teacher_title));

		// A fresh main screen with another school shows the same teacher page under a different
		// menu entry.
		MainActivity.school = new CsshangdongSchool();
		assertEquals("李校长", firstTitle(open(startMain(false), R.string.news3_course), R.id.teacher_title));
	}

	@Test
	public void noticeIsReadItsVoicePlayedAndDeletedByAnAdmin() throws Exception {
		MainActivity main = loggedIn("13800000002", "admin2");
		NoticeFragment notices = open(main, R.string.notice);
		ListAdapter list = list(notices);
		waitUntil(() -> list.getCount() == 2);
		View row = list.getView(1, null, null);
		assertEquals("王老师", text(row, R.id.notice_title));
		row.performClick();
		Activity detail = start(main, NoticeDetailActivity.class);
		waitUntil(() -> "本周五下午开家长会，请家长准时参加。".equals(text(detail, R.id.notice_content)));

		MediaPlayer[] player = new MediaPlayer[1];
		// The shadow player takes its duration from this info, 3000 ms, shown as 3 seconds (3000 /
		// 1000); the create listener captures the player the screen makes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
		detail.findViewById(R.id.notice_voice).performClick();
		waitUntil(() -> player[0] != null && player[0].isPlaying());
		assertEquals("停止(3\")", text(detail, R.id.notice_voice_text));
		// The played clip is cached under external storage and must match the stub server's file
		// byte for byte.
		File cached = new File(Environment.getExternalStorageDirectory(), "child/1/notice/901.amr");
		try (InputStream seed = getClass().getResourceAsStream("/stub/school/files/1/notice/901/voice.amr")) {
			assertArrayEquals(seed.readAllBytes(), Files.readAllBytes(cached.toPath()));
		}

		assertEquals(View.VISIBLE, detail.findViewById(R.id.notice_delete).getVisibility());
		detail.findViewById(R.id.notice_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "删除成功".equals(lastToast()));
		assertTrue(detail.isFinishing());
		// After the delete, a reload shows 1 notice.
		pull(notices, true);
		waitUntil(() -> list.getCount() == 1);
		assertEquals("国庆节放假七天，十月八日上课。", text(list.getView(0, null, null), R.id.notice_content));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void noticeIsPostedWithPicturesAndVoiceAndShowsInTheList() throws Exception {
		MainActivity main = loggedIn("13800000002", "admin2");
		NoticeFragment notices = open(main, R.string.notice);
		ListAdapter list = list(notices);
		waitUntil(() -> list.getCount() == 2);
		notices.getView().findViewById(R.id.notice_add).performClick();
		NoticeAddActivity add = (NoticeAddActivity) start(main, NoticeAddActivity.class);
		View submit = add.findViewById(R.id.notice_add_submit);
		// An empty submit sets the required-field error on the description.
		submit.performClick();
		assertEquals(add.getString(R.string.error_field_required), ((TextView) add.findViewById(R.id.notice_add_description)).getError());
		((TextView) add.findViewById(R.id.notice_add_description)).setText("下周一举行升旗仪式");
		CheckBox parents = (CheckBox) add.findViewById(R.id.notice_add_push_to_parents);
		// With no push target ticked the submit is refused with a toast.
		parents.setChecked(false);
		submit.performClick();
		assertEquals("请至少选择一个推送对象", lastToast());
		parents.setChecked(true);

		// Registers Gallery under the MediaStore authority so the picker's queries reach it.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		picture(new File(Gallery.folder(), "1.jpg"));
		picture(new File(Gallery.folder(), "2.jpg"));
		add.findViewById(R.id.notice_add_pic_add).performClick();
		CaptureImageActivity capture = (CaptureImageActivity) start(add, CaptureImageActivity.class);
		GridView folder = (GridView) capture.findViewById(R.id.capture_doc_grid);
		// The two pictures are picked from the grid, and OK finishes the picker with them.
		folder.getAdapter().getView(0, null, folder).findViewById(R.id.capture_pic).performClick();
		folder.getAdapter().getView(1, null, folder).findViewById(R.id.capture_pic).performClick();
		capture.findViewById(R.id.capture_ok).performClick();
		returnResult(capture, add);

		add.findViewById(R.id.notice_add_pic_add).performClick();
		capture = (CaptureImageActivity) start(add, CaptureImageActivity.class);
		// The second picker is told 7 may still be picked, after 2 are already chosen.
		assertEquals(7, capture.getIntent().getIntExtra("num", 0));
		capture.findViewById(R.id.capture_cam).performClick();
		Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
		Uri taken = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes nothing here, so the picture is made by hand under the id
		// Gallery.insert put in the output Uri: with 1.jpg and 2.jpg present that id is 3, so
		// 3.jpg.
		picture(new File(Gallery.folder(), ContentUris.parseId(taken) + ".jpg"));
		shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);
		returnResult(capture, add);

		View voice = add.findViewById(R.id.notice_add_voice);
		// Holding the voice button records; the clip file is written by hand while it is held.
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The host's MediaRecorder writes nothing: the clip the microphone would give.
		Files.write(new File(Environment.getExternalStorageDirectory(), "child/child_temp.amr").toPath(), "#!AMR\n voice".getBytes());
		// Held just over a second, so the recording counts as 1 second.
		Thread.sleep(1100);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("播放(1\")", text(add, R.id.notice_add_voice_display));
		assertEquals(3, ((GridView) add.findViewById(R.id.notice_add_pic_grid)).getAdapter().getCount());
		// pictures and a voice clip without any text are a notice too: only the push check is left
		TextView description = (TextView) add.findViewById(R.id.notice_add_description);
		description.setText("");
		parents.setChecked(false);
		// The same toast was shown earlier, so toasts are cleared to make sure this submit raises
		// it again.
		ShadowToast.reset();
		submit.performClick();
		assertEquals("请至少选择一个推送对象", lastToast());
		description.setText("下周一举行升旗仪式");
		parents.setChecked(true);

		// After a successful save and a reload there are 3 notices, the new one first, with the 3
		// pictures in its grid.
		submit.performClick();
		waitUntil(() -> "保存成功".equals(lastToast()));
		pull(notices, true);
		waitUntil(() -> list.getCount() == 3);
		View row = list.getView(0, null, null);
		assertEquals("下周一举行升旗仪式", text(row, R.id.notice_content));
		GridView pictures = (GridView) row.findViewById(R.id.notice_pic_grid);
		assertEquals(3, pictures.getAdapter().getCount());
		pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.weibo_pic).performClick();
		// The viewer gets the uploaded pictures' URLs; each decodes to the 40-pixel width
		// picture() drew, so real images reached the server.
		List<String> urls = (List<String>) nextStarted(main, ImageActivity.class).getSerializableExtra("urlList");
		for (String url : urls) {
			assertEquals(40, ImageIO.read(new URL(url)).getWidth());
		}
		row.performClick();
		Activity detail = start(main, NoticeDetailActivity.class);
		waitUntil(() -> "播放(1\")".equals(text(detail, R.id.notice_voice_text)));
	}

	@Test
	public void aPlainTeacherMayNotPostAndDeletesOnlyOwnNotices() {
		MainActivity main = loggedIn("13800000001", "teacher1");
		NoticeFragment notices = open(main, R.string.notice);
		ListAdapter list = list(notices);
		waitUntil(() -> list.getCount() == 2);
		assertEquals(View.GONE, notices.getView().findViewById(R.id.notice_add).getVisibility());
		for (int i = 0; i < 2; i++) {
			list.getView(i, null, null).performClick();
			Activity detail = start(main, NoticeDetailActivity.class);
			waitUntil(() -> text(detail, R.id.notice_title).length() > 0);
			boolean own = "王老师".equals(text(detail, R.id.notice_title));
			assertEquals(own ? View.VISIBLE : View.GONE, detail.findViewById(R.id.notice_delete).getVisibility());
		}
	}

	/** The device's picture store (MediaStore) as the host lacks one: the pictures in one folder. */
	public static class Gallery extends ContentProvider {
		/**
		 * DCIM under external storage; made on each call, so query and insert always find the
		 * folder.
		 */
		static File folder() {
			File folder = new File(Environment.getExternalStorageDirectory(), "DCIM");
			folder.mkdirs();
			return folder;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			for (File f : folder().listFiles()) {
				if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) || f.getName().equals(uri.getLastPathSegment() + ".jpg")) {
					cursor.addRow(new Object[] { f.getPath() });
				}
			}
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The new id is one more than the files present, for example 3 beside 1.jpg and 2.jpg.
			// No file is written, so the caller must create one with that name.
			return ContentUris.withAppendedId(uri, folder().list().length + 1);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			// Every entry is reported as JPEG, the format picture() writes.
			return "image/jpeg";
		}
	}

	/**
	 * Writes a 40 by 30 picture of one solid colour as a JPEG at quality 90.
	 */
	private static void picture(File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/**
	 * The finished picker's result code and data go to the caller, with the picker's own intent
	 * standing as the request.
	 */
	private static void returnResult(Activity capture, Activity caller) {
		assertTrue(capture.isFinishing());
		shadowOf(caller).receiveResult(capture.getIntent(), shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	/**
	 * Starts the main screen and logs in, returning only once the session holds an id.
	 */
	private MainActivity loggedIn(String username, String password) {
		MainActivity main = startMain(false);
		login(main, username, password);
		waitUntil(() -> Session.getInstance().getId() != null);
		return main;
	}

	/** Taps the module's button in the side menu and waits for its page. */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T open(MainActivity main, int menuId) {
		main.findViewById(menuId).performClick();
		// The clicked menu id is matched against each module's text id to find the fragment that
		// was shown.
		for (SchoolModule module : MainActivity.school.getModule0List()) {
			if (module.getText() == menuId) {
				Fragment page = module.getFragment();
				// Waits until the fragment's view exists, since callers look inside it.
				waitUntil(() -> page.getView() != null);
				return (T) page;
			}
		}
		throw new AssertionError("no such module");
	}

	/**
	 * Waits for at least one row and reads titleId from row 0.
	 */
	private static String firstTitle(Fragment page, int titleId) throws Exception {
		ListAdapter list = list(page);
		waitUntil(() -> list.getCount() > 0);
		return text(list.getView(0, null, null), titleId);
	}

	/**
	 * Searches the whole window, dialogs excepted, from the decor view.
	 */
	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The adapter of the page's pull-to-refresh list or grid. */
	private static ListAdapter list(Fragment page) {
		ListAdapter adapter = (ListAdapter) ((AbsListView) ptr(page).getRefreshableView()).getAdapter();
		// Header and footer adapters are wrappers; the wrapped adapter counts data rows only.
		return adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static PullToRefreshBase<?> ptr(Fragment page) {
		View view = page.getView();
		// Follows the last child at each level until the pull-to-refresh view is reached.
		while (!(view instanceof PullToRefreshBase)) {
			view = ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1);
		}
		return (PullToRefreshBase<?>) view;
	}

	private static Activity start(Activity from, Class<? extends Activity> type) {
		Intent[] intent = new Intent[1];
		// Waits for the intent, since the app may start the screen after the click returns.
		waitUntil(() -> (intent[0] = nextStarted(from, type)) != null);
		return Robolectric.buildActivity(type, intent[0]).setup().get();
	}

	/** What the user's pull on the page's list does: down reloads, up asks for the next page. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void pull(Fragment page, boolean down) throws Exception {
		PullToRefreshBase list = ptr(page);
		// The library keeps the two-way listener in a private field; reading it lets the test run
		// the fragment's handlers without a touch gesture.
		Field field = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		field.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2 listener = (PullToRefreshBase.OnRefreshListener2) field.get(list);
		if (down) {
			listener.onPullDownToRefresh(list);
		} else {
			listener.onPullUpToRefresh(list);
		}
	}
}
