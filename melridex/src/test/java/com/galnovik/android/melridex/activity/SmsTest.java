/*
 * Tests SMS backup, restore and backup history with an in-memory SMS provider registered under the
 * sms authority. Messages are inserted straight into the provider, and the SMS screen is opened
 * from home. Each button click waits for an expected toast and for any wait dialog to close.
 * Results are checked against the server's index.json and its per-backup XML files in the
 * account's sms folder under data, and against the provider's own rows.
 */
package com.galnovik.android.melridex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovik.android.melridex.CloudTestBase;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SmsTest extends CloudTestBase {

	/**
	 * Base URI for the provider's rows; its authority matches the one setupContentProvider
	 * registers.
	 */
	static final Uri SMS = Uri.parse("content://sms");

	/** The device's SMS store: content://sms and its folders content://sms/inbox, /sent, ... (type 1, 2, ...). */
	public static class SmsProvider extends ContentProvider {
		/**
		 * A folder's index here is the SMS type it filters on: inbox is 1, sent 2 and so on. Index
		 * 0, the empty name, stands for the whole table.
		 */
		static final String[] FOLDERS = { "", "inbox", "sent", "draft", "outbox", "failed", "queued" };
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			// create(null) opens an in-memory database, so every provider instance starts empty.
			db = SQLiteDatabase.create(null);
			db.execSQL("create table sms (_id integer primary key, address text, body text, date integer, type integer, read integer default 0)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			int type = Arrays.asList(FOLDERS).indexOf(uri.getPath().replace("/", ""));
			if (type > 0) {
				// The type test comes first and the caller's selection is wrapped in parentheses,
				// so an or inside it cannot widen the filter. The type argument is placed first to
				// match its ? coming first.
				sel = "type = ?" + (sel == null ? "" : " and (" + sel + ")");
				String[] a = { String.valueOf(type) };
				args = args == null ? a : concat(a, args);
			}
			// Without a sort order, rows come back in _id order.
			return db.query("sms", cols, sel, args, null, null, order == null ? "_id" : order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(SMS, db.insertOrThrow("sms", null, values));
		}

		@Override
		public int delete(Uri uri, String sel, String[] args) {
			// Delete and update ignore the URI's folder and act on the whole table.
			return db.delete("sms", sel, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String sel, String[] args) {
			return db.update("sms", values, sel, args);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		static String[] concat(String[] a, String[] b) {
			// Copies a and then b into a new array, so a's values bind to the earlier
			// placeholders.
			String[] out = Arrays.copyOf(a, a.length + b.length);
			System.arraycopy(b, 0, out, a.length, b.length);
			return out;
		}
	}

	SmsProvider provider;

	@Before
	public void installSmsProvider() {
		// Keeps the registered instance, so tests can insert and inspect rows directly without
		// going through a resolver.
		provider = Robolectric.setupContentProvider(SmsProvider.class, "sms");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	void putSms(long id, String address, String body, long date, int type) {
		ContentValues v = new ContentValues();
		// An explicit _id lets tests later delete or expect a row by that id; read keeps its
		// default 0.
		v.put("_id", id);
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("type", type);
		provider.insert(SMS, v);
	}

	/** Logs in as Alice, opens the SMS screen from home and waits for its backup-time request. */
	SmsSyncActivity openSms() {
		EntryActivity home = login("alice@mail.example", "alice-pass");
		TextView count = home.findViewById(R.id.backupSmsCount);
		// Home must show a backup count of zero before the SMS button is tapped.
		waitUntil(() -> count.getText().toString().equals("0条"));
		home.findViewById(R.id.btnSmsSync).performClick();
		SmsSyncActivity sms = nextStarted(home, SmsSyncActivity.class);
		// Returns only after the screen's first request has closed its wait dialog.
		waitUntil(SmsTest::noDialog);
		return sms;
	}

	void click(SmsSyncActivity sms, int button, String toast) {
		// The shadows are reset so the toast and dialog waited for below belong to this click and
		// not an earlier one.
		ShadowDialog.reset();
		ShadowToast.reset();
		// The click waits until threadIsable is true, so it does not land while another request is
		// still running.
		waitUntil(() -> MelridexContext.threadIsable);
		sms.findViewById(button).performClick();
		waitUntil(() -> toast.equals(lastToast()) && noDialog());
	}

	static boolean noDialog() {
		// True when no dialog has been shown yet or the latest one is hidden.
		return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
	}

	static void confirm() {
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lw_btn_ok).performClick();
	}

	JSONArray backups() throws Exception {
		// index.json holds one entry per backup. Its signature names the backup's XML file, and
		// with two backups entry 1 is the newer, as the history test relies on.
		return new JSONArray(new String(Files.readAllBytes(new File(data, "alice@mail.example/sms/index.json").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void backUpSendsTheMessagesAndShowsTheBackupTime() throws Exception {
		putSms(1, "10086", "余额不足", 1700000000000L, 1);
		putSms(2, "13800000002", "明天见", 1700000100000L, 2);
		SmsSyncActivity sms = openSms();
		// The history entry stays invisible until a backup exists.
		assertEquals(View.INVISIBLE, sms.findViewById(R.id.lw_sms_history).getVisibility());

		click(sms, R.id.sms_back_up, "备份成功！");
		TextView time = sms.findViewById(R.id.backup_time);
		waitUntil(() -> time.getText().length() > 0);
		// The backup time shown is entry 0's updatetime, and that backup counts both messages.
		assertEquals(backups().getJSONObject(0).getString("updatetime"), time.getText().toString());
		assertEquals(2, backups().getJSONObject(0).getInt("count"));
		String xml = new String(Files.readAllBytes(new File(data, "alice@mail.example/sms/" + backups().getJSONObject(0).getString("signature") + ".xml").toPath()), StandardCharsets.UTF_8);
		// Each message becomes an sms element with _id as its id attribute, followed by address,
		// body, date and type children in that order. The XML is the failure message.
		assertTrue(xml, xml.contains("<sms id=\"2\" name=\"_id\"><address>13800000002</address><body>明天见</body><date>1700000100000</date><type>2</type></sms>"));
	}

	@Test
	public void restoreFromEmptyCloudThenPutsBackMissingMessages() {
		putSms(1, "10086", "余额不足", 1700000000000L, 1);
		putSms(2, "13800000002", "明天见", 1700000100000L, 2);
		SmsSyncActivity sms = openSms();
		// Restoring from an empty cloud only reports that there is nothing there. The backup then
		// holds both messages, and deleting row 1 leaves one of them missing.
		click(sms, R.id.sms_resolve, "云端还没有您备份的短信！");
		click(sms, R.id.sms_back_up, "备份成功！");
		provider.delete(SMS, "_id = ?", new String[] { "1" });

		// Restore puts back only the missing row, so there are 2 rows and not 3.
		click(sms, R.id.sms_resolve, "恢复成功！");
		try (Cursor c = provider.query(SMS, null, null, null, null)) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			// The restored row keeps its original fields, but its sixth column, read, is 1, where
			// the inserted row had the default 0.
			assertEquals("1 10086 余额不足 1700000000000 1 1", String.join(" ", c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
		}
	}

	@Test
	public void historyListsBackupsNewestFirstAndDeletes() throws Exception {
		putSms(1, "10086", "余额不足", 1700000000000L, 1);
		SmsSyncActivity sms = openSms();
		click(sms, R.id.sms_back_up, "备份成功！");
		// A message added between the two backups makes them hold 1 and 2 messages.
		putSms(2, "13800000002", "明天见", 1700000100000L, 2);
		click(sms, R.id.sms_back_up, "备份成功！");
		waitUntil(() -> sms.findViewById(R.id.lw_sms_history).getVisibility() == View.VISIBLE);

		sms.findViewById(R.id.lw_sms_history).performClick();
		SmsBackupHistoryActivity history = nextStarted(sms, SmsBackupHistoryActivity.class);
		ListView list = history.findViewById(R.id.lw_list_view);
		// The newest backup is listed first, so child 0 shows size 2 and matches index entry 1.
		waitUntil(() -> list.getChildCount() == 2);
		View newest = list.getChildAt(0);
		assertEquals("2", ((TextView) newest.findViewById(R.id.sms_size)).getText().toString());
		assertEquals(Build.MODEL, ((TextView) newest.findViewById(R.id.sms_model)).getText().toString());
		assertEquals(backups().getJSONObject(1).getString("updatetime"), ((TextView) newest.findViewById(R.id.sms_timestamp)).getText().toString());

		newest.findViewById(R.id.sms_delete).performClick();
		// Deleting the newest backup leaves the older one, with its single message, both on screen
		// and in index.json.
		confirm();
		waitUntil(() -> list.getChildCount() == 1);
		assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.sms_size)).getText().toString());
		assertEquals(1, backups().length());
		assertEquals(1, backups().getJSONObject(0).getInt("count"));

		list.getChildAt(0).findViewById(R.id.sms_delete).performClick();
		confirm();
		// Deleting the last backup finishes the history screen and empties the index.
		waitUntil(history::isFinishing);
		assertEquals(0, backups().length());
	}
}
