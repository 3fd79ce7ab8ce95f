/*
 * Service that hands itself to bound clients and keeps one file observer per watched folder, keyed
 * by path. startNotify reads the album and video folder lists and registers each one through
 * addNotify; onDestroy stops every observer before the service ends.
 */
package com.galnovik.android.melridex.http.base;

import android.content.Intent;
import android.os.Binder;
import android.os.FileObserver;
import android.os.IBinder;

import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.listener.SDCardListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's operation service. Bound clients get it through MyBinder; it also watches the folders
 * chosen for automatic photo and video backup.
 */
public class MyService extends HttpOperationService {
	private final IBinder binder = new MyBinder();
	private final Map<String, SDCardListener> watchers = new HashMap<String, SDCardListener>();

	public class MyBinder extends Binder {
		public MyService getService() {
			return MyService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** watches every folder stored for album and video backup */
	public void startNotify() {
		for (String key : new String[] { "album", "video" }) {
			String value = ActionDB.getBackUpMeta(this, key);
			if (value != null) {
				// Values are comma-separated; "a,,b" yields an empty entry that addNotify skips.
				for (String path : value.split(",")) {
					addNotify(path);
				}
			}
		}
	}

	/** a file written in path starts the backup task */
	public synchronized void addNotify(String path) {
		// A path already watched is ignored, so repeated startNotify calls add no second observer.
		if (path == null || path.length() == 0 || watchers.containsKey(path)) {
			return;
		}
		SDCardListener listener = new SDCardListener(path, FileObserver.CLOSE_WRITE | FileObserver.DELETE);
		listener.startWatching();
		watchers.put(path, listener);
	}

	@Override
	public void onDestroy() {
		// Uses the same lock as addNotify, so the map does not change while observers are being
		// stopped.
		synchronized (this) {
			for (SDCardListener listener : watchers.values()) {
				listener.stopWatching();
			}
			watchers.clear();
		}
		super.onDestroy();
	}
}
