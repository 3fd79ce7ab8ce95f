/*
 * Sends batches of contacts to the remote API, writes the returned remote ids and names into the
 * local contact database, and queues contacts whose photo marker is "@" for a separate photo
 * upload. The map overload of uploadContact loads each contact from ContactDB and hands the paired
 * lists to the list overload, which fills photoList through checkPhoto. uploadPhoto must therefore
 * run after the uploads; it sends the queued photos and then empties the queue. lastTime holds the
 * updatedAt value from server replies and is exposed through getLastTime and setLastTime.
 */
package com.galnovik.android.melridex.operate.contact;

import android.content.Context;

import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.contact.ContactDB;
import com.galnovik.android.melridex.operate.contact.bean.ContactBean;
import com.galnovik.android.melridex.operate.contact.bean.ContactSnapBean;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI.Contact;
import com.melridex.client.exception.MelridexException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录单独的传输类，同大多数不同，适用批量上传
 * 
 */
public class ContactTrans {

	Context cxt;
	public Integer contactLimit = 100;
	public Integer contactOffset = 0;
	/**
	 * Raised by successful uploads and photo puts only when the reply's updatedAt is larger;
	 * deleteContact may also set it to 0.
	 */
	private long lastTime = 0;
	/**
	 * Keyed by local id with insertion order kept, so photos are sent in the order contacts were
	 * processed; queuing the same id again replaces the earlier contact.
	 */
	public LinkedHashMap<Long, Contact> photoList = new LinkedHashMap<Long, Contact>();

	public ContactTrans(Context cxt) {
		this.cxt = cxt;
	}

	/**
	 * 批量上传，成功返回true
	 * 
	 * @param contacts
	 * @param listSpanBeans
	 * @return
	 */
	public boolean uploadContact(List<Contact> contacts,
			List<ContactSnapBean> listSpanBeans) {
		// Null lists are rejected, while an empty snapshot list counts as success without any
		// network call.
		if (contacts == null || listSpanBeans == null) {
			return false;
		}
		if (listSpanBeans.size() <= 0) {
			return true;
		}
		// Results are matched to snapshots and contacts by position, so the lists must have equal
		// length; for example 3 contacts with 2 snapshots fail here.
		if (contacts.size() != listSpanBeans.size()) {
			return false;
		}
		Contact contactUpload = new Contact();
		contactUpload.contacts = contacts;
		Contact retval = null;
		try {
			retval = MelridexContext.mApi.contactsUpload(contactUpload);
		} catch (MelridexException e) {

			MLog.e(this.getClass().getSimpleName(), "## upload contact "
					+ "0" + " -- " + contacts.size() + "error ");
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			MLog.e(this.getClass().getSimpleName(), "## upload contact "
					+ "0" + " -- " + contacts.size() + "error ");
			e.printStackTrace();
			return false;
		}
		/* 成功取回结果 */
		if (retval != null && retval.contacts != null) {
			List<ContactBean> addList = new ArrayList<ContactBean>();
			List<ContactBean> updateList = new ArrayList<ContactBean>();
			// Item i of the reply pairs with snapshot i and contact i; if the server returns more
			// items than snapshots, get throws and the extra items are skipped.
			for (int i = 0; i < retval.contacts.size(); i++) {
				Contact retItem = retval.contacts.get(i);
				ContactSnapBean contactSnapBean = null;
				try {
					contactSnapBean = listSpanBeans.get(i);
				} catch (Exception e) {
					continue;
				}

				if (contactSnapBean == null) {
					continue;
				}
				long localId = contactSnapBean.getLocalId();
				long rawID = contactSnapBean.getRawId();
				long remoteID = retItem.id;
				int version = contactSnapBean.getVersion();
				String firstName = retItem.firstName;
				String lastName = retItem.lastName;
				String photoPath = null;
				String photoHash = null;
				if (retItem.photo != null) {
					photoPath = retItem.photo.getPhoto();
					photoHash = retItem.photo.getHash();
				}
				ContactBean contactBean = new ContactBean();
				contactBean.setFirstName(firstName);
				contactBean.setLastName(lastName);
				contactBean.setLocalId(localId);
				contactBean.setPhotoHash(photoHash);
				contactBean.setPhotoPath(photoPath);
				contactBean.setRawID(rawID);
				contactBean.setRemoteID(remoteID);
				contactBean.setVersion(version);
				// Status 0 queues a database insert and status 1 an update; any other status still
				// gets its remote id and photo check but no database write.
				if (contactSnapBean.getStatus() == 0) {
					addList.add(contactBean);
				}
				if (contactSnapBean.getStatus() == 1) {
					updateList.add(contactBean);
				}
				// Writing the server id back onto the uploaded Contact lets uploadPhoto later read
				// contact.id for the photo request.
				Contact newContact = contacts.get(i);
				newContact.id = retItem.id;
				checkPhoto(localId, newContact);
			}
			// New rows go in one batch call, while updates are written one at a time.
			if (addList.size() > 0) {
				ContactDB.batchInsertContacts(cxt, addList);
			}
			for (ContactBean contactBean : updateList) {
				ContactDB.updateContact(cxt, contactBean);
			}
			if (retval.updatedAt > lastTime) {
				lastTime = retval.updatedAt;
			}
		} else {
			// A null reply or null contact list leaves the database unchanged and reports failure.
			MLog.w(this.getClass().getSimpleName(), "## uploadContacts error "
					+ "upload size= " + contacts.size());
			return false;
		}
		return true;
	}

