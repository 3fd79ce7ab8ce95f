/*
 * Drives the settings screen and the screens it opens, checking each outcome both in the UI and in
 * what the server or the device then holds. Each test logs in through the base class and opens
 * settings from home's right header button. It then clicks a row and waits for the toast, popup or
 * started activity that follows. restart replaces the service and clears
 * MelridexContext.SystemInitialized, so a later login has to pass through the splash and login
 * screens again. MelridexContext's static fields are shared by the helpers and the app, so the
 * steps within a test depend on running in the order written.
 */
package com.galnovik.android.melridex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnovik.android.melridex.CloudTestBase;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.MyService;
import com.galnovik.android.melridex.model.SystemInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class SettingsTest extends CloudTestBase {

	/**
	 * Logs in with the seeded account and opens its settings; tests that need the home activity
	 * itself call the overload below with their own login.
	 */
	private CloudSettingActivity settings() {
		return settings(login("alice@mail.example", "alice-pass"));
	}

	/** opens the settings once the home screen has loaded the account (its wait dialog gone) */
	private static CloudSettingActivity settings(EntryActivity home) {
		// getLatestDialog is dereferenced without a null check, so home must already have shown
		// its wait dialog before this runs.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		home.findViewById(R.id.lw_head_btn_right).performClick();
		return nextStarted(home, CloudSettingActivity.class);
	}

	/** the app started again in a new process; the service it asks for is created anew */
	private LoginActivity restart() {
		// The old service is destroyed before a new MyService controller is built, so the next
		// start does not reuse the previous instance.
		service.destroy();
		service = Robolectric.buildService(MyService.class);
		// Cleared so that the start-up guarded by this flag counts as not yet done; the splash
		// started next is expected to lead to LoginActivity.
		MelridexContext.SystemInitialized = false;
		return nextStarted(startSplash(), LoginActivity.class);
	}

	/**
	 * Casts the view to TextView, so an id that names another kind of view throws
	 * ClassCastException.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** the confirmation popup the app shows last: taps its OK button */
	private static void confirm() {
		// Takes the application's most recent popup and fails unless it is still showing, so
		// confirm must run before anything dismisses it.
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(p.isShowing());
		p.getContentView().findViewById(R.id.lw_btn_ok).performClick();
	}

	private static String popupText() {
		// Unlike confirm, this does not check that the popup is showing; it only reads its hint
		// text.
		View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		return ((TextView) v.findViewById(R.id.lw_textViewHint)).getText().toString();
	}

	@Test
	public void accountDetailsShowTheServersAccount() {
		CloudSettingActivity s = settings();
		// The header shows the login name; the details screen repeats it as user name and mail,
		// next to the seeded nickname and phone.
		assertEquals("alice@mail.example", text(s, R.id.lw_setting_user_name));
		s.findViewById(R.id.lw_setting_account).performClick();
		CloudAccountDetailsActivity d = nextStarted(s, CloudAccountDetailsActivity.class);
		// The URL shown is expected to be exactly the test server's base URL.
		assertEquals(server.getBaseUrl(), text(d, R.id.lw_service_url_text));
		assertEquals("alice@mail.example", text(d, R.id.lw_user_name_text));
		assertEquals("Alice", text(d, R.id.lw_nick_name_text));
		assertEquals("13800000001", text(d, R.id.lw_phone_text));
		assertEquals("alice@mail.example", text(d, R.id.lw_mail_text));
	}

	/**
	 * The new password is typed twice and the same value goes into both fields, so only the
	 * current password decides the outcome.
	 */
	private static void typePasswords(CloudModifyPasswordActivity m, String old, String pw) {
		((TextView) m.findViewById(R.id.current_psw)).setText(old);
		((TextView) m.findViewById(R.id.new_psw)).setText(pw);
		((TextView) m.findViewById(R.id.confirm_new_psw)).setText(pw);
		// The submit button of this screen has the id btn_feedback.
		m.findViewById(R.id.btn_feedback).performClick();
	}

	private static void typeLogin(LoginActivity login, String user, String pw) {
		((TextView) login.findViewById(R.id.edit_name)).setText(user);
		((TextView) login.findViewById(R.id.edit_password)).setText(pw);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void modifiedPasswordLogsInAndTheOldOneNoLonger() {
		CloudSettingActivity s = settings();
		s.findViewById(R.id.lw_modify_password).performClick();
		CloudModifyPasswordActivity m = nextStarted(s, CloudModifyPasswordActivity.class);
		// A wrong current password brings a toast and leaves the screen open, so the second
		// attempt runs on the same activity.
		typePasswords(m, "wrong-pass", "alice-new1");
		waitUntil(() -> "原始密码不正确".equals(lastToast()));
		assertFalse(m.isFinishing());
		typePasswords(m, "alice-pass", "alice-new1");
		// A correct current password ends in the success toast and finishes the screen.
		waitUntil(() -> "密码修改成功".equals(lastToast()));
		assertTrue(m.isFinishing());

		// After a simulated restart the old password must be refused and the new one accepted,
		// which shows that the change reached the server.
		LoginActivity login = restart();
		typeLogin(login, "alice@mail.example", "alice-pass");
		// The refused login keeps the login screen, so the same activity takes the second attempt.
		waitUntil(() -> "登录失败！".equals(lastToast()));
		typeLogin(login, "alice@mail.example", "alice-new1");
		nextStarted(login, EntryActivity.class);
	}

	@Test
	public void clearCacheShowsTheSizeThenEmptiesIt() throws Exception {
		EntryActivity home = login("alice@mail.example", "alice-pass");
		// 3072 zero bytes in the user's SD folder should show as 3.00KB (3072 / 1024 with two
		// decimals), if that folder holds nothing else.
		File kept = new File(MelridexContext.mSystemInfo.getUserSdPath(), "photo.jpg");
		Files.write(kept.toPath(), new byte[3072]);
		// The file is written before settings opens, because the test only waits for the size text
		// and never asks for a refresh.
		CloudSettingActivity s = settings(home);
		waitUntil(() -> text(s, R.id.lw_temp_tv).equals("3.00KB"));
		s.findViewById(R.id.lw_clear_temp).performClick();
		// The clear row asks for confirmation first; after OK the size text drops to 0 B and the
		// file is removed.
		confirm();
		waitUntil(() -> text(s, R.id.lw_temp_tv).equals("0 B"));
		assertFalse(kept.exists());
	}

	@Test
	public void upgradeOffersTheHeldReleaseAndHandsItsPackageToTheInstaller() throws Exception {
		// External storage is reported as mounted before the first check, since the release
		// package is later saved on the device.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CloudSettingActivity s = settings();
		s.findViewById(R.id.lw_update_version).performClick();
		// With no release file on the server yet, the check answers that V1.0.0 is already the
		// latest version.
		waitUntil(() -> "当前已是最新版本V1.0.0".equals(lastToast()));

		byte[] apk = "a new build".getBytes(StandardCharsets.UTF_8);
		// Writing releases/android/1.1.0.apk under the server's data folder makes 1.1.0 available,
		// and the popup offers V1.1.0 from that name.
		File release = new File(data, "releases/android/1.1.0.apk");
		release.getParentFile().mkdirs();
		Files.write(release.toPath(), apk);
		s.findViewById(R.id.lw_update_version).performClick();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
		assertEquals("新版本V1.1.0可用，是否下载？", popupText());
		confirm();
		// A one-element array lets the lambda store the intent it finds, since a lambda can only
		// capture effectively final locals.
		Intent[] install = new Intent[1];
		waitUntil(() -> (install[0] = shadowOf(s).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The installer gets a local file named android-1.1.0.apk whose bytes equal the release
		// file, so the package arrived unchanged.
		File got = new File(install[0].getData().getPath());
		assertEquals("android-1.1.0.apk", got.getName());
		assertEquals("a new build", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		CloudSettingActivity s = settings();
		s.findViewById(R.id.lw_feedback_manage).performClick();
		CloudFeedbackActivity f = nextStarted(s, CloudFeedbackActivity.class);
		((TextView) f.findViewById(R.id.feedback_content)).setText("上传很快");
		f.findViewById(R.id.btn_feedback).performClick();
		// The toast and finishing are checked right after the click, while the server file is
		// waited for, so the screen reports success before the upload lands.
		assertEquals("感谢您的反馈", lastToast());
		assertTrue(f.isFinishing());
		// The server keeps feedback per account as feedback.json in a folder named after the
		// login.
		File stored = new File(data, "alice@mail.example/feedback.json");
		waitUntil(stored::isFile);
		assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains("上传很快"));
	}

	@Test
	public void aboutOpensTheAgreement() {
		CloudSettingActivity s = settings();
		s.findViewById(R.id.lw_about_manage).performClick();
		CloudAboutActivity about = nextStarted(s, CloudAboutActivity.class);
		// The title shows the same V1.0.0 that the upgrade check reports.
		assertEquals("Melridex云盘 V1.0.0", text(about, R.id.lw_about_title_tv));
		about.findViewById(R.id.lw_agreement).performClick();
		CloudAgreementActivity agreement = nextStarted(about, CloudAgreementActivity.class);
		ArrayList<View> found = new ArrayList<>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the phrase, ignoring case;
		// exactly one view may hold it.
		agreement.getWindow().getDecorView().findViewsWithText(found, "使用本软件即表示您同意", View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
	}

	/** what a new process reads back at start (MyApplication.init calls ActionDB.getConfigs) */
	private static boolean storedNotify(Context c) {
		// A fresh SystemInfo discards the flag the click set in memory, so the result comes from
		// what ActionDB.getConfigs loads.
		MelridexContext.mSystemInfo = new SystemInfo();
		ActionDB.getConfigs(c);
		return MelridexContext.mSystemInfo.hasNotify();
	}

	@Test
	public void notificationSwitchIsStored() {
		CloudSettingActivity s = settings();
		// The switch starts unchecked; each click changes both the in-memory flag and the stored
		// setting.
		CheckBox tip = s.findViewById(R.id.switchMessageTip);
		assertFalse(tip.isChecked());
		tip.performClick();
		assertTrue(MelridexContext.mSystemInfo.hasNotify());
		// storedNotify replaces MelridexContext.mSystemInfo, so the second click acts on the
		// reloaded object.
		assertTrue(storedNotify(s));
		tip.performClick();
		assertFalse(MelridexContext.mSystemInfo.hasNotify());
		assertFalse(storedNotify(s));
	}

	@Test
	public void quitDropsTheTokenAndTheNextStartAsksToLogIn() {
		LoginActivity login = openLogin();
		((CheckBox) login.findViewById(R.id.check_auto_login)).setChecked(true);
		typeLogin(login, "alice@mail.example", "alice-pass");
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		// Home is built from the intent the login started, so this test holds its controller and
		// can pause, stop and destroy it later.
		ActivityController<EntryActivity> home = Robolectric.buildActivity(EntryActivity.class, next[0]).setup();
		CloudSettingActivity s = settings(home.get());
		s.findViewById(R.id.lw_exit_apk).performClick();
		confirm();
		assertTrue(s.isFinishing());
		assertTrue(home.get().isFinishing());
		home.pause().stop().destroy(); // as the system destroys a finished activity
		// After quit and teardown the API session is no longer linked.
		assertFalse(MelridexContext.mApi.getSession().isLinked());
		// restart must reach LoginActivity, so the next start asks for credentials instead of
		// logging in automatically.
		restart();
	}
}
