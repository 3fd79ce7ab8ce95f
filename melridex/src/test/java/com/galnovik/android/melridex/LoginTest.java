/*
 * Robolectric tests of the log-in flow against the stub server: password log-in, wrong passwords,
 * adding, choosing and deleting servers, visitor log-in, registration and the device limit. Each
 * test drives the screens through CloudTestBase's helpers, with addServer, saveAndChoose, submit
 * and grant as shared steps. addServer must run before saveAndChoose, because it sets the choose
 * field that saveAndChoose resumes.
 */
package com.galnovik.android.melridex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovik.android.melridex.activity.CloudRegisterActivity;
import com.galnovik.android.melridex.activity.EntryActivity;
import com.galnovik.android.melridex.activity.LoginActivity;
import com.galnovik.android.melridex.activity.LoginAddSeerverActivity;
import com.galnovik.android.melridex.activity.LoginChooseSeerverActivity;
import com.galnovik.android.melridex.common.MelridexConstants;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.RegHttpUtil;
import com.galnovik.android.melridex.widget.HeadBar;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends CloudTestBase {

	@Test
	public void logInOpensHomeWithCountsFromServer() throws Exception {
		// One 3-byte file is placed in the account's storage before log-in, so the counts the home
		// screen shows come from this file.
		Files.write(new File(data, "alice@mail.example/files/a.jpg").toPath(), new byte[] { 1, 2, 3 });
		EntryActivity home = login("alice@mail.example", "alice-pass");
		TextView files = home.findViewById(R.id.filesCount);
		// Counts load after the home screen opens, so the test waits for the text instead of
		// reading it at once; the same .jpg also counts as one backed-up image.
		waitUntil(() -> files.getText().toString().equals("1个"));
		assertEquals("1个", ((TextView) home.findViewById(R.id.backupImageCount)).getText().toString());
		assertEquals("Alice", MelridexContext.mDevice.getNick());
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginActivity login = openLogin();
		submit(login, "alice@mail.example", "wrong");
		waitUntil(() -> "登录失败！".equals(lastToast()));
		assertFalse(login.isFinishing());
	}

	@Test
	public void addAServerAndChooseIt() {
		LoginAddSeerverActivity add = addServer();
		((TextView) add.findViewById(R.id.addserver_edt)).setText("127.0.0.1 port");
		((HeadBar) add.findViewById(R.id.lw_headbar)).getRightItem().performClick();
		// A malformed address is refused on the spot with a toast, with no wait needed, and the
		// add screen stays open for the next try.
		assertEquals("服务器地址不正确！", lastToast());
		saveAndChoose(add, server.getBaseUrl());
		// Server info is fetched after the address is chosen; an enable-registration value of 1
		// shows that the stub's answer arrived and was stored.
		waitUntil(() -> MelridexContext.mServerInfo.getEnableReg() == 1);
		assertEquals(server.getBaseUrl(), MelridexContext.mServerInfo.getUrl());
	}

	@Test
	public void unreachableServerIsReported() throws Exception {
		// Nothing listens on the closed port, so the server-info request fails when it connects.
		saveAndChoose(addServer(), "http://127.0.0.1:" + closedPort());
		waitUntil(() -> "获取服务器信息失败".equals(lastToast()));
	}

	@Test
	public void visitorLogsInWithoutSavingTheUser() {
		// Starts without openLogin, so no chosen server is stored; the visitor path goes to the
		// melridex.demo address.
		LoginActivity login = nextStarted(startSplash(), LoginActivity.class);
		login.findViewById(R.id.text_visitor).performClick();
		nextStarted(login, EntryActivity.class);
		waitUntil(() -> "Demo".equals(MelridexContext.mDevice.getNick()));
		// A visitor log-in must not leave a user name in the server-address preferences.
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences(MelridexConstants.prefs_serveraddr, 0).getString("username", null));
	}

	@Test
	public void afterAFailedVisitorLoginTheUsersOwnLoginIsCheckedAndSentToTheChosenServer() throws Exception {
		// Set after startServer has run, so it overrides the stub address for the visitor log-in
		// of this test only.
		System.setProperty("melridex.demo", "http://127.0.0.1:" + closedPort());
		LoginActivity login = openLogin();
		login.findViewById(R.id.text_visitor).performClick();
		waitUntil(() -> "登录失败！".equals(lastToast()));
		submit(login, "", "");
		// Empty fields are refused before any request, so the toast is there at once; the chosen
		// server is still the stub, not the demo address that failed.
		assertEquals("用户名不能为空！", lastToast());
		assertEquals(server.getBaseUrl(), MelridexContext.mServerInfo.getUrl());
	}

	@Test
	public void aDeletedServerIsGoneFromTheStoredList() throws Exception {
		String other = "http://127.0.0.1:" + closedPort();
		RuntimeEnvironment.getApplication().getSharedPreferences(MelridexConstants.prefs_serveraddr, 0).edit()
				.putStringSet("ServerAddress", new HashSet<>(Arrays.asList(server.getBaseUrl(), other)))
				.putString("default_ServerAddress", server.getBaseUrl()).commit();
		LoginActivity login = nextStarted(startSplash(), LoginActivity.class);
		((HeadBar) login.findViewById(R.id.lw_headbar)).getRightItem().performClick();
		choose = nextStarted(login, LoginChooseSeerverActivity.class);
		ListView list = choose.findViewById(R.id.lw_address_list);
		shadowOf(list).populateItems();
		// HashSet order is not fixed, so the row to delete is found by its title.
		int row = other.equals(((TextView) list.getChildAt(0).findViewById(R.id.tvListTitle)).getText().toString()) ? 0 : 1;
		// The long press opens the popup whose OK button removes the address.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, row);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lw_btn_ok).performClick();
		// what the next start reads: the preferences file
		String stored = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getDataDir(),
				"shared_prefs/" + MelridexConstants.prefs_serveraddr + ".xml").toPath()));
		assertFalse(stored.contains(other));
		assertTrue(stored.contains(server.getBaseUrl()));
	}

	@Test
	public void registerAnAccountOnce() {
		LoginActivity login = openLogin();
		TextView link = login.findViewById(R.id.text_register);
		assertTrue(link.isShown());
		link.performClick();
		CloudRegisterActivity reg = nextStarted(login, CloudRegisterActivity.class);
		for (int id : new int[] { R.id.reg_username, R.id.reg_password, R.id.reg_confirm })
			((TextView) reg.findViewById(id)).setText(id == R.id.reg_username ? "carol@mail.example" : "carol-pass");
		reg.findViewById(R.id.btn_register).performClick();
		waitUntil(reg::isFinishing);
		assertEquals("注册成功", lastToast());
		// The stub server keeps each account as <user name>/account.json in its data dir.
		assertTrue(new File(data, "carol@mail.example/account.json").isFile());
		// A second click on the finishing screen sends the same user name again, and the server
		// refuses it.
		reg.findViewById(R.id.btn_register).performClick();
		waitUntil(() -> "用户名已存在".equals(lastToast()));
	}

	/** The licence's device limit (30 when the licence cannot be read) holds: an account's 31st device is refused. */
	@Test
	public void tooManyDevicesAreRefused() throws Exception {
		// Each grant logs in with a different device name, using up the limit before the app's own
		// log-in.
		for (int i = 0; i < 30; i++)
			grant("bob@mail.example", "bob-pass", "other-" + i);
		LoginActivity login = openLogin();
		submit(login, "bob@mail.example", "bob-pass");
		waitUntil(() -> "登录失败！".equals(lastToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/**
	 * Set by addServer; saveAndChoose and the deletion test use it to reach the server list
	 * screen.
	 */
	LoginChooseSeerverActivity choose;

	/** the add-server screen, opened from the log-in screen through the server list */
	LoginAddSeerverActivity addServer() {
		LoginActivity login = nextStarted(startSplash(), LoginActivity.class);
		((HeadBar) login.findViewById(R.id.lw_headbar)).getRightItem().performClick();
		choose = nextStarted(login, LoginChooseSeerverActivity.class);
		((HeadBar) choose.findViewById(R.id.lw_headbar)).getRightItem().performClick();
		return nextStarted(choose, LoginAddSeerverActivity.class);
	}

	/** saves the address on the add-server screen and picks it in the server list */
	void saveAndChoose(LoginAddSeerverActivity add, String address) {
		((TextView) add.findViewById(R.id.addserver_edt)).setText(address);
		((HeadBar) add.findViewById(R.id.lw_headbar)).getRightItem().performClick();
		assertTrue(add.isFinishing());
		// Robolectric does not resume the list screen by itself when the add screen finishes, so
		// onResume is called by hand, and the new address is then expected in row 0.
		new Instrumentation().callActivityOnResume(choose);
		ListView list = choose.findViewById(R.id.lw_address_list);
		// populateItems lays out the adapter's rows so getChildAt can reach them.
		shadowOf(list).populateItems();
		assertEquals(address, ((TextView) list.getChildAt(0).findViewById(R.id.tvListTitle)).getText().toString());
		shadowOf(list).performItemClick(0);
	}

	/** a loopback port where nothing listens */
	static int closedPort() throws Exception {
		// Binding port 0 gives a free loopback port, which is closed when the try ends, so the
		// returned number has no listener.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return free.getLocalPort();
		}
	}

	static void submit(LoginActivity login, String user, String password) {
		((TextView) login.findViewById(R.id.edit_name)).setText(user);
		((TextView) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/** A password log-in as the server's token grant sees it, from the given device. */
	static void grant(String user, String password, String device) throws Exception {
		// Only the grant fields and a device_info are sent; each distinct device_info counts as
		// another device of the account.
		Map<String, String> form = new HashMap<>();
		form.put("grant_type", "password");
		form.put("username", user);
		form.put("password", password);
		form.put("device_info", device);
		// Sent straight to the token path at melridex.server, without going through the app or a
		// session.
		RegHttpUtil.PostRequest(System.getProperty("melridex.server") + "/api.php/1/oauth2/token", form);
	}
}
