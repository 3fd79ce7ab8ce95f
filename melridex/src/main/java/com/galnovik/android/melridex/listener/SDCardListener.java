/*
 * Watches one directory through Android's FileObserver and reacts to its events on the observer's
 * thread. When a file closes after writing and its name ends with one of the video or image
 * endings from the app resources, it starts BackUpTask. Deletions are only logged, and all other
 * events are ignored.
 */
package com.galnovik.android.melridex.listener;

import android.os.FileObserver;
import android.util.Log;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.task.images.BackUpTask;
import com.galnovik.android.melridex.util.Utils;

/**
 * SD卡文件监听事件
 * 
 */
public class SDCardListener extends FileObserver {

    private static final String TAG = "FileService";

    /**
     * The path passed to the constructor. onEvent receives only the file name relative to it, so
     * the two are joined when logging.
     */
    private String mAbsolutePath;

    /**
     * 应用程序监听一个路径的构造函数
     * 
     * @param path
     *            需要监听的路径
     * @param mask
     *            需要监听的事件
     */
    public SDCardListener(String path, int mask) {
        // The mask selects which events reach onEvent.
        super(path, mask);
        mAbsolutePath = path;
    }

    /**
     * 应用程序监听一个路径的构造函数默认监听全部事件.
     * 
     * @param path
     *            需要监听的路径
     */
    public SDCardListener(String path) {
        // The one-argument FileObserver constructor watches all events.
        super(path);
        mAbsolutePath = path;
    }

    public String getPath() {
        return mAbsolutePath;
    }

    /**
     * 重写onEvent方法，当监听到指定目录下发生指定的监听事件所触发.
     * 
     * @param event
     *            发生的事件类型
     * @param path
     *            监听的相对事件路径
     */
    @Override
    public void onEvent(int event, String path) {
        // Masking with ALL_EVENTS drops extra flag bits, such as the directory flag, so the case
        // labels still match the plain event codes.
        switch (event & FileObserver.ALL_EVENTS) {
        case FileObserver.CLOSE_WRITE: // 文件写入完毕
            // The ending lists are read from MelridexContext.cxt on every event, so that context
            // must be set before the watch starts.
            if (Utils.checkEndsWithInStringArray(path, MelridexContext.cxt
                    .getResources().getStringArray(R.array.fileEndingVideo))) {
                Log.d(TAG, "event: 视频录制完毕, path: " + mAbsolutePath + path);
                BackUpTask.exec();
            }
            // The two checks are independent, so a name that matches both lists calls
            // BackUpTask.exec twice.
            if (Utils.checkEndsWithInStringArray(path, MelridexContext.cxt
                    .getResources().getStringArray(R.array.fileEndingImage))) {
                Log.d(TAG, "event: 文件或目录被创建, path: " + mAbsolutePath + path);
                BackUpTask.exec();
            }
            break;
        case FileObserver.DELETE:
            Log.d(TAG, "event: 文件或目录被删除, path: " + mAbsolutePath + path);
            break;
        default:
            break;
        }

    }
}
