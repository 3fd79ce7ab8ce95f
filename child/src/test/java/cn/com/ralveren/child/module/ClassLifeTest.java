/*
 * Tests the timetable, electives, cook, star students, class files and attendance, each reached
 * from the side menu after logging in. open logs in and clicks a menu entry. rows polls a list
 * until its adapter holds the expected number of rows, unwrapping pull-to-refresh views and header
 * adapters on the way. build opens whichever activity the app started, and html, confirm and
 * nextWithAction read web view data, accept dialogs and find started intents. The star tests first
 * rebuild the app for another school through buildFor, because only that school's menu has the
 * star module.
 */
package cn.com.ralveren.child.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.SchoolTestBase;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.module.cook.CookDetailActivity;
import cn.com.ralveren.child.module.course.CourseDetailActivity;
import cn.com.ralveren.child.module.elective.ElectiveChooseActivity;
import cn.com.ralveren.child.module.security.SecurityRecordActivity;
import cn.com.ralveren.child.module.star.StarAddActivity;
import cn.com.ralveren.child.module.star.StarDetailActivity;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.polites.android.GestureImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Timetable, electives, cook, star students, class files and attendance, each run from the side menu. */
public class ClassLifeTest extends SchoolTestBase {

	/**
	 * Login names of the seeded teacher and parent, used with the passwords teacher1 and parent1.
	 */
	private static final String TEACHER = "13800000001", PARENT = "13900000001";

	private MainActivity open(String user, String password, int module) {
		MainActivity main = startMain(false);
		login(main, user, password);
		waitUntil(() -> Session.getInstance().getId() != null);
		// Passing 0 as the module leaves the screen as it is after login.
		if (module != 0) {
			main.menu.findViewById(module).performClick();
		}
		return main;
	}

	/** The adapter of a (pull-to-refresh) list once it holds count rows. */
	private static BaseAdapter rows(Activity activity, int listId, int count) {
		// A one-slot array lets the lambda hand the adapter back. The view is looked up again on
		// each poll because the list may not exist yet.
		BaseAdapter[] adapter = new BaseAdapter[1];
		waitUntil(() -> {
			View list = activity.findViewById(listId);
			if (list instanceof PullToRefreshBase) {
				// The pull-to-refresh widget wraps the real list, and only the wrapped AbsListView
				// has the adapter.
				list = ((PullToRefreshBase<?>) list).getRefreshableView();
			}
			ListAdapter a = list == null ? null : ((AbsListView) list).getAdapter();
			// A list with header views wraps its adapter in a HeaderViewListAdapter, whose count
			// includes the headers. Unwrapping it lets the count match the data rows.
			adapter[0] = (BaseAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
			return adapter[0] != null && adapter[0].getCount() == count;
		});
		return adapter[0];
	}

	private static <T extends Activity> T build(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, nextStarted(from, type)).setup().get();
	}

	private static View content(Activity activity) {
		return activity.findViewById(android.R.id.content);
	}

	private static String html(Activity activity, int webViewId) {
		// Gives the data of the web view's last loadDataWithBaseURL call. Callers wait for that
		// call first, because before it there is nothing to read.
		return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Drains started intents until one has the given action, and returns null when none does. The
	 * skipped intents are consumed.
	 */
	private static Intent nextWithAction(Activity activity, String action) {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null && !action.equals(intent.getAction())) {
		}
		return intent;
	}

	@Test
	public void timetableShowsTheClassPictureAndSwitchesToTheSingleWeek() {
		MainActivity main = open(PARENT, "parent1", R.string.course);
		LinearLayout[] layout = new LinearLayout[1];
		// The timetable area holds a single child, a gesture image whose drawable must be loaded.
		waitUntil(() -> (layout[0] = (LinearLayout) main.findViewById(R.id.layout)) != null && layout[0].getChildCount() == 1);
		View normal = layout[0].getChildAt(0);
		assertTrue(((GestureImageView) normal).getDrawable() != null);
		main.findViewById(R.id.course_curriculum).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 1 of the chooser is the single-week timetable. Picking it replaces the single child
		// with a new view, which the next wait detects by identity.
		assertEquals("单周课表", chooser.getListView().getAdapter().getItem(1));
		shadowOf(chooser.getListView()).performItemClick(1);
		waitUntil(() -> layout[0].getChildCount() == 1 && layout[0].getChildAt(0) != normal);
	}

