/*
 * Not an Activity itself; a process-wide helper that launches camera, picker and file-browser
 * screens for results and builds Details records from the media they return. It keeps one shared
 * instance bound to whichever Activity last called getInstance, and that Activity receives every
 * result. For a photo capture, the target file path is stored in LocalNavigation so that
 * getFilePath can return it after the camera finishes.
 */
package com.galnovik.android.melridex.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.common.app.IpApplication;
import com.galnovik.android.melridex.activity.base.BaseFragmentActivity;
import com.galnovik.android.melridex.common.LocalNavigation;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UploadActivity {

    /**
     * Shared for the whole process; activity is overwritten on each getInstance call.
     */
    private static UploadActivity sInstance;

    private String CREATE_FILE_PATH;
    private Activity activity;
    /**
     * Rebinds the Activity on every call, so later calls from any screen use the Activity passed
     * most recently.
     */
    public static UploadActivity getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new UploadActivity();
        }
        sInstance.setActivity(activity);
        return sInstance;
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getFilePath() {
        return LocalNavigation.getInstance().getMediaPath();
    }

    public Activity nowRunningActivity() {
        ActivityManager localActivityManager = (ActivityManager) activity.getSystemService("activity");
        // ActivityManager还维护一个“正在运行的任务(running tasks)”清单,通过getRunningTasks是可以获取的
        List<ActivityManager.RunningTaskInfo> taskinfo = localActivityManager.getRunningTasks(Integer.MAX_VALUE);
        String topName = null;
        Iterator<ActivityManager.RunningTaskInfo> iterator = taskinfo.iterator();
        if (iterator.hasNext()) {
            ActivityManager.RunningTaskInfo runningTaskInfo = iterator.next();
            topName = runningTaskInfo.topActivity.getClassName();
        }
        // If the task list is empty, topName stays null and null is passed to findActivity.
        Activity runningactivity = IpApplication.getInstance().findActivity(
                topName);
        // For a tab host, the Activity in the current tab is returned instead, taken from the
        // context of that tab's content view.
        if (runningactivity instanceof TabActivity) {
            TabActivity tbact = (TabActivity) runningactivity;
            View v = tbact.getTabHost().getCurrentView();
            Context ctx = v.getContext();
            runningactivity = (Activity) ctx;
        }
        return runningactivity;

    }

    public void uploadComments(int which, String path) {
        Intent intent;
        // Values 0 and 1 launch camera capture, 3 and 4 launch the picker, and 5 launches the file
        // browser; 2 and any other value do nothing.
        switch (which) {
        case 0:
            // The capture is launched only when Utils.hasNoSdcardSpace returns false; otherwise
            // nothing is launched.
            if (!Utils.hasNoSdcardSpace(activity)) {
                Activity runningPhoto = nowRunningActivity();
                if (runningPhoto instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) runningPhoto).setSpecial(true);
                }
                // The file name comes from the current time in milliseconds, formatted by
                // Utils.toDateName, with a .jpg extension.
                String fileName = Utils.toDateName(System.currentTimeMillis()) + ".jpg";// 指定拍照后图片的位置
                String pathString = MelridexContext.mSystemInfo.getUserSdPath() + path + File.separator + fileName;
                File file = new File(pathString);
                // Stored before launching so the path can be read back through getFilePath when
                // the result arrives.
                LocalNavigation.getInstance().setMediaPath(file.getAbsolutePath());
                Utils.isExitParent(getFilePath());
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);// 0为低，1为高
                activity.startActivityForResult(intent, 2003);
            }
            break;
        case 1:
            if (!Utils.hasNoSdcardSpace(activity)) {
                Activity runningVideo = nowRunningActivity();
                if (runningVideo instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) runningVideo).setSpecial(true);
                }
                // Unlike the photo case, no EXTRA_OUTPUT is set, so the capture app picks where to
                // save the video.
                intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);// 0为低，1为高
                intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MelridexContext.mSystemInfo.getMaxBlock());
                activity.startActivityForResult(intent, 2004);
            }
            break;
        case 3:
            // Both picker cases open the same screen; the flag extra equals the request code,
            // which is how the screen tells photo from video.
            Intent photoPickerIntent = new Intent(activity, GridViewFolderActivity.class);
            photoPickerIntent.putExtra("flag", 2001);
            activity.startActivityForResult(photoPickerIntent, 2001);
            break;
        case 4:
            Intent videoPickerIntent = new Intent(activity, GridViewFolderActivity.class);
            videoPickerIntent.putExtra("flag", 2002);
            activity.startActivityForResult(videoPickerIntent, 2002);
            break;
        case 5:
            Intent fileBrowserIntent = new Intent(activity, FileBrowserActivity.class);
            activity.startActivityForResult(fileBrowserIntent, 2000);
            break;
        default:
            break;
        }
    }

    public Details getMedia(Uri uri, String mPath) {
        HashMap<String, Object> thisHash = ActionDB.getThumbnail(activity, uri);
        // Returns null when ActionDB yields no map; otherwise each key is optional and stays null
        // or 0 if absent.
        if (thisHash == null) {
            return null;
        }
        String name = null;
        String path = null;
        String thumbnail = null;
        String icon = null;
        long size = 0;
        if (thisHash.containsKey("name")) {
            name = thisHash.get("name").toString();
        }
        if (thisHash.containsKey("path")) {
            path = thisHash.get("path").toString();
        }
        if (thisHash.containsKey("icon")) {
            icon = (String) thisHash.get("icon");
        }
        if (thisHash.containsKey("size")) {
            // The size value must be a Long, or this cast throws ClassCastException.
            size = (Long) thisHash.get("size");
        }
        if (thisHash.containsKey("thumbnail")) {
            thumbnail = thisHash.get("thumbnail").toString();
        }
        // The name becomes mPath, then the separator, then the file name, and setNameByPath is
        // later called on that value.
        name = mPath + File.separator + name;
        Details detail = new Details(name, null);
        detail.setIcon(icon);
        detail.setFileType(0L);
        detail.setNameByPath();
        detail.setObjectPath(path);
        detail.setSize(size);
        detail.setThumbnail(thumbnail);
        // The modify time is the moment the record is built, not the file's own timestamp.
        detail.setModifyTime(new Date().getTime());
        return detail;
    }

    public Details getMedia(String objectPath, String thumbnail, String icon) {
        if (objectPath == null) {
            return null;
        } else {
            File f = new File(objectPath);
            if (f.exists()) {
                // A media-store scan is requested only when no thumbnail was supplied.
                if (thumbnail == null)
                    Utils.mediaStoreFileScan(activity, f);
            } else {
                return null;
            }
            Details detail = new Details(null, thumbnail);
            detail.setIcon(icon);
            detail.setFileType(0L);
            detail.setObjectPath(f.getPath());
            // The size is read from disk at build time.
            detail.setSize(f.length());
            detail.setModifyTime(new Date().getTime());
            detail.setNameByUrl();
            return detail;
        }
    }
}
