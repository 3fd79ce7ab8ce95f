/*
 * Receives a file shared from another app, looks up its local path from the intent's stream URI
 * and stores it in the static MelridexContext.sharedPath for later screens. onCreate records the
 * path, then init makes sure the global context and application object exist, shows the spinner
 * dialog with id 14 and queues getShare half a second later on mHandler. getShare either starts
 * the app through SplashScreenActivity, when no activity is current and needRun accepts the path
 * and a saved account, or brings the running activity back to the front. Every path through
 * getShare ends with this activity finishing.
 */
package com.galnovik.android.melridex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;

import java.util.HashMap;

/**
 * Description:<br>
 * 
 * 获取发送的文件路径,以便于其他activity使用
 */
public class ShareActivity extends Activity {
    /**
     * Read in onResume to decide whether init runs again; getShare sets it to false before
     * starting the splash screen.
     */
    private boolean isChange = false;// 是否切换到登录页面的标志

    protected Handler mHandler = new Handler();
    /**
     * Runs getShare on the main thread once init's 500 ms delay expires, after the progress dialog
     * has been shown.
     */
    protected Runnable runnableShare = new Runnable() {
        @Override
        public void run() {
            getShare();
        }
    };

    /**
     * Cancel button of the progress dialog. The dialog is not cancelable, so this button or the
     * Back key is the only way out while it is showing.
     */
    protected DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ShareActivity.this.finish();
        }
    };

    /**
     * Builds only dialog id 14; any other id falls to default and yields null, so no dialog is
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 14:
            ProgressDialog proDialog = new ProgressDialog(this);
            proDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            proDialog.setTitle(getString(R.string.app_name));
            proDialog.setMessage(getString(R.string.share_loading));
            // Non-cancelable and indeterminate, so the spinner stays until removeDialog, finish or
            // the Cancel button.
            proDialog.setCancelable(false);
            proDialog.setIndeterminate(true);

            proDialog.setButton(getString(R.string.cancel), cancelListener);

            dialog = proDialog;

            break;
        default:
            break;
        }
        return dialog;
    }

    /**
     * While isChange is true, reruns the dialog-and-dispatch sequence of init one second after the
     * activity returns to the foreground.
     */
    protected void onResume() {
        super.onResume();
        if (isChange) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    init();
                }
            }, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before any content view is attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MLog.d(getClass().getSimpleName(), " ## start ShareActivity");

        // 获得分享文件地址
        try {
            // An intent without extras throws here; the catch below only logs it, and init still
            // runs with sharedPath unchanged. With the android.ebox.point.send extra present, an
            // error message is shown and the activity ends before init, so no dispatch happens.
            if (getIntent().getExtras().get("android.ebox.point.send") != null) {
                Utils.MessageBox(this, getString(R.string.share_error_2));
                finish();
                return;
            } else {
                // The shared content arrives under the standard EXTRA_STREAM key as a Uri.
                Uri uri = (Uri) getIntent().getExtras().get("android.intent.extra.STREAM");
                MLog.d(getClass().getSimpleName(), uri.toString());
                // ActionDB.getThumbnail maps the URI to a record whose "path" entry becomes the
                // global sharedPath; a null result leaves any earlier sharedPath in place.
                HashMap<String, Object> thisHash = ActionDB.getThumbnail(
                        this,
                        uri);
                if (thisHash != null) {
                    // 获取路径
                    MelridexContext.sharedPath = thisHash
                            .get("path").toString();
                    MLog.e(
                            getClass().getSimpleName(),
                            "get share data file " + MelridexContext.sharedPath);
                }
            }
        } catch (Exception e) {
            // Any failure while reading the intent is only logged; control falls through to init,
            // so the dispatch still happens.
            e.printStackTrace();
            MLog.e(
                    getClass().getSimpleName(),
                    "get share data error"
                            + (e.getMessage() == null ? "none error message"
                                    : e.getMessage()));
        }

        init();

        MLog.d(getClass().getSimpleName(), " ## end ShareActivity");
    }

    /**
     * Creates the global context and MyApplication only when either is missing, so a share into a
     * running app reuses the existing objects. It then shows dialog 14 and queues getShare.
     */
    protected void init() {
        if (MelridexContext.cxt == null || MelridexContext.application == null) {
            MelridexContext.cxt = getApplicationContext();
            MelridexContext.application = new MyApplication();
            MyApplication mApp = MelridexContext.application;
            mApp.getDisPlay(this);
            mApp.startSeviceFirst();
        }

        showDialog(14);
        mHandler.postDelayed(runnableShare, 500);
    }

    /**
     * Chooses the next screen from MyApplication's current activity. With none, it repeats the
     * display and service setup, turns refresh off, and then either shows an error or starts the
     * splash screen, depending on needRun. With one, it warns unless that activity's simple class
     * name is MainTabActivity, or when no path was captured, and relaunches that activity's class.
     */
    protected void getShare() {
        MyApplication mApp = MelridexContext.application;
        // 如果没有Activity在运行则先进入主页-->登录页面，否则回到当前运行的页面
        if (mApp.getCurActivity() == null) {

            mApp.getDisPlay(this);
            mApp.startSeviceFirst();

            MelridexContext.mSystemInfo.setRefresh(false);
            isChange = false;

            // When needRun is false, the loading dialog is removed, a message is shown and this
            // activity ends.
            if (!needRun()) {
                // The loading dialog must be removed before the message box appears and the
                // activity ends.
                removeDialog(14);
                Utils.MessageBox(this, getString(R.string.share_error));
                finish();
            }

            else {
                // Starts the normal launch flow; sharedPath stays in MelridexContext for the
                // screens that follow.
                startActivity(new Intent(this, SplashScreenActivity.class));
                finish();
            }

        } else {
            // 如果Activity不是MainTabActivity
            if (!mApp.getCurActivity().getClass().getSimpleName()
                    .equals("MainTabActivity")) {
                MLog.d(this.getClass().getSimpleName(),
                        "app still run but no login out");
                Utils.MessageBox(this, getString(R.string.share_error_1));
            } else {
                // Refresh is turned off only when the main tab is current. If no path was
                // captured, the error is shown, but the main tab is reopened anyway.
                MelridexContext.mSystemInfo.setRefresh(false);
                if (MelridexContext.sharedPath == null) {
                    Utils.MessageBox(this, getString(R.string.share_error));
                }
            }
            // Starting the current activity's own class brings the existing screen forward.
            // NEW_TASK is needed because the launch comes from this share entry, and
            // NO_USER_ACTION keeps onUserLeaveHint from firing on the activity being paused.
            Intent intent = new Intent(this, mApp.getCurActivity().getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 
     * @return 是否需要运行
     */
    protected boolean needRun() {
        // Returns true only when a shared path exists, the device has a network and a saved
        // account is found. The SD card state is recorded before the network test, even when that
        // test then fails.
        if (MelridexContext.sharedPath != null) {
            MelridexContext.mSystemInfo.setSdcard(Utils.checkSDCard());
            // 判断没网络连接
            if (Utils.hasNoNet(this)) {
                return false;
            }
            // 判断自动登录
            HashMap<String, Object> accounts = ActionDB
                    .getAccounts(this);
            // Copies the saved account into the global device object. A string field becomes null
            // when its key is absent, and the password is always set to null.
            if (accounts != null) {
                MelridexContext.mDevice
                        .setTeamName(accounts
                                .get("teamName") == null ? null
                                : accounts
                                        .get("teamName")
                                        .toString());
                MelridexContext.mDevice
                        .setUserName(accounts
                                .get("userName") == null ? null
                                : accounts
                                        .get("userName")
                                        .toString());
                MelridexContext.mDevice
                        .setUserUuid(accounts
                                .get("userUuid") == null ? null
                                : accounts
                                        .get("userUuid")
                                        .toString());
                MelridexContext.mDevice.setPassWord(null);
                MelridexContext.mDevice.setNick(accounts
                        .get("nick") == null ? null
                        : accounts.get("nick")
                                .toString());
                MelridexContext.mDevice
                        .setToken(accounts.get("token") == null ? null
                                : accounts
                                        .get("token")
                                        .toString());
                MelridexContext.mDevice
                        .setSecret(accounts.get("secret") == null ? null
                                : accounts
                                        .get("secret")
                                        .toString());
                MelridexContext.mDevice
                .setEmail(accounts
                        .get("email") == null ? null : accounts
                        .get("email").toString());
                // These values are cast directly, so the account map must hold a Double or null
                // under currentSize and spaceSize, and an Integer or null under isAdmin; any other
                // type throws ClassCastException.
                MelridexContext.mDevice
                        .setCurrentSize((Double) accounts
                                .get("currentSize"));
                MelridexContext.mDevice
                        .setSpaceSize((Double) accounts
                                .get("spaceSize"));
                MelridexContext.mDevice.setIsAdmin((Integer) accounts
                        .get("isAdmin"));
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The Back key finishes the activity; returning false leaves every key event unconsumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 处理页面退出的具体操作
            finish();
        }
        return false;
    }
}
