/*
 * Stores a local snapshot of contacts in the "contacts" table and reads it back, so that a sync
 * process can compare contacts against it and track each row's progress through integer status
 * values. Every database method opens the shared db field, does its query, insert, update or
 * delete, and closes the database before returning. The methods are synchronized, so only one of
 * them uses that field at a time on the singleton. Status codes move in bulk: updateContactsSync
 * sets every row to 3, and rows at 3 can then become 2 through updateContactsSyncToDel or 4
 * through updateContactsOK. Rows at 2 are then reported by getSnapContactsDel and removed by
 * delContactsByStatus.
 */
package com.galnovik.android.melridex.db.contact;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.EboxDB;
import com.galnovik.android.melridex.operate.contact.bean.ContactBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

@SuppressLint("UseSparseArrays")
public class ContactEboxDb extends EboxDB {

	/**
	 * Lazily created singleton shared by getInstance and getContactInstance.
	 */
	protected static ContactEboxDb sInstance;

	public static EboxDB getInstance(Context ctx) {
		return getContactInstance(ctx);
	}

	public ContactEboxDb(Context ctx) {
		super(ctx);
	}

	/**
	 * The null check runs without a lock, and only the first call's context is kept, both for the
	 * instance and in the static EboxDB.ctx that every method below opens the database with; later
	 * contexts are ignored.
	 */
	public static ContactEboxDb getContactInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new ContactEboxDb(ctx);
			EboxDB.ctx = ctx;
		}
		return sInstance;
	}

	/**
	 * Both bounds are inclusive. Each map entry is keyed by local_id and holds a four-element list
	 * in the order local_id, raw_id, remote_id, version. For example, start 1 and end 3 with rows
	 * 1 and 3 present gives two entries. If reading fails partway, the exception is printed and
	 * the entries read so far are returned.
	 */
	public synchronized HashMap<Integer, List<Integer>> getSnapContactsRange(
			Integer start, Integer end) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		Cursor c = db.query("contacts", new String[] { "local_id", "raw_id",
				"remote_id", "version" }, "local_id>=? and local_id<=?",
				new String[] { String.valueOf(start), String.valueOf(end) },
				null, null, null, null);
		int ilocal_id, iraw_id, iremote_id, iversion;
		HashMap<Integer, List<Integer>> hashs = new HashMap<Integer, List<Integer>>();
		try {
			final int iCount = c.getCount();
			if (iCount > 0) {
				c.moveToFirst();
				do {
					ilocal_id = c.getInt(0);
					iraw_id = c.getInt(1);
					iremote_id = c.getInt(2);
					iversion = c.getInt(3);
					List<Integer> list = new ArrayList<Integer>();
					list.add(ilocal_id);
					list.add(iraw_id);
					list.add(iremote_id);
					list.add(iversion);
					// A duplicate local_id would overwrite the earlier entry, leaving one list per
					// key.
					hashs.put(ilocal_id, list);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return hashs;
	}

	/**
	 * Partial update keyed by local_id: -1 for a number or null for a string leaves that column
	 * unchanged. An empty name string is still written here, unlike in the int overload further
	 * down. Returns true only if at least one row changed.
	 */
	public synchronized boolean updateContacts(long local_id, long raw_id,
			long remote_id, String first_name, String last_name, String photo,
			String hash, int version, int status) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		ContentValues values = new ContentValues();
		if (raw_id != -1) {
			values.put("raw_id", raw_id);
		}
		if (remote_id != -1) {
			values.put("remote_id", remote_id);
		}
		if (first_name != null) {
			values.put("first_name", first_name);
		}
		if (last_name != null) {
			values.put("last_name", last_name);
		}
		if (photo != null) {
			values.put("photo", photo);
		}
		if (hash != null) {
			values.put("hash", hash);
		}
		if (version != -1) {
			values.put("version", version);
		}
		if (status != -1) {
			values.put("status", status);
		}
		// The local_id is placed in the WHERE text in quotes rather than bound as an argument.
		boolean bo = db.update("contacts", values, "local_id=\""+local_id+"\"", null) > 0;
		db.close();
		return bo;
	}

	/**
	 * Removes every snapshot row with the given remote_id, whatever its status.
	 */
	public synchronized void deleteSnapContactsRemoteId(int remote_id) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		db.delete("contacts", "remote_id=?", new String[] { String.valueOf(remote_id)});
		db.close();
	}
	
	/**
	 * Does not open or close the database itself; it relies on db already being open, as
	 * batchInsertContacts arranges inside its transaction. Null names are stored as empty strings
	 * instead of being left out, while -1 numbers and other null strings are left out of the row.
	 */
	public synchronized boolean insertContact(long local_id, long raw_id, long remote_id,
			String first_name, String last_name, String photo, String hash,
			int version, int status) {
		ContentValues values = new ContentValues();
		if (local_id != -1) {
			values.put("local_id", local_id);
		}
		if (raw_id != -1) {
			values.put("raw_id", raw_id);
		}
		if (remote_id != -1) {
			values.put("remote_id", remote_id);
		}
		if (first_name != null) {
			values.put("first_name", first_name);
		}else{
			values.put("first_name", "");
		}
		if (last_name != null) {
			values.put("last_name", last_name);
		}else{
			values.put("last_name", "");
		}
		if (photo != null) {
			values.put("photo", photo);
		}
		if (hash != null) {
			values.put("hash", hash);
		}
		if (version != -1) {
			values.put("version", version);
		}
		// Status is always written, even when it is -1.
		values.put("status", status);
		// SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
		// success.
		return db.insert("contacts", null, values) > 0;
	}
	
	/**
	 * Opens the database once and wraps all the inserts in a single transaction, so each
	 * insertContact call reuses this open handle. Every contact is inserted with status 0.
	 */
	public synchronized void batchInsertContacts(Context context,List<ContactBean> contacts){
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE,  null);
		db.beginTransaction();
		for (ContactBean contact : contacts) {
			long local_id = contact.getLocalId();
			long raw_id = contact.getRawID();
			long remote_id = contact.getRemoteID();
			int version = contact.getVersion();
			String first_name = contact.getFirstName();
			String last_name = contact.getLastName();
			String photoPath = contact.getPhotoPath();
			String hash = contact.getPhotoHash();
			insertContact(local_id, raw_id, remote_id, first_name, last_name, photoPath, hash, version, 0);
		}
		// The inserts are committed only when the transaction is marked successful before
		// endTransaction; without this call they would be rolled back.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**
	 * Returns false only when an exception is thrown. A time that is not newer than the cached one
	 * simply does nothing and still returns true.
	 */
	public synchronized boolean updateContactsConfigs(Context context, long syncContactsTime) {
		boolean bo = true;
		try {
			EboxDB eboxDb = EboxDB.getInstance(context);
			// The time is written through updateConfigs first, and the in-memory
			// MelridexContext.mSystemInfo value is raised only when that write reports success, so
			// the cache never moves ahead of the stored value.
			if (syncContactsTime > MelridexContext.mSystemInfo
					.getSyncContactsTime()
					&& eboxDb.updateConfigs(0, -1, -1, -1, -1, -1, String.valueOf(syncContactsTime), null, null, -1)) {
				MelridexContext.mSystemInfo.setSyncContactsTime(syncContactsTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
			bo = false;
		}
		return bo;
	}

	/**
	 * Returns null when no row matches. When several rows share the remote_id, only the first row
	 * the cursor returns is read. Values are boxed as Integer or String under their column names.
	 */
	public synchronized HashMap<String, Object> getSnapContactsByRemoteId(
			long remote_id) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		Cursor c = db.query("contacts", new String[] { "raw_id",
				"remote_id", "first_name", "last_name", "photo",
				"version", "status" }, "remote_id=?",
				new String[] { String.valueOf(remote_id)}, null, null, null);
		HashMap<String, Object> hash = null;
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				int iraw_id = c.getInt(0);
				int iremote_id = c.getInt(1);
				String ifirst_name = c.getString(2);
				String ilast_name = c.getString(3);
				String iphoto = c.getString(4);
				int iversion = c.getInt(5);
				int istatus = c.getInt(6);
				hash = new HashMap<String, Object>();
				hash.put("raw_id", iraw_id);
				hash.put("remote_id", iremote_id);
				hash.put("first_name", ifirst_name);
				hash.put("last_name", ilast_name);
				hash.put("photo", iphoto);
				hash.put("version", iversion);
				hash.put("status", istatus);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return hash;
	}

	/**
	 * Returns null when no row matches. This method has no try/finally, so an exception while
	 * reading propagates and the cursor and database are not closed.
	 */
	public synchronized HashMap<String, Object> getSnapContactsByRawId(
			long raw_id) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		Cursor c = db.query("contacts", new String[] { "raw_id",
				"remote_id", "first_name", "last_name", "photo", "version",
				"status", "local_id" }, "raw_id=?",
				new String[] { String.valueOf(raw_id) }, null, null, null);
		HashMap<String, Object> hash = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			// The raw_id value read with getInt is widened to long, so the "raw_id" key here holds
			// a Long, whereas the other lookups store an Integer under that key.
			long iraw_id = c.getInt(0);
			int iremote_id = c.getInt(1);
			String ifirst_name = c.getString(2);
			String ilast_name = c.getString(3);
			String iphoto = c.getString(4);
			int iversion = c.getInt(5);
			int istatus = c.getInt(6);
			int ilocal_id = c.getInt(7);
			hash = new HashMap<String, Object>();
			hash.put("raw_id", iraw_id);
			hash.put("remote_id", iremote_id);
			hash.put("first_name", ifirst_name);
			hash.put("last_name", ilast_name);
			hash.put("photo", iphoto);
			hash.put("version", iversion);
			hash.put("status", istatus);
			hash.put("local_id", ilocal_id);
		}
		c.close();
		db.close();
		return hash;
	}

	/**
	 * Deletes every row in the snapshot table.
	 */
	public synchronized void clearSpapContact() {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		db.execSQL("delete from contacts;");
		db.close();
	}
	
	/**
	 * 获取本地新增的对象和被修改的对象。
	 */
	
	public synchronized Vector<HashMap<String, Integer>> getSnapContactsCreateAndMod(){
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		// Selects rows whose status is 0, 1 or 3 and returns one map per row with local_id,
		// raw_id, remote_id and status. The result is an empty Vector, not null, when nothing
		// matches.
		Cursor c =db.query("contacts",new String[]{"local_id","raw_id","remote_id","status"},"status=? or status=? or status=?", 
					new String[]{String.valueOf(0),String.valueOf(1), String.valueOf(3)}, null, null, null,null);
		Vector<HashMap<String,Integer>> result = new Vector<HashMap<String,Integer>>();
		try{
			final int iCount = c.getCount();
			if(iCount>0){
				int ilocal_id,iraw_id,iremote_id,istatus;
				c.moveToFirst();
				do{
					ilocal_id = c.getInt(0);
					iraw_id=c.getInt(1);
					iremote_id= c.getInt(2);
					istatus= c.getInt(3);
					HashMap<String,Integer> map = new HashMap<String,Integer>();
					map.put("local_id",ilocal_id);
					map.put("raw_id", iraw_id);
					map.put("remote_id", iremote_id);
					map.put("status", istatus);
					result.add(map);
				}while(c.moveToNext());
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			c.close();
			db.close();
		}
		return result;
	}
	
	/**
	 * 获取要被删除的联系人。
	 */
	public synchronized String getSnapContactsDel(){
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		// Only rows with status 2 and a remote_id other than 0 are collected.
		Cursor c =db.query("contacts",new String[]{"remote_id"},"status=? and remote_id!=0",
						new String[]{String.valueOf(2)}, null, null, null,null);
		StringBuilder sb = new StringBuilder("");
		try{
			final int iCount = c.getCount();
			if(iCount>0){
				int remote_id;
				c.moveToFirst();
				do{
					remote_id = c.getInt(0);
					// Each id is followed by a comma, so two rows with remote ids 12 and 57 give
					// "12,57," with a trailing comma.
					sb.append(remote_id).append(",");
				}while(c.moveToNext());
			}else{
				// No matching rows yields null rather than an empty string, so callers must check
				// for null.
				sb=null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			c.close();
			db.close();
		}
		return sb==null?null:sb.toString();
	}

	/**
	 * Removes every snapshot row with the given raw_id.
	 */
	public synchronized void deleteSnapContacts(int raw_id) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		db.delete("contacts", "raw_id=?", new String[] { String.valueOf(raw_id)});
		db.close();
	}

	/**
	 * Rows with status 3 and a non-null photo; each map holds all values as strings, with the
	 * photo column stored under the key "path" rather than "photo".
	 */
	public synchronized Vector<HashMap<String, String>> getSnapContactsPhoto() {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		Cursor c = db.query("contacts", new String[] { "local_id",
				"raw_id", "photo", "hash" }, "status=? and photo NOTNULL",
				new String[] { String.valueOf(3) }, null, null, null,
				null);
		Vector<HashMap<String, String>> result = new Vector<HashMap<String, String>>();
		try {
			final int iCount = c.getCount();
			if (iCount > 0) {
				int local_id, raw_id;
				String photo, hash;
				c.moveToFirst();
				do {
					local_id = c.getInt(0);
					raw_id = c.getInt(1);
					photo = c.getString(2);
					hash = c.getString(3);
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("local_id", String.valueOf(local_id));
					map.put("raw_id", String.valueOf(raw_id));
					map.put("path", photo);
					map.put("hash", hash);
					result.add(map);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return result;
	}
	
	/**
	 * Returns an empty map, not null, when no row with this local_id has a non-null hash.
	 */
	public synchronized HashMap<String, String> getSnapContactsPhotoByID(
			long id) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		Cursor c = db.query("contacts", new String[] { "local_id",
				"raw_id", "photo", "hash" }, "local_id=? and hash NOTNULL",
				new String[] { String.valueOf(id) }, null, null, null,
				null);
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			final int iCount = c.getCount();
			if (iCount > 0) {
				int local_id, raw_id;
				String photo, hash;
				c.moveToFirst();
				// The loop overwrites the same keys on each pass, so when several rows match, the
				// last row read wins.
				do {
					local_id = c.getInt(0);
					raw_id = c.getInt(1);
					photo = c.getString(2);
					hash = c.getString(3);
					result.put("local_id", String.valueOf(local_id));
					result.put("raw_id", String.valueOf(raw_id));
					result.put("path", photo);
					result.put("hash", hash);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return result;
	}

	/**
	 * Sets status to 3 on every row in the table, with no WHERE clause.
	 */
	public synchronized void updateContactsSync() {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		ContentValues values = new ContentValues();
		values.put("status", 3);
		db.update("contacts", values, null, null);
		db.close();
	}
	
	/**
	 * Turns every status 3 row into status 2 and returns how many rows changed.
	 */
	public synchronized int updateContactsSyncToDel(){
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		ContentValues values=new ContentValues();
		values.put("status",2);
		int del = db.update("contacts", values, "status=?",new String[]{String.valueOf(3)});
		db.close();
		return del;
	}

	/**
	 * Turns every status 3 row into status 4, matching status against the quoted literal "3".
	 */
	public synchronized void updateContactsOK() {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		ContentValues values = new ContentValues();
		values.put("status", 4);
		db.update("contacts", values, "status=\"3\"", null);
		db.close();
	}

	/**
	 * Same partial update as the long overload, but with int ids. It also skips empty first and
	 * last names, so "" leaves the stored name unchanged. Java chooses this overload when all the
	 * ids are passed as ints.
	 */
	public synchronized boolean updateContacts(int local_id, int raw_id,
			int remote_id, String first_name, String last_name, String photo,
			String hash, int version, int status) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		ContentValues values = new ContentValues();
		if (raw_id != -1) {
			values.put("raw_id", raw_id);
		}
		if (remote_id != -1) {
			values.put("remote_id", remote_id);
		}
		if (first_name != null && !"".equals(first_name)) {
			values.put("first_name", first_name);
		}
		if (last_name != null && !"".equals(last_name)) {
			values.put("last_name", last_name);
		}
		if (photo != null) {
			values.put("photo", photo);
		}
		if (hash != null) {
			values.put("hash", hash);
		}
		if (version != -1) {
			values.put("version", version);
		}
		if (status != -1) {
			values.put("status", status);
		}
		boolean bo = db.update("contacts", values, "local_id=\""+local_id+"\"", null) > 0;
		db.close();
		return bo;
	}

	/**
	 * The row is found by both the old local_id and the raw_id, and its local_id can be renamed to
	 * new_local_id. raw_id is only used for matching and is never written.
	 */
	public synchronized boolean updateContactByRawID(int new_local_id,
			int local_id, int raw_id, int remote_id, String first_name,
			String last_name, String photo, int version, int status) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		ContentValues values = new ContentValues();
		// new_local_id is written only when local_id is not -1. Passing -1 also makes the WHERE
		// clause look for local_id -1.
		if (local_id != -1) {
			values.put("local_id", new_local_id);
		}
		if (remote_id != -1) {
			values.put("remote_id", remote_id);
		}
		if (first_name != null) {
			values.put("first_name", first_name);
		}
		if (last_name != null) {
			values.put("last_name", last_name);
		}
		if (photo != null) {
			values.put("photo", photo);
		}
		if (version != -1) {
			values.put("version", version);
		}
		if (status != -1) {
			values.put("status", status);
		}
		boolean bo = db.update("contacts", values, "local_id =? and raw_id=?", new String[] {
				String.valueOf(local_id), String.valueOf(raw_id)}) > 0;
		db.close();
		return bo;
	}

	/**
	 * Self-contained insert that opens and closes its own connection, unlike insertContact. Null
	 * names are left out of the row rather than stored as empty strings, and status is always
	 * written.
	 */
	public synchronized boolean insertContacts(long local_id, long raw_id,
			long remote_id, String first_name, String last_name, String photo,
			String hash, int version, int status) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		ContentValues values = new ContentValues();
		if (local_id != -1) {
			values.put("local_id", local_id);
		}
		if (raw_id != -1) {
			values.put("raw_id", raw_id);
		}
		if (remote_id != -1) {
			values.put("remote_id", remote_id);
		}
		if (first_name != null) {
			values.put("first_name", first_name);
		}
		if (last_name != null) {
			values.put("last_name", last_name);
		}
		if (photo != null) {
			values.put("photo", photo);
		}
		if (hash != null) {
			values.put("hash", hash);
		}
		if (version != -1) {
			values.put("version", version);
		}
		values.put("status", status);
		boolean bo = db.insert("contacts", null, values) > 0;
		db.close();
		return bo;
	}

	/**
	 * Removes every row whose status is 2.
	 */
	public synchronized void delContactsByStatus() {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		db.delete("contacts", "status=?", new String[] { String.valueOf(2)});
		db.close();
	}

	/**
	 * Looked up by local_id; returns null when absent. The map has the same keys and value types
	 * as getSnapContactsByRemoteId.
	 */
	public synchronized HashMap<String, Object> getSnapContactsById(long local_id) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		Cursor c = db.query("contacts", new String[] { "raw_id",
				"remote_id", "first_name", "last_name", "photo",
				"version", "status" }, "local_id=?",
				new String[] { String.valueOf(local_id) }, null, null, null);
		HashMap<String, Object> hash = null;
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				int iraw_id = c.getInt(0);
				int iremote_id = c.getInt(1);
				String ifirst_name = c.getString(2);
				String ilast_name = c.getString(3);
				String iphoto = c.getString(4);
				int iversion = c.getInt(5);
				int istatus = c.getInt(6);
				hash = new HashMap<String, Object>();
				hash.put("raw_id", iraw_id);
				hash.put("remote_id", iremote_id);
				hash.put("first_name", ifirst_name);
				hash.put("last_name", ilast_name);
				hash.put("photo", iphoto);
				hash.put("version", iversion);
				hash.put("status", istatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return hash;
	}

	/**
	 * 根据rawID获取localID、rawID和状态
	 * 
	 * @param raw_id
	 */
	public synchronized int[] getSnapContactsByRemote(int raw_id) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		Cursor c = db.query("contacts", new String[] { "local_id",
				"status" }, "raw_id=?",
				new String[] { String.valueOf(raw_id) }, null, null, null);
		// Defaults: local_id 0, and status 4 in case an exception occurs before the row is read.
		int local_id = 0, status = 4;
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				local_id = c.getInt(0);
				status = c.getInt(1);
				// A found row with status 0 or 4 is reported as 1, and any other status is passed
				// through. For example, a stored status 4 returns {local_id, raw_id, 1}, while a
				// stored 2 stays 2.
				if (status == 0 || status == 4) {
					status = 1;
				}
			} else {
				// No match zeroes the returned raw_id and status, giving {0, 0, 0}.
				raw_id = 0;
				status = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return new int[] { local_id, raw_id, status};
	}

	/**
	 * Matches either the remote_id, or the exact first and last name on a row that has no
	 * remote_id yet (0). Only the first matching row is read, and the result is {local_id, raw_id,
	 * status}.
	 */
	public synchronized int[] getSnapContactsByRemote(int remote_id,
			String firstName, String lastName) {
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		Cursor c = db.query("contacts", new String[] { "local_id",
				"raw_id", "status" },
				"remote_id=? or (first_name=? and last_name=? and remote_id=0)",
				new String[] { String.valueOf(remote_id), firstName, lastName },
				null, null, null);
		int local_id = 0, raw_id = 0, status = 4;
		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				local_id = c.getInt(0);
				raw_id = c.getInt(1);
				status = c.getInt(2);
				// Any found status other than 2 is reported as 1. When nothing matches, status is
				// 0 and both ids stay 0.
				if (status != 2) {
					status = 1;
				}
			} else {
				status = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			c.close();
			db.close();
		}
		return new int[] { local_id, raw_id, status};
	}

	/**
	 * Reconciles one incoming contact with its snapshot row by local_id, through separate
	 * synchronized calls that each open the database themselves. Returns true when a row was
	 * inserted, when a row without a remote_id was updated, or when the version changed. It
	 * returns false only when the versions match.
	 */
	public boolean comperaContacts(long local_id, long raw_id, long remote_id,
			String first_name, String last_name, String photo, String hash,
			int version, int status) {
		boolean bo = false;
		HashMap<String, Object> hm = getSnapContactsById(local_id);
		if (hm == null) {
			insertContacts(local_id, raw_id, remote_id, first_name, last_name,
					photo, hash, version, 0);
			bo = true;
		} else {
			// The stored remote_id is a boxed Integer, so it is compared with equals(0). A stored
			// 0 means the row has no remote counterpart yet, and it is rewritten with status 0.
			if (hm.get("remote_id").equals(0)) {
				updateContacts(local_id, raw_id, remote_id, first_name,
						last_name, photo, hash, version, 0);
				bo = true;
			} else {
				// The incoming version is autoboxed to an Integer for the comparison. For example,
				// a stored version 3 with an incoming 4 is updated with status 1 and returns true.
				// An incoming 3 instead takes the branch below.
				if (!hm.get("version").equals(version)) {
					updateContacts(local_id, raw_id, remote_id, first_name,
							last_name, photo, hash, version, 1);
					bo = true;
				} else {
					// Unchanged version: the fields are still rewritten and the row's status is
					// set to 4, but the method returns false.
					updateContacts(local_id, raw_id, remote_id, first_name,
							last_name, photo, hash, version, 4);
				}
			}
		}
		return bo;
	}

	public synchronized boolean existContact(long localId) {
		boolean ret = false;
		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		Cursor cursor = null;
		try {
			// Passing null for the columns selects all of them; only the row count matters here.
			cursor = db.query("contacts", null, "local_id=?", new String[] {String.valueOf(localId)}, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		if (cursor != null) {
			cursor.close();
		}
		db.close();
		return ret;
	}
	
	/**
	 * Inserts with status 0 only when no row has this local_id yet. It returns false when the row
	 * already exists or the insert fails, and never updates an existing row.
	 */
	public boolean comperaInsertContacts(long local_id, long raw_id, long remote_id,
			String first_name, String last_name, String photo, String hash,
			int version, int status){
		boolean ret = false;
		final boolean isExisted = existContact(local_id);
		if (!isExisted) {
			ret = insertContacts(local_id, raw_id, remote_id,
					first_name, last_name, photo, hash,
					version, 0);
		}
		return ret;
	}
}
