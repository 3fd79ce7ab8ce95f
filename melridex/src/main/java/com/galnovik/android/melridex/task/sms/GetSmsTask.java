/*
 * Reads every row of the device's SMS content provider on a background thread and writes each
 * message's address, body, date and type into an XML temp file under an SMSS root element. It then
 * uploads that file through the shared API. Only after a successful upload does it record the
 * message count and the current time in backup metadata. The UI learns of progress only through
 * messages to the supplied Handler: code 0 at start, code 1 with done/total counts, code 2 before
 * upload, code 6 on upload success and code 3 with the final Boolean.
 */
package com.galnovik.android.melridex.task.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.util.DateUtils;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.exception.MelridexException;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

/**
 * 获取短信任务
 *
 */
public class GetSmsTask extends AsyncTask<Void, Integer, Boolean>{
    	
	Context cxt;
	Handler mHandler;	
	
	/**
	 * File name joined to the temp directory path to give the single backup file, which each run
	 * overwrites.
	 */
	private static final String SMS_BACK_UP = "sms_back_up.xml";
	
	public GetSmsTask(Context cxt,Handler mHandler)
	{
		this.cxt = cxt;
		this.mHandler = mHandler;
	}
	
	@Override
	protected void onPostExecute(Boolean isSuccess) {
		
		super.onPostExecute(isSuccess);	
		
		// Runs on the UI thread after doInBackground returns, so the handler gets code 3 with the
		// Boolean result on every path, including early false returns.
		Message message = mHandler.obtainMessage(3,isSuccess);
        mHandler.sendMessage(message);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		
		super.onProgressUpdate(values);	
		
		// values[0] picks the handler code; for codes 0 and 1, values[1] and values[2] are passed
		// on as {done, total}.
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
			message = mHandler.obtainMessage(2,"正在备份，请稍后...");
            mHandler.sendMessage(message);
			break;
		}		
	}

	@Override
	protected Boolean doInBackground(Void... params) {	
		
		publishProgress(0,0,0);
		
		/*********获取短信部分代码*****/
		ContentResolver res = cxt.getContentResolver();

        // A null projection returns all columns of all message boxes; the cursor is closed in the
        // finally block below.
        Cursor cursor = res.query(Uri.parse("content://sms"), null, null, null, null);  		
  		
  		int nums = cursor.getCount();
  		  		
		publishProgress(1,0,nums);
		
		String sms_file = MelridexContext.mSystemInfo.getTmpFilePath() + SMS_BACK_UP;
		FileOutputStream fos = null;  
        XmlSerializer xml = Xml.newSerializer();
        
 		try {
			
 			File f = new File(sms_file);
			
			try {
				fos = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// Returning inside the outer try still runs its finally, so the cursor is closed
				// on this path too.
				return false;
			}
			
			xml.setOutput(fos,"UTF-8");
            
			xml.startDocument(null, true);          

			xml.startTag(null, "SMSS");            
            
            int sum = 0;
            
            String[] keys = {"address","body","date","type"};
            
            String id = null,name = null;
			// Each row becomes one sms element; the name attribute receives the column name found
			// for "_id", not a value from the row.
			while (cursor.moveToNext()) {

				int tmp = cursor.getColumnIndex("_id");
				
				name = cursor.getColumnName(tmp);                    	
				xml.startTag(null, "sms");
				
            	id = cursor.getString(tmp);
				
				xml.attribute(null, "id", id);

				xml.attribute(null, "name",name);
				
				for (int i=0;i<keys.length;i++)
				{
					xml.startTag(null, keys[i]);
					
					tmp = cursor.getColumnIndex(keys[i]);
					
					String data = cursor.getString(tmp);     
					
					MLog.i(GetSmsTask.class.getName(),sum + " key: " + keys[i] + " data: " + data);
					
					if (data == null)
						data = "";				
					
		            // getBytes uses the platform default charset, which on Android is UTF-8, so
		            // decoding as UTF-8 gives back the same text.
		            byte[] d = data.getBytes();

		            String data1 = null;  
		            
		            data1 = new String(d, Charset.forName("UTF-8"));
					
					// If text() throws, the tag is still closed and the loop moves to the next
					// key, leaving that element empty.
					try{
						xml.text(data1);
					}catch(Exception e)
					{
						xml.endTag(null, keys[i]);
						continue;
					}
					
					xml.endTag(null, keys[i]);					
				}				
				
				xml.endTag(null, "sms");
				
				sum++;
				
				// With 250 rows, the UI sees 1/250, 2/250 … 250/250.
				publishProgress(1,sum,nums);
			}     
			
            xml.endTag(null, "SMSS");  
            
            xml.endDocument();
    
            xml.flush();
            
        	// The stream is closed before the upload so the whole file is on disk when it is read
        	// back.
        	fos.close();
			
			publishProgress(2,nums,nums);
			
			// Metadata is written only when the upload succeeds; the count stored is the number of
			// rows written.
			boolean flag = doSendFile(sms_file);
			
			if (flag)
			{
				//更新短信备份信息
				ActionDB.updateBackUpMeta(cxt, MelridexConst.BACKUP_SMS_COUNT,
						String.valueOf(sum));
				ActionDB.updateBackUpMeta(cxt, MelridexConst.BACKUP_SMS_RECENT_TIME,
						DateUtils.formateDate(new Date().getTime(), "yyyy-MM-dd HH:mm:ss"));
				
				//短信备份成功
				Message message = mHandler.obtainMessage(6);
		        mHandler.sendMessage(message);
			}			
			
			// On success the handler has already received code 6, so it sees 6 before 3.
			return  flag;
			
		} catch (Exception e) {
			
			// Any failure while writing, uploading or updating metadata ends here and the task
			// returns false.
			e.printStackTrace();	
            Log.e("GetSmsTast", "封装xml失败：" + e.toString());
            
		}finally{
			
            cursor.close();
		}		
        
		return false;
	}	
		
	private boolean doSendFile(String sms_file)
	{
		File uploadFile = new File(sms_file);

		try {
			FileInputStream fi = new FileInputStream(uploadFile);
			
			// smsBackup receives the stream and the file's byte length; true is returned only if
			// it completes without throwing, and every exception type yields false.
			MelridexContext.mApi.smsBackup(fi,uploadFile.length());
	
			return true;
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MelridexServerException e) {
			e.printStackTrace();
		} catch (MelridexIOException e) {
			e.printStackTrace();
		} catch (MelridexException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return false;
	}
}
