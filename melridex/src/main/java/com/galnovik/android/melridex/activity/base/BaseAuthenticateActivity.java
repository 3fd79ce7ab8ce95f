/*
 * Base for activities that need an authenticated account. On creation it binds the background
 * MyService and reads the user id and type from the launching intent; on each resume it shows a
 * wait dialog and starts an account request (action 18) unless it was opened with fromEntry. The
 * reply returns through onResponse to configEnd, which sets up the image loader and, on success,
 * starts the auto-upload operation and refills the pending upload list from the database. end(),
 * called from onDestroy, tears down session, service, notification, factories and global flags,
 * but only when finished is true.
 */
package com.galnovik.android.melridex.activity.base;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.components.Identity;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.HttpOperationApplication;
import com.galnovik.android.melridex.http.base.MyService;
import com.galnovik.android.melridex.interf.BaseOperate;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.model.DeviceInfo;
import com.galnovik.android.melridex.operate.AutoUploadOperate;
import com.galnovik.android.melridex.operate.factory.AutobackupImageOperateFactory;
import com.galnovik.android.melridex.operate.factory.ContactsOperateFactory;
import com.galnovik.android.melridex.operate.upload.RunningList;
import com.galnovik.android.melridex.runnables.ConfigRunnable;
import com.galnovik.android.melridex.task.images.BackupRealtime;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.NotificationUtils;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.WaitDialog;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BaseAuthenticateActivity extends BaseHttpActivity implements BaseOperate {

  /**
   * When true, onResume neither shows the wait dialog nor requests account data.
   */
  protected boolean fromEntry = false;
  protected String userid;
  /**
   * Gate for end(); with the default false, destroying the activity releases nothing global.
   */
  protected boolean finished = false;
  protected WaitDialog waitDialog;
  /**
   * Action code of the current request; obtainAccountInfo sets it to 18 and configEnd only acts on
   * that value.
   */
  protected int flag;
  /**
   * Created on the first successful account reply and reused afterwards; action 31 replies are
   * forwarded to it.
   */
  protected AutoUploadOperate autoUploadOperate;
  protected MyService myService;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      Intent intentServer = new Intent();
      intentServer.setClass(this, MyService.class);
      // Bound through the shared context rather than the activity, and end() unbinds through the
      // same context; any exception here is ignored and creation goes on.
      MelridexContext.cxt.bindService(intentServer, mServiceConnection, Service.BIND_AUTO_CREATE);
    } catch (Exception e) {

    }
    fromEntry = getIntent().getBooleanExtra("fromEntry", false);
    userid = getIntent().getStringExtra("userid");
    String userType = getIntent().getStringExtra("userType");
    if (userType != null) {
      // When the extra is absent the global user type keeps its previous value; a non-numeric
      // string throws NumberFormatException here.
      MelridexContext.userType = Integer.valueOf(userType);
    }
    waitDialog = new WaitDialog(this, R.layout.lw_wait_dialog, R.style.lw_waitdialog);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Skipped while the dialog is already showing, so a resume during a pending request does not
    // start another one.
    if (waitDialog != null && !waitDialog.isShowing()) {
      if (!fromEntry) {
        waitDialog.show();
        initRemoteData();
      }
    }
  }

  protected ServiceConnection mServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      myService = ((MyService.MyBinder) service).getService();
      if (myService != null) {
        myService.startNotify();
        HttpOperationApplication application = MelridexContext.application;
        // Hands the running service to the shared application object once binding succeeds.
        application.onServiceStarted(myService);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
  };

  @Override
  protected void onDestroy() {
    // Runs before super.onDestroy, while the activity and its dialog still exist.
    end();
    super.onDestroy();
  }

  @Override
  public void onResponse(int action, Bundle extras, boolean okay, String status, Object result,
      MelridexServerException e) {
    super.onResponse(action, extras, okay, status, result, e);
    // The dialog is dismissed for every action, including ones not handled below.
    if (waitDialog != null && waitDialog.isShowing()) {
      waitDialog.dismiss();
    }
    switch (action) {
      case 18: {
        // The account reply is read from the global device info, not from the result argument.
        DeviceInfo user = MelridexContext.mDevice;
        configEnd(okay, user, e);
        break;
      }
      case 31:
        // Relies on configEnd having created autoUploadOperate on an earlier successful account
        // reply.
        autoUploadOperate.onResponse(action, extras, okay, status, result, e);
        break;
    }
  }

  protected void initRemoteData() {
    // Without network only the dialog is hidden; the account request below is still attempted.
    if(Utils.hasNoNet(MelridexContext.cxt) && (waitDialog!=null && waitDialog.isShowing()))
    	waitDialog.dismiss();
    // User types 0 and 1 fetch account data; any other type just hides the dialog and closes the
    // activity when no user id was given.
    if (MelridexContext.userType == 0
        || MelridexContext.userType == 1) {
      obtainAccountInfo();
    } else {
      if (waitDialog != null && waitDialog.isShowing()) {
        waitDialog.dismiss();
      }
      if ("".equalsIgnoreCase(userid) || userid == null) {
        finish();
      }
    }
  }

  protected void obtainAccountInfo() {
    extras = new Bundle();
    flag = 18;
    MLog.i(getClass().getName(), "传递的 userId：  " + userid);
    if (MelridexContext.mServerInfo.getUrl() == null
        || "".equals(MelridexContext.mServerInfo.getUrl())) {
      // Falls back to the app_server resource when no server URL is set.
      MelridexContext.mServerInfo.setUrl(getApplicationContext().getString(R.string.app_server));
    }
    Identity.isLogin(userid);
    if (userid != null && !"".equalsIgnoreCase(userid)) {
      extras.putString("username", userid);
      // After 100 ms the runnable reads the extras field as it is then, adds the action code and
      // submits a ConfigRunnable with this activity as listener; if hasWorking() is false it does
      // nothing.
      mHandler.postDelayed(new Runnable() {

        @Override
        public void run() {
          MLog.i("start account: " + extras.getString("username"));
          if(hasWorking()){	
        	  extras.putInt("action", flag);
        	  mApplication.request(new ConfigRunnable(extras, BaseAuthenticateActivity.this));
          }
        }
      }, 100);

    } else {
      // A null or empty user id shows an error and closes the activity without any request.
      Utils.MessageBox(this, getResources().getString(R.string.name_error));
      finish();
    }
  }

  @Override
  @SuppressLint("HandlerLeak")
  public void initMHandler() {};

  public void refresh() {};

  private void initImageLoader() {
    // The global ImageLoader is configured once per process; later calls leave it unchanged.
    if (!ImageLoader.getInstance().isInited()) {
      String uri =
          MelridexContext.mSystemInfo.getUserSdPath() + java.io.File.separator + ".ebox"
              + java.io.File.separator + "thumbnail";
      // Drops the first 11 characters, the length of "/mnt/sdcard", so
      // "/mnt/sdcard/.ebox/thumbnail" becomes "/.ebox/thumbnail", and that remainder is what
      // StorageUtils receives.
      uri = uri.substring("/mnt/sdcard".length(), uri.length());
      File cacheDir = StorageUtils.getOwnCacheDirectory(this, uri);
      DiscCacheAware discCache =
          new UnlimitedDiscCache(cacheDir, DefaultConfigurationFactory.createFileNameGenerator());
      ImageLoaderConfiguration config =
          new ImageLoaderConfiguration.Builder(this)
              .threadPoolSize(5)
              .memoryCache(new WeakMemoryCache()).discCacheSize(52428800)
              .discCacheFileCount(5000).writeDebugLogs()
              .discCache(discCache).build();
      ImageLoader.getInstance().init(config);
    }
  }

  public void end() {
    if (finished) {
      try {
        // 后台结束之前，先释放token
        if (MelridexContext.mApi != null && MelridexContext.mApi.getSession() != null) {
          MelridexContext.mApi.getSession().unlink();
        }
        if (mServiceConnection != null) {
          MelridexContext.cxt.unbindService(mServiceConnection);
        }
        if (waitDialog != null && waitDialog.isShowing()) {
          waitDialog.dismiss();
        }
        if (autoUploadOperate != null) {
          autoUploadOperate.stop();
        }
        NotificationUtils.cancelNotification(MelridexContext.cxt, 1337);
        AutobackupImageOperateFactory.getInstance().destory();
        ContactsOperateFactory.getInstance().destory();
        MyApplication mApplication = MelridexContext.application;
        mApplication.stopServiceNow();
        MelridexContext.appdataLoaded = false;
        // Clearing these globals makes the next BaseHttpActivity.onCreate repeat its one-time
        // setup.
        MelridexContext.SystemInitialized = false;
        RunningList.getInstance().destroy();
      } catch (Exception e) {
        // A failure in any step skips all later ones; it is only logged.
        MLog.i("the end method is error!");
        e.printStackTrace();
        MLog.e(Utils.class.getSimpleName(), " exitAppEnd error " + e.getMessage());
      }
      MLog.i("End of the end method!");
    }

  }

  protected void configEnd(boolean okay, DeviceInfo user, MelridexServerException e) {
    if (waitDialog != null && waitDialog.isShowing()) {
      waitDialog.dismiss();
    }

    if (flag == 18) {
      // Runs for account replies whether or not they succeeded, with the global device info.
      showUserData(user);
    }
    // Set up on every reply, success or failure.
    initImageLoader();
    if (okay) {
      if (flag == 18) {
        if (autoUploadOperate == null) {
          autoUploadOperate = new AutoUploadOperate(BaseAuthenticateActivity.this, this);
          BackupRealtime.getInstance().setAutoUploadOperate(autoUploadOperate);
          autoUploadOperate.begin();
        }

        LinkedHashMap<String, Details> running = RunningList.getInstance().getMultiUploadList();
        // Only an empty upload list is refilled, so entries already queued stay; database rows
        // sharing a path keep the last one read.
        if (running.size() <= 0) {
          ArrayList<Details> arr = ActionDB.queryFileForUpload(BaseAuthenticateActivity.this);
          for (Details item : arr) {
            running.put(item.getPath(), item);
          }
        }
      }

    } else {
      if (flag == 18) {
        // 410 is the only error code given its own message; other failures show nothing here.
        if (e != null && e.error == 410) {
          Utils.MessageBox(BaseAuthenticateActivity.this,
              getResources().getString(R.string.error_devices_num));
        }
      }
    }
  }

  /**
   * Empty hook that subclasses override to display the account data.
   */
  protected void showUserData(DeviceInfo user) {

  }

}
