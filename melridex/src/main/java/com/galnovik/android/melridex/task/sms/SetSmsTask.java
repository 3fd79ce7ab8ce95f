package com.galnovik.android.melridex.task.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galnovik.android.melridex.activity.SmsSyncActivity;
import com.galnovik.android.melridex.bean.SmsBean;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.util.PullParseService;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexException;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * 设置短信任务
 *
 */
public class SetSmsTask  extends AsyncTask<Void, Integer, Boolean>{
	
	Handler mHandler;
	/**
	 * Used only to obtain a ContentResolver for the queries and inserts.
	 */
	private SmsSyncActivity smsSyncActivity;
	
	//获取下载的短信数据是否为空
	boolean isSendEnd = true;
	
	public SetSmsTask(SmsSyncActivity smsSyncActivity,Handler mHandler)
	{
		this.smsSyncActivity = smsSyncActivity;
		this.mHandler = mHandler;
	}
	
	@Override
	protected void onPostExecute(Boolean isSuccess) {
		
		super.onPostExecute(isSuccess);	
		
		//当数据为空的情况下，就不用再次发送消息
		if(isSendEnd){
			// Skipped when isSendEnd is false, so an empty backup reports only code 7 and never
			// code 5.
			Message message = mHandler.obtainMessage(5,isSuccess);
	        mHandler.sendMessage(message);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
		super.onProgressUpdate(values);	
		
		// Progress code 5 is forwarded as handler code 7 with no payload; code 4 carries {index,
		// total}.
		switch (values[0])
		{
		case 0:
			Message message = mHandler.obtainMessage(0,new Integer[]{values[1],values[2]});
            mHandler.sendMessage(message);
			break;
		case 1:
			message = mHandler.obtainMessage(1,new Integer[]{values[1],values[2]});
            mHandler.sendMessage(message);
			break;
		case 2:
			message = mHandler.obtainMessage(2,"正在恢复，请稍候...");
            mHandler.sendMessage(message);
			break;
		case 4:
			message = mHandler.obtainMessage(4,new Integer[]{values[1],values[2]});
            mHandler.sendMessage(message);
			break;
		case 5:
			message = mHandler.obtainMessage(7);
            mHandler.sendMessage(message);
			break;
		}		
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		publishProgress(0,0,0);
		publishProgress(2,0,0);
		
		// Any exception from getSmsStream sets this flag; the finally block then closes the stream
		// if one exists and returns false.
		boolean isException = false;
		
		MelridexAPI.MelridexInputStream inputStream = null;
		
		try {
			
			inputStream = MelridexContext.mApi.getSmsStream();	
			
		} catch (MelridexServerException e) {
			e.printStackTrace();
			isException = true;
		} catch (MelridexIOException e) {
			e.printStackTrace();
			isException = true;
		} catch (MelridexException e) {
			e.printStackTrace();
			isException = true;
		} catch (Exception e) {
			e.printStackTrace();
			isException = true;
		}finally{
			
			if (isException)
			{
				if (inputStream != null)
				{
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
				return false;
			}
		}
		
		//判断数据为空的情况
		long size = inputStream.getFileInfo().getContentLength();
		// A content length of zero or less counts as nothing to restore: the task reports success,
		// but only code 7 reaches the handler.
		if(size<=0){
			publishProgress(5);
			
			isSendEnd = false;
			return true;
		}
		
		List<SmsBean> smss = null;
		
		/*****解析短信部分代码*****/
		try {
			// A parse failure leaves smss null, which ends the task with false; the stream is
			// closed in the finally block either way.
			smss = PullParseService.getSmsBeans(inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			
			try {
				if (inputStream != null)
				inputStream.close();
			} catch (IOException e) {
			}
		}
		
		if (smss == null)
			return false;	
		
		// Counts every bean, including skipped ones, so with 3 beans the UI sees 4 with 1/3, 2/3
		// and 3/3.
		Integer index = 0;
			
		for (SmsBean smsBean : smss) 
		{
			ContentResolver res = smsSyncActivity.getContentResolver();

			Cursor cursor = null;

			index++;
			
			publishProgress(4,index,smss.size());
			
			String[] selectionArgs = new String[]{String.valueOf(smsBean.getId())};
					
			// Types "1" to "6" choose inbox, sent, draft, outbox, failed or queued; any other type
			// leaves cursor null, so that bean is not inserted.
			if ((smsBean.getType()).equals("1")) {
				cursor = res.query(Uri.parse("content://sms/inbox"), null,
						"_id = ?", selectionArgs, null);
			} else if (smsBean.getType().equals("2")) {
				cursor = res.query(Uri.parse("content://sms/sent"), null,
						"_id = ?", selectionArgs, null);
			} else if (smsBean.getType().equals("3")) {
				cursor = res.query(Uri.parse("content://sms/draft"), null,
						"_id = ?", selectionArgs, null);
			} else if (smsBean.getType().equals("4")) {
				cursor = res.query(Uri.parse("content://sms/outbox"), null,
						"_id = ?", selectionArgs, null);
			} else if (smsBean.getType().equals("5")) {
				cursor = res.query(Uri.parse("content://sms/failed"), null,
						"_id = ?", selectionArgs, null);
			} else if (smsBean.getType().equals("6")) {
				cursor = res.query(Uri.parse("content://sms/queued"), null,
						"_id = ?", selectionArgs, null);
			}

			if (cursor != null) {

				try {
					Integer recordCount = cursor.getCount();

					// A row with the same _id already in that box means the message is present;
					// continue still runs the finally block and closes the cursor.
					if (recordCount > 0) {
						continue;
					}

					writeToDataBase(smsBean);
				} catch (Exception e) {
					// A failure on one message is logged and the loop goes on with the next.
					Log.e("", (e.getMessage() == null ? "none error message"
							: e.getMessage()));
				} finally {
					cursor.close();
				}
			}
		}
		
		// Returns true even if individual inserts failed, because those errors are only logged.
		return true;
	}
	
	/**
	 * 短信写入数据库
	 * 
	 * @param smsBean
	 */
	private void writeToDataBase(SmsBean smsBean) {

		ContentValues values = null;

		values = new ContentValues();
		// The backup's id is written as _id, so the restored row can be found by the same-id check
		// on a later restore.
		values.put("_id", smsBean.getId());
		values.put("address", smsBean.getAddress());
		values.put("body", smsBean.getBody());
		values.put("date", smsBean.getDate());
		values.put("type",
				(smsBean.getType() == null ? "1" : smsBean.getType()));
		// Every restored message is marked as read.
		values.put("read", "1");

		try {
			ContentResolver resolver = smsSyncActivity.getContentResolver();
			// Insert errors are logged here and not rethrown, so doInBackground cannot tell that a
			// message was not written.
			resolver.insert(Uri.parse("content://sms"), values);
		} catch (Exception e) {
			Log.e("", (e.getMessage() == null ? "none error message" : e
					.getMessage()));
		}
	}
}