	private MainActivity electiveTab(String user, String password) {
		MainActivity main = open(user, password, R.string.course);
		// The elective tab exists only once the course module's screen is built, so the test waits
		// for it before clicking.
		waitUntil(() -> main.findViewById(R.id.elective_layout) != null);
		main.findViewById(R.id.elective_layout).performClick();
		return main;
	}

	@Test
	public void myElectivesListTheChosenCourses() {
		MainActivity main = electiveTab(PARENT, "parent1");
		View row = rows(main, R.id.elective_list, 1).getView(0, null, null);
		assertEquals("围棋", text(row, R.id.courseName));
		assertEquals("王老师", text(row, R.id.courseTeacher));
	}

	private ElectiveChooseActivity choose(MainActivity main, int count) {
		main.findViewById(R.id.course_elective).performClick();
		ElectiveChooseActivity choose = build(main, ElectiveChooseActivity.class);
		rows(choose, R.id.elective_list, count);
		return choose;
	}

	@Test
	@Config(qualifiers = "h90dp") // the list has no room on screen: a chosen course is not shown until scrolled to
	public void choosingInsideTheWindowSavesTheTickedCourses() {
		// The h90dp qualifier makes the choose list too short to show every row, so some rows are
		// bound only when fetched here.
		MainActivity main = electiveTab(PARENT, "parent1");
		assertEquals(View.VISIBLE, main.findViewById(R.id.course_elective).getVisibility());
		// The choose screen lists 3 courses. Row 0 is the one already chosen, and row 1 shows 0
		// taken of 2 places.
		ElectiveChooseActivity choose = choose(main, 3);
		BaseAdapter courses = rows(choose, R.id.elective_list, 3);
		// the course already chosen (row 0) is never shown, and stays in the choice
		View chorus = courses.getView(1, null, null);
		assertEquals(" 0 / 2", text(chorus, R.id.electiveDetailCurrentPerson));
		chorus.findViewById(R.id.electiveDetailCheck).performClick();
		choose.findViewById(R.id.electiveEnsure).performClick();
		waitUntil(() -> "选课成功".equals(lastToast()));
		assertTrue(choose.isFinishing());
		((RefreshableFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment)).refresh();
		// After saving, the refreshed elective list holds 2 courses: the one chosen before and the
		// newly ticked one at row 1.
		assertEquals("合唱", text(rows(main, R.id.elective_list, 2).getView(1, null, null), R.id.courseName));
	}

	@Test
	public void anUntickedChosenCourseStaysUntickedWhenItsRowIsShownAgain() {
		MainActivity main = electiveTab(PARENT, "parent1");
		ElectiveChooseActivity choose = choose(main, 3);
		BaseAdapter courses = rows(choose, R.id.elective_list, 3);
		View go = courses.getView(0, null, null);
		// Row 0 starts ticked because it is already chosen, so this tap unticks it.
		go.findViewById(R.id.electiveDetailCheck).performClick();
		// scrolled off screen and back: the same row view is bound to the course again
		assertFalse(((CheckBox) courses.getView(0, go, null).findViewById(R.id.electiveDetailCheck)).isChecked());
		choose.findViewById(R.id.electiveEnsure).performClick();
		waitUntil(() -> "选课成功".equals(lastToast()));
		((RefreshableFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_fragment)).refresh();
		// With its only course unticked, the saved choice is empty, so the list waits for 0 rows.
		rows(main, R.id.elective_list, 0);
	}

	@Test
	public void outsideTheWindowTheChooseButtonIsHiddenAndAnOpenScreenIsRefused() {
		// For this parent the choosing window is closed, so the choose button becomes INVISIBLE.
		MainActivity main = electiveTab("13900000004", "parent4");
		waitUntil(() -> main.findViewById(R.id.course_elective).getVisibility() == View.INVISIBLE);
		// a choose screen still open from before the window closed
		ElectiveChooseActivity choose = Robolectric.buildActivity(ElectiveChooseActivity.class).setup().get();
		rows(choose, R.id.elective_list, 1).getView(0, null, null).findViewById(R.id.electiveDetailCheck).performClick();
		choose.findViewById(R.id.electiveEnsure).performClick();
		waitUntil(() -> "选课失败，请刷新检查选课是否已满".equals(lastToast()));
		assertFalse(choose.isFinishing());
	}

