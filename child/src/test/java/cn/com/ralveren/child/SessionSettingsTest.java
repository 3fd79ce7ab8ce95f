package cn.com.ralveren.child;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralveren.child.module.AgreementActivity;
import cn.com.ralveren.child.module.CopyrightActivity;
import cn.com.ralveren.child.module.InstallActivity;
import cn.com.ralveren.child.module.PasswordActivity;
import cn.com.ralveren.child.module.UsernameActivity;
import cn.com.ralveren.child.module.news.News3Fragment;
import cn.com.ralveren.child.module.news.NewsDetailActivity;
import cn.com.ralveren.child.module.weibo.WeiboFragment;
import cn.com.ralveren.child.util.HttpUtils;
import cn.jpush.android.api.JPushInterface;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.school.Release;

/**
 * Runs session and settings flows end to end against the local school server. Each test starts
 * MainActivity with the guide marked as seen and logs in with a seeded account or as a guest. It
 * then clicks through the side menu, alert dialogs and the More page. Results are checked through
 * toasts, menu texts, saved preferences, push tags and direct requests to the server. The private
 * helpers open a menu entry and wait until its fragment has a view, build the activity the app
 * last started of a given class, and return the newest dialog.
 */
public class SessionSettingsTest extends SchoolTestBase {

	/** Lets the app's queued requests end before the stand-in stops: a request cut off by the stop can hang the shared executor. */
	private MainActivity loggedIn(String username, String password) {
		// login only taps the button. Waiting for a nonzero authed id makes sure the login
		// response has been handled before the test goes on.
		MainActivity main = startMain(false);
		login(main, username, password);
		waitUntil(() -> Session.getInstance().getAuthedId() != 0);
		return main;
	}

	private static View open(MainActivity main, int menuId) {
		// Side-menu buttons use the module's text resource as their view id, as with
		// R.string.news3. menuId is therefore either such a string id or a plain view id such as
		// R.id.more.
		main.menu.findViewById(menuId).performClick();
		// The fragment is swapped on click, but its view may still be missing, so the test waits
		// for it before returning.
		waitUntil(() -> main.currentFragment.getView() != null);
		return main.currentFragment.getView();
	}

