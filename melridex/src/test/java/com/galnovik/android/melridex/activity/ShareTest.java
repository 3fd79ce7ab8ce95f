/*
 * Tests folder sharing between seeded accounts across the My Share, folder-select, share-users and
 * shared-with-me screens. Part of the setup goes straight to the server. Folders are created as
 * directories under data, and shares are made by posting forms to the /api.php/1 endpoints with a
 * token from the password grant. The screens are then driven by clicks. Results are checked in the
 * lists they render and, for removals, against the share list the server returns.
 */
package com.galnovik.android.melridex.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovik.android.melridex.CloudTestBase;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.model.Details;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ShareTest extends CloudTestBase {

	/**
	 * Both accounts are seeded on the server, with passwords that pass derives from their names.
	 */
	private static final String ALICE = "alice@mail.example", BOB = "bob@mail.example";

	private void folder(String user, String path) {
		// A folder to share exists on the server as a directory under data/<user>/files.
		new File(data, user + "/files" + path).mkdirs();
	}

	/** a share made beforehand on the server, as another client would */
	private void share(String owner, String path, String... with) throws Exception {
		// The form holds the owner's token and then one names[] entry per recipient. With no
		// recipients only the token is sent, and values are appended as written, without URL
		// encoding.
		StringBuilder form = new StringBuilder("oauth_token=" + token(owner));
		for (String w : with)
			form.append("&names[]=").append(w);
		// The shared folder path forms the tail of the target, after /shares/create/melridex.
		post("/shares/create/melridex" + path, form.toString());
	}

	/** the user's shares as the server lists them */
	private JSONArray shares(String user) throws Exception {
		return new JSONObject(post("/shares/list", "oauth_token=" + token(user))).getJSONArray("contents");
	}

	private String token(String user) throws Exception {
		// Requests a new token through the password grant on every call; nothing is cached between
		// calls.
		return new JSONObject(post("/oauth2/token", "grant_type=password&username=" + user + "&password=" + pass(user)))
				.getString("oauth_token");
	}

	/** the seed's password: the name before "@" and "-pass" */
	private static String pass(String user) {
		return user.substring(0, user.indexOf('@')) + "-pass";
	}

	private String post(String target, String form) throws Exception {
		// Sends the form to the server's API root plus target and returns the body as UTF-8 text.
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/api.php/1" + target).openConnection();
		// setDoOutput makes the request a POST. Reading getInputStream sends it and throws
		// IOException on an error status, which fails the test.
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(UTF_8));
		return new String(c.getInputStream().readAllBytes(), UTF_8);
	}

	private MyShareActivity myShares(String user, int rows) {
		// Logs in and opens My Share from home. It then waits until the list holds exactly rows
		// entries and the progress bar is hidden, so a wait for zero rows also waits for loading
		// to end.
		EntryActivity home = login(user, pass(user));
		home.findViewById(R.id.btnMyShare).performClick();
		MyShareActivity my = nextStarted(home, MyShareActivity.class);
		waitUntil(() -> my.getAdapter().getCount() == rows && my.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
		return my;
	}

	/** the texts a list shows in the views of one id, row by row */
	private static List<String> shown(ListView list, int id) {
		// Each row view is built from the adapter rather than read from laid-out children, so
		// off-screen rows count too. Rows without a view of that id are skipped, so the result can
		// be shorter than the row count.
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = list.getAdapter().getView(i, null, list).findViewById(id);
			if (t != null) out.add(t.getText().toString());
		}
		return out;
	}

	@Test
	public void myShareListsMySharesAndThoseSharedWithMe() throws Exception {
		folder(ALICE, "/Photos");
		folder(BOB, "/Music");
		share(ALICE, "/Photos", BOB, "demo@mail.example");
		share(BOB, "/Music", ALICE);
		MyShareActivity my = myShares(ALICE, 2);
		// The user's own share comes first with count 2, BOB and the demo account. The share BOB
		// made with her follows with count 1.
		assertEquals(List.of("/Photos", "/Music"), shown(my.listView, R.id.tvListTitle));
		assertEquals(List.of("2", "1"), shown(my.listView, R.id.tvShareCount));
		// The two rows carry adapter item types 2 and 3, which tell the own share apart from the
		// one received.
		assertEquals(2, my.getAdapter().getItem(0).type);
		assertEquals(3, my.getAdapter().getItem(1).type);
	}

	@Test
	public void sharingAFolderWithBobShowsItInBobsShares() throws Exception {
		folder(ALICE, "/Photos");
		MyShareActivity my = myShares(ALICE, 0);
		my.findViewById(R.id.lw_head_btn_right).performClick();
		CloudShareSelectActivity select = nextStarted(my, CloudShareSelectActivity.class);
		waitUntil(() -> select.getAdapter().getCount() == 1);
		select.listView.performItemClick(null, 1, 0);
		TextView pick = select.findViewById(R.id.btnSelect);
		// The pick button shows the chosen folder's name once the click has taken effect.
		waitUntil(() -> pick.getText().toString().equals("共享（Photos）"));
		pick.performClick();
		// Robolectric does not deliver activity results by itself, so the select screen's result
		// intent is passed back to My Share here; My Share then starts the users screen.
		shadowOf(my).receiveResult(new Intent(my, CloudShareSelectActivity.class), Activity.RESULT_OK,
				shadowOf(select).getResultIntent());

		CloudShareUsersActivity users = nextStarted(my, CloudShareUsersActivity.class);
		assertEquals("/Photos", ((TextView) users.findViewById(R.id.sharePath)).getText().toString());
		TextView name = users.findViewById(R.id.userInputText);
		name.setText(BOB);
		// The name field is given focus before submitting, as in the last test.
		shadowOf(users).setCurrentFocus(name);
		users.findViewById(R.id.shareSubmit).performClick();
		waitUntil(() -> "共享成功".equals(lastToast()));
		// The users list of the new share now shows BOB as its only member.
		assertEquals(List.of(BOB), shown(users.listView, R.id.item_username));

		newProcess();
		MyShareActivity bobs = myShares(BOB, 1);
		assertEquals(List.of("/Photos"), shown(bobs.listView, R.id.tvListTitle));
		bobs.listView.performItemClick(null, 1, 0);
		CloudBeShareUserActivity seen = nextStarted(bobs, CloudBeShareUserActivity.class);
		assertEquals("/Photos", ((TextView) seen.findViewById(R.id.sharePath)).getText().toString());
		// The shared-with-me screen shows ALICE as the owner of the folder.
		assertEquals(ALICE, ((TextView) seen.findViewById(R.id.lw_owner)).getText().toString());
	}

	@Test
	public void ownerTakesOneUserOffThenDisbandsTheShare() throws Exception {
		folder(ALICE, "/Photos");
		share(ALICE, "/Photos", BOB, "demo@mail.example");
		MyShareActivity my = myShares(ALICE, 1);
		my.listView.performItemClick(null, 1, 0);
		CloudShareUsersActivity users = nextStarted(my, CloudShareUsersActivity.class);
		// The users screen loads its list after opening; with BOB and the demo account shared, the
		// count reaches 2.
		waitUntil(() -> users.getCount() == 2);
		assertEquals(List.of(BOB, "demo@mail.example"), shown(users.listView, R.id.item_username));

		// Row 0 is BOB, so his cancel button removes him and only the demo account remains.
		users.listView.getAdapter().getView(0, null, users.listView).findViewById(R.id.cancelShare).performClick();
		waitUntil(() -> users.getCount() == 1);
		assertEquals("取消（" + BOB + "）共享成功", lastToast());
		assertEquals(List.of("demo@mail.example"), shown(users.listView, R.id.item_username));

		// Disbanding finishes the screen and leaves ALICE with no shares on the server.
		users.findViewById(R.id.disShare).performClick();
		waitUntil(users::isFinishing);
		assertEquals("成功解散该共享", lastToast());
		assertEquals(0, shares(ALICE).length());
	}

	@Test
	public void bobLeavesAShareAliceKeeps() throws Exception {
		folder(ALICE, "/Photos");
		share(ALICE, "/Photos", BOB);
		MyShareActivity my = myShares(BOB, 1);
		my.listView.performItemClick(null, 1, 0);
		CloudBeShareUserActivity seen = nextStarted(my, CloudBeShareUserActivity.class);
		// The recipient, not the owner, leaves here. His list becomes empty, while the owner keeps
		// the share with a user count of 0.
		seen.findViewById(R.id.cancel_share).performClick();
		waitUntil(seen::isFinishing);
		assertEquals("退出共享成功", lastToast());
		assertEquals(0, shares(BOB).length());
		assertEquals(0, shares(ALICE).getJSONObject(0).getInt("count"));
	}

	@Test
	public void shareRefusesAnUnknownUserAndASixthFolder() throws Exception {
		// Six folders exist but only five are shared beforehand, so the sixth runs into the
		// five-share limit.
		for (int i = 1; i <= 6; i++)
			folder(ALICE, "/F" + i);
		for (int i = 1; i <= 5; i++)
			share(ALICE, "/F" + i, BOB);
		login(ALICE, pass(ALICE));
		Details f6 = new Details("/F6", "retreat");
		// The users screen is built directly with the create extras for /F6, the way My Share
		// starts it after a folder pick.
		CloudShareUsersActivity users = Robolectric.buildActivity(CloudShareUsersActivity.class,
				new Intent().putExtra("details", f6).putExtra("type", "create")).setup().get();
		TextView name = users.findViewById(R.id.userInputText);
		shadowOf(users).setCurrentFocus(name);
		name.setText("nobody@mail.example");
		users.findViewById(R.id.shareSubmit).performClick();
		// An unknown name is refused first. BOB is then refused because of the limit, and no user
		// is added to the list.
		waitUntil(() -> "不存在此用户".equals(lastToast()));
		name.setText(BOB);
		users.findViewById(R.id.shareSubmit).performClick();
		waitUntil(() -> "您不能发起超过5个共享文件夹".equals(lastToast()));
		assertEquals(0, users.getCount());
	}
}
