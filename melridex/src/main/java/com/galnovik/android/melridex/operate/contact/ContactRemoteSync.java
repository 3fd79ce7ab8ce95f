/*
 * Downloads contact changes from the server and applies them to the phone's contacts, then
 * refreshes contact photos. getRemoteContact fetches changes since the stored sync time, and
 * syncRemoteContact walks them, either writing each contact through ContactDB or deleting the
 * matching raw contact. Outcomes are counted in addCount, modifyCount and deleteCount, and the
 * newest updatedAt is kept in lastTime for the caller. Photos listed in the snapshot are then
 * downloaded and replace the phone's photo rows. setPro must be called before syncRemoteContact
 * gets a non-empty list, since progress is reported through it.
 */
package com.galnovik.android.melridex.operate.contact;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.util.Log;

import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.contact.ContactDB;
import com.galnovik.android.melridex.operate.AbstractItemOperate;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.StringUtils;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ContactRemoteSync {
	private long lastTime = 0;
	/**
	 * Replaced by the constructor's argument.
	 */
	private Context cxt = MelridexContext.cxt;
	Integer UPLOAD_LIMIT = 100;
	Integer addCount = 0;
	Integer deleteCount = 0;
	Integer modifyCount = 0;
	AbstractItemOperate pro;
	/**
	 * Set only after a non-empty list was processed; stays false for a null or empty list.
	 */
	public boolean isSyncRemoteTrue = false;

	public ContactRemoteSync(Context cxt) {
		this.cxt = cxt;

	}

	/**
	 * Requests up to 10000 contacts at offset 0 changed since the stored sync time. Returns null
	 * when the call throws MelridexException or gives no result, so callers must check for null.
	 */
	public List<MelridexAPI.Contact> getRemoteContact() {
        MelridexAPI.Contact contacts = null;
        try {
            long syncTime = MelridexContext.mSystemInfo.getSyncContactsTime();
                    contacts = MelridexContext.mApi.contactsList(
                    10000, 0, syncTime, -1);
        } catch (MelridexException e) {
            MLog.e(getClass().getSimpleName(), "## download contact error ");
            e.printStackTrace();
        }
        return contacts == null ? null : contacts.contacts;
    }

	/**
	 * The returned sum counts every item passed to executeContact plus the deletions of items
	 * linked to this device; deletions found only by remote id are not counted.
	 */
	public int syncRemoteContact(List<MelridexAPI.Contact> lists) throws InterruptedException {
		int sum = 0;
		if (lists != null && lists.size() > 0) {


            Integer totalCount = lists.size();;
            int percent = 0;
            Integer index = 0;

			for (MelridexAPI.Contact item : lists) {
                index ++;
                // Progress is reported in steps of one per mille: with 2500 items, index 3 gives
                // 3000/2500 = 1 and reports, index 4 also gives 1 and is skipped.
                int val = (int) Math.floor(index * 1000 / totalCount);
                if(val > percent){
                    percent = val;
                    pro.onProgress(index, totalCount);
                }
				// Without client ids the item holds no raw id for this device, so a deletion is
				// resolved through the snapshot by remote id.
				if (item.clientUid == null || item.clientUid.size() == 0) {
					if (item.isDeleted == true) {
						executeDeleteRemote(item);
						continue;
					} else {
						sum++;
						executeContact(item);
						continue;
					}
				}

				int raw_id = 0;
				// The entry whose key equals this device's info holds the raw contact id on this
				// phone.
				for (MelridexAPI.Contact.ClientUID client : item.clientUid) {

					if (MelridexContext.mSystemInfo.getDeviceInfo().equals(client.getKey())) {
						raw_id = client.getValue();
						break;
					}
				}
				// No entry for this device is handled the same way as an empty client id list.
				if (raw_id == 0) {
					if (item.isDeleted == true) {
						executeDeleteRemote(item);
						continue;
					} else {
						sum++;
						executeContact(item);
						continue;
					}
				} else {
					if (item.isDeleted == true) {
						sum++;
						executeDelete(raw_id, item);
						continue;
					} else {
						sum++;
						executeContact(item);
						continue;
					}
				}

			}

			// lastTime only moves forward: the last item's updatedAt replaces it only when larger.
			if (lists.size() > 0) {
				long newTime = lists.get(lists.size() - 1).updatedAt;

				if (newTime > lastTime) {
					lastTime = newTime;
				}
			}

            // Each row is a map with hash, local_id, raw_id and path values.
            Vector<HashMap<String, String>> photoList = ContactDB.getSnapContactPhoto(cxt);
            photoList.size();
            for(HashMap<String, String> item : photoList){
                String hash = item.get("hash");
                byte[] result = null;
                // When the stored hash equals the signature of the photo now on the phone, the
                // download is skipped.
                if(hash != null){
                    byte[] photo = ContactDB.getContactPhotoByID(cxt, Integer.valueOf(item.get("local_id")));
                    if(hash.equals(Utils.getSignature(photo))){
                        MLog.d(getClass().getSimpleName(), "## download contact photo raw_id: " + item.get("raw_id") + " path: " + item.get("path") + " hash success , drop down");
                        continue;
                    }
                }
                // A failed download is only logged; result stays null and the photo is left as it
                // is.
                try{
                    result = getPhoto(item.get("path"));
                }catch (Exception e){
                    Log.d(ContactRemoteSync.class.getName(),e.getMessage() == null ? "none error message" : e.getMessage(),e.getCause());
                }
                if(result != null){
                    // Existing photo rows of the raw contact are deleted first so only the newly
                    // inserted one remains.
                    cxt.getContentResolver ().delete(
                            android.provider.ContactsContract.Data.CONTENT_URI,
                            android.provider.ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID
                                    + "=? AND " + android.provider.ContactsContract.Data.MIMETYPE + "=?",
                            new String[] { String.valueOf (item.get("raw_id")), android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE });

                    ContentValues values = new ContentValues();
                    values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, item.get("raw_id"));
                    values.put(android.provider.ContactsContract.CommonDataKinds.Photo.PHOTO, result);
                    values.put(android.provider.ContactsContract.Data.MIMETYPE,
                            android.provider.ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    cxt.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
                    // Inserting the photo changes the raw contact, so the snapshot's version is
                    // refreshed through ContactDB afterwards.
                    ContactDB.updateContactVersion(cxt, Integer.valueOf(item.get("local_id")), Integer.valueOf(item.get("raw_id")));
                }else{
                    MLog.d(getClass().getSimpleName(), "## download contact photo raw_id: " + item.get("raw_id") + " path: " + item.get("path") + " error , this has photo");
                }

            }
            photoList.clear();
			isSyncRemoteTrue = true;
			return sum;
		}
		return sum;
	}

    /**
     * Streams reporting more than 128 KiB available are decoded and downscaled, other streams are
     * returned as raw bytes. Downscaling halves both sides until either is 96 or less: 1000x800
     * goes 500x400, 250x200, 125x100, 62x50, giving inSampleSize 16. The result is re-encoded as
     * PNG.
     */
    private byte[] getPhoto(String url) throws IllegalStateException, MelridexException,IOException{
        MelridexAPI.MelridexInputStream in = null;
        byte[] result = null;
        try {
            in = MelridexContext.mApi.getContactPhotoStream(url);
            if (in.available() > 128 * 1024) {
                // the stream can only be read once, so keep its bytes for both decode passes
                byte[] data = StringUtils.inputStreamToByte(in);
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, o);
                // The new size we want to scale to
                int REQUIRED_SIZE = 96;
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;
                while (true) {
                    if (width_tmp <= REQUIRED_SIZE || height_tmp <= REQUIRED_SIZE)
                        break;
                    width_tmp /= 2;
                    height_tmp /= 2;
                    scale *= 2;
                }

                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                Bitmap bm = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, o2);
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 0 has no effect.
                bm.compress(Bitmap.CompressFormat.PNG, 0, bytestream);
                result = bytestream.toByteArray();
                bytestream.close();
            } else {
                result = StringUtils.inputStreamToByte(in);
            }

        } catch (IOException e) {
            throw e;
        }finally{
            // The stream is closed on every path; errors from close are only printed.
            if (in!=null){
                try {
                    in.close();
                    in = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return result;
    }

	public void executeContact(MelridexAPI.Contact item) {
		// Element 2 of the result selects the counter: 2 counts a delete, 0 an add, 1 a modify; a
		// null result or any other value counts nothing.
		int[] ret = ContactDB.updateContactFromRemote(cxt, item);

		if (ret != null) {
			if (ret[2] == 2) {
				deleteCount++;
			} else if (ret[2] == 0) {
				addCount++;
			} else if (ret[2] == 1) {
				modifyCount++;
			}
		}

	}

	public void executeDeleteRemote(MelridexAPI.Contact item) {

		// Looks up the raw id by remote id in the snapshot; an item absent from the snapshot
		// deletes nothing.
		HashMap<String, Object> spapContact = ContactDB.getSnapContactsByRemoteId(cxt, item.id);
		if (spapContact != null) {
			Integer raw_id = (Integer) spapContact.get("raw_id");

			executeDelete(raw_id, item);

		}
	}

	public void executeDelete(Integer raw_id, MelridexAPI.Contact item) {
		// Deletes only when the raw contact still exists and is not already flagged deleted. If
		// its phone version still equals the snapshot version and the phone contact differs from
		// the remote item, it returns without deleting.
		Cursor raws = cxt.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
				null, "_id =  ?", new String[]{String.valueOf(raw_id)}, null);

		if (raws.getCount() > 0) {

			raws.moveToFirst();

			HashMap<String, Object> spapContact = ContactDB.getSnapContactsByRawId(cxt, raw_id);
			if (spapContact != null) {

				String phoneContactVersion = raws.getString(raws
						.getColumnIndex(ContactsContract.RawContacts.VERSION));

				// Versions are compared as strings, ignoring case.
				if (phoneContactVersion.equalsIgnoreCase(spapContact.get("version").toString())) {
					MelridexAPI.Contact contact = ContactDB.getContacts(
							cxt,
							Long.valueOf(spapContact.get("local_id").toString()),
							Long.valueOf(spapContact.get("raw_id").toString()),
							null);
					if (compare(contact, item) == false) {
						raws.close();
						return;
					}
				}
			}

			Integer deleted = raws
					.getInt(raws.getColumnIndex(ContactsContract.RawContacts.DELETED));

			// A DELETED value of 0 means the provider has not yet flagged this raw contact for
			// deletion.
			if (deleted == 0) {
				deleteCount++;
				ContactDB.deleteContactForRemote(cxt, raw_id);

			}
		}
		raws.close();

	}

	/**
	 * Compares first and last name, then six phone fields when both sides have phones; phones on
	 * only one side make them unequal, while phones missing on both sides count as equal.
	 */
	public boolean compare(MelridexAPI.Contact contact, MelridexAPI.Contact contactRemote) {

		if (StringUtils.stringEquale(contact.firstName, contactRemote.firstName) == false) {
			return false;
		}
		if (StringUtils.stringEquale(contact.lastName, contactRemote.lastName) == false) {
			return false;
		}

		if (contact.phones != null && contactRemote.phones != null) {
			if (StringUtils.stringEquale(contact.phones.getMain(), contactRemote.phones.getMain()) == false) {
				return false;
			}
			if (StringUtils.stringEquale(contact.phones.getMobile(), contactRemote.phones.getMobile()) == false) {
				return false;
			}

			if (StringUtils.stringEquale(contact.phones.getHome(), contactRemote.phones.getHome()) == false) {
				return false;
			}
			if (StringUtils.stringEquale(contact.phones.getWork(), contactRemote.phones.getWork()) == false) {
				return false;
			}
			if (StringUtils.stringEquale(contact.phones.getHomeFax(), contactRemote.phones.getHomeFax()) == false) {
				return false;
			}
			if (StringUtils.stringEquale(contact.phones.getOther(), contactRemote.phones.getOther()) == false) {
				return false;
			}
		} else if(contact.phones == null && contactRemote.phones != null){
			return false;
		}else if(contact.phones != null && contactRemote.phones == null){
			return false;
		}

		return true;
	}

	/**
	 * The largest updatedAt seen so far; the caller decides whether to store it as the new sync
	 * time.
	 */
	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public Integer getAddCount() {
		return addCount;
	}

	public void setAddCount(Integer addCount) {
		this.addCount = addCount;
	}

	public Integer getDeleteCount() {
		return deleteCount;
	}

	public void setDeleteCount(Integer deleteCount) {
		this.deleteCount = deleteCount;
	}

	public Integer getModifyCount() {
		return modifyCount;
	}

	public void setModifyCount(Integer modifyCount) {
		this.modifyCount = modifyCount;
	}

	public void setPro(AbstractItemOperate pro) {
		this.pro = pro;
	}

	public boolean isSyncRemoteTrue() {
		return isSyncRemoteTrue;
	}

	public void setSyncRemoteTrue(boolean isSyncRemoteTrue) {
		this.isSyncRemoteTrue = isSyncRemoteTrue;
	}
}
