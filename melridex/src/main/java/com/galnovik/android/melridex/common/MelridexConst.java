/*
 * Collects the app's constants: login sources, display kinds, screen types, search modes, upload
 * types and backup_metas keys, plus SQL fragments for the details table. FILTERS is filled at
 * class load by like(), so it takes FileTypeUtils' ending arrays as they are at that moment. SORTS
 * is indexed by sort then order, so SORTS[1][1] is "update_time desc", and name sorting ignores
 * case through collate nocase.
 */
package com.galnovik.android.melridex.common;

import com.galnovik.android.melridex.util.FileTypeUtils;

/**
 * App-wide constants.
 */
public class MelridexConst {
	/** SystemInfo.loginFromType: started by the portal host, or through the app's own login */
	public static final int LOGIN_FROM_SMART = 0;
	public static final int LOGIN_FROM_LOGIN = 1;
	/** true when running inside the portal host; the stand-alone splash screen clears it */
	public static boolean APP_IntelligencePortal = true;

	/** SystemInfo.display values and the screen heights that select them */
	public static final int HVGA = 1;
	public static final int PADA = 2;
	public static final int maxHeigth = 1024;
	public static final int displayHeigth = 480;

	/** ListOperateCallback.activityType() */
	public static final int ACTIVITY_CLOUD_FILE = 1;
	public static final int ACTIVITY_CLOUD_FILE_DETAIL = 2;
	public static final int ACTIVITY_CLOUD_FILE_MOVE = 3;

	/** intent extra "searchType" */
	public static final int SEARCH_FILENAME = 0;
	public static final int SEARCH_FULL_CONTENT = 1;

	/** backup_infos.upload_type */
	public static final int UPLOAD_TYPE_UPLOAD_CUSTOM = 0;
	public static final int UPLOAD_TYPE_AUTO_UPLOAD_IMAGE = 1;
	public static final int UPLOAD_TYPE_AUTO_UPLOAD_VIDEO = 2;
	/** backup_infos.show_status of rows listed in the transfer screen */
	public static final int BACKUP_TRANSFER_SHOW = 0;

	/** keys of the backup_metas table */
	public static final String AUTO_BACKUP_IMAGE = "auto_backup_image";
	public static final String AUTO_BACKUP_IMAGE_ONLY_WIFY = "auto_backup_image_only_wifi";
	public static final String AUTO_BACKUP_IMAGE_TIME = "auto_backup_image_time";
	public static final String AUTO_BACKUP_VIDEO = "auto_backup_video";
	public static final String AUTO_BACKUP_VIDEO_ONLY_WIFY = "auto_backup_video_only_wifi";
	public static final String AUTO_BACKUP_VIDEO_TIME = "auto_backup_video_time";
	public static final String AUTO_BACKUP_VIDEO_COUNT = "auto_backup_video_count";
	public static final String BACKUP_SMS_COUNT = "backup_sms_count";
	public static final String BACKUP_SMS_RECENT_TIME = "backup_sms_recent_time";
	public static final String BACKUP_CONTACT_COUNT = "backup_contact_count";
	public static final String BACKUP_CONTACT_RECENT_TIME = "backup_contact_recent_time";

	/** server-info path, appended to a server base url */
	public static final String LOCAL_SERVER = "/api.php/1/server_info";
	public static final String USER_AGENT = "Melridex-Android/1.0";

	/**
	 * details-table conditions by filter index (FilterComponent): all, image, document, video,
	 * music, application, archive, marked. "" lists by parent folder.
	 */
	public static final String[] FILTERS = { "", like(FileTypeUtils.IMAGE), like(FileTypeUtils.DOCUMENT),
			like(FileTypeUtils.VIDEO), like(FileTypeUtils.AUDIO), like(FileTypeUtils.APK),
			like(FileTypeUtils.ARCHIVE), "(remark is not null and remark <> '')" };

	/** ORDER BY fragments: [sort 0 name, 1 time][order 0 ascending, 1 descending] */
	public static final String[][] SORTS = { { "path collate nocase asc", "path collate nocase desc" },
			{ "update_time asc", "update_time desc" } };

	/** ContactsContract.Data columns, read by position in ContactDB */
	public static final String[] CONTACTS_DATA_PROJECTION = { "raw_contact_id", "data1", "data2",
			"data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10", "data15",
			"mimetype" };

	/**
	 * Builds an OR of suffix matches on path: endings {".jpg", ".png"} gives "(path like '%.jpg'
	 * or path like '%.png')", and an empty array gives "()".
	 */
	private static String like(String[] endings) {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < endings.length; i++) {
			// The separator goes before every ending except the first, so no leading or trailing
			// "or" appears.
			sb.append(i == 0 ? "" : " or ").append("path like '%").append(endings[i]).append("'");
		}
		// The closing parenthesis wraps the whole OR so it can be ANDed with other conditions
		// without changing precedence.
		return sb.append(")").toString();
	}
}
