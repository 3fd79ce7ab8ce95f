/*
 * Static fields that every part of the app reads as global state. The info objects and
 * SystemNotify are built at class load, so they are never null, while cxt, application, mApi and
 * deviceList stay null until something assigns them. The thumbnail cache is a synchronized map, so
 * each single get or put locks it, but iterating it needs a lock on the map itself; since null
 * values are allowed, containsKey tells a failed load from one never tried.
 */
package com.galnovik.android.melridex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.bean.ServerBean;
import com.galnovik.android.melridex.model.DeviceInfo;
import com.galnovik.android.melridex.model.ServerInfo;
import com.galnovik.android.melridex.model.SystemInfo;
import com.melridex.client.MelridexAPI;
import com.melridex.client.session.AuthSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Global state of the app. cxt and application are set by the first activity; the rest is created
 * here so it can be read before any screen or request fills it.
 */
public class MelridexContext {
	public static Context cxt;
	public static MyApplication application;
	public static MelridexAPI<AuthSession> mApi;
	public static SystemInfo mSystemInfo = new SystemInfo();
	public static ServerInfo mServerInfo = new ServerInfo();
	public static DeviceInfo mDevice = new DeviceInfo();
	public static SystemNotify mSystemNotify = new SystemNotify();
	public static ArrayList<ServerBean> deviceList;
	/**
	 * Read once at class load from the running device.
	 */
	public static final int SDK_INT = Build.VERSION.SDK_INT;
	/** thumbnails by lower-case path; a null value marks a failed load */
	public static Map<String, Bitmap> imageCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	public static int userType;
	/** false while an operation runs on the service's pool */
	public static boolean threadIsable = true;
	public static String sharedPath;
	public static boolean SystemInitialized;
	public static boolean uploadStop;
	public static boolean logout;
	public static boolean appdataLoaded;

	/**
	 * Transfer flags shared by the download and upload loops.
	 */
	public static class SystemNotify {
		/**
		 * Volatile so a flag written on one thread is seen by transfer loops on other threads
		 * without further locking; each flag is read or written on its own, with no compound
		 * updates.
		 */
		private volatile boolean notifyThreadWait;
		private volatile boolean notifyUploadStop;
		private volatile boolean notifyDownload;
		private volatile boolean notifySystem;

		public boolean isNotifyThreadWait() {
			return notifyThreadWait;
		}

		public boolean isNotifyUploadStop() {
			return notifyUploadStop;
		}

		public void setNotifyUploadStop(boolean notifyUploadStop) {
			this.notifyUploadStop = notifyUploadStop;
		}

		public void setNotifyDownload(boolean notifyDownload) {
			this.notifyDownload = notifyDownload;
		}

		public void setNotifySystem(boolean notifySystem) {
			this.notifySystem = notifySystem;
		}
	}
}