	@Test
	public void anElectivesNameOpensItsDescription() {
		ElectiveChooseActivity choose = choose(electiveTab(PARENT, "parent1"), 3);
		rows(choose, R.id.elective_list, 3).getView(0, null, null).findViewById(R.id.electiveDetailName).performClick();
		CourseDetailActivity detail = build(choose, CourseDetailActivity.class);
		// The description is loaded into a web view, so the wait is for its first
		// loadDataWithBaseURL call.
		waitUntil(() -> shadowOf((WebView) detail.findViewById(R.id.courseDetail)).getLastLoadDataWithBaseURL() != null);
		assertTrue(html(detail, R.id.courseDetail).contains("围棋入门"));
	}

	@Test
	public void cookListOpensAMenu() {
		MainActivity main = open(PARENT, "parent1", R.string.cook);
		// The cook list has 2 menus, with the newest at row 0.
		View newest = rows(main, R.id.menu_list, 2).getView(0, null, null);
		assertEquals("9月8日至9月12日食谱", text(newest, R.id.cook_name));
		newest.performClick();
		CookDetailActivity detail = build(main, CookDetailActivity.class);
		waitUntil(() -> "9月8日至9月12日食谱".equals(text(content(detail), R.id.cook_title)));
		assertTrue(html(detail, R.id.cook_description).contains("红烧鸡块"));
	}

	private static final String STAR_TEACHER = "13700000001", STAR_PARENT = "13700000002";

	/** Star students are in the cdxinjinwenjing school's side menu (DemoSchool has none): its app, opened there. */
	private MainActivity stars(String user, String password) {
		// buildFor rewrites the school meta-data and reruns the application's onCreate. startMain
		// then builds a new instance of that school's class.
		buildFor("cdxinjinwenjing");
		return open(user, password, R.string.star);
	}

	private static void pullDown(MainActivity main) {
		((RefreshableFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame)).refresh();
	}

