/*
 * Synchronizes device contacts with the server, or with action 0 only fetches the server counts.
 * syncContacts compares local contacts with a snapshot, optionally pulls server contacts, and lets
 * compareData match local uploads against them. Matched pairs are recorded locally and dropped
 * from both sides; the server contacts still left go to ContactRemoteSync and the unmatched local
 * ones to ContactTrans for upload. lastTime collects the newest server timestamp seen and is saved
 * as the sync time only when the remote sync did not fail. Progress and phase strings go to the
 * AbstractItemOperate passed in, and the counters feed the success result.
 */
package com.galnovik.android.melridex.runnables;

import android.content.Context;
import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.contact.ContactDB;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.operate.AbstractItemOperate;
import com.galnovik.android.melridex.operate.contact.ContactCompare;
import com.galnovik.android.melridex.operate.contact.ContactRemoteSync;
import com.galnovik.android.melridex.operate.contact.ContactTrans;
import com.galnovik.android.melridex.operate.contact.bean.ContactBean;
import com.galnovik.android.melridex.operate.contact.bean.ContactSnapBean;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.StringUtils;
import com.melridex.client.MelridexAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsRunnable extends AbstractOperation {
	/**
	 * Newest server update time seen during one sync; it is raised only by a larger value, and a
	 * value of 0 means no sync time is stored.
	 */
	private long lastTime = 0;
	private int action;
	private int localCount;
	private int remoteCount;
	private int remoteMod;
	private int remotePhoto;

	public static final String DEFAULT_SORT_ORDER = "id DESC";
	private Context cxt = MelridexContext.cxt;
	AbstractItemOperate pro;
	private final Integer UPLOAD_LIMIT = 100;
	/**
	 * Server contacts pulled this run; compareData removes matched entries, and the remainder is
	 * applied locally by ContactRemoteSync.
	 */
	List<MelridexAPI.Contact> remoteContacts;
	Integer addCount = 0;
	Integer deleteCount = 0;
	Integer modifyCount = 0;
	Integer totalCount = 0;

	public ContactsRunnable(Bundle extras, OperationListener listener,
			AbstractItemOperate pro) {
		super(22, extras, listener);
		setData(extras, pro);
	}

	public void setData(Bundle extras, AbstractItemOperate pro) {
		this.action = extras.getInt("action", 0);
		this.localCount = extras.getInt("localCount", 0);
		this.remoteCount = extras.getInt("remoteCount", 0);
		this.remoteMod = extras.getInt("remoteMod", 0);
		this.remotePhoto = extras.getInt("remotePhoto", 0);
		this.pro = pro;
	}
	

	@Override
	public void run() {
		// The counters and lastTime are reset at the start of each run, so a reused instance does
		// not add onto the previous totals.
		addCount = 0;
		deleteCount = 0;
		modifyCount = 0;
		totalCount = 0;
		lastTime = 0;
		MLog.d(getClass().getSimpleName(), "## start contactsStart"
				+ new Date().toString());
		extras.putInt("action", action);
		// Action 0 reports server counts only; action 1 runs a full sync and sends [add, modify,
		// delete, remoteContacts size]; any other value sends nothing.
		if (action == 0) {
			getContactsCount();
		} else if (action == 1) {
			try {
				syncContacts();
				int[] counts = new int[] { addCount, modifyCount, deleteCount,
						0 };
				if (remoteContacts != null)
					counts[3] = remoteContacts.size();
				sendSuccessMsg("", counts);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		MLog.d(getClass().getSimpleName(), "end contactsStart"
				+ new Date().toString());

	}

	private void getContactsCount() {
		try {
			long[] retval = MelridexContext.mApi
					.contactsCount(MelridexContext.mSystemInfo
							.getSyncContactsTime());
			sendSuccessMsg(null, retval);
		} catch (Exception error) {
			error.printStackTrace();
			sendExceptionMsg(error, mService.getString(R.string.net_error));
			MLog.e(getClass().getSimpleName(),
					"## restoreStart is wronging info: " + error.getMessage());
		}

	}

	/**
	 * 这里是重头戏.
	 */
	private void syncContacts() throws InterruptedException {
		// Fixed phase markers sent through pro.onMessage, interleaved with readable status
		// strings.
		String[] status = { "LOCAL", "PULLCLOUD", "SYNCCLOUD", "DOROUND",
				"STOPROUND" };

		pro.onMessage(status[0]                                                                                            );
		pro.onMessage(cxt.getString(R.string.lw_contacts_status_local_tip));
		pro.onProgress(0, 1);
		// 首先比对联系人是否有增量。

		if (remoteCount == 0) {
			// With no server contacts, the local snapshot and the sync time are cleared, so the
			// comparison and the remote pull start from scratch.
			ContactDB.clearSpapContact(cxt);
			MelridexContext.mSystemInfo.setSyncContactsTime(0);
		}
		// The compare produces the contacts to upload, keyed by local id, and the local ids to
		// delete, along with add, modify and delete counts.
		ContactCompare contactCompare = new ContactCompare(cxt, Integer.MAX_VALUE, 0);
		contactCompare.setPro(pro);
		contactCompare.compare();

		// 要上传的联系人
		LinkedHashMap<Integer, ContactSnapBean> contactsUpload = contactCompare
				.contactsUpload();

		// 要删除的联系人
		List<Integer> contactsDelete = contactCompare.contactsDelete();

		pro.onMessage(status[1]);

		if (contactCompare.getSnapCount() == 0) {
			// An empty snapshot also forces the sync time to 0, which in turn forces the full
			// remote pull below.
			MelridexContext.mSystemInfo.setSyncContactsTime(0);
		}
		pro.onMessage(status[3]);
		pro.onMessage(cxt.getString(R.string.lw_contact_down_server));
		// 拉取服务器联系人
		if (remoteMod > 0 || contactCompare.getTotalCount() == 0
				|| MelridexContext.mSystemInfo.getSyncContactsTime() == 0) {
			// Server contacts are pulled only when the remote side reports modifications, the
			// local total is 0, or there is no stored sync time; otherwise remoteContacts stays as
			// left by any earlier run, which the end of the sync clears.
			ContactRemoteSync conRemotSync = new ContactRemoteSync(cxt);
			remoteContacts = conRemotSync.getRemoteContact();
		}

		ContactTrans contactTrans = new ContactTrans(cxt);
		List<MelridexAPI.Contact> constacts = new ArrayList<MelridexAPI.Contact>();
		List<ContactSnapBean> listSpanBeans = new ArrayList<ContactSnapBean>();
		// Must run before syncRemoteContact, because it removes the matched server contacts that
		// would otherwise be applied locally a second time.
		compareData(contactTrans, contactsUpload, constacts, listSpanBeans);
		//比对Count
		pro.onMessage(status[4]);
		pro.onMessage(cxt.getString(R.string.lw_contact_compare_server));
		// compareData may already have pushed addCount or modifyCount below zero; adding the
		// compare totals here yields the net counts.
		addCount += contactCompare.getAddCount();
		modifyCount += contactCompare.getModifyCount();
		deleteCount += contactCompare.getDeleteCount();
		totalCount = contactCompare.getTotalCount();
		boolean remoteSyncFailed = false;
		// 同步服务器
		if (remoteContacts != null && remoteContacts.size() > 0) {
			ContactRemoteSync conSync = new ContactRemoteSync(cxt);
			conSync.setPro(pro);
			conSync.syncRemoteContact(remoteContacts);
			addCount += conSync.getAddCount();
			modifyCount += conSync.getModifyCount();
			deleteCount += conSync.getDeleteCount();

			// A successful remote sync can only raise lastTime, never lower it.
			if (conSync.isSyncRemoteTrue()) {
				if (conSync.getLastTime() > lastTime) {
					lastTime = conSync.getLastTime();
				}
			}

			// A failed remote sync zeroes lastTime and sets a flag, so no sync time is saved even
			// if the upload later raises lastTime again.
			if (!conSync.isSyncRemoteTrue()) {
				lastTime = 0;
				remoteSyncFailed = true;
			}
		}

		// 删除，上传，更新
		pro.onMessage(status[2]);
		pro.onMessage(status[3]);
		pro.onMessage(cxt.getString(R.string.lw_contacts_sync_server));
		// Deletions are sent first, then the unmatched local contacts, then photos.
		deleteContactOperate(contactTrans, contactsDelete);
		contactTrans.uploadContact(constacts, listSpanBeans);
		contactTrans.uploadPhoto();
		// 更新最后同步时间
		if (contactTrans.getLastTime() > lastTime)
			lastTime = contactTrans.getLastTime();

		// Storing the sync time is what lets the next run skip the full pull, so it is skipped
		// after a remote failure or when no timestamp was seen.
		if (lastTime != 0 && !remoteSyncFailed)
			ContactDB.updateContactsSyncTime(cxt, lastTime);
		if (remoteContacts != null)
			remoteContacts.clear();
		pro.onMessage(status[4]);
		pro.onProgress(1, 1);
	}

	public void compareData(ContactTrans contactTrans,
			LinkedHashMap<Integer, ContactSnapBean> contactsUpload,
			List<MelridexAPI.Contact> constacts, List<ContactSnapBean> listSpanBeans) {
		// With nothing to upload the loop has no entries to visit, so the check only skips
		// building the iterator.
		if (contactsUpload.size() > 0
				|| (remoteContacts != null && remoteContacts.size() > 0)) {
			Iterator<Map.Entry<Integer, ContactSnapBean>> iter = contactsUpload
					.entrySet().iterator();
			Integer index = 0;
			while (iter.hasNext()) {
				index = index + 1;
				Map.Entry<Integer, ContactSnapBean> entry = iter.next();
				Integer localId = entry.getKey();

				ContactSnapBean contactSnapBean = entry.getValue();
				MelridexAPI.Contact contact = ContactDB.getContacts(cxt,localId,
						contactSnapBean.getRawId(), null);
				// The local contact carries the remote id from the snapshot, so compare can match
				// by id before falling back to names.
				contact.id = contactSnapBean.getRemoteId();
				if (remoteContacts != null && remoteContacts.size() > 0) {
					MelridexAPI.Contact sameContact = compare(contact);
					// A match links the local contact to the server record's id and photo instead
					// of uploading a duplicate.
					if (sameContact != null) {
						ContactBean contactBean = new ContactBean();
						contactBean.setLocalId(contactSnapBean.getLocalId());
						contactBean.setRawID(contactSnapBean.getRawId());
						contactBean.setRemoteID(sameContact.id);
						contactBean.setFirstName(contact.firstName);
						contactBean.setLastName(contact.lastName);
						contactBean.setVersion(contactSnapBean.getVersion());
						if(sameContact.photo != null) {
							contactBean.setPhotoPath(sameContact.photo.getPhoto());
							contactBean.setPhotoHash(sameContact.photo.getHash());
						}

						// The matched server record's update time counts toward the saved sync
						// time, even when that record is deleted.
						if (sameContact.updatedAt > lastTime) {
							lastTime = sameContact.updatedAt;
						}
						// Only live server records are stored and removed from remoteContacts; a
						// deleted match stays in the list for syncRemoteContact and is still not
						// uploaded.
						if (!sameContact.isDeleted) {
							ContactDB.comperaInsertContacts(
									cxt,
									contactBean);
							remoteContacts.remove(sameContact);
							// The matched contact was counted by the compare as an add (status 0)
							// or a modify (status 1); for example, 3 compare adds with one match
							// become -1 here plus 3 later, giving 2.
							if (contactSnapBean.getStatus() == 0) {
								addCount = addCount - 1;
							} else if (contactSnapBean.getStatus() == 1) {
								modifyCount = modifyCount - 1;
							}
						}
						// Matched contacts never reach the upload lists, whether or not the server
						// record is deleted.
						continue;
					} else {
						MLog.i(contact.firstName + ";" + contact.lastName);
					}
				}
				// Unmatched contacts go into two parallel lists that stay index-aligned for
				// uploadContact.
				constacts.add(contact);
				listSpanBeans.add(contactSnapBean);
			}
		}
	}

	/**
	 * 在服务器联系人中查找与本地联系人相同的联系人
	 * 
	 * @param contact
	 *            本地联系人
	 * @return 找到则返回服务器联系人，否则返回null
	 */
	public MelridexAPI.Contact compare(MelridexAPI.Contact contact) {
		// The first server contact in list order whose id equals a positive local id, or whose
		// "first;last" name string matches, is returned; null means no match.
		MelridexAPI.Contact equaleContacts = null;

		for (MelridexAPI.Contact contactRemote : remoteContacts) {
			StringBuffer idHash = new StringBuffer();
			StringBuffer idRemoteHash = new StringBuffer();
			StringUtils.append(idHash, contact.firstName);
			StringUtils.append(idHash, ";");
			StringUtils.append(idHash, contact.lastName);
		
			StringUtils.append(idRemoteHash, contactRemote.firstName);
			StringUtils.append(idRemoteHash, ";");
			StringUtils.append(idRemoteHash, contactRemote.lastName);
			
			// A non-positive local id never matches by id, so never-uploaded contacts fall through
			// to the name match.
			if (contact.id > 0 && contact.id == contactRemote.id) {
				equaleContacts = contactRemote;
				break;
			}
			
			if (StringUtils.stringEquale(idHash.toString(),
					idRemoteHash.toString())) {
				equaleContacts = contactRemote;
				break;
			}
		}

		return equaleContacts;
	}

	/**
	 * Returns the value of the first ClientUID whose key equals this device's info string, or 0 if
	 * none matches or the list is empty.
	 */
	public int getLocalId(List<MelridexAPI.Contact.ClientUID> clientUid) {
		int raw_id = 0;
		for (MelridexAPI.Contact.ClientUID client : clientUid) {
			if (MelridexContext.mSystemInfo.getDeviceInfo().equals(
					client.getKey())) {
				raw_id = client.getValue();
				break;
			}
		}
		return raw_id;
	}

	/**
	 * 删除联系人
	 */
	public void deleteContactOperate(ContactTrans contactTrans,
			List<Integer> contactsDelete)  {
		contactTrans.deleteContact(contactsDelete);
	}

	@Override
	protected void handleOperation() {
		
	}
}
