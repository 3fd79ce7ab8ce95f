/*
 * Copies contacts in both directions between the Android contacts provider and a local snapshot
 * table kept by ContactEboxDb. The upload side reads every Data row of one contact and folds them
 * into a MelridexAPI.Contact. The download side starts in updateContactFromRemote, where a
 * snapshot lookup returns a contact id, a raw id and an action code. The private updateContact
 * then picks insertContacts or updateContacts from that code. Both write paths finish by
 * re-reading the provider's contact id, raw id and version and writing them to the snapshot. Most
 * other methods forward one call to the ContactEboxDb instance, and the stored sync time only
 * moves forward.
 */
package com.galnovik.android.melridex.db.contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.operate.contact.bean.ContactBean;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Static helpers that move contacts between the system contacts provider and the snapshot table in
 * ContactEboxDb. Every snapshot call goes through the instance returned by getContactInstance.
 */
public class ContactDB {

	/**
	 * Builds the upload form of one local contact from all of its Data rows. A negative contactID,
	 * or a cursor with no rows, gives null. A caller-supplied cursor must use the
	 * MelridexConst.CONTACTS_DATA_PROJECTION column order, because every field is read by position.
	 * Once its rows are read, the cursor is closed here.
	 */
	public static MelridexAPI.Contact getContacts(Context cxt, long contactID,
			long clientUid, Cursor curInfo) {

		if (contactID < 0)
			return null;

		// With no cursor supplied, every Data row of the contact is fetched in the shared
		// projection, so the positional reads below line up.
		if (curInfo == null) {
			curInfo = cxt.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					MelridexConst.CONTACTS_DATA_PROJECTION, "contact_id=?",
					new String[] { String.valueOf(contactID) }, null);
		}

		if (curInfo.getCount() == 0)
			return null;

		MelridexAPI.Contact contact = new MelridexAPI.Contact();
		MelridexAPI.Contact.Email emails = new MelridexAPI.Contact.Email();
		MelridexAPI.Contact.Phone phones = new MelridexAPI.Contact.Phone();
		MelridexAPI.Contact.Url urls = new MelridexAPI.Contact.Url();
		MelridexAPI.Contact.Weibo weibo = new MelridexAPI.Contact.Weibo();
		// The cursor is positioned on its first row before the do/while loop, so the loop body
		// always handles at least that row.
		curInfo.moveToFirst();

