/*
 * Registers an in-memory contacts provider under ContactsContract.AUTHORITY and fills it as a
 * contacts app would. ContactsActivity's sync button is then driven while the test compares the
 * result popup, the local and remote counts, the server's contacts read through
 * MelridexContext.mApi, and the provider's rows. Before each test the provider is registered anew
 * and the sync singletons are reset. Data written through the provider raises its raw contact's
 * version. Deleting raw contacts also removes their data and any contact left with no raw contact.
 */
package com.galnovik.android.melridex.operate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.TextView;

import com.galnovik.android.melridex.CloudTestBase;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.ContactsActivity;
import com.galnovik.android.melridex.activity.EntryActivity;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.operate.contact.ContactStatus;
import com.galnovik.android.melridex.operate.factory.ContactsOperateFactory;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Contacts backup (ContactsActivity): sync to the cloud and restore from it, on contacts placed in the device's
 * contacts provider, against the cloud stand-in.
 */
public class ContactsTest extends CloudTestBase {

	/**
	 * The device's contacts provider (com.android.contacts), which Robolectric lacks, as the host has it for what the
	 * app asks of it: SQLite tables contacts, raw_contacts and data (data read joined with its raw contact's
	 * contact_id and version), one contact per raw contact, and every data write raising its raw contact's version.
	 */
	public static class DeviceContacts extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER)");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " version INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, account_name, account_type, aggregation_mode)");
			StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype");
			// data1 to data15 mirror ContactsContract's generic columns, so CommonDataKinds
			// constants land on them; StructuredName.FAMILY_NAME, for example, is data3, which the
			// restore test queries.
			for (int i = 1; i <= 15; i++)
				data.append(", data").append(i);
			db.execSQL(data.append(")").toString());
			// Each data row gains its raw contact's contact_id and version, which is why queries
			// on the data URI read this view.
			db.execSQL("CREATE VIEW view_data AS SELECT data.*, contact_id, version FROM data JOIN raw_contacts ON raw_contacts._id = raw_contact_id");
			return true;
		}

		private static boolean raw(Uri uri) {
			// The first path segment names the table: raw_contacts, contacts or data.
			return uri.getPathSegments().get(0).equals("raw_contacts");
		}

		/** the selection, narrowed to the row an item uri names */
		private static String where(Uri uri, String selection) {
			// A collection URI passes the selection through unchanged; an item URI such as
			// .../data/7 yields _id=7, joined with any selection in parentheses.
			if (uri.getPathSegments().size() < 2) return selection;
			String id = "_id=" + ContentUris.parseId(uri);
			return selection == null ? id : id + " AND (" + selection + ")";
		}

		private void exec(String sql, String selection, String[] args) {
			// Closes the subquery the caller's SQL leaves open. For example, bump with _id = ?
			// runs UPDATE raw_contacts SET version = version + 1 WHERE _id IN (SELECT
			// raw_contact_id FROM data WHERE _id = ?).
			db.execSQL(selection == null ? sql + ")" : sql + " WHERE " + selection + ")", args == null ? new Object[0] : args);
		}

		private void bump(String selection, String[] args) {
			exec("UPDATE raw_contacts SET version = version + 1 WHERE _id IN (SELECT raw_contact_id FROM data", selection, args);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The data URI reads view_data; any other first segment is used as the table name.
			String table = uri.getPathSegments().get(0).equals("data") ? "view_data" : uri.getPathSegments().get(0);
			return db.query(table, projection, where(uri, selection), args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (raw(uri)) {
				// Each raw contact gets its own new contacts row. The nullColumnHack
				// name_raw_contact_id allows inserting empty values, and the update below points
				// the contact back at its raw contact.
				long contact = db.insert("contacts", "name_raw_contact_id", new ContentValues());
				values.put("contact_id", contact);
				long id = db.insert("raw_contacts", null, values);
				db.execSQL("UPDATE contacts SET name_raw_contact_id = ? WHERE _id = ?", new Object[] { id, contact });
				return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
			}
			long id = db.insert("data", null, values);
			// The bump runs after the insert because it finds the raw contact through the new data
			// row, raising its version from 1 to 2.
			bump("_id = ?", new String[] { String.valueOf(id) });
			return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// The version is raised before the update, while the selection still matches the same
			// data rows.
			bump(where(uri, selection), args);
			return db.update("data", values, where(uri, selection), args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			if (!raw(uri)) {
				// Bumping must come before deleting, because afterwards no data rows are left to
				// lead to the raw contact.
				bump(where(uri, selection), args);
				return db.delete("data", where(uri, selection), args);
			}
			// Data rows of the matching raw contacts go first, then the raw contacts themselves,
			// then any contact no raw contact refers to. The return value counts raw contacts
			// only.
			exec("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts", where(uri, selection), args);
			int n = db.delete("raw_contacts", where(uri, selection), args);
			db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
			return n;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Two different photo payloads, so replacing one with the other changes the hash the cloud
	 * keeps.
	 */
	private static final byte[] PHOTO = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
	private static final byte[] NEW_PHOTO = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 4, 5, 6 };
	/**
	 * Selects one kind of data for one raw contact; the arguments are the raw contact id and then
	 * the mimetype.
	 */
	private static final String ROW = "raw_contact_id=? AND mimetype=?";

	private final ContentResolver device = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void placeContactsProvider() {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		// the sync's singletons live as long as the process: each test starts a fresh one
		ContactsOperateFactory.getInstance().destory();
		ContactStatus.getInstance().setSyncContactIng(false);
	}

	/** Adds a contact as the phone's contacts app does: a raw contact, then its name, mobile, email and photo rows. */
	private long addContact(String family, String given, String mobile, String email, byte[] photo) {
		// Inserting empty values creates the raw contact and its contact; the returned id ties
		// each data row to it.
		long raw = ContentUris.parseId(device.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		addData(raw, StructuredName.CONTENT_ITEM_TYPE, values(StructuredName.FAMILY_NAME, family, StructuredName.GIVEN_NAME, given));
		if (mobile != null) addData(raw, Phone.CONTENT_ITEM_TYPE, values(Phone.NUMBER, mobile, Phone.TYPE, Phone.TYPE_MOBILE));
		if (email != null) addData(raw, Email.CONTENT_ITEM_TYPE, values(Email.ADDRESS, email, Email.TYPE, Email.TYPE_HOME));
		if (photo != null) addData(raw, Photo.CONTENT_ITEM_TYPE, values(Photo.PHOTO, photo));
		return raw;
	}

	private void addData(long raw, String mime, ContentValues v) {
		v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		v.put(ContactsContract.Data.MIMETYPE, mime);
		device.insert(ContactsContract.Data.CONTENT_URI, v);
	}

	private static ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		// Takes alternating key and value arguments. Byte arrays stay blobs and everything else is
		// stored through String.valueOf, so Phone.TYPE_MOBILE is stored as the text 2. An odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] instanceof byte[]) v.put((String) kv[i], (byte[]) kv[i + 1]);
			else v.put((String) kv[i], String.valueOf(kv[i + 1]));
		return v;
	}

	/** the column of the first data row that matches */
	private Object dataOf(String column, String selection, String... args) {
		try (Cursor c = device.query(ContactsContract.Data.CONTENT_URI, new String[] { column }, selection, args, null)) {
			assertTrue(c.moveToFirst());
			// Fails when no row matches. Blobs come back as byte[] and all else as String, so
			// numeric columns such as Im.PROTOCOL are compared as text.
			return c.getType(0) == Cursor.FIELD_TYPE_BLOB ? c.getBlob(0) : c.getString(0);
		}
	}

	/** Opens the contacts screen from its tile on home, once home's wait dialog has gone. */
	private ContactsActivity openContacts(EntryActivity home) {
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		home.findViewById(R.id.btnAddressSync).performClick();
		return nextStarted(home, ContactsActivity.class);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps sync and returns the text of the result popup the screen then shows. */
	private static String sync(ContactsActivity screen) {
		ShadowWindowManagerImpl windows = Shadow.extract(screen.getSystemService(Context.WINDOW_SERVICE));
		// The result popup is taken to be the newest window added after the tap, so the window
		// count is taken first.
		int before = windows.getViews().size();
		waitUntil(() -> MelridexContext.threadIsable); // a tap while another request runs is dropped
		screen.findViewById(R.id.contact_sync).performClick();
		waitUntil(() -> windows.getViews().size() > before);
		List<View> views = windows.getViews();
		return text(views.get(views.size() - 1), R.id.lw_textViewHint);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** the account's kept contact of that family name in the cloud, through the app's client */
	private static MelridexAPI.Contact cloud(String family) throws Exception {
		// Reads up to 100 of the account's contacts through the app's API client and matches on
		// firstName, which holds the family name, as the assertions below show. It returns null
		// when none matches.
		for (MelridexAPI.Contact c : MelridexContext.mApi.contactsList(100, 0, 0, 0).contacts)
			if (family.equals(c.firstName)) return c;
		return null;
	}

	@Test
	public void syncUploadsContactsWithPhotosThenTheirChangesAndDeletions() throws Exception {
		// One contact has a mobile and a photo, one only an email, and one only a mobile.
		long zhang = addContact("张", "三", "138-0000-1111", null, PHOTO);
		long li = addContact("李", "四", null, "li@mail.example", null);
		long wang = addContact("王", "五", "13900002222", null, null);
		ContactsActivity screen = openContacts(login("alice@mail.example", "alice-pass"));
		waitUntil(() -> text(screen, R.id.local_contacts_count).equals("3") && text(screen, R.id.remote_contacts_count).equals("0"));

		// The first sync uploads all three: 3 added, 0 changed, 0 deleted.
		assertTrue(sync(screen).startsWith("新增3个，修改0个，删除0个"));
		waitUntil(() -> text(screen, R.id.remote_contacts_count).equals("3"));
		MelridexAPI.Contact z = cloud("张");
		assertEquals("三", z.lastName);
		// The mobile typed with dashes, 138-0000-1111, reaches the cloud as 13800001111, while the
		// given name is stored in lastName.
		assertEquals("13800001111", z.phones.getMobile());
		// Photos are compared through Utils.getSignature of their bytes.
		assertEquals(Utils.getSignature(PHOTO), z.photo.getHash());
		assertEquals("li@mail.example", cloud("李").emails.getHome());
		// A second sync without changes reports that nothing needs syncing.
		assertEquals("没有需要同步的联系人", sync(screen));

		// The email edit and the photo change each raise their raw contact's version. Deleting
		// wang removes its data as well, giving 0 added, 2 changed and 1 deleted.
		device.update(ContactsContract.Data.CONTENT_URI, values(Email.ADDRESS, "li.si@mail.example"), ROW,
				new String[] { String.valueOf(li), Email.CONTENT_ITEM_TYPE });
		device.update(ContactsContract.Data.CONTENT_URI, values(Photo.PHOTO, NEW_PHOTO), ROW,
				new String[] { String.valueOf(zhang), Photo.CONTENT_ITEM_TYPE });
		device.delete(ContactsContract.RawContacts.CONTENT_URI, "_id=" + wang, null);
		assertTrue(sync(screen).startsWith("新增0个，修改2个，删除1个"));
		// The remote count drops from 3 to 2.
		waitUntil(() -> text(screen, R.id.remote_contacts_count).equals("2"));
		assertEquals("li.si@mail.example", cloud("李").emails.getHome());
		assertEquals(Utils.getSignature(NEW_PHOTO), cloud("张").photo.getHash());
		assertNull(cloud("王"));
	}

	@Test
	public void restoresTheCloudCopyOntoAnEmptiedDevice() throws Exception {
		// The first contact also gets a QQ IM row, so restore is checked for every data kind it
		// writes.
		addData(addContact("赵", "六", "13700003333", "zhao@mail.example", PHOTO), Im.CONTENT_ITEM_TYPE,
				values(Im.DATA, "10001", Im.PROTOCOL, Im.PROTOCOL_QQ));
		addContact("钱", "七", "13600004444", null, null);
		EntryActivity home = login("bob@mail.example", "bob-pass");
		ContactsActivity backup = openContacts(home);
		waitUntil(() -> text(backup, R.id.local_contacts_count).equals("2"));
		sync(backup);
		waitUntil(() -> text(backup, R.id.remote_contacts_count).equals("2"));

		// A null selection deletes every raw contact, and the provider then empties data and
		// contacts as well.
		device.delete(ContactsContract.RawContacts.CONTENT_URI, null, null);
		// A new contacts screen is opened from the same home so the counts read afresh: 0 local
		// and 2 remote.
		ContactsActivity screen = openContacts(home);
		waitUntil(() -> text(screen, R.id.local_contacts_count).equals("0") && text(screen, R.id.remote_contacts_count).equals("2"));
		// Syncing onto the emptied device writes both contacts back, reported as 2 added.
		assertTrue(sync(screen).startsWith("新增2个，修改0个，删除0个"));
		waitUntil(() -> text(screen, R.id.local_contacts_count).equals("2"));
		// The restored raw contact is found by its family name in data3, and its id comes back as
		// text to serve as the first ROW argument.
		String zhao = (String) dataOf("raw_contact_id", "mimetype=? AND data3=?", StructuredName.CONTENT_ITEM_TYPE, "赵");
		assertEquals("六", dataOf(StructuredName.GIVEN_NAME, ROW, zhao, StructuredName.CONTENT_ITEM_TYPE));
		assertEquals("13700003333", dataOf(Phone.NUMBER, ROW, zhao, Phone.CONTENT_ITEM_TYPE));
		assertEquals("zhao@mail.example", dataOf(Email.ADDRESS, ROW, zhao, Email.CONTENT_ITEM_TYPE));
		// The photo bytes come back exactly as uploaded.
		assertArrayEquals(PHOTO, (byte[]) dataOf(Photo.PHOTO, ROW, zhao, Photo.CONTENT_ITEM_TYPE));
		assertEquals("10001", dataOf(Im.DATA, ROW, zhao, Im.CONTENT_ITEM_TYPE));
		assertEquals(String.valueOf(Im.PROTOCOL_QQ), dataOf(Im.PROTOCOL, ROW, zhao, Im.CONTENT_ITEM_TYPE));
		assertEquals("七", dataOf(StructuredName.GIVEN_NAME, "mimetype=? AND data3=?", StructuredName.CONTENT_ITEM_TYPE, "钱"));
	}
}
