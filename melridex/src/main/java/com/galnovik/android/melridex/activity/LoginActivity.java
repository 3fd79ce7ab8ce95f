/*
 * Login screen that signs in with typed credentials, with a remembered user name, or with a fixed
 * demo account. onCreate wires the buttons and calls iniDefaultData, which loads the default
 * server URL and the remembered flags from shared preferences. login picks a route from
 * isLoginByUsername. Typed credentials pass verification and go to the application as a
 * LoginRunnable; the reply with code 7 arrives in onResponse and either continues to loginByToken
 * or reports failure. loginByToken saves the checkbox state and opens EntryActivity. Demo login
 * swaps the server URL in MelridexContext, and endDemo puts the earlier URL back on failure.
 */
package com.galnovik.android.melridex.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.EmbossMaskFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.bean.ServerBean;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexConstants;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.DeviceInfo;
import com.galnovik.android.melridex.runnables.LoginRunnable;
import com.galnovik.android.melridex.runnables.ServerRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.HeadBar;
import com.galnovik.android.melridex.widget.WaitDialog;
import com.melridex.client.exception.MelridexServerException;

import org.json.JSONException;

public class LoginActivity extends BaseHttpActivity implements
        View.OnClickListener, TextWatcher {
    private HeadBar headBar;
    private EditText usernameEditText;
    private EditText passwordEditText;
    
    private String username;
    private String password;
    
    private CheckBox checkRembPassword;
    private CheckBox checkAutoLogin;

    boolean isAutoLogin = false;
    boolean isRembPassword = false;
    /**
     * True while the demo server URL is installed; it skips the empty-field checks and the saving
     * of login state.
     */
    boolean isDemo = false;
    /**
     * False only right after a remembered user name is restored; any edit to either field sets it
     * back to true.
     */
    boolean isLoginByUsername = true;
    /**
     * Server URL saved before the first demo attempt and restored by endDemo.
     */
    private String urlBeforeDemo;
    
    private SharedPreferences prefs;
    
    private WaitDialog waitDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_activity_login);
        /**
         * 服务器设置列表按钮
         */
        headBar = (HeadBar) findViewById(R.id.lw_headbar);
        headBar.getRightItem().setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.text_backpassword).setOnClickListener(this);
        findViewById(R.id.text_register).setOnClickListener(this);
        findViewById(R.id.text_visitor).setOnClickListener(this);
        usernameEditText = (EditText) findViewById(R.id.edit_name);
        passwordEditText = (EditText) findViewById(R.id.edit_password);
        usernameEditText.addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);
        checkRembPassword = (CheckBox) findViewById(R.id.check_remb_password);
        checkAutoLogin = (CheckBox) findViewById(R.id.check_auto_login);
        waitDialog = new WaitDialog(this,R.layout.lw_wait_dialog,R.style.lw_waitdialog);
        // Later carries the DeviceInfo under "user" for LoginRunnable; the same bundle is reused
        // on every attempt.
        extras = new Bundle();
        iniDefaultData();
        appnameStyle();
    }
    private void appnameStyle(){
          TextView appName = (TextView) findViewById(R.id.lw_app_name);
          TextPaint tp = appName.getPaint(); 
          tp.setFakeBoldText(true);           
          // Emboss light comes from direction (1,1,1), with ambient 0.4, specular 6 and blur
          // radius 3.5.
          EmbossMaskFilter mf = new EmbossMaskFilter(new float[]{1,1,1}, 0.4f, 6, 3.5f);
           tp.setMaskFilter(mf);
    }
    @Override
    protected void onResume() {
        super.onResume();
        TextView registerView =(TextView) findViewById(R.id.text_register);
        View behindRegister=findViewById(R.id.behind_register);
        // The register link and the view beside it show only when the server reports registration
        // enabled as exactly 1.
        if(MelridexContext.mServerInfo.getEnableReg()==1)
        {
            registerView.setVisibility(View.VISIBLE);
            behindRegister.setVisibility(View.VISIBLE);
        }else
        {
            registerView.setVisibility(View.GONE);
            behindRegister.setVisibility(View.GONE);
         }
    }
    private void iniDefaultData()
    {
        if(prefs == null){
            prefs = getSharedPreferences( MelridexConstants.prefs_serveraddr,
                    MODE_PRIVATE);
        }
        // Null when no server has been saved; login then stops with the "enter server address"
        // message.
        String defAddr = prefs.getString("default_ServerAddress", null);
        MelridexContext.mServerInfo.setUrl(defAddr);
        isAutoLogin=prefs.getBoolean(
                "isAutoLogin",false);
        isRembPassword=prefs.getBoolean(
                "isRemPassword",false);
        // The setText calls fire afterTextChanged, which sets isLoginByUsername to true, so the
        // assignment to false must come after them. Until an edit, login goes by loginByToken and
        // does not read the password field.
        if(isRembPassword){
            username = prefs.getString("username", "");
            checkRembPassword.setChecked(true);
            usernameEditText.setText(username);
            passwordEditText.setText("123456");
            isLoginByUsername = false;
            MelridexContext.mDevice.setUserName(username);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == headBar.getRightItem().getId()) {
            Intent it = new Intent(this, LoginChooseSeerverActivity.class);
            startActivity(it);
        } else if (id == R.id.btn_login) {
            login();
        }else if(id==R.id.text_backpassword)
        {
        }
        else if(id == R.id.text_register)
        {
            // 注册
            Intent itShare=new Intent(this, CloudRegisterActivity.class);
            startActivity(itShare);
        }
        else if(id == R.id.text_visitor){
            loginDemo();
        }
    }
    private void loginDemo(){
        // Saved only on the first demo tap, so repeated taps don't overwrite the real URL with the
        // demo one.
        if (!isDemo) {
            urlBeforeDemo = MelridexContext.mServerInfo.getUrl();
        }
        isDemo = true;
        MelridexContext.mServerInfo.setUrl(System.getProperty("melridex.demo", "http://203.0.113.10"));
        username = "demo@mail.example";
        password = "DEMO_PASSWORD";
        // The delayed task runs on the main thread. It builds a ServerRunnable for the demo server
        // and does not keep the instance, then sends the demo credentials.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String defAddr = MelridexContext.mServerInfo.getUrl();
                ServerBean bean = new ServerBean(defAddr);
                bean.setIp(defAddr);
                bean.setName("F5EE2A77");
                try {
                    new ServerRunnable(LoginActivity.this, bean);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                loginByNameAndPassword();
            }
        },100);
    }
    private void login() {
        if (isLoginByUsername) {
            username = usernameEditText.getText().toString().trim();
            password = passwordEditText.getText().toString().trim();
            loginByNameAndPassword();
        }else
        {
            loginByToken();
        }
    }
    /**
     * Records login state, opens EntryActivity with the user name as "userid" and type "0", marks
     * the login source and a non-smart server, then finishes so Back does not return here.
     */
    private void loginByToken(){
        RecordsLoginStatus();
        Intent it = new Intent(this, EntryActivity.class);
        it.putExtra("userid",username);
        it.putExtra("userType","0");
        MelridexContext.mSystemInfo.setLoginFromType(MelridexConst.LOGIN_FROM_LOGIN);
        MelridexContext.mServerInfo.setIsSmart(0);
        startActivity(it);
        finish();
    }
    private void loginByNameAndPassword(){
        if (!verification(username, password)) {
            return;
        }
        // With no network, the demo state is left before returning, so the saved server URL comes
        // back.
        if ( Utils.hasNoNet(this) ) {
            endDemo();
            return;
        }
        if(MelridexContext.mServerInfo.getUrl()==null)
        {
            Utils.MessageBox(this, "输入服务器地址后才能登录");
            waitDialog.dismiss();
            return;
        }
        // When application is null, nothing is sent and no wait dialog appears.
        if(MelridexContext.application!=null)
        {
            DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.setUserName(username);
            deviceInfo.setPassWord(password);
            deviceInfo.setTeamName("");
            extras.putSerializable("user", deviceInfo);
            waitDialog.show();
            MelridexContext.application.request(new LoginRunnable(extras, LoginActivity.this));
        }
    }

    /**
     * Demo mode skips both checks. Otherwise the user name is checked first, so only one message
     * appears even when both fields are empty.
     */
    private boolean verification(String loginUsername, String loginPassword) {
        boolean result = true;
        if (!isDemo) {
            if (loginUsername == null || "".equals(loginUsername)) {
                Utils.MessageBox(LoginActivity.this, "用户名不能为空！");
                result = false;
            } else if (loginPassword == null || "".equals(loginPassword)) {
                Utils.MessageBox(LoginActivity.this, "密码不能为空！");
                result = false;
            } 
        }
        return result;
    }
    @Override
    public void onResponse(int msg, Bundle bundle, boolean success,
            String info, Object extra, MelridexServerException exception) {
        super.onResponse(msg, bundle, success, info, extra, exception);
        // Closed for every response, before dispatch by message code.
        if(waitDialog!=null && waitDialog.isShowing())
        {
          waitDialog.dismiss();
        }
        switch (msg) {
        // Only code 7 is handled here; other codes reach just the base class.
        case 7:
            loginByNameAndPasswordEnd(msg, bundle, success, info, extra, exception);
            break;
        }
    }
    //用户名和密码登陆结束
    private void loginByNameAndPasswordEnd(int msg, Bundle bundle, boolean success, String info, Object extra, MelridexServerException exception){
        // Success takes the token route, which also saves the checkbox state; failure restores the
        // pre-demo URL.
        if(success)
        {
            loginByToken();
        }else
        {
            Utils.MessageBox(this, "登录失败！");
            endDemo();
        }
    }

    private void endDemo(){
        // Resets the flag as well, so the next demo tap records the current URL again.
        if (isDemo) {
            isDemo = false;
            MelridexContext.mServerInfo.setUrl(urlBeforeDemo);
        }
    }

    @Override
    public void initMHandler() {
    }
    private void RecordsLoginStatus(){
        // The demo account is never saved. The stored username comes from MelridexContext.mDevice,
        // not from the input field.
        if(!isDemo)
        {
            // These locals shadow the fields of similar names and take the checkbox values at this
            // moment.
            boolean isAutoLogin =checkAutoLogin.isChecked();
            boolean isRemPassword = checkRembPassword.isChecked();
            if(prefs == null){
                prefs = getSharedPreferences( MelridexConstants.prefs_serveraddr,
                        MODE_PRIVATE);
            }
            SharedPreferences.Editor edt=prefs.edit();
            edt.putBoolean("isAutoLogin", isAutoLogin);
            edt.putBoolean("isRemPassword",isRemPassword);
            edt.putString("username", MelridexContext.mDevice.getUserName());
            edt.commit();
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    @Override
    public void afterTextChanged(Editable s) {
        // Any edit in either field returns to typed-credential login.
        isLoginByUsername = true;
    }
}
