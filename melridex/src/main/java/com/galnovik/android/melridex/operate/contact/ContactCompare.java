/*
 * Compares one page of the phone's contacts with the locally stored snapshot to find contacts to
 * upload and snapshot entries to delete. compare() reads contacts in _id order using contactLimit
 * and contactOffset, and looks up each one's raw contact version from getRawsContact. It then
 * either checks that version against the snapshot (compareVersion) or builds a new entry
 * (createContactSnapContact), and collects the snapshot entries no contact matched as deletions.
 * Results are read afterwards through contactsUpload, contactsDelete and the count getters; setPro
 * must be called first because progress goes through it.
 */
package com.galnovik.android.melridex.operate.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.contact.ContactDB;
import com.galnovik.android.melridex.operate.AbstractItemOperate;
import com.galnovik.android.melridex.operate.contact.bean.ContactSnapBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactCompare {
    /**
     * Page size and start used by both contact queries; they stay 100 and 0 when the constructor
     * gets null.
     */
    public Integer contactLimit = 100;
    public Integer contactOffset = 0;
    /**
     * compare clears the result collections but not these counters, so they add up over repeated
     * calls on the same object.
     */
    public Integer addCount = 0;
    public Integer modifyCount = 0;
    public Integer deleteCount = 0;
    public Integer totalCount = 0;
    public Integer snapCount = 0;
    /**
     * Keyed by contact id, in the order the cursor returned the contacts.
     */
    LinkedHashMap<Integer, ContactSnapBean> listContacts = new LinkedHashMap<Integer, ContactSnapBean>();
    /**
     * Holds element 2 of each unmatched snapshot list, the value compareVersion also passes on as
     * the remote id.
     */
    List<Integer> localDeleteContacts = new ArrayList<Integer>();
    Context cxt;
    AbstractItemOperate pro;

    public ContactCompare(Context cxt, Integer contactLimit, Integer contactOffset) {
        this.cxt = cxt;
        if (contactLimit != null) {
            this.contactLimit = contactLimit;
        }
        if (contactOffset != null) {
            this.contactOffset = contactOffset;
        }
    }

    public void setPro(AbstractItemOperate pro) {
        this.pro = pro;
    }

    public void compare() {

        listContacts.clear();
        localDeleteContacts.clear();
        // 联系人查询
        Cursor cur = cxt.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                null,
                null,
                null,
                "_id COLLATE LOCALIZED ASC LIMIT " + this.contactLimit + " OFFSET "
                        + this.contactOffset);
        try {
            totalCount = cur.getCount();
            // With no contacts the snapshot is cleared and the sync time set to 0, so the next
            // getRemoteContact asks for changes since 0; the return skips the final progress call.
            if (totalCount == 0) {
                ContactDB.clearSpapContact(cxt);
                MelridexContext.mSystemInfo.setSyncContactsTime(0L);
                return;
            }
            Integer cursorCount = 0;
            Integer persent = 0;
            if (cur.moveToFirst()) {

                LinkedHashMap<Integer, Integer[]> rawsContact = getRawsContact();

                // Each snapshot value is a list whose element 2 is the remote id and element 3 the
                // stored version, as compareVersion reads them.
                HashMap<Integer, List<Integer>> snapContacts = ContactDB.getSnapContactsRange(cxt, 0,
                        30000);
                snapCount = snapContacts.size();

                do {
                    int idColumn = cur.getColumnIndex(ContactsContract.Contacts._ID);
                    int contactId = cur.getInt(idColumn);

                    // A matched entry is removed from snapContacts whether or not it changed, so
                    // what is left after the loop counts as deleted.
                    if (snapContacts.containsKey(contactId)) {
                        ContactSnapBean contactSpan = compareVersion(contactId,
                                snapContacts.get(contactId), rawsContact);
                        if (contactSpan != null) {
                            listContacts.put(contactId, contactSpan);
                            modifyCount++;
                        }
                        snapContacts.remove(contactId);
                    } else {
                        ContactSnapBean contactSpan = createContactSnapContact(contactId, rawsContact);
                        if (contactSpan != null) {
                            listContacts.put(contactId, contactSpan);
                            addCount++;
                        }
                    }

                    cursorCount++;
                    // Progress per row, e.g. the third contact of 100 reports 3 of 100.
                    pro.onProgress(cursorCount, totalCount);
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } while (cur.moveToNext());

                for (Map.Entry<Integer, List<Integer>> entry : snapContacts.entrySet()) {

                    List<Integer> list = entry.getValue();

                    localDeleteContacts.add(list.get(2));
                    deleteCount++;
                }

                rawsContact.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        pro.onProgress(1, 1);
    }

    public LinkedHashMap<Integer, ContactSnapBean> contactsUpload() {
        return listContacts;
    }

    public List<Integer> contactsDelete() {
        return localDeleteContacts;
    }

    /**
     * rawContact：[0] contact_id, [1] raw_contact_id, [2] version
     */

    public ContactSnapBean compareVersion(Integer contactId, List<Integer> snapList,
                                          LinkedHashMap<Integer, Integer[]> rawsContact) {
        // Returns null when the contact has no raw row in this page or its version is 0. Otherwise
        // it returns a status 1 entry only if the phone version differs from snapshot element 3,
        // e.g. phone 5 against snapshot 4 yields a modify entry that carries snapshot element 2 as
        // remote id.
        ContactSnapBean contactSpap = null;
        Integer[] rawContact = rawsContact.get(contactId);
        if (rawContact == null) {
            return contactSpap;
        }
        int version = rawContact[2];
        if (version == 0) {
            return contactSpap;
        }
        int intesnap = snapList.get(3);
        if (version != intesnap) {
            int rawId = rawContact[1];
            contactSpap = new ContactSnapBean();
            contactSpap.setLocalId(contactId);
            contactSpap.setRawId(rawId);
            contactSpap.setVersion(version);
            contactSpap.setStatus(1);
            contactSpap.setRemoteId(snapList.get(2));
        }
        return contactSpap;
    }

    public ContactSnapBean createContactSnapContact(Integer contactId,
                                                    LinkedHashMap<Integer, Integer[]> rawsContact) {

        // Builds a status 0 entry with no remote id; returns null for a contact without a raw row
        // in this page or with version 0.
        ContactSnapBean contactSpap = null;
        Integer[] rawContact = rawsContact.get(contactId);
        if (rawContact == null) {
            return contactSpap;
        }
        int version = rawContact[2];
        if (version == 0) {
            return contactSpap;
        }
        int rawId = rawContact[1];
        contactSpap = new ContactSnapBean();
        contactSpap.setLocalId(contactId);
        contactSpap.setRawId(rawId);
        contactSpap.setVersion(version);
        contactSpap.setStatus(0);
        return contactSpap;
    }

    public Integer getAddCount() {
        return addCount;
    }

    public void setAddCount(Integer addCount) {
        this.addCount = addCount;
    }

    public Integer getModifyCount() {
        return modifyCount;
    }

    public void setModifyCount(Integer modifyCount) {
        this.modifyCount = modifyCount;
    }

    public Integer getDeleteCount() {
        return deleteCount;
    }

    public void setDeleteCount(Integer deleteCount) {
        this.deleteCount = deleteCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getSnapCount() {
        return snapCount;
    }

    public void setSnapCount(Integer snapCount) {
        this.snapCount = snapCount;
    }

    public void getVersion() {

        String[] projection = {ContactsContract.RawContacts.VERSION};
        // 联系人查询
        Cursor cur = cxt.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                projection, null, null, null);

        while (cur.moveToNext()) {

            String version = cur.getString(cur.getColumnIndex(ContactsContract.RawContacts.VERSION));
        }
        cur.close();
    }

    /**
     * Reads raw contacts linked to a contact (contact_id > 0), paged with the same limit and
     * offset but ordered by raw _id. When a contact has several raw contacts, each later row
     * overwrites the earlier one in the map, so only the last is kept.
     */
    public LinkedHashMap<Integer, Integer[]> getRawsContact() {
        LinkedHashMap<Integer, Integer[]> hashMap = new LinkedHashMap<Integer, Integer[]>();
        Cursor raws = cxt.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null,
                "contact_id >  ?", new String[]{"0"},
                "_id COLLATE LOCALIZED ASC LIMIT " + this.contactLimit + " OFFSET "
                        + this.contactOffset);
        while (raws.moveToNext()) {
            int rawVersion = raws.getInt(raws
                    .getColumnIndex(ContactsContract.RawContacts.VERSION));
            int rawId = raws.getInt(raws.getColumnIndex(ContactsContract.RawContacts._ID));
            int contactId = raws.getInt(raws.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

            Integer[] rawContact = new Integer[3];
            rawContact[0] = contactId;
            rawContact[1] = rawId;
            rawContact[2] = rawVersion;
            // 键是 contact_id
            hashMap.put(contactId, rawContact);
        }
        raws.close();
        return hashMap;
    }
}
