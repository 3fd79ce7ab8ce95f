/*
 * Static facade over the app's EboxDB store and the Android MediaStore. Most methods fetch the
 * EboxDB instance for the given Context and forward their arguments. They turn any exception into
 * a printed stack trace plus a default result (false, 0, null or an empty list), so callers get a
 * value instead of an exception. Several, such as updateAccountToken, getAccounts, getConfigs and
 * insertLocations, have no catch and let errors through. getConfigs copies the stored settings
 * into MelridexContext.mSystemInfo, and resets the config table when none is found. The thumbnail
 * methods turn media URIs or file paths into icon names, MediaStore row ids and location data, and
 * rewrite or delete MediaStore rows when files move or go away.
 */
package com.galnovik.android.melridex.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.model.DeviceInfo;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActionDB {
	/**
	 * A failure is only printed, so callers cannot tell whether atFirst ran.
	 */
	public static void atFirst(Context ctx) {
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			mEboxDB.atFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true unless getInstance or reSetAccounts throws; the other reSet methods and
	 * clearAllTables below follow the same pattern.
	 */
	public static boolean reSetAccounts(Context ctx) {
		boolean retval = true;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			mEboxDB.reSetAccounts();
		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}
		return retval;
	}
	public static boolean reSetContacts(Context ctx) {
		boolean retval = true;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			mEboxDB.reSetContacts();
		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}
		return retval;
	}
	
	/**
	 * Calls setFirst on the store rather than one of the reSet methods; errors are printed and
	 * dropped.
	 */
	public static void reSetDBVer(Context ctx) {
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			mEboxDB.setFirst();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean reSetCongfigs(Context ctx) {
		boolean retval = true;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			mEboxDB.reSetConfigs();
		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}
		return retval;
	}

	public static boolean reSetServers(Context ctx) {
		boolean retval = true;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			mEboxDB.reSetServers();
		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}
		return retval;
	}

	public static boolean reSetDetails(Context ctx) {
		boolean retval = true;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			mEboxDB.reSetDetails();
		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}
		return retval;
	}
	
	public static boolean clearAllTables(Context ctx) {
		boolean retval = true;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			mEboxDB.clearAllTables();
		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}
		return retval;
	}

	public static boolean reSetLocations(Context ctx) {
		boolean retval = true;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			mEboxDB.reSetLocatoins();
		} catch (Exception e) {
			e.printStackTrace();
			retval = false;
		}
		return retval;
	}

	/**
	 * Returns whatever getServer yields, or null when getting the store or reading it throws.
	 */
	public static HashMap<String, Object> getServers(Context ctx) {
		HashMap<String, Object> vals = null;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			vals = mEboxDB.getServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vals;
	}

	/**
	 * Returns the store's own result, or false when an exception is caught.
	 */
	public static boolean updateServers(Context ctx, String uuid, String rid,
			String team, String datacenter, int port, int status) {
		boolean bret = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bret = mEboxDB
					.updateServers(uuid, rid, team, datacenter, port, status);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bret;
	}

	/**
	 * Performs the same reSetServers call as reSetServers but discards the outcome.
	 */
	public static void delServers(Context ctx) {
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			mEboxDB.reSetServers();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Device name and description come from the global MelridexContext.mSystemInfo and the rest
	 * from mDeviceInfo, so mSystemInfo must be set before this call; a null mDeviceInfo lands in
	 * the catch and returns false.
	 */
	public static boolean addAccounts(Context ctx, DeviceInfo mDeviceInfo) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.addAccount(
					MelridexContext.mSystemInfo.getDeviceName(),
					MelridexContext.mSystemInfo.getDeviceInfo(),
					mDeviceInfo.getTeamName(), mDeviceInfo.getUserName(),
					mDeviceInfo.getPassWord(), mDeviceInfo.getNick(), mDeviceInfo.getEmail(),
					mDeviceInfo.getToken(), mDeviceInfo.getSecret(),
					mDeviceInfo.getUserUuid(), mDeviceInfo.getDeviceUuid(),
					mDeviceInfo.getObjectPath(), mDeviceInfo.getSiteID(),
					mDeviceInfo.getCurrentSize(), mDeviceInfo.getSpaceSize());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * No catch here: exceptions from getInstance or updateAccountToken reach the caller.
	 */
	public static boolean updateAccountToken(Context ctx) {
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		return mEboxDB.updateAccountToken();
	}

	/**
	 * Also uncaught; the map's keys are whatever getAccount builds.
	 */
	public static HashMap<String, Object> getAccounts(Context ctx) {
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		return mEboxDB.getAccount();
	}

	/**
	 * Passes the profile, quota and admin fields from mDeviceInfo; token and password are not part
	 * of this call.
	 */
	public static boolean updateUserInfos(Context ctx, DeviceInfo mDeviceInfo) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.updateUserInfos(mDeviceInfo.getNick(),
					mDeviceInfo.getPhone(), mDeviceInfo.getEmail(),
					mDeviceInfo.getCurrentSize(), mDeviceInfo.getSpaceSize(),
					mDeviceInfo.getIsAdmin());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Stores the refresh time, auto login as 1 or 0 and the block size, e.g. autoLogin true gives
	 * 1; the offline slot is passed as 0 here rather than -1.
	 */
	public static boolean updateConfigs(Context ctx, long time, boolean autoLogin, long block_size) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			// updateConfigs takes ten positional slots. Slot 1 is time, 2 auto login, 3 offline, 4
			// notify (also vals[2]), 5 vals[3], 6 fresh, 8 news time, 9 sign time and 10 block
			// size; no wrapper here fills slot 7. Each wrapper passes 0, -1 or null in the slots
			// it does not own.
			bRet = mEboxDB.updateConfigs(time, autoLogin==true ? 1 : 0,0,-1,-1,-1,null,null,null,block_size);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Writes only slot nine, the sign time; insertLocations calls this after a location row is
	 * stored.
	 */
	public static boolean updateSignConfigs(Context ctx, String signTime) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.updateConfigs(0, -1,-1,-1,-1, -1,null,null,signTime,-1);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * isNotify goes to slot four, the same slot vals[2] fills in the array overload.
	 */
	public static boolean updateNotifyInfoConfigs(Context ctx, int isNotify) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.updateConfigs(0, -1,-1,isNotify,-1, -1,null,null,null,-1);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Writes only slot eight, the news time.
	 */
	public static boolean updateNewsConfigs(Context ctx, String newsTime) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.updateConfigs(0, -1,-1,-1,-1, -1,null,newsTime,null,-1);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * The booleans become 1 or 0, e.g. (true, false) puts 1 in slot two and 0 in slot three.
	 */
	public static boolean updateConfigs(Context ctx, boolean autoLogin, boolean mOffLine) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.updateConfigs(0, autoLogin == true ? 1 : 0,
					mOffLine == true ? 1 : 0, -1, -1, -1,null,null,null,-1);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * vals must hold at least four entries, since vals[0] to vals[3] map to slots two to five; a
	 * shorter array throws inside the try and false is returned.
	 */
	public static boolean updateConfigs(Context ctx, boolean[] vals, int fresh) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.updateConfigs(0, vals[0] == true ? 1 : 0, vals[1] == true ? 1
					: 0, vals[2] == true ? 1 : 0, vals[3] == true ? 1 : 0, fresh,null,null,null,-1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * The casts expect last_time, the sync, sign and news times and block_size to be Long, and the
	 * flags and update_freq to be Integer. A missing key unboxes null and throws
	 * NullPointerException, which nothing here catches.
	 */
	public static void getConfigs(Context ctx) {
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		HashMap<String, Object> configHashMap = mEboxDB.getConfig();
		long recommond_time;
		// With no config row the table is reset, and mSystemInfo keeps its earlier values for this
		// call.
		if (configHashMap == null) {
			MLog.d(ctx.getClass().getSimpleName(), "## db is error config is null ");
			ActionDB.reSetCongfigs(ctx);
		} else {
			// The cutoff is one day before now, in epoch seconds: now 1,000,000 gives 913,600. A
			// last_time at or after that turns refresh off; an older one leaves the flag as it
			// was.
			recommond_time = new Date().getTime() / 1000 - 60 * 60 * 24;
			long last_time = (Long) configHashMap.get("last_time");
			if (last_time >= recommond_time)
				MelridexContext.mSystemInfo.setRefresh(false);
			// Each flag is pushed one way only: 0 clears auto upgrade or auto login, and 1 sets
			// offline or notify; any other value leaves mSystemInfo unchanged.
			int iAutoUpgrade = (Integer) configHashMap.get("auto_update");
			if (iAutoUpgrade == 0)
				MelridexContext.mSystemInfo.setAutoUpgrade(false);
			int iAutoLogin = (Integer) configHashMap.get("auto_login");
			if (iAutoLogin == 0)
				MelridexContext.mSystemInfo.setAutoLogin(false);
			int iOffLine = (Integer) configHashMap.get("offline_login");
			if (iOffLine == 1)
				MelridexContext.mSystemInfo.setOffLine(true);
			int notify_info = (Integer) configHashMap.get("notify_info");
			if (notify_info == 1)
				MelridexContext.mSystemInfo.setNotify(true);	

			int option_refre = (Integer) configHashMap.get("update_freq");
			MelridexContext.mSystemInfo.setOptionRefre(option_refre);
		
			long option_synccontacts = (Long) configHashMap.get("sync_contacts_time");
			MelridexContext.mSystemInfo.setSyncContactsTime(option_synccontacts);
			
			long sync_newstime = (Long) configHashMap.get("sync_news_time");
			MelridexContext.mSystemInfo.setSyncNewsTime(sync_newstime);

			long sign_time = (Long) configHashMap.get("sign_time");
			MelridexContext.mSystemInfo.setSignTime(sign_time);
			
			long block_size = (Long) configHashMap.get("block_size");
			// Only values from 1 up to just under 4 MiB (4,194,304) are kept. Zero, negatives and
			// anything at or above 4 MiB fall back to 4 MiB, e.g. 8,388,608 becomes 4,194,304.
			if (block_size > 0 && block_size < 1024*1024*4)	{
				MelridexContext.mSystemInfo.setBlockSize(block_size);
			} else {
				MelridexContext.mSystemInfo.setBlockSize(1024*1024*4);
			}
		}
	}

	/**
	 * Passes a null path, so the parent_id query is the one used.
	 */
	public static ArrayList<Details> getFileListByParentID(Context ctx, int parent_id, boolean isFavorite, int off, int cnt, boolean isSort, String sort_id ) {
		return getFileListByParentID(ctx, parent_id, isFavorite, off, cnt, isSort, sort_id, null);
	}
	public static ArrayList<Details> getFileListByParentID(Context ctx, int parent_id, boolean isFavorite, int off, int cnt, boolean isSort, String sort_id, String path) {
		ArrayList<Details> detailsList = new ArrayList<Details>();
		// A non-empty path switches to the path filter query and parent_id is ignored; null or ""
		// uses parent_id. If the query throws, the empty list created above is returned.
		if (path != null && !"".equalsIgnoreCase(path))	{
			try {
				EboxDB mEboxDB = EboxDB.getInstance(ctx);
				detailsList = mEboxDB.queryAllDetailsByFilter(path, isFavorite, off, cnt, isSort, sort_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				EboxDB mEboxDB = EboxDB.getInstance(ctx);
				detailsList = mEboxDB.queryDetailsByParentID(parent_id, isFavorite, off, cnt, isSort, sort_id);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return detailsList;
	}
	
	/**
	 * Name search through queryDetailsByName; an exception yields the empty list.
	 */
	public static ArrayList<Details> queryFileListByByName(Context ctx, String string, boolean isFavorite, int off, int cnt, boolean isSort, String sort_id)	{
		ArrayList<Details> detailsList = new ArrayList<Details>();
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			detailsList = mEboxDB.queryDetailsByName(string, isFavorite, off, cnt, sort_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detailsList;
	}

	
	/**
	 * Bulk update of the given details under parent_id; false on exception.
	 */
	public static boolean updateToDetails(Context ctx, List<Details> mDetailsList, int parent_id) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.updateSomeDetail(mDetailsList, parent_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * A null mDetails returns false without touching the store.
	 */
	public static boolean moveDetails(Context ctx, Details mDetails,
			String newParent) {
		boolean bRet = false;

		if (mDetails == null)
			return bRet;

		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.moveDetail(mDetails, newParent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	public static boolean updateDetail(Context ctx, Details mDetails, int parent_id) {
		boolean bRet = false;
		if (mDetails == null)
			return bRet;

		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.updateDetail(mDetails, parent_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * Three cases: "" returns false at once, null goes to updateDetailThumbnailNull, and any other
	 * id goes to updateDetailThumbnail.
	 */
	public static boolean updateDetailThumbnail(Context ctx, String id) {
		boolean bRet = false;

		try {
			if ("".equals(id)) {
				return bRet;
			}
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			if (id == null)
				bRet = mEboxDB.updateDetailThumbnailNull();
			else
				bRet = mEboxDB.updateDetailThumbnail(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	
	/**
	 * isFavorite is passed as 1 or 0; a null object_path returns false before the store is opened.
	 */
	public static boolean updateDelDetail(Context ctx, String object_path, String path, boolean isFavorite) {
		boolean bRet = false;
		if (object_path == null)
			return bRet;

		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bRet = mEboxDB.updateDetail(object_path, path, isFavorite ? 1 : 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * Wraps the single item in a one-element list so the batch insertSomeDetail serves both forms.
	 * Returns 0 for null input or on exception, otherwise insertSomeDetail's result.
	 */
	public static long addOneDetails(Context ctx, Details mDetails, boolean isFavorite) {
		long lret = 0;

		if (mDetails != null) {
			try {
				EboxDB mEboxDB = EboxDB.getInstance(ctx);
				List<Details> detailsList = new ArrayList<Details>();
				detailsList.add(mDetails);
				lret = mEboxDB.insertSomeDetail(detailsList, isFavorite);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lret;
	}

	public static long addListDetails(Context ctx, List<Details> detailsList, boolean isFavorite) {
		long lret = 0;
		if (detailsList != null) {
			try {
				EboxDB mEboxDB = EboxDB.getInstance(ctx);
				lret = mEboxDB.insertSomeDetail(detailsList, isFavorite);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lret;
	}

	/**
	 * The flag is true when getFileType() is above 0, the same test getThumbnail uses to treat an
	 * entry as a folder.
	 */
	public static boolean delToDetails(Context ctx, Details mDetails) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			String strPath = mDetails.getPath();
			bRet = true;
			mEboxDB.delDetails(strPath, mDetails.getFileType() > 0 ? true : false );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	public static boolean reNameDetails(Context ctx, Details mDetails, boolean isFavorite) {
		boolean bret = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			bret = mEboxDB.reNameDetails(mDetails, isFavorite);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bret;
	}

	/**
	 * An exception from queryExistByPath is swallowed without printing and reads as false;
	 * getInstance sits outside the try, so its failure still reaches the caller.
	 */
	public static boolean queryFileExist(Context ctx, String remotefile) {
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		boolean retval = false;
		try {
			retval = mEboxDB.queryExistByPath(remotefile);
		} catch (Exception ex) {

		}
		return retval;
	}

	/**
	 * getInstance is outside the try; returns null when the query throws, otherwise what
	 * queryDetailsByPath returns.
	 */
	public static Details queryFileByPath(Context ctx, String remotefile) {
		Details retval = null;
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		try {
			retval = mEboxDB.queryDetailsByPath(remotefile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retval;
	}

	public static Details queryFileByHash(Context ctx, String hashcode) {
		Details retval = null;
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		try {
			retval = mEboxDB.queryDetailsByHash(hashcode);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retval;
	}

	/**
	 * Returns an empty list if the upload query throws.
	 */
	public static ArrayList<Details> queryFileForUpload(Context ctx) {
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		ArrayList<Details> DetailVector = new ArrayList<Details>();
		try {
			DetailVector = mEboxDB.queryUploadMulitDetails();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return DetailVector;
	}

	/**
	 * Folders (getFileType() > 0) get a fixed icon by type: 2 or 3 shared, 4 or 16 read-only, any
	 * other positive type plain folder. Their path becomes the thumbnail key. Files first try a
	 * stored thumbnail found by hash.
	 */
	public static void getThumbnail(Context ctx, Details mDetails) {
		if (mDetails.getFileType() > 0)	{
			if (2 == mDetails.getFileType() || 3 == mDetails.getFileType())	{
				mDetails.setIcon("bt_sharefolder");
			} else if (16 == mDetails.getFileType())	{
				mDetails.setIcon("bt_readonlyfolder");
			} else if (4 == mDetails.getFileType()) {
				mDetails.setIcon("bt_readonlyfolder");
			} else {
				mDetails.setIcon("bt_folder");
			}
			mDetails.setThumbnail(mDetails.getPath());
		} else	{
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			boolean bRet = mEboxDB.getThumbnailByHash(mDetails);
	
			// With no stored thumbnail, the icon comes from the path and objectPath points at the
			// local copy, e.g. SD path "/sdcard/box" plus "/a.jpg" gives "/sdcard/box/a.jpg". If
			// Utils cannot build a thumbnail, objectPath is cleared and the path becomes the
			// thumbnail.
			if (!bRet) {
				mDetails.setIcon(Utils.getDetailsIcon(ctx, mDetails.getPath()));
				mDetails.setObjectPath(MelridexContext.mSystemInfo.getUserSdPath() + mDetails.getPath());
				bRet = Utils.getThumbnailForListFile(ctx, mDetails);
				if (!bRet) {
					mDetails.setObjectPath(null);
					mDetails.setThumbnail(mDetails.getPath());
				}
			}
		}
		
	}

	/**
	 * Turns a MediaStore or file URI into a map of icon, thumbnail id, size, name and path, plus
	 * location and creation time when found. Returns null for a null URI or when the resolved file
	 * does not exist on disk.
	 */
	public static HashMap<String, Object> getThumbnail(Context ctx, Uri mediaURI) {
		MLog.d(ctx.getClass().getSimpleName(), "get Thumbnails getMediaStore");

		HashMap<String, Object> thisHash = null;

		if (mediaURI == null)
			return thisHash;

		thisHash = new HashMap<String, Object>();

		String strPath = null;
		String strThumbnail = null;
		String strIcon;
		String[] projection;

		// The media kind is picked from the encoded path: images give bt_jpg and video bt_avi.
		// Anything else, file URIs included, uses audio columns and the icon "txt", which is
		// replaced later if no path is found.
		if (mediaURI.getEncodedPath().contains("external/images/media")) {
			projection = new String[] { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.DATA };
			strIcon = "bt_jpg";
		} else {
			if (mediaURI.getEncodedPath().contains("external/video/media")) {
				projection = new String[] { MediaStore.Video.VideoColumns._ID,
						MediaStore.Video.VideoColumns.DATA };
				strIcon = "bt_avi";
			} else {
				projection = new String[] { MediaStore.Audio.AudioColumns._ID,
						MediaStore.Audio.AudioColumns.DATA };
				strIcon = "txt";
			}
		}
		thisHash.put("icon", strIcon);
		// ctx must be an Activity because managedQuery is an Activity method; any other Context
		// throws ClassCastException here, outside the try.
		Activity ctx2 = (Activity) ctx;
		@SuppressWarnings("deprecation")
		Cursor myCursor = ctx2.managedQuery(mediaURI, projection, null,
				null, null);
		try {
			if ((myCursor != null) && myCursor.moveToFirst()) {
				int strIndex = myCursor.getColumnIndex(projection[1]);
				strPath = myCursor.getString(strIndex);
			}
			
			// Cursors are closed by hand only below API 14; from 14 on the managed cursor is left
			// to the Activity.
			if (myCursor != null && Integer.parseInt(Build.VERSION.SDK) < 14)
				myCursor.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally	{
			if (myCursor != null && Integer.parseInt(Build.VERSION.SDK) < 14)
				myCursor.close();
		}
		if (strPath == null) {
			strPath = mediaURI.toString();
			strPath = strPath.replace("file://", "");
			try {
				strPath = URLDecoder.decode(strPath, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			strIcon = Utils.getDetailsIcon(ctx, strPath);
			thisHash.put("icon", strIcon);
		} else {
			// Otherwise the thumbnail is the last URI segment, the row id, e.g.
			// ".../images/media/42" gives "42".
			strThumbnail = mediaURI.toString();
			strThumbnail = strThumbnail.substring(strThumbnail
					.lastIndexOf("/") + 1);
			thisHash.put("thumbnail", strThumbnail);
		}
		File fThumbNail = new File(strPath);
		if (!fThumbNail.exists())	{
			return null;
		}
		// Only the file-URL branch reaches this; it fetches the MediaStore id and location through
		// the path-based overload and merges every returned key into the result.
		if (strThumbnail == null) {
			HashMap<String, String> reHash = getThumbnail(ctx, strPath, strIcon);
			Iterator<String> it = reHash.keySet().iterator();
			while (it.hasNext()) {
				String strkey = it.next();
				thisHash.put(strkey, reHash.get(strkey));
			}
		}

		// Size is the on-disk length in bytes; name is the last element of the path.
		thisHash.put("size", Long.valueOf(fThumbNail.length()));
		thisHash.put("name", fThumbNail.getName());
		thisHash.put("path", strPath);
		MLog.d(ctx.getClass().getSimpleName(), "get Thumbnails getMediaStore right end");
		return thisHash;
	}

	/**
	 * extension is an icon name: only "bt_jpg" and "bt_avi" are queried, and anything else returns
	 * an empty map. The row is found by exact match of _data against fileName.
	 */
	public static HashMap<String, String> getThumbnail(Context ctx, String fileName,
			String extension) {
		MLog.d(ctx.getClass().getSimpleName(), "get Thumbnails getMediaStore");

		HashMap<String, String> thisHash = new HashMap<String, String>();
		Uri uri;
		String where = null;
		String[] columns = null;
		String columnValue = null;
		String latitude = null;
		String longitude = null;
		String createTime = null;
		int strIndex;

		if ("bt_jpg".equals(extension)) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			where = "_data = ?";
			columns = new String[] { MediaStore.Images.ImageColumns._ID,
					MediaStore.Images.ImageColumns.LATITUDE,
					MediaStore.Images.ImageColumns.LONGITUDE,
					MediaStore.Images.ImageColumns.DATE_ADDED };
		} else {
			if ("bt_avi".equals(extension)) {
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				where = "_data = ?";
				columns = new String[] { MediaStore.Video.VideoColumns._ID,
						MediaStore.Video.VideoColumns.LATITUDE,
						MediaStore.Video.VideoColumns.LONGITUDE,
						MediaStore.Video.VideoColumns.DATE_ADDED };
			} else {
				return thisHash;
			}
		}
		Cursor cursor = ctx.getContentResolver().query(uri, columns, where,
				new String[] { fileName }, null);

		try {
			// No matching row returns the empty map; the finally block still closes the cursor.
			if ((cursor == null) || (cursor.getCount() == 0)) {
				MLog.d(ctx.getClass().getSimpleName(), "out");
				return thisHash;
			}
			cursor.moveToFirst();
			strIndex = cursor.getColumnIndex(columns[0]);
			columnValue = cursor.getString(strIndex);
			// A row without an _ID value returns the map without a thumbnail key.
			if (columnValue == null) {
				MLog.d(ctx.getClass().getSimpleName(), "no MediaInfo ");
				return thisHash;
			}
			strIndex = cursor.getColumnIndex(columns[1]);
			latitude = cursor.getString(strIndex);
			strIndex = cursor.getColumnIndex(columns[2]);
			longitude = cursor.getString(strIndex);
			strIndex = cursor.getColumnIndex(columns[3]);
			createTime = cursor.getString(strIndex);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		// Reached after a full read or after a caught exception; in the latter case unread values
		// stay null and "thumbnail" may be stored with a null value. The location and time keys
		// are added only when non-null.
		MLog.d(ctx.getClass().getSimpleName(),  "thumbId = " + columnValue);
		thisHash.put("thumbnail", columnValue);
		if (latitude != null) {
			MLog.d(ctx.getClass().getSimpleName(),  "latitude = " + latitude);
			thisHash.put("latitude", latitude);
		}
		if (longitude != null) {
			MLog.d(ctx.getClass().getSimpleName(),  "longitude = " + longitude);
			thisHash.put("longitude", longitude);
		}
		if (createTime != null) {
			MLog.d(ctx.getClass().getSimpleName(),  "createTime = " + createTime);
			thisHash.put("createTime", createTime);
		}

		if (cursor != null)
			cursor.close();
		return thisHash;
	}

	/**
	 * Points the MediaStore row whose _data equals filename at imgPath, for bt_jpg, bt_avi or
	 * bt_mp3; other extensions change nothing. Exceptions from update reach the caller.
	 */
	public static void updateThumbnail(Context ctx, String filename, String imgPath,
			String extension) {
		MLog.d(ctx.getClass().getSimpleName(),"get getMediaStore oldpath " + filename);
		MLog.d(ctx.getClass().getSimpleName(), "get getMediaStore path " + imgPath);
		Uri uri;
		ContentValues cv;
		String where;

		cv = new ContentValues();

		if ("bt_jpg".equals(extension)) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			where = "_data = ?";
			cv.put(MediaStore.Images.Media.DATA, imgPath);
		} else {
			if ("bt_avi".equals(extension)) {
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				where = "_data = ?";
				cv.put(MediaStore.Video.Media.DATA, imgPath);
			} else {
				if ("bt_mp3".equals(extension)) {
					uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					where = "_data = ?";
					cv.put(MediaStore.Audio.Media.DATA, imgPath);
				} else
					return;
			}
		}
		ctx.getContentResolver().update(uri, cv, where, new String[] { filename });
	}

	/**
	 * Deletes the MediaStore row whose _data equals thumbpath for the same three kinds; images
	 * also have thumbpath removed from MelridexContext.imageCache. An unknown extension returns
	 * before the cache or the store is touched.
	 */
	public static void deleteThumbnail(Context ctx, String thumbpath,
			String extension) {
		MLog.d(ctx.getClass().getSimpleName(),"get getMediaStore path " + thumbpath);
		Uri uri;
		String where;
		if ("bt_jpg".equals(extension)) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			where = "_data = ?";
			MelridexContext.imageCache.remove(thumbpath);
		} else {
			if ("bt_avi".equals(extension)) {
				uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				where = "_data = ?";
			} else {
				if ("bt_mp3".equals(extension)) {
					uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					where = "_data = ?";
				} else
					return;
			}
		}
		ctx.getContentResolver().delete(uri, where, new String[] { thumbpath });
	}

	/**
	 * The sign time in config is written only after the location insert succeeds, and the result
	 * is true only when both steps succeed.
	 */
	public static boolean insertLocations(Context ctx, String longitude, String latitude, String country,
			String time) {
		boolean bRet = false;
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		if (mEboxDB.insertLocations(longitude, latitude,country, time)) {
			bRet = ActionDB.updateSignConfigs(ctx, time);
		}
		return bRet;
	}

	/**
	 * Returns true when replaceBackUpMeta reports a positive count. This overload takes an array
	 * of upload times and the next one a time plus root path; Java picks between them by the
	 * second argument's type.
	 */
	public static boolean updateBackUpMeta(Context ctx, String filepath, String[] uploadtime) {
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		boolean bRet = false;
		if (mEboxDB.replaceBackUpMeta(filepath, uploadtime) > 0)
			bRet = true;
		return bRet;
	}
	
	public static boolean updateBackUpMeta(Context ctx, String uploadtime, String rootpath) {
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		boolean bRet = false;
		if (mEboxDB.replaceBackUpMeta(uploadtime, rootpath) > 0)
			bRet = true;
		return bRet;
	}
	
	/**
	 * Returns null when getBackupMeta throws, otherwise its value.
	 */
	public static String getBackUpMeta(Context ctx, String rootpath)	{
		EboxDB mEboxDB = EboxDB.getInstance(ctx);
		String strValue = null;
		try {
			strValue = mEboxDB.getBackupMeta(rootpath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strValue;
	}

	/**
	 * Passes the list to replaceBackUpInfo; returns 0 for a null list or on exception.
	 */
	public static long addBackUpListDetails(Context ctx, List<Details> detailsList) {
		long lret = 0;
		if (detailsList != null) {
			try {
				EboxDB mEboxDB = EboxDB.getInstance(ctx);
				lret = mEboxDB.replaceBackUpInfo(detailsList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lret;
	}
	
	/**
	 * The single-item form, wrapped in a one-element list for replaceBackUpInfo.
	 */
	public static long updateBackUpDetails(Context ctx, Details mDetails)	{
		long lret = 0;

		if (mDetails != null) {
			try {
				EboxDB mEboxDB = EboxDB.getInstance(ctx);
				List<Details> detailsList = new ArrayList<Details>();
				detailsList.add(mDetails);
				lret = mEboxDB.replaceBackUpInfo(detailsList);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lret;
	}
	
	/**
	 * isTask is forwarded as given; an exception yields 0.
	 */
	public static int queryAutoBackUpExist(Context ctx, String path, int isTask) {
		int retval = 0;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			int result = mEboxDB.queryBackUpExistInfo(path, isTask);
			retval = result;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retval;
	}

	public static int queryBackUpExist(Context ctx, String filePath) {
		int retval = 0;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			int result = mEboxDB.queryBackUpExistInfo(filePath);
			retval = result;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retval;
	}
	
	/**
	 * Limits rows to show_status equal to BACKUP_TRANSFER_SHOW by building the condition
	 * "show_status=" followed by that constant; the next overload takes a condition string from
	 * the caller as is.
	 */
	public static ArrayList<Details> getUploadedInfo(Context ctx, int type, int offset, boolean isSort,
			String sort_id) {
		ArrayList<Details> deatailsArrayList = new ArrayList<Details>();
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			deatailsArrayList = mEboxDB.queryAllBackUpExistInfo(type,offset,"show_status="+MelridexConst.BACKUP_TRANSFER_SHOW
					, isSort,sort_id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return deatailsArrayList;
	}
	
	public static ArrayList<Details> getUploadedInfo(Context ctx, int type, int offset, String condition, boolean isSort,
			String sort_id) {
		ArrayList<Details> deatailsArrayList = new ArrayList<Details>();
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			deatailsArrayList = mEboxDB.queryAllBackUpExistInfo(type,offset,condition	, isSort,sort_id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return deatailsArrayList;
	}

	/**
	 * Same shape as delToDetails but against the backup table, with the folder flag taken from
	 * getFileType() > 0.
	 */
	public static boolean delBackUpInfo(Context ctx, Details mDetails) {
		boolean bRet = false;
		try {
			EboxDB mEboxDB = EboxDB.getInstance(ctx);
			String strPath = mDetails.getPath();
			bRet = true;
			mEboxDB.delBackUpInfo(strPath, mDetails.getFileType() > 0 ? true : false );
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
}
