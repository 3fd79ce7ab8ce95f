/*
 * Shows each downloadable file from the list as a row with its name, teacher, creation date and
 * size, plus a button whose icon tells whether a copy is already on external storage. Tapping the
 * button either opens that local copy with a view intent or starts the inner download task, which
 * streams the file to disk and drives the row's progress bar. A long press by a teacher asks for
 * confirmation, then sends a DELETE request and drops the item from the list on success. getPath
 * builds the one local location that the existence check, the opening and the download all use.
 */
package cn.com.ralveren.child.module.download;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class DownloadAdapter extends AbstractAdapter {
	
	/**
	 * One dialog shared by every row; each bind replaces it with a new one on the latest row's
	 * context, and a confirmed delete shows whichever instance was assigned last.
	 */
	private ProgressDialog deleteProgressDialog;

	public DownloadAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Views are inflated only when none is recycled; the looked-up children are cached in the
		// tag so later binds skip findViewById.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_download, null);
			holder = new ViewHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.download_name);
			holder.dateText = (TextView) convertView.findViewById(R.id.download_date);
			holder.sizeText = (TextView) convertView.findViewById(R.id.download_size);
			holder.teacherNameText = (TextView) convertView.findViewById(R.id.download_teacher);
			holder.downloadButton = (Button) convertView .findViewById(R.id.download_download);
			holder.progressbar = (ProgressBar) convertView.findViewById(R.id.download_progressbar);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		JSONullableObject object = super.getList().get(position);
		
		// The -1 defaults stay when a getLong call throws, and a -1 id disables deleting on long
		// press; any exception also stops the reads that follow it.
		Long schoolId = -1l;
		Long id = -1l;
		String name = null;
		String contentType = null;
		String teacherName = null;
		try {
			schoolId = object.getLong("schoolId");
			id = object.getLong("id");
			name = object.getString("name");
			teacherName = object.getString("teacherName");
			contentType = object.getString("contentType");
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		holder.nameText.setText(name);
		holder.teacherNameText.setText(teacherName);
		// createTime is formatted as a year/month/day date.
		holder.dateText.setText(new SimpleDateFormat("yyyy年MM月dd日").format(object.getLong("createTime")));
		long size = object.getLong("size");
		// The size is shown in megabytes only when strictly above 1 MiB: 3670016 bytes gives
		// "3.5M", while exactly 1048576 bytes gives "1024K".
		if (size > 1024 * 1024) {
			holder.sizeText.setText(new DecimalFormat("#.##").format(size / (1024.0 * 1024.0)) + "M");
		} else {
			holder.sizeText.setText(new DecimalFormat("#.##").format(size / 1024.0) + "K");
		}
		// Only the presence of the local file decides the icon: the download icon when it is
		// missing, the check icon when it exists.
		setDownloadVisible(holder, ! new File(getPath(schoolId, name)).exists());
		File file = new File(getPath(schoolId, name));
		if (file.exists()) {
			holder.downloadButton.setBackgroundResource(R.drawable.download_check);
		}else{
			holder.downloadButton.setBackgroundResource(R.drawable.download);
		}
		// Listeners are set again on every bind because a recycled view still carries the previous
		// item's listeners.
		holder.downloadButton.setOnClickListener(new DownloadListener(holder, schoolId, id, name, contentType));
		convertView.setOnLongClickListener(new DelListener(id, object));
		deleteProgressDialog = new ProgressDialog(convertView.getContext());
		deleteProgressDialog.setMessage("删除中...");
		return convertView;
	}
	
	/**
	 * Keeps the item object itself so that a successful delete removes that exact entry from the
	 * adapter list.
	 */
	private class DelListener implements View.OnLongClickListener{
		
		private Long id;
		private JSONullableObject object;
		
		private DelListener(Long id, JSONullableObject object) {
			this.id = id;
			this.object = object;
		}
		
		@Override
		public boolean onLongClick(View v) {
			// Deleting needs a known id and a teacher session; returning false leaves the long
			// click unconsumed.
			if (id != -1 && Session.getInstance().isTeacher()) {
				new AlertDialog.Builder(getContext()).setTitle("删除文件").setPositiveButton("确定", new DialogInterface.OnClickListener() {
 					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteProgressDialog.show();
						// request type 4: delete
						new HttpAsyncTask(HttpAsyncTask.DELETE, 
								MainActivity.URL_REST + "/download/" + id, new HttpAsyncTask.Callback() {
							
							@Override
							public void execute(HttpAsyncTask.Response response) {
								deleteProgressDialog.dismiss();
								// A null response counts as failure; only 200 or 204 remove the
								// item and redraw the list.
								if (response != null && (response.code == 200 || response.code == 204)) {
									getList().remove(object);
									notifyDataSetChanged();
									Toast.makeText(getContext(), "删除成功", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(getContext(), "删除失败", Toast.LENGTH_SHORT).show();
								}
							}
						}).execute();
					}
				}).setNegativeButton("取消", null).show();
				
			}
			return false;
		}

	}
	
	private class DownloadListener implements View.OnClickListener {
		
		private ViewHolder holder;
		private Long schoolId;
		private Long id;
		private String name;
		private String contentType;
		
		private DownloadListener(ViewHolder holder, Long schoolId, Long id, String name, String contentType) {
			this.holder = holder;
			this.schoolId = schoolId;
			this.id = id;
			this.name = name;
			this.contentType = contentType;
		}

		@Override
		public void onClick(View v) {
			File file = new File(getPath(schoolId, name));
			if (file.exists()) {
				Uri uri = Uri.fromFile(new File(getPath(schoolId, name)));
				Intent intent = new Intent();
				// A new-task flag lets the view activity start from a context that may not be an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// A null content type falls back to the wildcard; if starting with the stored type
				// throws, the intent is tried again with the wildcard type.
				intent.setDataAndType(uri, contentType == null ? "*/*" : contentType);
				try {
					getContext().startActivity(intent);
				} catch (Exception e) {
					intent.setDataAndType(uri, "*/*");
					getContext().startActivity(intent);
				}
			} else {
				try {
					// The download URL has the form URL_FILE/<schoolId>/download/<id>/<encoded
					// name>; a failure while building it is printed and no task starts.
					new DownloadAsyncTask(schoolId, name, holder).execute(new URL(MainActivity.URL_FILE + "/" + schoolId 
							+ "/download/" + id + "/" + encodeUrl(name)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		
		/**
		 * URLEncoder turns spaces into "+", which in a path is a literal plus, so they are
		 * rewritten: "my file.pdf" becomes "my%20file.pdf".
		 */
		private String encodeUrl(String s) throws Exception {
			//去掉URLEncoder自动把空格编码成+号
			return URLEncoder.encode(s, "utf-8").replace("+", "%20");
		}
		
	}
	
	/**
	 * Within this adapter this inner class is the one used, not the top-level task of the same
	 * name. It writes to the getPath location and reports progress to the row it was started from;
	 * a cancel during doInBackground ends in onCancelled instead of onPostExecute.
	 */
	private class DownloadAsyncTask extends AsyncTask<URL, Integer, Void> {
		
		private Long schoolId;
		private String name;
		private ViewHolder holder;
		
		private DownloadAsyncTask(Long schoolId, String name, ViewHolder holder) {
			this.schoolId = schoolId;
			this.name = name;
			this.holder = holder;
			
		}

		@Override
		protected void onPreExecute() {
			// Disabling the button keeps a second tap from starting another download of the same
			// file while this one runs.
			setDownloadVisible(holder, true);
			holder.downloadButton.setEnabled(false);
			holder.progressbar.setVisibility(View.VISIBLE);
			holder.progressbar.setProgress(0);
		}

		@Override
		protected Void doInBackground(URL... params) {
			URL url = params[0];
			System.out.println(url);
			try {
				URLConnection conn = url.openConnection();
				//getContentLength()可能为-1
				conn.connect();
				long fileSize = conn.getContentLength();
				// A missing length (-1) or zero makes the percentage impossible, so the task
				// cancels before any file is created.
				if (fileSize <= 0) {
					toast("无法获知文件大小");
					cancel(true);
				} else {
					InputStream is = conn.getInputStream();
					if (is != null) {
						File file = new File(getPath(schoolId, name));
						if (! file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}
						FileOutputStream fos = new FileOutputStream(file);
						publishProgress(0);
						byte[] buf = new byte[1024];
						int readed = 0;
						int readedTotal = 0;
						while ((readed = is.read(buf)) != -1) {
							fos.write(buf, 0, readed);
							readedTotal += readed;
							// The 100L promotes the multiply to long before dividing: 512 of 2048
							// bytes gives 25.
							publishProgress((int)(readedTotal * 100L / fileSize));
						}
						// Ends the bar at 100 even when the byte count did not match the reported
						// length exactly.
						publishProgress(100);
						is.close();
						fos.close();
					} else {
						toast("文件下载失败");
						cancel(true);
					}
				}
			} catch(Exception e) {
				// a broken download leaves no file that would later count as downloaded
				new File(getPath(schoolId, name)).delete();
				toast("文件下载失败");
				cancel(true);
			}
			return null;
		}

		/** Shown on the main thread: doInBackground runs on a worker thread. */
		private void toast(final String text) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(holder.progressbar.getContext(), text, Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		protected void onCancelled(Void result) {
			// On cancel the row goes back to the download icon with the button enabled, so the
			// user can retry.
			setDownloadVisible(holder, true);
			holder.downloadButton.setEnabled(true);
			holder.progressbar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// After a finished copy the check icon marks the file as local, and the next tap opens
			// it.
			setDownloadVisible(holder, false);
			holder.downloadButton.setEnabled(true);
			holder.progressbar.setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread with the percentages published by doInBackground.
			holder.progressbar.setProgress(values[0]);
		}
		
	}
	
	/**
	 * The result is <external storage>/child/<schoolId>/download/<name>. A name whose canonical
	 * path leaves that folder, such as "../../x.pdf", is reduced to its last segment "x.pdf", as
	 * it is when canonicalizing throws. A null name becomes the file "null" through
	 * String.valueOf.
	 */
	private static String getPath(Long schoolId, String name) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/child/" + schoolId + "/download");
		String fileName = String.valueOf(name);
		File file = new File(dir, fileName);
		try {
			if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
				file = new File(dir, new File(fileName).getName());
			}
		} catch (IOException e) {
			file = new File(dir, new File(fileName).getName());
		}
		return file.getPath();
	}
	
	/**
	 * true shows the download icon (no local copy); false shows the check icon.
	 */
	private void setDownloadVisible(ViewHolder holder, boolean visible) {
		if (visible) {
			holder.downloadButton.setBackgroundResource(R.drawable.download);
		} else {
			holder.downloadButton.setBackgroundResource(R.drawable.download_check);
		}
	}
	
	/**
	 * Caches a row's child views so rebinding does not search the layout again.
	 */
	class ViewHolder {
		public TextView nameText;
		public TextView dateText;
		public TextView sizeText;
		public TextView teacherNameText;
		public Button downloadButton;
		public ProgressBar progressbar;
	}
	
}
