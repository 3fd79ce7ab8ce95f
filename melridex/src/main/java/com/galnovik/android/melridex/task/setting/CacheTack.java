/*
 * Measures the cache off the main thread by walking each root recursively, then posts the total to
 * the handler on the main thread. roots() is shared with CacheClearTack, so both tasks use the
 * same folders.
 */
package com.galnovik.android.melridex.task.setting;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.galnovik.android.melridex.common.MelridexContext;

import java.io.File;

/**
 * Sums the size of the files kept on the device (the user's download folder and the temporary
 * folder) and sends it to the handler as message 0 with a Long.
 */
public class CacheTack extends AsyncTask<Void, Object, Long> {

	private Handler handler;

	public CacheTack(Context cxt, Handler handler) {
		this.handler = handler;
	}

	protected File[] roots() {
		String user = MelridexContext.mSystemInfo.getUserSdPath();
		String tmp = MelridexContext.mSystemInfo.getTmpFilePath();
		// Without a user folder there is nothing to measure, and the size comes out as 0.
		if (user == null) {
			return new File[0];
		}
		// A temp folder inside the user folder is already counted by walking the user folder, for
		// example "/sdcard/m/tmp" under "/sdcard/m", so it is not added as a second root.
		if (tmp == null || tmp.startsWith(user)) {
			return new File[] { new File(user) };
		}
		return new File[] { new File(user), new File(tmp) };
	}

	@Override
	protected Long doInBackground(Void... params) {
		long size = 0;
		for (File root : roots()) {
			size += size(root);
		}
		return size;
	}

	private long size(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			// A plain file counts its length; a missing path counts 0.
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : children) {
			size += size(child);
		}
		return size;
	}

	@Override
	protected void onPostExecute(Long size) {
		handler.sendMessage(handler.obtainMessage(0, size));
	}

}
