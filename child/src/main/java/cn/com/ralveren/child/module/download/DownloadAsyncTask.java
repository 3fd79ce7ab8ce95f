/*
 * Copies the contents of a URL into a given file on a worker thread and hands the file to a
 * listener once the copy is complete. The parent folders are made in the constructor, on the
 * caller's thread. The UI-thread callbacks are empty, so this task shows no progress.
 */
package cn.com.ralveren.child.module.download;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAsyncTask extends AsyncTask<URL, Integer, Void> {
	
	private File file;
	private DownloadListener listener;
	
	public DownloadAsyncTask(File file, DownloadListener listener) {
		this.file = file;
		this.listener = listener;
		// Made before execute, so the folders exist even if the download never runs.
		if (! file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(URL... params) {
		URL url = params[0];
		try {
			URLConnection conn = url.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			if (is != null) {
				// Opening the stream truncates any existing file, so a new download replaces the
				// old copy.
				FileOutputStream fos = new FileOutputStream(file);
				byte[] buf = new byte[1024];
				int readed = 0;
				while ((readed = is.read(buf)) != -1) {
					fos.write(buf, 0, readed);
				}
				is.close();
				fos.close();
				// Called on the background thread, and only after a complete copy. On failure the
				// exception is printed, the partial file is deleted and the listener is never called.
				listener.downloaded(file);
			}
		} catch(Exception e) {
			e.printStackTrace();
			file.delete();
		}
		return null;
	}

	@Override
	protected void onCancelled(Void result) {
	}
	
	@Override
	protected void onPostExecute(Void result) {
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	/**
	 * Callback for a completed copy; it is invoked on the worker thread.
	 */
	public interface DownloadListener {
		
		void downloaded(File file);
		
	}
	
}