	private static <T extends Activity> T started(Activity from, Class<T> type) {
		// Builds and sets up the activity from the matching started intent, skipping any other
		// activities started before it.
		return Robolectric.buildActivity(type, nextStarted(from, type)).setup().get();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void guestMayOpenOnlyTheFirstModuleList() {
		MainActivity main = startMain(false);
		Intent[] intent = new Intent[1];
		waitUntil(() -> (intent[0] = nextStarted(main, LoginActivity.class)) != null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent[0]).setup().get();
		// The guest button ends login without credentials; the test waits until LoginActivity
		// finishes itself.
		login.findViewById(R.id.login_button_anonymous).performClick();
		waitUntil(login::isFinishing);
		assertTrue(Session.getInstance().isAnonymous());
		assertEquals("游客", text(main.menu, R.id.name));
		open(main, R.string.news3);
		assertTrue(main.currentFragment instanceof News3Fragment);
		// A guest may open only the first list module. Tapping the feed shows the refusal toast
		// and leaves the current fragment in place.
		main.menu.findViewById(R.string.weibo).performClick();
		waitUntil(() -> ShadowToast.showedToast("游客身份无权访问该功能"));
		assertTrue(main.currentFragment instanceof News3Fragment);
	}

	@Test
	public void aForgottenSessionIsRenewedWithTheSavedLogin() {
		MainActivity main = loggedIn("13800000001", "teacher1");
		String first = Session.getInstance().getId();
		// The server drops every session it knows, so the next feed request fails. The app must
		// log in again with the saved credentials, which gives a new session id and opens no login
		// screen.
		server.forgetSessions();
		open(main, R.string.weibo);
		assertTrue(main.currentFragment instanceof WeiboFragment);
		// The seeded class feed holds 3 posts; reaching that count proves the retried request
		// succeeded.
		waitUntil(() -> ((WeiboFragment) main.currentFragment).getAdapter().getCount() == 3);
		assertNotEquals(first, Session.getInstance().getId());
		assertNull(nextStarted(main, LoginActivity.class));
	}

	@Test
	public void logOutForgetsThePasswordAndAsksForALogin() {
		MainActivity main = loggedIn("13800000001", "teacher1");
		String id = Session.getInstance().getId();
		main.menu.findViewById(R.id.quit).performClick();
		// In the quit dialog the negative button logs out, while the positive button closes the
		// app, as the next test shows.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> "注销成功".equals(lastToast()));
		assertNotNull(nextStarted(main, LoginActivity.class));
		assertFalse(Helper.getSharedPreferences(main).contains("password"));
		assertTrue(JPushInterface.getTags(main).isEmpty());
		// Asks the server directly with the old session id. The logout request is asynchronous, so
		// the test polls until the server answers 401.
		waitUntil(() -> HttpUtils.get(MainActivity.URL_REST + "/message/unreaded", id).getStatusLine().getStatusCode() == 401);
	}

	@Test
	public void closeEndsTheSessionAndTheApp() {
		MainActivity main = loggedIn("13800000001", "teacher1");
		main.menu.findViewById(R.id.quit).performClick();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Closing also ends the session: the id becomes null before the activity finishes.
		waitUntil(() -> Session.getInstance().getId() == null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void teacherSwitchesToTheOtherClass() {
		// This teacher account is seeded with two classes; the menu shows the first one after
		// login.
		MainActivity main = loggedIn("13800000004", "teacher4");
		assertEquals("一年级(1)班", text(main.menu, R.id.name));
		main.menu.findViewById(R.id.change_button).performClick();
		ListView choices = latestDialog().getListView();
		assertEquals("一年级(2)班", choices.getItemAtPosition(1));
		// Choosing index 1 switches to the second class. That changes the session's class id to
		// 103 and adds the matching push tag.
		shadowOf(choices).performItemClick(1);
		waitUntil(() -> "一年级(2)班".equals(text(main.menu, R.id.name)));
		assertEquals("103", Session.getInstance().getClassesId());
		assertTrue(JPushInterface.getTags(main).contains("child_classes_103_teacher"));
	}

	@Test
	public void parentSwitchesToTheOtherChild() {
		MainActivity main = loggedIn("13900000005", "parent5");
		assertEquals("孙小雨", text(main.menu, R.id.name));
		main.menu.findViewById(R.id.change).performClick();
		// The parent's change button lists the children; index 1 selects the second child, whose
		// student id is 305.
		shadowOf(latestDialog().getListView()).performItemClick(1);
		waitUntil(() -> "孙小雷".equals(text(main.menu, R.id.name)));
		assertEquals("305", Session.getInstance().getStudentId());
	}

	private static List<AlertDialog> notices() {
		List<AlertDialog> notices = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only AlertDialogs titled with the system-notice title count, so other dialogs shown
			// in the same test are ignored.
			if (d instanceof AlertDialog && "系统提示".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				notices.add((AlertDialog) d);
			}
		}
		return notices;
	}

	@Test
	public void systemNoticeShowsOncePerUser() {
		MainActivity main = startMain(false);
		// The notice is shown before any login, to the anonymous user.
		waitUntil(() -> notices().size() == 1);
		assertEquals("系统将于周六 22:00 至 23:00 停机维护。", shadowOf(notices().get(0)).getMessage().toString());
		login(main, "13800000001", "teacher1");
		waitUntil(() -> Session.getInstance().getAuthedId() == 201);
		// After logging in as a new user, a restart shows the notice once more, so there are 2 in
		// total.
		startMain(false);
		waitUntil(() -> notices().size() == 2);
		// A third start as the same user shows no further notice: the count stays at 2 after the
		// home page has loaded.
		View home = startMain(false).currentFragment.getView();
		waitUntil(() -> "王老师".equals(text(home, R.id.home_name)));
		assertEquals(2, notices().size());
	}

	@Test
	public void feedbackIsSent() {
		View more = open(loggedIn("13900000001", "parent1"), R.id.more);
		more.findViewById(R.id.more_feedback).performClick();
		AlertDialog dialog = latestDialog();
		// Confirming with an empty text field sends nothing and shows the no-content toast.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "无反馈内容".equals(lastToast()));
		more.findViewById(R.id.more_feedback).performClick();
		((EditText) shadowOf(latestDialog()).getView()).setText("希望增加成绩查询");
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "感谢您的反馈".equals(lastToast()));
	}

	@Test
	public void loginMobileIsChangedOnlyToAFreeValidNumber() {
		MainActivity main = loggedIn("13800000001", "teacher1");
		open(main, R.id.more).findViewById(R.id.more_username_change).performClick();
		UsernameActivity page = started(main, UsernameActivity.class);
		TextView number = page.findViewById(R.id.username_new), again = page.findViewById(R.id.username_new_re);
		// 23800000009 fails the local format check. The error is set on the field at once, with no
		// request, so it is asserted without waiting.
		number.setText("23800000009");
		again.setText("23800000009");
		page.findViewById(R.id.username_submit).performClick();
		assertEquals(page.getString(R.string.error_invalid_username), number.getError().toString());
		// 13800000002 belongs to another seeded account, so the server refuses it as already
		// taken.
		number.setText("13800000002");
		again.setText("13800000002");
		page.findViewById(R.id.username_submit).performClick();
		waitUntil(() -> "号码已存在".equals(lastToast()));
		// A free, valid number is accepted, and the app then sends the user back to the login
		// screen.
		number.setText("13800000009");
		again.setText("13800000009");
		page.findViewById(R.id.username_submit).performClick();
		waitUntil(() -> "号码修改成功，请重新登陆".equals(lastToast()));
		assertNotNull(nextStarted(page, LoginActivity.class));
	}

	@Test
	public void passwordChangeNeedsTheOldPassword() {
		MainActivity main = loggedIn("13900000001", "parent1");
		open(main, R.id.more).findViewById(R.id.more_password).performClick();
		PasswordActivity page = started(main, PasswordActivity.class);
		((TextView) page.findViewById(R.id.password_old)).setText("wrong");
		((TextView) page.findViewById(R.id.password_new)).setText("parent9");
		((TextView) page.findViewById(R.id.password_new_re)).setText("parent9");
		page.findViewById(R.id.password_submit).performClick();
		waitUntil(() -> "原密码错误".equals(lastToast()));
		((TextView) page.findViewById(R.id.password_old)).setText("parent1");
		page.findViewById(R.id.password_submit).performClick();
		waitUntil(() -> "密码修改成功，请重新登陆".equals(lastToast()));
		// A successful change drops the session, so the id becomes null and the login screen
		// opens.
		assertNull(Session.getInstance().getId());
		assertNotNull(nextStarted(page, LoginActivity.class));
	}

	@Test
	public void agreementAndCopyrightShowTheSchoolsPages() throws Exception {
		MainActivity main = loggedIn("13800000001", "teacher1");
		View more = open(main, R.id.more);
		more.findViewById(R.id.more_agreement).performClick();
		// Reads the URL the WebView last loaded, since Robolectric's WebView renders nothing.
		String agreement = shadowOf((WebView) started(main, AgreementActivity.class).findViewById(R.id.agreement)).getLastLoadedUrl();
		more.findViewById(R.id.more_copyright).performClick();
		String copyright = shadowOf((WebView) started(main, CopyrightActivity.class).findViewById(R.id.copyright)).getLastLoadedUrl();
		// Both pages live under MainActivity.URL for school 21854, with the query suffix ?1.
		assertEquals(MainActivity.URL + "/school/21854/agreement.html?1", agreement);
		assertEquals(MainActivity.URL + "/school/21854/copyright.html?1", copyright);
		for (String page : new String[] { agreement, copyright }) {
			// Fetches each page from the server to check that it actually serves content, not only
			// that the URL is right.
			try (InputStream in = new URL(page).openStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("示例平台"));
			}
		}
	}

