/*
 * Loads the saved server address and login state from preferences, then after a one-second delay
 * asks ServiceInfoOperate for the server info. When task 72 answers, it starts EntryActivity for
 * automatic login or LoginActivity otherwise, finishing itself either way. Automatic login needs
 * the isAutoLogin flag plus a non-empty saved server address and username.
 */
package com.galnovik.android.melridex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.bean.ServerBean;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexConstants;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.components.Identity;
import com.galnovik.android.melridex.operate.login.ServiceInfoOperate;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.exception.MelridexServerException;

public class SplashScreenActivity extends BaseHttpActivity {

    private boolean isAutoLogin = false; // 是否设置过自动登录
    private String username; // 记录已登录用户
    ServiceInfoOperate serviceInfoOperate;
    private String defAddr;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle icicle) {
        
        // Reset on every launch of the splash screen, before the base class's onCreate runs.
        MelridexConst.APP_IntelligencePortal = false;
        super.onCreate(icicle);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DITHER);
        setContentView(R.layout.lw_splash_screen);
        MLog.d(SplashScreenActivity.class.getSimpleName(), "## create SplashScreen now ");

        SplashInit();

    }

    private void SplashInit() {

        if (prefs == null) {
            prefs = getSharedPreferences(MelridexConstants.prefs_serveraddr,
                    MODE_PRIVATE);
        }

        // Example: isAutoLogin true with a username but an empty default_ServerAddress ends up
        // false, so the login screen opens.
        isAutoLogin = prefs.getBoolean("isAutoLogin", false);
        username = prefs.getString("username", null);
        defAddr = prefs.getString("default_ServerAddress", "");
        
        if(defAddr != null && !"".equals(defAddr)){
            MelridexContext.mServerInfo.setUrl(defAddr);
        }else {
            isAutoLogin = false;
        }
        
        if (username == null || "".equals(username)) {
            isAutoLogin = false;
        }
        

        // Constructed only for what its constructor does; the instance is not kept.
        new Identity(MelridexContext.cxt, null);
        // The server request starts one second later. With no saved address, the bean still gets
        // the empty string as both its address and its IP.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                ServerBean serverBean = new ServerBean(defAddr);
                serverBean.setIp(defAddr);
                serverBean.setName("F5EE2A77");
                if(serviceInfoOperate == null){
                    serviceInfoOperate = new ServiceInfoOperate(SplashScreenActivity.this);
                }
                serviceInfoOperate.info(serverBean);
            }
        }, 1000);
    }

    @Override
    public void onResponse(int taskId, Bundle bundle, boolean ifSucc, String msg, Object data,
            MelridexServerException exp) {
        // Only task 72 is handled, and ifSucc is not checked, so the next screen opens whether or
        // not the server info request succeeded.
        switch (taskId) {
            case 72:
                doNextAction();
                break;

            default:
                break;
        }
    }

    private void doNextAction() {
        if (isAutoLogin) {
            loginByToken();
        } else {
            forwardLoginActivity();
        }
    }

    /**
     * Passes the saved username as userid and userType "0" to EntryActivity, after setting the
     * global login source and a smart flag of 0.
     */
    private void loginByToken() {
        Intent intent = new Intent(this, EntryActivity.class);
        intent.putExtra("userid", username);
        intent.putExtra("userType", "0");
        MelridexContext.mSystemInfo.setLoginFromType(MelridexConst.LOGIN_FROM_LOGIN);
        MelridexContext.mServerInfo.setIsSmart(0);
        startActivity(intent);
        finish();
    }

    private void forwardLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void initMHandler() {
    }
}