		do {
			// Position 12 holds the row's mime type, and that value alone picks which branch
			// parses the row.
			String mimeType = curInfo.getString(12);
			// A clientUid of 0 means the caller has none, so the raw contact id is read from the
			// first row. That column is found by name, not by position. Once it is non-zero, later
			// rows leave it alone.
			if (clientUid == 0) {
				int rawContactID = curInfo.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);

				clientUid = curInfo.getInt(rawContactID);
			}
			if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
				int type = curInfo.getInt(2);
				String email = curInfo.getString(1);
				switch (type) {
				case CommonDataKinds.Email.TYPE_HOME:
					emails.setHome(email);
					break;
				case CommonDataKinds.Email.TYPE_WORK:
					emails.setWork(email);
					break;
				default:
					emails.setOther(email);
					break;
				}
				// A contact with no name yet borrows this value as firstName with an empty
				// lastName. A later StructuredName row still overwrites both.
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = email;
					contact.lastName = "";
				}
			} else if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
				String lastName = curInfo.getString(2);
				if (lastName == null)
					lastName = "";
				String midName = curInfo.getString(5);
				if (midName == null) {
					midName = "";
				}
				String firstName = curInfo.getString(3);
				if (firstName == null)
					firstName = "";

				String suff = curInfo.getString(6);
				if (suff == null) {
					suff = "";
				}
				// lastName is built as middle, then position 2, then suffix, with no separator.
				// For example "Van", "Berg" and "Jr" give "VanBergJr" once the spaces are removed
				// below. Missing parts count as empty strings.
				String clientCode = new StringBuilder(String.valueOf(midName))
						.append(lastName).append(suff).toString();
				clientCode = clientCode.replace(" ", "");// 去除名字字段中的空格
				// Position 3 becomes firstName. insertContacts and updateContacts later write
				// firstName into FAMILY_NAME and lastName into GIVEN_NAME.
				contact.firstName = firstName;
				contact.lastName = clientCode;
			} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType)) {
				MelridexAPI.Contact.Address address = new MelridexAPI.Contact.Address();
				// An address's type comes from position 2. Street, city, state, ZIP and country
				// come from positions 4, 7, 8, 9 and 10.
				int type = curInfo.getInt(2);
				String s1 = curInfo.getString(4);
				address.setStreet(s1);
				s1 = curInfo.getString(7);
				address.setCity(s1);
				s1 = curInfo.getString(8);
				address.setState(s1);
				s1 = curInfo.getString(9);
				address.setZIP(s1);
				s1 = curInfo.getString(10);
				address.setCountry(s1);
				switch (type) {
				case CommonDataKinds.StructuredPostal.TYPE_HOME:
					address.setType("home");
					break;
				case CommonDataKinds.StructuredPostal.TYPE_WORK:
					address.setType("work");
					break;
				default:
					address.setType("other");
					break;
				}
				// The address list is created only on the first postal row, so a contact with no
				// address keeps contact.address null. insertContacts and updateContacts check for
				// that null.
				if (contact.address == null) {
					contact.address = new ArrayList<MelridexAPI.Contact.Address>();
				}
				contact.address.add(address);
			} else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				int type = curInfo.getInt(2);
				String phone = curInfo.getString(1);
				// Dashes are removed before the number is stored, so "555-0100" becomes "5550100".
				// The same cleaned value may also become the fallback name.
				phone = phone.replace("-", "");
				switch (type) {
				case CommonDataKinds.Phone.TYPE_HOME:
					phones.setHome(phone);
					break;
				case CommonDataKinds.Phone.TYPE_MOBILE:
					phones.setMobile(phone);
					break;
				case CommonDataKinds.Phone.TYPE_WORK:
					phones.setWork(phone);
					break;
				case CommonDataKinds.Phone.TYPE_FAX_WORK:
					phones.setWorkFax(phone);
					break;
				case CommonDataKinds.Phone.TYPE_FAX_HOME:
					phones.setHomeFax(phone);
					break;
				// Pager numbers match no slot and are not kept.
				case CommonDataKinds.Phone.TYPE_PAGER:
					break;
				default:
					phones.setOther(phone);
					break;
				}
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = phone;
					contact.lastName = "";
				}
			} else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimeType)) {
				int type = curInfo.getInt(2);
				String site = curInfo.getString(1);
				switch (type) {
				// A homepage goes to the home slot and a blog goes to the work slot. On write-back
				// the work slot becomes Website.TYPE_WORK, so a blog returns with a different
				// type.
				case CommonDataKinds.Website.TYPE_HOMEPAGE:
					urls.setHome(site);
					break;
				case CommonDataKinds.Website.TYPE_BLOG:
					urls.setWork(site);
					break;
				default:
					urls.setOther(site);
					break;
				}
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = site;
					contact.lastName = "";
				}
			} else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimeType)) {
				// For IM rows, position 5 is compared against Im.PROTOCOL_QQ. QQ entries go to the
				// qq slot and every other protocol goes to other.
				int type = curInfo.getInt(5);
				String qq = curInfo.getString(1);
				switch (type) {
				case CommonDataKinds.Im.PROTOCOL_QQ:
					weibo.setQq(qq);
					break;
				default:
					weibo.setOther(qq);
					break;
				}
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = qq;
					contact.lastName = "";
				}
			} else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
				// Only the presence of photo bytes matters here. The bytes are not copied; the
				// photo field is set to the fixed string "@".
				byte[] bt = curInfo.getBlob(11);
				if (bt != null) {
					contact.photo = new MelridexAPI.Contact.Photo();
					contact.photo.setPhoto("@");
				}
			} else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
				int type = curInfo.getInt(2);
				String company = curInfo.getString(1);
				// Each organization row overwrites company, so the last such row in cursor order
				// wins.
				contact.company = company;
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = company;
					contact.lastName = "";
				}
			} else if (mimeType
					.equals("vnd.android.cursor.item/note")) {
				String note = curInfo.getString(1);
				contact.notes = note;
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = note;
					contact.lastName = "";
				}
			} else if ("vnd.android.cursor.item/nickname".equals(mimeType)) {

			} else if (CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimeType)) {

			}
			// This check runs after every row. If the first row gives no name, firstName becomes
			// "new", and the borrow-a-field fallback never fires afterwards because firstName is
			// no longer null. A StructuredName row whose parts are all empty also ends as
			// firstName "new" with lastName "".
			if (contact.firstName == null
					|| (contact.firstName.equals(contact.lastName) && "".equals(contact.lastName)))
				contact.firstName = "new";
		} while (curInfo.moveToNext());

		curInfo.close();

		if (contact.clientUid == null)
			contact.clientUid = new ArrayList<MelridexAPI.Contact.ClientUID>();
		// The device info and the raw id, narrowed to int, are appended as this device's identity
		// for the contact.
		contact.clientUid.add(new MelridexAPI.Contact.ClientUID(
				MelridexContext.mSystemInfo.getDeviceInfo(), (int) clientUid));

		// The phone, email, weibo and url holders are always attached, even when empty.
		// insertContacts and updateContacts dereference them without null checks.
		contact.phones = phones;
		contact.emails = emails;
		contact.weibo = weibo;
		contact.urls = urls;

		return contact;
	}

	/**
	 * Returns whatever the snapshot store gives for the requested window, keyed by Integer with
	 * Integer lists as values.
	 */
	public static HashMap<Integer, List<Integer>> getSnapContactsRange(
			Context cxt, Integer startItem, Integer maxItems) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		return settingDB.getSnapContactsRange(startItem, maxItems);
	}

	/**
	 * Forwards every field unchanged, including the caller's type code, and returns the store's
	 * own success flag.
	 */
	public static boolean updateContacts(Context cxt, int contact_id,
			int rawID, int remote_id, String first_name, String last_name,
			String photo, String hash, int version, int type) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);

		return settingDB.updateContacts(contact_id, rawID, remote_id,
				first_name, last_name, photo, hash, version, type);
	}

	/**
	 * Unpacks the bean and writes it with type 0. The bean's remote id goes in the third argument
	 * position. Unlike deleteContacts, exceptions from the store are not caught here.
	 */
	public static boolean updateContact(Context cxt, ContactBean contactBean) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		long localID = contactBean.getLocalId();
		long rawID = contactBean.getRawID();
		long contactID = contactBean.getRemoteID();
		int version = contactBean.getVersion();
		String firstName = contactBean.getFirstName();
		String lastName = contactBean.getLastName();
		String photo = contactBean.getPhotoPath();
		String hash = contactBean.getPhotoHash();

		return settingDB.updateContacts(localID, rawID, contactID, firstName,
				lastName, photo, hash, version, 0);

	}

	public static boolean deleteContacts(Context cxt, int rawID) {

		// Any exception from the store is printed and turned into false, so callers only see the
		// boolean.
		boolean ret = true;
		try {
			ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
			settingDB.deleteSnapContacts(rawID);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;

	}

	/**
	 * The whole list is handed to the store in one call, and a single exception makes the result
	 * false.
	 */
	public static boolean batchInsertContacts(Context cxt, List<ContactBean> lists) {

		boolean ret = true;
		try {
			ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
			settingDB.batchInsertContacts(cxt, lists);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	public static Integer getLocalContactsCount(Context cxt) {

		// Counts rows of the aggregated Contacts table, which can differ from the number of raw
		// contacts.
		Cursor cur = cxt.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		return cur.getCount();
	}

	public static void updateContactsSyncTime(Context cxt, long time) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		// A time of 0 is ignored. Other values go to the store's own updateContactsConfigs, not to
		// the static method of that name below.
		if (time != 0) {
			settingDB.updateContactsConfigs(cxt, time);
		}
	}

	/**
	 * Returns the store's map for the snapshot row with this remote id, as the store builds it.
	 */
	public static HashMap<String, Object> getSnapContactsByRemoteId(
			Context cxt, long remote_id_search) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);

		return settingDB.getSnapContactsByRemoteId(remote_id_search);
	}

	/**
	 * Same lookup as getSnapContactsByRemoteId, keyed by raw contact id instead.
	 */
	public static HashMap<String, Object> getSnapContactsByRawId(Context cxt,
			long raw_id_search) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);

		return settingDB.getSnapContactsByRawId(raw_id_search);
	}

	/**
	 * Empties the snapshot table through the store.
	 */
	public static void clearSpapContact(Context cxt) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		settingDB.clearSpapContact();
	}

	/**
	 * Removes snapshot data by remote id only; the provider is not touched.
	 */
	public static void deleteSnapContactsRemoteId(Context cxt, int remoteID) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		settingDB.deleteSnapContactsRemoteId(remoteID);
	}

	/**
	 * Returns the store's row count for the named table.
	 */
	public static int getCount(Context cxt, String table) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		return settingDB.getCount(table);
	}

	/**
	 * Returns the store's list of snapshot rows it reports as created or modified, one map of
	 * Integer fields per row.
	 */
	public static Vector<HashMap<String, Integer>> getSnapContactCreateAndMod(
			Context cxt) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		Vector<HashMap<String, Integer>> map;
		map = settingDB.getSnapContactsCreateAndMod();
		return map;
	}

	/**
	 * Returns the store's comma-joined string of deleted ids, or whatever the store returns when
	 * there are none.
	 */
	public static String getSnapContactDel(Context cxt) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		String sting;
		sting = settingDB.getSnapContactsDel();
		return sting;
	}

	public static String getSnapContactDelByRemot(Context cxt, int remoteID) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		String sting;
		// Example: with "5,12," stored, remoteID 12 checks ",12," against ",5,12," and returns
		// "12,". remoteID 2 checks ",2,", which is absent, so it returns null. The leading comma
		// stops 2 from matching inside 12.
		sting = settingDB.getSnapContactsDel();
		// the deleted entries are listed as "id,id,"; only the one asked for is kept
		return sting != null && ("," + sting).contains("," + remoteID + ",") ? remoteID + "," : null;
	}

	public static Vector<HashMap<String, String>> getSnapContactPhoto(Context cxt) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		Vector<HashMap<String, String>> map;
		map = settingDB.getSnapContactsPhoto();
		return map;
	}

	public static HashMap<String, String> getSnapContactPhotoByID(Context cxt,
			long online_id) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		HashMap<String, String> map;
		map = settingDB.getSnapContactsPhotoByID(online_id);
		return map;
	}

	public static int[] updateContactFromRemote(Context cxt, MelridexAPI.Contact contact) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		// Null names become empty strings before the lookup, because the store is queried with
		// both names.
		if (contact.firstName == null) {
			contact.firstName = "";
		}
		if (contact.lastName == null) {
			contact.lastName = "";
		}
		// The store returns at least three ints: the local contact id, the raw id, and an action
		// code that updateContact reads.
		int[] flag = settingDB.getSnapContactsByRemote((int) contact.id, contact.firstName, contact.lastName);

		// Action 0 inserts a new provider contact, action 1 rewrites the existing one, and any
		// other code does nothing and gives false.
		boolean ret = updateContact(cxt, flag[0], flag[1], flag[2], contact);
		if (!ret)
			flag = null;
		return flag;
	}

	/**
	 * Repeats the parsing of the cursor-taking getContacts. It always queries the provider itself,
	 * never reads the raw id from the rows, and uses clientUid exactly as given.
	 */
	public static MelridexAPI.Contact getContacts(Context cxt, int contactID,
			int clientUid) {

		if (contactID < 0) {
			return null;
		}
		// The query keeps the shared projection because the loop below reads columns by position.
		Cursor curInfo = cxt.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, MelridexConst.CONTACTS_DATA_PROJECTION,
				"contact_id=?", new String[] { String.valueOf(contactID) },
				null);
		// An empty result returns null before the cursor is read.
		if (curInfo.getCount() == 0)
			return null;
		MelridexAPI.Contact contact = new MelridexAPI.Contact();
		MelridexAPI.Contact.Email emails = new MelridexAPI.Contact.Email();
		MelridexAPI.Contact.Phone phones = new MelridexAPI.Contact.Phone();
		MelridexAPI.Contact.Url urls = new MelridexAPI.Contact.Url();
		MelridexAPI.Contact.Weibo weibo = new MelridexAPI.Contact.Weibo();
		curInfo.moveToFirst();

		do {
			// The mime type at position 12 picks the branch, as in the other getContacts.
			String mimetype = curInfo.getString(12);
			if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
				int type = curInfo.getInt(2);
				String email = curInfo.getString(1);
				switch (type) {
				case CommonDataKinds.Email.TYPE_HOME:
					emails.setHome(email);
					break;
				case CommonDataKinds.Email.TYPE_WORK:
					emails.setWork(email);
					break;
				default:
					emails.setOther(email);
					break;
				}
				// Fallback name, as in the other getContacts: the first field seen before any name
				// fills firstName, and lastName is set to "".
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = email;
					contact.lastName = "";

				}
			} else if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
				String lastName = curInfo.getString(2);
				if (lastName == null)
					lastName = "";
				String midName = curInfo.getString(5);
				if (midName == null) {
					midName = "";
				}
				String firstName = curInfo.getString(3);
				if (firstName == null)
					firstName = "";

				String suff = curInfo.getString(6);
				if (suff == null) {
					suff = "";
				}
				// lastName is again middle + position 2 + suffix with spaces removed, so both
				// getContacts variants produce the same name for one contact.
				String clientCode = new StringBuilder(String.valueOf(midName))
						.append(lastName).append(suff).toString();
				clientCode = clientCode.replace(" ", "");// 去除名字字段中的空格
				contact.firstName = firstName;
				contact.lastName = clientCode;

			} else if (CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE.equals(mimetype)) {

				MelridexAPI.Contact.Address address = new MelridexAPI.Contact.Address();
				int type = curInfo.getInt(2);
				String s1 = curInfo.getString(4);
				address.setStreet(s1);
				s1 = curInfo.getString(7);
				address.setCity(s1);
				s1 = curInfo.getString(8);
				address.setState(s1);
				s1 = curInfo.getString(9);
				address.setZIP(s1);
				s1 = curInfo.getString(10);
				address.setCountry(s1);
				switch (type) {
				case CommonDataKinds.StructuredPostal.TYPE_HOME:
					address.setType("home");
					break;
				case CommonDataKinds.StructuredPostal.TYPE_WORK:
					address.setType("work");
					break;
				default:
					address.setType("other");
					break;
				}
				if (contact.address == null) {
					contact.address = new ArrayList<MelridexAPI.Contact.Address>();
				}
				contact.address.add(address);

			} else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
				int type = curInfo.getInt(2);
				String phone = curInfo.getString(1);
				// Dashes are removed here as well, keeping phone numbers identical between the two
				// getContacts variants.
				phone = phone.replace("-", "");
				switch (type) {
				case CommonDataKinds.Phone.TYPE_HOME:
					phones.setHome(phone);
					break;
				case CommonDataKinds.Phone.TYPE_MOBILE:
					phones.setMobile(phone);
					break;
				case CommonDataKinds.Phone.TYPE_WORK:
					phones.setWork(phone);
					break;
				case CommonDataKinds.Phone.TYPE_FAX_WORK:
					phones.setWorkFax(phone);
					break;
				case CommonDataKinds.Phone.TYPE_FAX_HOME:
					phones.setHomeFax(phone);
					break;
				case CommonDataKinds.Phone.TYPE_PAGER:
					break;
				default:
					phones.setOther(phone);
					break;
				}
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = phone;
					contact.lastName = "";

				}
			} else if (CommonDataKinds.Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
				int type = curInfo.getInt(2);
				String site = curInfo.getString(1);
				switch (type) {
				case CommonDataKinds.Website.TYPE_HOMEPAGE:
					urls.setHome(site);
					break;
				case CommonDataKinds.Website.TYPE_BLOG:
					urls.setWork(site);
					break;
				default:
					urls.setOther(site);
					break;
				}
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = site;
					contact.lastName = "";

				}
			} else if (CommonDataKinds.Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
				int type = curInfo.getInt(5);
				String qq = curInfo.getString(1);
				switch (type) {
				case CommonDataKinds.Im.PROTOCOL_QQ:
					weibo.setQq(qq);
					break;
				default:
					weibo.setOther(qq);
					break;
				}
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = qq;
					contact.lastName = "";

				}
			} else if (CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
				// As in the other variant, a photo row with bytes sets the photo field to "@" and
				// keeps no bytes.
				byte[] bt = curInfo.getBlob(11);
				if (bt != null) {
					contact.photo = new MelridexAPI.Contact.Photo();
					contact.photo.setPhoto("@");

				}
			} else if (CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
				int type = curInfo.getInt(2);
				String company = curInfo.getString(1);
				contact.company = company;
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = company;
					contact.lastName = "";

				}
			} else if (mimetype
					.equals("vnd.android.cursor.item/note")) {
				String note = curInfo.getString(1);
				contact.notes = note;
				if (contact.firstName == null && contact.lastName == null) {
					contact.firstName = note;
					contact.lastName = "";

				}
			} else if ("vnd.android.cursor.item/nickname".equals(mimetype)) {

			} else if (CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {

			}
			// The same per-row "new" rule applies, so the result depends on the row order the
			// provider returns.
			if (contact.firstName == null
					|| (contact.firstName.equals(contact.lastName) && "".equals(contact.lastName)))
				contact.firstName = "new";
		} while (curInfo.moveToNext());

		curInfo.close();

		if (contact.clientUid == null) {
			contact.clientUid = new ArrayList<MelridexAPI.Contact.ClientUID>();

		}
		// clientUid is appended without any cast, since this variant takes an int.
		contact.clientUid.add(new MelridexAPI.Contact.ClientUID(
				MelridexContext.mSystemInfo.getDeviceInfo(), clientUid));

		contact.phones = phones;
		contact.emails = emails;
		contact.weibo = weibo;
		contact.urls = urls;

		return contact;
	}

	/**
	 * Returns the first photo blob stored for the contact, or null when contactID is negative,
	 * there is no photo row, or reading fails.
	 */
	public static byte[] getContactPhotoByID(Context cxt, long contactID) {

		byte[] ret = null;

		if (contactID < 0)
			return null;
		Cursor curInfo = cxt.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
				"contact_id=? AND mimetype=?",
				new String[] { String.valueOf(contactID),
						ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
				null);
		try {
			// An early return from inside the try still runs the finally block, so the cursor is
			// closed on every path that reaches this point.
			if (curInfo.getCount() == 0)
				return ret;
			curInfo.moveToFirst();
			ret = curInfo.getBlob(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			curInfo.close();
		}

		return ret;
	}

	/**
	 * Creates one raw contact and all its Data rows in a single applyBatch, then records the new
	 * ids in the snapshot. Every Data insert back-references rawContactInsertIndex, which selects
	 * the earlier operation whose result id fills RAW_CONTACT_ID. The raw contact insert is
	 * operation 0 here, so that index must be 0 for the rows to attach to the new contact.
	 * contact.phones, emails, urls and weibo must be non-null.
	 */
	public static boolean insertContacts(Context cxt, MelridexAPI.Contact contact,
			int rawContactInsertIndex) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

		// Create our RawContact Builder:
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI);
		// 账号类型 (locad, facebook sina...):
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);

		// 账号名 (google , 139 ...):
		builder.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);

		// 聚合模式(允许相同姓名创建多个联系人
		builder.withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
				ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
		// This RawContacts insert is added first, so it sits at index 0 in the operation list.
		operations.add(builder.build());

		// Names are set to "" if null, on the caller's object itself, so the name row is always
		// written and the snapshot receives the same strings.
		contact.firstName = contact.firstName == null ? "" : contact.firstName;
		contact.lastName = contact.lastName == null ? "" : contact.lastName;
		// 联系人姓名:
		builder = ContentProviderOperation
				.newInsert(ContactsContract.Data.CONTENT_URI);
		// Set the raw_contact_id
		builder.withValueBackReference(
				ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
				rawContactInsertIndex);
		// Set the mime-type
		builder.withValue(ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		// Set the name
		builder.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, contact.firstName);
		// firstName goes into FAMILY_NAME and lastName into GIVEN_NAME. This is the same pairing
		// updateContacts uses when it rewrites the name row.
		builder.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, contact.lastName);
		operations.add(builder.build());

		// 备注
		if (contact.notes != null) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE,
					contact.notes);
			operations.add(builder.build());
		}

		// 电话:住宅
		if (contact.phones.getHome() != null) {
			// Each single-valued slot that is non-null becomes one Data row with its matching
			// Phone type. Null slots add no operation.
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
					contact.phones.getHome());
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
			operations.add(builder.build());
		}

		// 电话:手机
		if (contact.phones.getMobile() != null) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
					contact.phones.getMobile());
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			operations.add(builder.build());
		}

		// 电话:公司/单位
		if (contact.phones.getWork() != null) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
					contact.phones.getWork());
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			operations.add(builder.build());
		}

		// 电话:家庭传真
		if (contact.phones.getHomeFax() != null) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
					contact.phones.getHomeFax());
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
			operations.add(builder.build());
		}

		// 电话:工作传真
		if (contact.phones.getWorkFax() != null) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
					contact.phones.getWorkFax());
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
			operations.add(builder.build());
		}

		// 电话:其他
		if (contact.phones.getOther() != null) {

			// Every entry in the other list becomes its own TYPE_OTHER row, so a list of three
			// numbers adds three operations.
			for (String other : contact.phones.getOther()) {
				builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
						rawContactInsertIndex);
				// Set the mime-type
				builder.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				builder.withValue(
						ContactsContract.CommonDataKinds.Phone.NUMBER, other);
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
				operations.add(builder.build());
			}
		}

		// email:住宅
		if (contact.emails.getHome() != null) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Email.DATA,
					contact.emails.getHome());
			builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.TYPE_HOME);
			operations.add(builder.build());
		}

		// email:公司企业
		if (contact.emails.getWork() != null) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Email.DATA,
					contact.emails.getWork());
			builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			operations.add(builder.build());
		}

		// email:其他
		if (contact.emails.getOther() != null) {
			// Other email addresses likewise get one TYPE_OTHER row each.
			for (String other : contact.emails.getOther()) {
				builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
						rawContactInsertIndex);
				// Set the mime-type
				builder.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Email.DATA,
						other);
				builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
				operations.add(builder.build());
			}
		}

		// website:住宅主页
		if (contact.urls.getHome() != null) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Website.DATA1,
					contact.urls.getHome());
			builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
					ContactsContract.CommonDataKinds.Website.TYPE_HOME);
			operations.add(builder.build());
		}

		// website:工作
		if (contact.urls.getWork() != null) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Website.DATA1,
					contact.urls.getWork());
			builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
					ContactsContract.CommonDataKinds.Website.TYPE_WORK);
			operations.add(builder.build());
		}

		// website:其他
		if (contact.urls.getOther() != null) {
			for (String other : contact.urls.getOther()) {
				builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
						rawContactInsertIndex);
				// Set the mime-type
				builder.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Website.DATA1, other);
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
						ContactsContract.CommonDataKinds.Website.TYPE_OTHER);
				operations.add(builder.build());
			}
		}

		// im:QQ
		if (contact.weibo.getQq() != null) {
			// The QQ handle is tagged through the PROTOCOL column. The other IM entries below set
			// TYPE instead.
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Im.DATA,
					contact.weibo.getQq());
			builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
					ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ);
			operations.add(builder.build());
		}

		// im:其他
		if (contact.weibo.getOther() != null) {
			for (String other : contact.weibo.getOther()) {
				builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
						rawContactInsertIndex);
				// Set the mime-type
				builder.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Im.DATA,
						other);
				builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE, 7);
				operations.add(builder.build());
			}
		}

		// Address:
		if (contact.address != null) {
			for (MelridexAPI.Contact.Address addr : contact.address) {
				builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
						rawContactInsertIndex);
				// Set the mime-type
				builder.withValue(
						ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
				builder.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.STREET,
						addr.getStreet());
				builder.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.CITY,
						addr.getCity());
				builder.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.REGION,
						addr.getState());
				builder.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
						addr.getCountry());
				builder.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
						addr.getZIP());
				// "home" and "work" map back to their postal types, and any other string, null
				// included, is stored as TYPE_OTHER. This reverses the mapping in getContacts.
				if ("home".equals(addr.getType())) {
					builder.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
				} else if ("work".equals(addr.getType())) {
					builder.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
				} else {
					builder.withValue(
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
							ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
				}
				operations.add(builder.build());
			}
		}

		// 公司：
		if (contact.company != null) {
			builder = ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI);
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
					rawContactInsertIndex);
			// Set the mime-type
			builder.withValue(ContactsContract.Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			builder.withValue(
					ContactsContract.CommonDataKinds.Organization.COMPANY,
					contact.company);
			// The title is always written empty and the type is fixed to TYPE_WORK; only the
			// company name comes from the contact.
			builder.withValue(
					ContactsContract.CommonDataKinds.Organization.TITLE, "");
			builder.withValue(
					ContactsContract.CommonDataKinds.Organization.TYPE,
					ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
			operations.add(builder.build());
		}

		Uri newContactUri = null;

		try {
			// applyBatch returns one result per operation in order. Only the raw contact's URI is
			// needed to find the new ids.
			ContentProviderResult[] resors = cxt.getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, operations);
			for (ContentProviderResult result : resors) {
				// Only the RawContacts insert returns a URI under RawContacts.CONTENT_URI; the
				// Data inserts return Data URIs. newContactUri therefore ends up as the new raw
				// contact.
				if (result.uri.toString().startsWith(
						ContactsContract.RawContacts.CONTENT_URI.toString())) {
					newContactUri = result.uri;
				}
				MLog.v(cxt.getClass().getSimpleName(),
						"insert contact uri : " + result.uri.toString());
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			// Both exception types are logged and swallowed. newContactUri stays null, and the
			// method returns false just below.
			MLog.e(cxt.getClass().getSimpleName(),
					"insert contact error: "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			MLog.e(cxt.getClass().getSimpleName(),
					"insert contact error: "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		}

		if (newContactUri == null)
			return false;

		// The new raw contact is read back for the aggregate contact id the provider assigned, its
		// own _ID and its VERSION. All three go into the snapshot row.
		Cursor cur = cxt.getContentResolver().query(newContactUri, new String[] {
									ContactsContract.RawContacts.CONTACT_ID,
									ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.VERSION }, null, null, null);
		int contactID = -1;
		int rawID = -1;
		int version = -1;

		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					contactID = cur.getInt(0);
					rawID = cur.getInt(1);
					version = cur.getInt(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cur.close();
			}
		}
		// Any of the three still at -1 means the read-back failed, so no snapshot row is written
		// and the provider rows stay in place.
		if (version == -1 || contactID == -1 || rawID == -1) {
			return false;
		} else {
            String hash = null;
            String photo = null;
            if (contact.photo != null) {
                hash = contact.photo.getHash();
                photo = contact.photo.getPhoto();
            }
            // The remote id is narrowed to int. Photo and hash stay null when the contact has no
            // photo object.
            return insertSnapContact(cxt, contactID, rawID, (int) contact.id, 
                    contact.firstName, contact.lastName, photo, hash,
					version, contact.updatedAt);
		}
	}

	/**
	 * Brings an existing raw contact in line with the contact without recreating it. Every Data
	 * row except the name and photo is deleted and inserted again. The name row is then updated in
	 * place, and the snapshot is refreshed from the provider's current contact id and version. The
	 * inserts run one by one rather than in a batch, so a failure part-way leaves the rows written
	 * so far.
	 */
	public static boolean updateContacts(Context cxt, int contactID, int rawID,
			MelridexAPI.Contact contact) {
		// The name row is kept so it can be updated in place below, and the photo row is kept
		// because this method never writes photo data.
		cxt.getContentResolver().delete(
				ContactsContract.Data.CONTENT_URI,
								ContactsContract.Data.RAW_CONTACT_ID + "=? AND "
						+ CommonDataKinds.StructuredName.MIMETYPE + "!=? AND "
						+ CommonDataKinds.StructuredName.MIMETYPE + "!=?",
				new String[] {
										String.valueOf(rawID),
						CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
						CommonDataKinds.Photo.CONTENT_ITEM_TYPE });

		// Each non-null field becomes a fresh row tied to rawID. The set of slots is the same one
		// insertContacts writes.
		if (contact.notes != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.StructuredName.DATA1, contact.notes);
			values.put(CommonDataKinds.StructuredName.MIMETYPE,
					CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// 电话:住宅
		if (contact.phones.getHome() != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.Phone.NUMBER, contact.phones.getHome());
			values.put(CommonDataKinds.Phone.TYPE,
					CommonDataKinds.Phone.TYPE_HOME);
			values.put(CommonDataKinds.Phone.MIMETYPE,
					CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// 电话:手机
		if (contact.phones.getMobile() != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.Phone.NUMBER,
					contact.phones.getMobile());
			values.put(CommonDataKinds.Phone.TYPE,
					CommonDataKinds.Phone.TYPE_MOBILE);
			values.put(CommonDataKinds.Phone.MIMETYPE,
					CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// 电话:公司/单位
		if (contact.phones.getWork() != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.Phone.NUMBER, contact.phones.getWork());
			values.put(CommonDataKinds.Phone.TYPE,
					CommonDataKinds.Phone.TYPE_WORK);
			values.put(CommonDataKinds.Phone.MIMETYPE,
					CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// 电话:家庭传真
		if (contact.phones.getHomeFax() != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.Phone.NUMBER, contact.phones.getHomeFax());
			values.put(CommonDataKinds.Phone.TYPE,
					CommonDataKinds.Phone.TYPE_FAX_HOME);
			values.put(CommonDataKinds.Phone.MIMETYPE,
					CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// 电话:工作传真
		if (contact.phones.getWorkFax() != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.Phone.NUMBER, contact.phones.getWorkFax());
			values.put(CommonDataKinds.Phone.TYPE,
					CommonDataKinds.Phone.TYPE_FAX_WORK);
			values.put(CommonDataKinds.Phone.MIMETYPE,
					CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// 电话:其他
		if (contact.phones.getOther() != null) {
			for (String other : contact.phones.getOther()) {
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
				values.put(CommonDataKinds.Phone.NUMBER, other);
				values.put(CommonDataKinds.Phone.TYPE,
						CommonDataKinds.Phone.TYPE_OTHER);
				values.put(CommonDataKinds.Phone.MIMETYPE,
						CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				cxt.getContentResolver().insert(
						ContactsContract.Data.CONTENT_URI, values);
			}
		}

		// email:住宅
		if (contact.emails.getHome() != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.Email.DATA, contact.emails.getHome());
			values.put(CommonDataKinds.Email.TYPE,
					CommonDataKinds.Email.TYPE_HOME);
			values.put(CommonDataKinds.Email.MIMETYPE,
					CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// email:公司企业
		if (contact.emails.getWork() != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.Email.DATA, contact.emails.getWork());
			values.put(CommonDataKinds.Email.TYPE,
					CommonDataKinds.Email.TYPE_WORK);
			values.put(CommonDataKinds.Email.MIMETYPE,
					CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// email:其他
		if (contact.emails.getOther() != null) {
			for (String other : contact.emails.getOther()) {
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
				values.put(CommonDataKinds.Email.DATA, other);
				values.put(CommonDataKinds.Email.TYPE,
						CommonDataKinds.Email.TYPE_OTHER);
				values.put(CommonDataKinds.Email.MIMETYPE,
						CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				cxt.getContentResolver().insert(
						ContactsContract.Data.CONTENT_URI, values);
			}
		}

		// website:住宅主页
		if (contact.urls.getHome() != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.Website.DATA1, contact.urls.getHome());
			values.put(CommonDataKinds.Website.TYPE,
					CommonDataKinds.Website.TYPE_HOME);
			values.put(CommonDataKinds.Website.MIMETYPE,
					CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// website:工作
		if (contact.urls.getWork() != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.Website.DATA1, contact.urls.getWork());
			values.put(CommonDataKinds.Website.TYPE,
					CommonDataKinds.Website.TYPE_WORK);
			values.put(CommonDataKinds.Website.MIMETYPE,
					CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// website:其他
		if (contact.urls.getOther() != null) {
			for (String other : contact.urls.getOther()) {
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
				values.put(CommonDataKinds.Website.DATA1, other);
				values.put(CommonDataKinds.Website.TYPE,
						CommonDataKinds.Website.TYPE_OTHER);
				values.put(CommonDataKinds.Website.MIMETYPE,
						CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				cxt.getContentResolver().insert(
						ContactsContract.Data.CONTENT_URI, values);
			}
		}

		// im:QQ
		if (contact.weibo.getQq() != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(CommonDataKinds.Im.DATA, contact.weibo.getQq());
			values.put(CommonDataKinds.Im.PROTOCOL, CommonDataKinds.Im.PROTOCOL_QQ);
			values.put(CommonDataKinds.Im.MIMETYPE,
					CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		// im:其他
		if (contact.weibo.getOther() != null) {
			for (String other : contact.weibo.getOther()) {
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
				values.put(CommonDataKinds.Im.DATA, other);
				values.put(CommonDataKinds.Im.TYPE, 7);
				values.put(CommonDataKinds.Im.MIMETYPE,
						CommonDataKinds.Im.CONTENT_ITEM_TYPE);
				cxt.getContentResolver().insert(
						ContactsContract.Data.CONTENT_URI, values);
			}
		}

		// Address:
		if (contact.address != null) {
			// Postal type is resolved first with the same mapping insertContacts uses, so a null
			// or unknown type becomes TYPE_OTHER.
			for (MelridexAPI.Contact.Address addr : contact.address) {
				int type;
				if ("home".equals(addr.getType())) {
					type = CommonDataKinds.StructuredPostal.TYPE_HOME;
				} else if ("work".equals(addr.getType())) {
					type = CommonDataKinds.StructuredPostal.TYPE_WORK;
				} else {
					type = CommonDataKinds.StructuredPostal.TYPE_OTHER;
				}
				ContentValues values = new ContentValues();
				values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);

				values.put(
						ContactsContract.CommonDataKinds.StructuredPostal.STREET,
						addr.getStreet());
				values.put(
						ContactsContract.CommonDataKinds.StructuredPostal.CITY,
						addr.getCity());
				values.put(
						ContactsContract.CommonDataKinds.StructuredPostal.REGION,
						addr.getState());
				values.put(
						ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
						addr.getCountry());
				values.put(
						ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
						addr.getZIP());
				values.put(
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
						type);
				values.put(
						ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);

				cxt.getContentResolver().insert(
						ContactsContract.Data.CONTENT_URI, values);
			}
		}

		// 公司：
		if (contact.company != null) {
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawID);
			values.put(
					ContactsContract.CommonDataKinds.Organization.COMPANY,
					contact.company);
			values.put(CommonDataKinds.Organization.TYPE,
					CommonDataKinds.Organization.TYPE_WORK);
			values.put(CommonDataKinds.Organization.MIMETYPE,
					CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI,
					values);
		}

		String nameString = new StringBuilder(String.valueOf(contact.firstName))
				.append(contact.lastName).toString();

		if (nameString != "data3data2") {
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			// Updates the existing name row selected by raw id and name mime type. It writes the
			// family and given names and clears prefix, suffix and middle name, so a later
			// getContacts read does not fold old middle or suffix values back into lastName.
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI);
			builder.withSelection(
					CommonDataKinds.StructuredName.RAW_CONTACT_ID + "=? AND "
							+ CommonDataKinds.StructuredName.MIMETYPE + "=?",
					new String[] {
							String.valueOf(rawID),
							CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE });
			builder.withValue(CommonDataKinds.StructuredName.FAMILY_NAME,
					contact.firstName);
			builder.withValue(CommonDataKinds.StructuredName.GIVEN_NAME,
					contact.lastName);
			builder.withValue(CommonDataKinds.StructuredName.PREFIX, null);
			builder.withValue(CommonDataKinds.StructuredName.SUFFIX, null);
			builder.withValue(CommonDataKinds.StructuredName.MIDDLE_NAME, null);
			operations.add(builder.build());
			try {
				// A failed name update is only printed. The method goes on to refresh the snapshot
				// anyway.
				cxt.getContentResolver().applyBatch(
						ContactsContract.AUTHORITY, operations);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}
		}

		// Reading CONTACT_ID through the Data table gives the aggregate contact the raw contact
		// belongs to now. Only the first returned row is used.
		Cursor cur = cxt.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { 
									ContactsContract.Data.CONTACT_ID,
				ContactsContract.RawContacts.VERSION },
				ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(rawID) }, null);
		int localID = 0;
		int version = -1;

		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					// If no row comes back, localID stays 0 and version -1. Then, unless contactID
					// is 0, the mismatch branch below runs.
					localID = cur.getInt(0);
					version = cur.getInt(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cur.close();
			}
		}

		boolean rlt = true;
		// The mismatch branch marks the old contact deleted, then writes the contact under its new
		// id. updateSnapContactMod fails when the snapshot has no row for localID.
		if (localID != contactID) {
			// The raw contact now belongs to another contact: mark the old one deleted
			updateSnapContactDel(cxt, contactID, -1);
			String hash = null;
			String photo = null;
			if (contact.photo != null) {
				hash = contact.photo.getHash();
                photo = contact.photo.getPhoto();
			}
			rlt = updateSnapContactMod(cxt, localID, -1, -1,
							contact.firstName, contact.lastName, photo, hash,
							version, contact.updatedAt);
		} else {
			// With a matching contact id, the snapshot is updated only when a version was read.
			// Otherwise rlt stays true.
			if (version != -1) {
                String hash = null;
                String photo = null;
                if (contact.photo != null) {
                    hash = contact.photo.getHash();
                    photo = contact.photo.getPhoto();
                }
				// The non-short-circuit & always calls updateSnapContact once the version check
				// passes; rlt is true on entry, so the result is that call's result.
				rlt = rlt
						& updateSnapContact(cxt, localID, rawID,
								(int) contact.id, contact.firstName,
								contact.lastName, photo, hash, version, contact.updatedAt);
			}
		}

		return rlt;
	}

	/**
	 * Reads the raw contact's current version through the Data table and stores only that in the
	 * snapshot row for contactID. All name, photo and remote fields are passed as null or -1.
	 */
	public static boolean updateContactVersion(Context ctx, int contactID,
			int rawID) {

		Cursor cur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.RawContacts.VERSION },
				ContactsContract.Data.RAW_CONTACT_ID + "=?",
				new String[] { String.valueOf(rawID) }, null);
		int version = -1;

		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					version = cur.getInt(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cur.close();
			}
		}

		// A missing version or a contactID of -1 gives false and writes nothing.
		if (version == -1 || contactID == -1)
			return false;
		return updateSnapContact(ctx, contactID, -1, -1, null, null, null, null,
				version, 0);
	}

	/**
	 * Writes a new snapshot row with type code 3 and returns the store's result. The time argument
	 * is not forwarded.
	 */
	public static boolean insertSnapContact(Context ctx, int contact_id,
            int raw_id, int remote_id, String first_name, String last_name, 
			String photo, String hash, int version, long time) {
		boolean success = false;
		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(ctx);
		if (settingDB.insertContacts(contact_id, raw_id, remote_id, first_name, last_name,
				photo, hash, version, 3))
			success = true;

		return success;
	}

	/**
	 * Updates the snapshot row with type code 3, passing every field as given.
	 */
	public static boolean updateSnapContact(Context ctx, int contact_id,
			int rawID, int remote_id, String first_name, String last_name, 
			String photo, String hash, int version, long time) {

		boolean success = false;
		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(ctx);
		if (settingDB.updateContacts(contact_id, rawID, remote_id, first_name,
				last_name, photo, hash, version, 3))
			success = true;
		return success;
	}

	/**
	 * Looks up the existing snapshot row for contact_id and reuses its stored raw_id in place of
	 * the rawID argument. It then writes type code 1. Without such a row it returns false and
	 * writes nothing.
	 */
	private static boolean updateSnapContactMod(Context ctx, int contact_id,
            int rawID, int remote_id, String first_name, String last_name,
			String photo, String hash, int version, long time) {

		boolean success = false;
		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(ctx);
		HashMap<String, Object> map;
		map = settingDB.getSnapContactsById(contact_id);
		if (map != null) {
			int raw_id = (Integer) map.get("raw_id");
			if (settingDB.updateContacts(contact_id, raw_id, remote_id,
					first_name, last_name, photo, hash, version,
					1))
				success = true;
		}
		return success;
	}

	/**
	 * Writes type code 2 for contact_id. The remote id and version are -1 and all name and photo
	 * fields are null.
	 */
	private static boolean updateSnapContactDel(Context ctx, int contact_id,
			int rawID) {
		boolean success = false;
		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(ctx);
		if (settingDB.updateContacts(contact_id, rawID, -1, null, null, null, null, -1,
				2))
			success = true;

		return success;
	}

	/**
	 * Rewrites the snapshot row located by raw id with type code 3. Only after that write
	 * succeeds, a non-zero time is handed to updateContactsConfigs, which still ignores times that
	 * are not newer.
	 */
	public static boolean updateSnapContactByRawID(Context ctx,
			int newContactID, int contact_id, int rawID, int remote_id,
            String first_name, String last_name, String photo, int version, long time) {
		boolean success = false;
		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(ctx);
		if (settingDB.updateContactByRawID(newContactID, contact_id,
				rawID, remote_id, first_name, last_name, photo, version,
				3)) {
			if (time != 0) {
				updateContactsConfigs(ctx, time);
			}
			success = true;
		}
		return success;
	}

	public static boolean updateContactFromRemote(Context cxt, int rawID,
			MelridexAPI.Contact contact) {

		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);

		// Here the store looks up the triple by raw id. The three values go to updateContact in
		// the same order as in the other updateContactFromRemote.
		int[] flag = settingDB.getSnapContactsByRemote(rawID);

		return updateContact(cxt, flag[0], flag[1], flag[2], contact);

	}

	public static void deleteContactForRemote(Context cxt, int raw_id) {

		// Removes the raw contact from the provider first, then its snapshot row. The id is
		// concatenated straight into the selection.
		cxt.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
				ContactsContract.RawContacts._ID + "=" + raw_id, null);
		ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
		settingDB.deleteSnapContacts(raw_id);

	}

	private static boolean updateContact(Context cxt, int contact_id,
			int rawID, int flag, MelridexAPI.Contact contact) {

		boolean success = false;
		// The third value of the lookup triple selects the action; rawID doubles as the
		// back-reference index when inserting.
		switch (flag) {
		case 0:
			success = insertContacts(cxt, contact, rawID);
			break;
		case 1:
			success = updateContacts(cxt, contact_id, rawID, contact);
			break;

		default:
			break;
		}

		return success;

	}

	public static boolean updateContactsConfigs(Context ctx, long time) {

		boolean success = true;

		try {
			ContactEboxDb settingDB = ContactEboxDb.getContactInstance(ctx);
			// The stored time only advances. With 1000 stored, a time of 900 writes nothing and
			// still returns true. The in-memory value changes only when the database write reports
			// success.
			if (time > MelridexContext.mSystemInfo.getSyncContactsTime()) {
				// Every other config field is passed as 0, -1 or null, and only the sync time is
				// given as a value.
				if (settingDB.updateConfigs(0L, -1, -1, -1, -1, -1, String
						.valueOf(time), null, null, -1L))
					MelridexContext.mSystemInfo.setSyncContactsTime(time);
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	/**
	 * Unpacks the bean and passes its fields to the store's comperaContacts with code 0. The
	 * result only reports whether an exception occurred, not what the comparison found.
	 */
	public static boolean comperaContacts(Context cxt, ContactBean contactBean) {

		long localID = contactBean.getLocalId();
		long rawID = contactBean.getRawID();
		long contactID = contactBean.getRemoteID();

		String firstName = contactBean.getFirstName();
		String lastName = contactBean.getLastName();
		String photo = contactBean.getPhotoPath();
		String hash = contactBean.getPhotoHash();

		int version = contactBean.getVersion();

		boolean ret = true;
		try {
			ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
			// The store's return value is ignored here; only exceptions change the outcome to
			// false.
			settingDB.comperaContacts(localID, rawID, contactID, firstName,
					lastName, photo, hash, version, 0);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	/**
	 * Same unpacking as comperaContacts, sent to the store's comperaInsertContacts. An exception
	 * gives false; otherwise the result is true.
	 */
	public static boolean comperaInsertContacts(Context cxt,
			ContactBean contactBean) {

		long localID = contactBean.getLocalId();
		long rawID = contactBean.getRawID();
		long contactID = contactBean.getRemoteID();

		String firstName = contactBean.getFirstName();
		String lastName = contactBean.getLastName();
		String photo = contactBean.getPhotoPath();
		String hash = contactBean.getPhotoHash();

		int version = contactBean.getVersion();

		boolean ret = true;
		try {
			ContactEboxDb settingDB = ContactEboxDb.getContactInstance(cxt);
			settingDB.comperaInsertContacts(localID, rawID, contactID,
					firstName, lastName, photo, hash, version,
					0);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

}