	@Test
	public void installPageShowsTheQrCode() {
		MainActivity main = loggedIn("13800000001", "teacher1");
		open(main, R.id.more).findViewById(R.id.more_install).performClick();
		InstallActivity page = started(main, InstallActivity.class);
		ImageView code = page.findViewById(R.id.install);
		// The QR image is made in the background; the test waits for a bitmap 240 px wide.
		waitUntil(() -> code.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() == 240);
		code.performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void guideCanBeReplayed() {
		MainActivity main = loggedIn("13800000001", "teacher1");
		// The More entry with id TextView04 replays the guide; tapping its guid_3 view finishes
		// it.
		open(main, R.id.more).findViewById(R.id.TextView04).performClick();
		SwitchViewActivity guide = started(main, SwitchViewActivity.class);
		guide.findViewById(R.id.guid_3).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void pushIsSwitchedOffAndOnInSettings() {
		MainActivity main = loggedIn("13800000001", "teacher1");
		// Login registers push tags for the user, the school role and the class.
		assertTrue(JPushInterface.getTags(main).containsAll(java.util.Arrays.asList("child_201", "child_school_1_teacher",
				"child_classes_101")));
		View push = open(main, R.id.more).findViewById(R.id.more_push);
		// Each tap toggles push: it stops or resumes JPush and stores the state under the push
		// preference.
		push.performClick();
		assertTrue(JPushInterface.isPushStopped(main));
		assertFalse(Helper.getSharedPreferences(main).getBoolean("push", true));
		push.performClick();
		assertFalse(JPushInterface.isPushStopped(main));
		assertTrue(Helper.getSharedPreferences(main).getBoolean("push", false));
	}

	@Test
	public void pushedItemOpensItsDetail() {
		// Marks the guide as seen, then launches MainActivity as a push would, with module news2
		// and id 7. The app must open that news detail and pass the id on as a long.
		Helper.getSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("count", 1).commit();
		Intent pushed = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("module", "news2").putExtra("id", "7");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, pushed).setup().get();
		assertEquals(7L, nextStarted(main, NewsDetailActivity.class).getLongExtra("id", 0));
	}

	/**
	 * Taps the update entry, accepts the offered update and waits until the dialog is hidden. It
	 * returns the next started activity, which is null when no install was started.
	 */
	private static Intent downloadUpdate(MainActivity main, View more) {
		more.findViewById(R.id.t1).performClick();
		waitUntil(() -> "软件版本更新".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
		AlertDialog offer = latestDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A hidden decor view is what shows that the offer dialog went away once the download
		// ended.
		waitUntil(() -> offer.getWindow().getDecorView().getVisibility() == View.GONE);
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void updateCheckSaysNoUpdateOrInstallsOnlyAnApkSignedLikeTheApp() throws Exception {
		MainActivity main = loggedIn("13800000001", "teacher1");
		View more = open(main, R.id.more);
		more.findViewById(R.id.t1).performClick();
		// No release has been published for the school yet, so the check only reports the current
		// version.
		waitUntil(() -> "已经是最新版本".equals(lastToast()));
		// The packaged resources of the build serve as the APK bytes that the server publishes.
		byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
		// Publishes version 2 of the app for school 21854, which makes the next check offer an
		// update.
		Release.publish(server, "21854", 2, apk);
		// The download is saved, but no install starts, because the archive's signatures do not
		// match the app's.
		assertNull(downloadUpdate(main, more));
		File saved = new File(Environment.getExternalStorageDirectory(), "child/child.apk");
		assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
		// Robolectric's APK reader sees no certificates: let it report the app's own key for the download.
		Signature[] key = { new Signature(new byte[] { 1, 2, 3 }) };
		PackageInfo signed = new PackageInfo();
		signed.packageName = main.getPackageName();
		signed.signatures = key;
		shadowOf(main.getPackageManager()).setPackageArchiveInfo(saved.getAbsolutePath(), signed);
		// The archive and the installed app now report the same key, so the second download ends
		// in an install intent whose data path is the saved file.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures = key;
		assertEquals(saved.getAbsolutePath(), downloadUpdate(main, more).getData().getPath());
	}
}