	@Test
	public void starOpensItsDetail() {
		MainActivity main = stars(STAR_PARENT, "parent6");
		rows(main, R.id.star_list, 2).getView(0, null, null).performClick();
		// A parent gets no add button on the star list and no delete button on a star's detail.
		assertEquals(View.GONE, main.findViewById(R.id.star_add).getVisibility());
		StarDetailActivity detail = build(main, StarDetailActivity.class);
		waitUntil(() -> "吴小月".equals(text(content(detail), R.id.star_name)));
		assertEquals("周老师", text(content(detail), R.id.star_teacher));
		assertEquals("连续一个月按时完成作业。", text(content(detail), R.id.star_description));
		assertEquals(View.GONE, detail.findViewById(R.id.star_delete).getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void teacherAddsAStarWithAPhoto() throws Exception {
		MainActivity main = stars(STAR_TEACHER, "teacher5");
		rows(main, R.id.star_list, 2);
		main.findViewById(R.id.star_add).performClick();
		StarAddActivity add = build(main, StarAddActivity.class);
		TextView name = (TextView) add.findViewById(R.id.star_add_title);
		add.findViewById(R.id.star_add_submit).performClick();
		// Submitting without a title shows the required-field error before any photo is added.
		assertEquals(add.getString(R.string.error_field_required), String.valueOf(name.getError()));
		name.setText("周小星");
		((TextView) add.findViewById(R.id.star_add_description)).setText("数学竞赛一等奖");
		add.findViewById(R.id.star_add_pic_add).performClick();
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "star.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The star form takes a single photo, delivered in a "file" extra rather than a list.
		shadowOf(add).receiveResult(nextStarted(add, CaptureImageActivity.class), 1, new Intent().putExtra("file", photo));
		add.findViewById(R.id.star_add_submit).performClick();
		waitUntil(() -> "保存成功".equals(lastToast()));
		pullDown(main);
		// After the refresh there are 3 stars, with the new one at row 0.
		rows(main, R.id.star_list, 3).getView(0, null, null).performClick();
		StarDetailActivity detail = build(main, StarDetailActivity.class);
		waitUntil(() -> "数学竞赛一等奖".equals(text(content(detail), R.id.star_description)));
		assertEquals("周老师", text(content(detail), R.id.star_teacher));
	}

	@Test
	public void teacherDeletesAStar() {
		MainActivity main = stars(STAR_TEACHER, "teacher5");
		rows(main, R.id.star_list, 2).getView(1, null, null).performClick();
		StarDetailActivity detail = build(main, StarDetailActivity.class);
		// The delete button appears only once the detail has loaded for a teacher, so the test
		// waits for it before tapping.
		waitUntil(() -> detail.findViewById(R.id.star_delete).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.star_delete).performClick();
		confirm();
		waitUntil(() -> "删除成功".equals(lastToast()));
		assertTrue(detail.isFinishing());
		pullDown(main);
		// Deleting one of the 2 seeded stars leaves 1 row after the refresh.
		rows(main, R.id.star_list, 1);
	}

	@Test
	public void classFileDownloadsThenOpens() throws Exception {
		MainActivity main = open(PARENT, "parent1", R.string.space);
		View row = rows(main, R.id.download_list, 1).getView(0, null, null);
		assertEquals("家长会通知.txt", text(row, R.id.download_name));
		assertEquals("王老师", text(row, R.id.download_teacher));
		// Downloads are saved under external storage in child/1/download, keeping the file's own
		// name.
		File saved = new File(Environment.getExternalStorageDirectory(), "child/1/download/家长会通知.txt");
		View button = row.findViewById(R.id.download_download);
		button.performClick();
		// The check waits until the file exists and the button is enabled again, which ends the
		// download.
		waitUntil(() -> saved.isFile() && button.isEnabled());
		assertTrue(Files.readString(saved.toPath()).startsWith("家长会于9月12日"));
		// A second tap on a file that is already saved opens it with ACTION_VIEW, using the saved
		// file's Uri and a text/plain type.
		button.performClick();
		Intent open = nextWithAction(main, Intent.ACTION_VIEW);
		assertEquals(Uri.fromFile(saved), open.getData());
		assertEquals("text/plain", open.getType());
	}

	@Test
	public void aClassFileThatCannotBeFetchedIsNotMarkedDownloaded() throws Exception {
		MainActivity main = open(PARENT, "parent1", R.string.space);
		View button = rows(main, R.id.download_list, 1).getView(0, null, null).findViewById(R.id.download_download);
		// gone from the server: the answer has no length, and the row can be tried again
		try (Stream<Path> files = Files.walk(dataDir.toPath())) {
			// Removing the file from the server's data folder means the server's answer carries no
			// length.
			files.filter(p -> p.endsWith("家长会通知.txt")).forEach(p -> p.toFile().delete());
		}
		button.performClick();
		waitUntil(() -> "无法获知文件大小".equals(lastToast()) && button.isEnabled());
		// The button keeps its download background, so the row is not marked as downloaded and can
		// be tried again.
		assertEquals(R.drawable.download, shadowOf(button.getBackground()).getCreatedFromResId());
	}

	@Test
	public void teacherUploadsAPickedFile() throws Exception {
		MainActivity main = open(TEACHER, "teacher1", R.string.space);
		rows(main, R.id.download_list, 1);
		main.findViewById(R.id.download_add).performClick();
		// The name holds a space and non-ASCII characters, and the new row must show it unchanged.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "作业 单.txt");
		Files.writeString(picked.toPath(), "第一周作业：背诵《春晓》。");
		// The add button starts a chooser, and the picked file comes back as the result's data
		// Uri.
		shadowOf(main).receiveResult(nextWithAction(main, Intent.ACTION_CHOOSER), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		View row = rows(main, R.id.download_list, 2).getView(0, null, null);
		assertEquals("作业 单.txt", text(row, R.id.download_name));
		// The size is shown in K with at most two decimals. The 13 characters take 39 bytes in
		// UTF-8, and 39 / 1024 = 0.038, which shows as "0.04K".
		assertEquals(new java.text.DecimalFormat("#.##").format(picked.length() / 1024.0) + "K", text(row, R.id.download_size));
	}

	@Test
	public void theClassFilesScreenSurvivesARotation() {
		MainActivity main = open(PARENT, "parent1", R.string.space);
		rows(main, R.id.download_list, 1);
		// the class files fragment is restored as the screen is built anew
		assertFalse(mainController.recreate().get().isFinishing());
	}

	/** Long-presses the first class file row as laid out for the list's current rows, and confirms. */
	private static void deleteFirstClassFile(MainActivity main) {
		ListView list = ((PullToRefreshListView) main.findViewById(R.id.download_list)).getRefreshableView();
		View[] row = new View[1];
		// The check waits for layout to finish so the children match the current rows. Child 1
		// counts as the first file row only when it has a download_name view.
		waitUntil(() -> !list.isLayoutRequested() && list.getChildCount() > 1 && (row[0] = list.getChildAt(1)).findViewById(R.id.download_name) != null);
		row[0].performLongClick();
		confirm();
	}

	@Test
	public void teacherDeletesAClassFileByLongPress() {
		MainActivity main = open(TEACHER, "teacher1", R.string.space);
		BaseAdapter files = rows(main, R.id.download_list, 1);
		// With its sessions forgotten, the server refuses the first delete, so the file stays and
		// the delete-failed toast is shown.
		server.forgetSessions(); // the server refuses the ended session, and the file stays
		deleteFirstClassFile(main);
		waitUntil(() -> "删除失败".equals(lastToast()));
		boolean[] reloaded = new boolean[1];
		// The observer is registered on the current adapter and flags when the reload changes its
		// data. The second delete waits for that, so it acts on the reloaded rows.
		files.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				reloaded[0] = true;
			}
		});
		pullDown(main); // renews the session, then reloads the list with rows of its own
		waitUntil(() -> reloaded[0]);
		deleteFirstClassFile(main);
		waitUntil(() -> "删除成功".equals(lastToast()));
		// The successful second delete leaves the list with 0 rows.
		rows(main, R.id.download_list, 0);
	}

