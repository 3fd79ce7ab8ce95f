package com.galnovik.android.melridex.common.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.galnovik.android.melridex.bean.SmsBean;

import java.util.List;

public class AddShortMessage {
	
	public static Uri mSmsUri = Uri.parse("content://sms/inbox");
	
	public final String ADDRESS = "address";
	public final String DATE = "date";
	public final String READ = "read";
	public final String STATUS = "status";
	public final String TYPE = "type";
	public final String BODY = "body";
	
	public String MESSAGE_TYPE_INBOX = "1";
	public String MESSAGE_TYPE_SENT = "2";
	
	public ContentValues values = new ContentValues();
	
	public String[] smRemarkInfo;

    public AddShortMessage(List<SmsBean> SMSList,Context cx) {
        for (SmsBean sms:SMSList) {
             ContentResolver res = cx.getContentResolver();
            Cursor cursor = res.query(Uri.parse("content://sms/inbox"), null, "_id = "+sms.getId(), null, null);
            Integer count = cursor.getCount();
            
            if (count > 0) {
            	continue;
            }
            else {

                values.clear();
                values.put(ADDRESS, sms.getAddress());
                values.put(BODY, sms.getBody());
                values.put(DATE, sms.getDate());
                values.put(READ, sms.getRead());
                values.put(STATUS, -1);
                values.put("service_center", sms.getServiceCenter());

                // Detect Message Type : Inbox or Sent
                if (sms.getType().equals(MESSAGE_TYPE_INBOX)) {
                    mSmsUri = Uri.parse("content://sms/inbox");
                    values.put(TYPE, MESSAGE_TYPE_INBOX);
                }
                if (sms.getType().equals(MESSAGE_TYPE_SENT)) {
                    mSmsUri = Uri.parse("content://sms/sent");
                    values.put(TYPE, MESSAGE_TYPE_SENT);
                }

                // add SMS
                cx.getContentResolver().insert(mSmsUri, values);

            }
        }
    }
}
