/*
 * Sets up app-wide state during construction. The constructor allocates the backup and activity
 * lists, then calls onCreate, which runs init and then editCount. init fills
 * MelridexContext.mSystemInfo in a fixed order: crash handler, database version, app type, paths,
 * SD card state, pool sizes, network state, configs, device and version info, exception store
 * path, then MLog. It uses MelridexContext.cxt throughout. The other methods hold the backup
 * lists, count launches, pick a display type from screen height, and wrap the default
 * SharedPreferences, creating the prefs field on first use.
 */
package com.common.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.exception.CrashHandler;
import com.galnovik.android.melridex.exception.ExceptionFile;
import com.galnovik.android.melridex.http.base.HttpOperationApplication;
import com.galnovik.android.melridex.http.base.MyService;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends HttpOperationApplication {

    /**
     * Separate lists for album, video, in-progress and finished backups. The setters replace the
     * list reference, so a caller holding an old list no longer sees what is stored here.
     */
    private ArrayList<Details> mBackUpAlbumList;
    private ArrayList<Details> mBackUpVideoList;
    private ArrayList<Details> mBackUpLoadingList;
    private ArrayList<Details> mBackUpSuccessList;
    private List<Activity> activities;
    private TextView mBackupNum;

    public List<Activity> getActivities() {
        return activities;
    }

    public void setActivities(List<Activity> activities) {
        this.activities = activities;
    }

    public ArrayList<Details> getmBackUpLoadList() {
        return mBackUpLoadingList;
    }

    public void setmBackUpLoadList(ArrayList<Details> mBackUpLoadList) {
        mBackUpLoadingList = mBackUpLoadList;
    }

    public ArrayList<Details> getmBackUpSuccessList() {
        return mBackUpSuccessList;
    }

    public void setmBackUpSuccessList(ArrayList<Details> mBackUpSuccessList) {
        this.mBackUpSuccessList = mBackUpSuccessList;
    }

    public TextView getmBackupNum() {
        return mBackupNum;
    }

    public void setmBackupNum(TextView mBackupNum) {
        this.mBackupNum = mBackupNum;
    }

    public ArrayList<Details> getmBackUpVideoList() {
        return mBackUpVideoList;
    }

    public void setmBackUpVideoList(ArrayList<Details> mBackUpVideoList) {
        this.mBackUpVideoList = mBackUpVideoList;
    }

    public ArrayList<Details> getmBackUpAlbumList() {
        return mBackUpAlbumList;
    }

    public void setmBackUpAlbumList(ArrayList<Details> mBackupList) {
        mBackUpAlbumList = mBackupList;
    }

    /**
     * The lists are allocated before onCreate() runs here. init() reads MelridexContext.cxt, so it
     * must already be set when this object is constructed.
     */
    public MyApplication() {
        // The operation service class is registered before onCreate runs init.
        setOperationService(MyService.class);
        mBackUpAlbumList = new ArrayList<Details>();
        mBackUpVideoList = new ArrayList<Details>();
        mBackUpLoadingList = new ArrayList<Details>();
        mBackUpSuccessList = new ArrayList<Details>();
        activities =  new ArrayList<Activity>();
        onCreate();
    }

    public void onCreate() {
        init();
        // editCount runs after init, so the launch is counted only once setup has finished without
        // throwing.
        editCount();
    }

    /**
     * 如果使用SD卡存储信息，则修改异常文件的存储路径
     */
    private void changeStorePath() {
        // 如果SD卡存在则使用SD卡路径，默认存储手机内存
        if (MelridexContext.mSystemInfo.hasSdcard()) {
            // 获取sd卡路径
            String path = MelridexContext.mSystemInfo.getSdPath();
            ExceptionFile.getInstance().setStorePath(path);
        }
    }

    /**
     * 安全设置异常
     */
    private void newException() {
        // 智能门户的版本不使用异常捕捉
        if (!MelridexConst.APP_IntelligencePortal) {
            // The handler is registered against MelridexContext.cxt before any earlier unsent
            // reports are sent.
            CrashHandler crashHandler = CrashHandler.getInstance();
            // 注册crashHandler
            crashHandler.init(MelridexContext.cxt);
            // 发送以前没发送的报告
            crashHandler.sendPreviousReportsToServer();
        }
    }

    /**
     * 记录启动的次数
     */
    public void editCount() {
        // Every prefs helper builds the default SharedPreferences lazily from MelridexContext.cxt,
        // so cxt must be set before the first call.
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MelridexContext.cxt);
        }
        // Reads "counter" with a default of 0 and stores it plus one, so the first launch stores 1
        // and the fifth stores 5.
        int count = prefs.getInt("counter", 0);
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putInt("counter", ++count);
        mEditor.commit();
    }

    /**
     * 设置当前activity
     */
    public void setCurActivity(Activity activity) {
        this.curActivity = activity;
    }

    /**
     * 当前activity
     */
    public Activity getCurActivity() {
        return curActivity;
    }

    /**
     * 根据当前屏幕高度设置显示类型
     */
    public void getDisPlay(Activity activity) {
        // The first call's activity is kept as curActivity. Later calls measure that stored
        // activity, not their argument.
        if (curActivity == null) {
            curActivity = activity;
        }
        Display m = curActivity.getWindowManager().getDefaultDisplay();
        // A height at or above maxHeigth selects PADA. A height above displayHeigth but below
        // maxHeigth selects HVGA. Any other height leaves the display type unchanged.
        if (m.getHeight() >= MelridexConst.maxHeigth) {
            MelridexContext.mSystemInfo.setDisplay(MelridexConst.PADA);
        } else if (m.getHeight() > MelridexConst.displayHeigth) {
            MelridexContext.mSystemInfo.setDisplay(MelridexConst.HVGA);
        }
    }

    /**
     * 应用程序参数初始化
     */
    private void init() {
        // 先初始化异常捕捉，再新建MLog
        newException();
        // 12 is the fallback when the version resource is missing or not an integer; the exception
        // is only logged.
        int Version = 12;
        try {
            Version = Integer.valueOf(MelridexContext.cxt.getString(R.string.lw_db_version)).intValue();
        } catch (Exception e) {
        	Log.d(e.getClass().getName(),e.getMessage() == null ? "none error message" : e.getMessage(), e);
        }
        // 存储数据库版本号
        MelridexContext.mSystemInfo.setDBVersion(Version);
        // 应用类型
        MelridexContext.mSystemInfo.setAppName(MelridexContext.cxt.getString(R.string.app_type));
        // 默认存在系统的路径
        MelridexContext.mSystemInfo.setSdPath(Utils.getSystemStorePath());
        // 判断SDcard的状态，true:存在SDCARD且可读写；false: 不存在SDcard或不可写
        MelridexContext.mSystemInfo.setSdcard(Utils.checkSDCard());
        // 设置线程池数目
        setCorePoolSize(4);
        // The block size set next, 209715200, equals 200 × 1024 × 1024.
        setMaxPoolSize(8);
        // 分块大小
        MelridexContext.mSystemInfo.setMaxBlock(209715200L);
        // 检测当前网络状态
        checkNetWork();
        // 获取配置的功能表
        ActionDB.getConfigs(MelridexContext.cxt);
        // 获取当前手机信息
        Utils.getDeviceInfo(MelridexContext.cxt);
        // 获取当前版本信息
        String version = MelridexContext.cxt.getResources().getString(R.string.version);
        // setSdPath and setSdcard above must run before changeStorePath reads them.
        // MLog.getNewInstance runs only after ExceptionFile's store path is set.
        MelridexContext.mSystemInfo.setVersion(version);
        // 设置异常文件或Log文件存储地址，默认值为系统存储位置
        changeStorePath();
        // 文件初始化
        MLog.getNewInstance(MelridexContext.cxt);
    }

    /**
     * 检测网络状态并记录从哪种网络入口
     */
    private void checkNetWork() {
        int net = Utils.checkNetworkType(MelridexContext.cxt);
        // Network type 0 means no connection, and any other value marks the network as available.
        // The raw type is stored as well, so a type of 1 gives net true and status 1.
        if (net == 0) {
            MelridexContext.mSystemInfo.setNet(false);
        } else {
            MelridexContext.mSystemInfo.setNet(true);
        }
        MelridexContext.mSystemInfo.setNetStatus(net);
    }

    /**
     * 保存Preference对象
     */
    public SharedPreferences prefs;

    /**
     * 获取指定名字的long类型Value
     */
    public long getProValue(String tmp) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MelridexContext.cxt);
        }
        // A missing key gives 0. A value stored under another type makes getLong throw
        // ClassCastException, which is caught and also gives 0.
        Long len = 0L;
        try {
            len = prefs.getLong(tmp, 0L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }

    /**
     * 设置long类型Value
     * 
     * @param tmp
     *            long类型Value名字
     * @param len
     *            Value对应的值
     */
    public void setProValue(String tmp, long len) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MelridexContext.cxt);
        }

        // commit writes synchronously, and its boolean result is ignored.
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putLong(tmp, len);
        mEditor.commit();

    }

    /**
     * 获取指定名字的String类型Value
     */
    public String getProMultipart(String tmp) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MelridexContext.cxt);
        }
        // A missing key, or a key holding a non-string value, gives an empty string.
        String len = "";
        try {
            len = prefs.getString(tmp, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return len;
    }

    /**
     * 设置String类型Value
     * 
     * @param tmp
     *            String类型Value名字
     * @param len
     *            Value对应的值
     */
    public void setProValue(String tmp, String len) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MelridexContext.cxt);
        }

        // This overload writes a string. The value type picks which kind of entry is stored, and
        // reading it back needs the matching getter.
        SharedPreferences.Editor mEditor = prefs.edit();
        mEditor.putString(tmp, len);
        mEditor.commit();

    }

    /**
     * 删除指定名字的Value
     * 
     * @param tmp
     *            Value名字
     */
    public void removeProValue(String tmp) {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(MelridexContext.cxt);
        }
        SharedPreferences.Editor mEditor = prefs.edit();
        // Removing a key that does not exist leaves the stored preferences unchanged.
        mEditor.remove(tmp);
        mEditor.commit();

    }

    public void sendBroadcast(Intent mIntent) {
        // Broadcasts go through MelridexContext.cxt; when it is null, the intent is dropped
        // silently.
        if (MelridexContext.cxt != null) {
            MelridexContext.cxt.sendBroadcast(mIntent);
        }
    }

}