	@Test
	public void parentSeesTheChildsWeekWithLateAndEarlyInRed() {
		MainActivity main = open(PARENT, "parent1", R.string.security);
		// The parent's view lists 22 weeks. Week 1 shows arrival and departure times for each day.
		View week = rows(main, R.id.listview_security, 22).getView(0, null, null);
		assertEquals("第1周", text(week, R.id.security_week));
		assertEquals("07:45", text(week, R.id.security_week2_reach));
		assertEquals("16:30", text(week, R.id.security_week2_leave));
		TextView late = (TextView) week.findViewById(R.id.security_week3_reach);
		assertEquals("08:10", late.getText().toString());
		// A late arrival and an early departure are drawn in red, and on-time times stay black.
		assertEquals(Color.RED, late.getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) week.findViewById(R.id.security_week3_leave)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) week.findViewById(R.id.security_week2_reach)).getCurrentTextColor());
	}

	@Test
	public void teacherSeesTheClassLateAndEarlySummary() {
		MainActivity main = open(TEACHER, "teacher1", R.string.security);
		BaseAdapter students = rows(main, R.id.listview_security, 2);
		// The teacher's list has one row per student. The first row has both a late arrival and an
		// early departure, the second only a late arrival.
		View most = students.getView(0, null, null);
		assertEquals("张小明", text(most, R.id.security_student));
		assertEquals("迟到1次，早退1次", text(most, R.id.security_summary));
		assertEquals("迟到1次", text(students.getView(1, null, null), R.id.security_summary));
	}

	@Test
	public void gateLogListsTheChildsPassages() {
		MainActivity main = open(PARENT, "parent1", R.string.security);
		rows(main, R.id.listview_security, 22);
		// Tapping the summary opens the gate log, which lists 4 passages with the latest first.
		main.findViewById(R.id.security_summary).performClick();
		SecurityRecordActivity log = build(main, SecurityRecordActivity.class);
		View latest = rows(log, R.id.list_security_record, 4).getView(0, null, null);
		assertEquals("09月03日 15:20", text(latest, R.id.deviceTime));
		assertEquals("东门", text(latest, R.id.device));
		assertEquals("离开", text(latest, R.id.reach));
	}
}