	/**
	 * 批量上传，成功返回true
	 * 
	 * @param uploadMap
	 * @return
	 */
	public boolean uploadContact(LinkedHashMap<Integer, ContactSnapBean> uploadMap) {
		// An empty map returns true with no API call.
		if (uploadMap.size() > 0) {
			List<Contact> listContacts = new ArrayList<Contact>();
			List<ContactSnapBean> listSpanBeans = new ArrayList<ContactSnapBean>();
			Iterator<Map.Entry<Integer, ContactSnapBean>> iter = uploadMap
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Integer, ContactSnapBean> entry = iter.next();
				Integer localId = entry.getKey();
				ContactSnapBean contactSnapBean = entry.getValue();
				// Each contact is read in full from the database, and the snapshot's remote id is
				// set so that the server can match existing records; iterating the LinkedHashMap
				// keeps both lists in the same order.
				Contact contact = ContactDB.getContacts(cxt,localId.intValue(),contactSnapBean.getRawId(),null);
				contact.id = contactSnapBean.getRemoteId();
				listContacts.add(contact);
				listSpanBeans.add(contactSnapBean);
			}
			return uploadContact(listContacts, listSpanBeans);
		}
		return true;
	}

	/**
	 * uploadPhoto reads the photo bytes from ContactDB and only the id from the queued contact, so
	 * nulling the photo field drops nothing it needs.
	 */
	public void checkPhoto(Long localId, Contact contact) {
		if (contact.photo != null) {
			if ("@".equals(contact.photo.getPhoto())) {
				photoList.put(localId, contact);
				contact.photo = null;
			}
		}
	}

	/**
	 * The ids in the list are sent to contactsDelete and used to delete snapshot rows by remote
	 * id. The method returns false only when the API call throws MelridexException; an
	 * unsuccessful reply still returns true.
	 */
	public boolean deleteContact(List<Integer> localDeleteContacts) {
		boolean result = true;
		if (localDeleteContacts.size() > 0) {
			String remoteIds = "";
			for (int i = 0; i < localDeleteContacts.size(); i++) {
				remoteIds += localDeleteContacts.get(i) + ",";
			}
			// Joining [5, 9] gives "5,9,", and dropping the last character gives "5,9"; the size
			// check above ensures there is a comma to drop.
			remoteIds = remoteIds.substring(0, remoteIds.length() - 1);
			if (remoteIds != null) {
				Contact retval = null;
				try {
					retval = MelridexContext.mApi.contactsDelete(remoteIds);
				} catch (MelridexException e) {
					e.printStackTrace();
					return false;
				}
				/* 成功取回结果 */
				if (retval != null && retval.success) {
					// Snapshot rows are removed only when the reply's updatedAt is newer than
					// lastTime or is 0, and lastTime then takes that value, including 0.
					if (retval.updatedAt > lastTime || retval.updatedAt == 0) {
						for (Integer remoteId : localDeleteContacts) {
							ContactDB.deleteSnapContactsRemoteId(cxt, remoteId);
						}
						lastTime = retval.updatedAt;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Photos whose current bytes hash to the hash stored in the snapshot are skipped as unchanged;
	 * the others are sent to the server under the contact's remote id.
	 */
	public void uploadPhoto() {
		if (photoList.size() > 0) {
			Iterator<Map.Entry<Long, Contact>> iter = photoList.entrySet()
					.iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, Contact> entry = iter.next();
				Long localId = entry.getKey();
				Contact contact = entry.getValue();
				HashMap<String, String> tmp = ContactDB.getSnapContactPhotoByID(cxt,
						localId);
				String hash = tmp.get("hash");
				byte[] photo = ContactDB.getContactPhotoByID(cxt, localId);
				String photoHash = Utils.getSignature(photo);
				if (hash != null && hash.equals(photoHash)) {
					MLog.d(this.getClass().getSimpleName(),
							"## download contact photo raw_id: " + localId
									+ " hash success , drop down");
				} else {
					// A remote id of 0 means the upload assigned none, and a null photo has
					// nothing to send, so either case only logs a warning.
					int remoteID = (int) contact.id;
					if (remoteID != 0 && photo != null) {
						Contact retval = null;
						InputStream inputStream = new ByteArrayInputStream(
								photo);
						try {
							try {
								retval = MelridexContext.mApi.putContactPhoto(
										remoteID, inputStream, photo.length,
										null);
							} catch (MelridexException e) {

								MLog.e(this.getClass().getSimpleName(),
										"## upload contact photo local_id: "
												+ localId + " remote_id: "
												+ remoteID + " error ");
								e.printStackTrace();
								// The finally block still closes the stream before continue moves
								// on to the next queued contact.
								continue;
							}
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						/* 成功取回结果 */
						if (retval != null && retval.success) {
							if (retval != null && retval.success) {
								if (retval.updatedAt > lastTime) {
									lastTime = retval.updatedAt;
								}
								// Saving the newly sent hash makes the next run treat this photo
								// as unchanged.
								ContactBean contactBean = new ContactBean();
								contactBean.setLocalId(localId);
								contactBean.setPhotoHash(photoHash);
								ContactDB.updateContact(cxt, contactBean);
							}
						}
					} else {
						MLog.w(this.getClass().getSimpleName(),
								"## upload contact local_id: " + localId
										+ " error , this has photo");
					}
				}
			}
			// The queue is emptied even for entries that failed, so a failed photo is sent again
			// only if checkPhoto queues it again.
			photoList.clear();
		}
	}

	public long getLastTime() {
		return lastTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
}
