/*
 * Reads and writes backup meta values through ActionDB as strings. Its helpers turn the stored
 * image and video counts back into ints and store the current time as text.
 */
package com.galnovik.android.melridex.util;

import android.content.Context;

import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.db.ActionDB;

/**
 * Backup counters and times, kept as text in the backup meta table.
 */
public class BackupUtils {

    private static final String AUTO_BACKUP_IMAGE_COUNT = "auto_backup_image_count";

    /**
     * Stores the current time as "yyyy-MM-dd HH:mm:ss" under key.
     */
    public static void setBackupRecentTime(Context cxt, String key) {
        ActionDB.updateBackUpMeta(cxt, key,
                DateUtils.formateDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
    }

    public static void setBackupCount(Context cxt, String key, int count) {
        ActionDB.updateBackUpMeta(cxt, key, String.valueOf(count));
    }

    /**
     * The count stored under key, "0" when there is none.
     */
    public static String getBackupMetaKeyCount(Context cxt, String key) {
        String value = ActionDB.getBackUpMeta(cxt, key);
        // A missing or empty value reads as "0", so callers never get null back.
        return value == null || "".equals(value) ? "0" : value;
    }

    public static int getBackupImageCount(Context cxt) {
        // The image count's key is private to this class, while the video count's key lives in
        // MelridexConst.
        return toInt(getBackupMetaKeyCount(cxt, AUTO_BACKUP_IMAGE_COUNT));
    }

    public static void setBackupImageCount(Context cxt, int count) {
        setBackupCount(cxt, AUTO_BACKUP_IMAGE_COUNT, count);
    }

    public static int getBackupVideoCount(Context cxt) {
        return toInt(getBackupMetaKeyCount(cxt, MelridexConst.AUTO_BACKUP_VIDEO_COUNT));
    }

    public static void setBackupVideoCount(Context cxt, int count) {
        setBackupCount(cxt, MelridexConst.AUTO_BACKUP_VIDEO_COUNT, count);
    }

    /**
     * Surrounding spaces are trimmed, and text that is not a whole number gives 0: " 12 " gives
     * 12, "abc" gives 0.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
