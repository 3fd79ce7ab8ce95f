/*
 * Entry screen that shows cloud storage use and backup counts for each category, and sends taps on
 * its tool tiles to the feature screens. Each onResume shows the wait dialog and starts
 * initRemoteData, whose request 18 reply closes the dialog and reaches configEnd. On success,
 * configEnd resets the shared AutobackupImageOperateFactory and asks its CountOperate for counts.
 * The request 56 reply goes back through that CountOperate, and the handler fills the counters
 * from a Count in message 2. onDestroy releases the factory again.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseAuthenticateActivity;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.DeviceInfo;
import com.galnovik.android.melridex.operate.autobackImage.CountOperate;
import com.galnovik.android.melridex.operate.factory.AutobackupImageOperateFactory;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;
import com.melridex.client.model.Count;

public class EntryActivity extends BaseAuthenticateActivity implements View.OnClickListener{

    // 最后一次返回的时间戳
    private long exitTime = 0;

    /**
     * Holds the tool tiles; initTools gives a click listener to each direct child that is a
     * ViewGroup.
     */
    private ViewGroup toolsContainer;

    @Override
    protected void onResume() {
        super.onResume();
        // A showing dialog means a load is already running, so a repeated resume starts no second
        // initRemoteData; request 18 closes the dialog again.
        if (waitDialog.isShowing() == false) {
            waitDialog.show();
            this.initRemoteData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.lw_activity_main);
        
        // User types 0 and 1 hide the watermark and registration tips, and any other type shows
        // them; onClick uses the same check to allow navigation.
        if (MelridexContext.userType == 1 || MelridexContext.userType == 0) {
            findViewById(R.id.lw_watermark).setVisibility(View.GONE);
            findViewById(R.id.lw_register_user_tips).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lw_watermark).setVisibility(View.VISIBLE);
            findViewById(R.id.lw_register_user_tips).setVisibility(View.VISIBLE);
        }
        
        toolsContainer = (ViewGroup) findViewById(R.id.llToolsContainer);
        fromEntry = true;
        initTools();
    }
    @Deprecated
    private void initEntryList() {
    }

    /**
     * Only direct ViewGroup children of the container become clickable, and other views in it stay
     * inert; the app-data and register buttons are wired by id on their own.
     */
    private void initTools(){
        for (int i = 0; i < toolsContainer.getChildCount(); i++) {
            View view = toolsContainer.getChildAt(i);
            if (view instanceof ViewGroup) {
                view.setOnClickListener(this);
            }
        }
        findViewById(R.id.btnGotoAppdata).setOnClickListener(this);
        findViewById(R.id.lw_btn_oregister).setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void initMHandler() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // Only what 2 is handled, and it needs a Count in msg.obj; any other message is
                // ignored.
                switch (msg.what) {
                    case 2: {
                        Count count = (Count) msg.obj;

                        // Each counter shows its number with a unit string appended: videos,
                        // images, app data and files share one unit, while SMS and contacts share
                        // another.
                        TextView videos = (TextView) findViewById(R.id.backupVideoCount);
                        videos.setText(String.valueOf(count.videoes) +
                            getResources().getString(R.string.lw_unit_ge));

                        TextView images = (TextView) findViewById(R.id.backupImageCount);
                        images.setText(String.valueOf(count.images) +
                            getResources().getString(R.string.lw_unit_ge));

                        TextView smses = (TextView) findViewById(R.id.backupSmsCount);
                        smses.setText(String.valueOf(count.smses) +
                            getResources().getString(R.string.lw_unit_tiao));

                        TextView contacts = (TextView) findViewById(R.id.backupContactCount);
                        contacts.setText(String.valueOf(count.contacts) +
                            getResources().getString(R.string.lw_unit_tiao));

                        TextView appdata = (TextView) findViewById(R.id.appdataCount);
                        appdata.setText(String.valueOf(count.extend) +
                            getResources().getString(R.string.lw_unit_ge));

                        TextView files = (TextView) findViewById(R.id.filesCount);
                        files.setText(String.valueOf(count.files) +
                            getResources().getString(R.string.lw_unit_ge));
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
    	int nId = view.getId();
    	// The register button works for every user type and opens another package's activity by
    	// class name; if startActivity throws, the catch skips finish, so this screen stays open.
    	if(nId==R.id.lw_btn_oregister){
    		try{
	    		Intent it = new Intent();
	            it.setClassName("com.hoperun.intelligenceportal",
	            		"com.hoperun.intelligenceportal.activity.newregister.RegisterUserActivity");
	            startActivity(it);
	            this.finish();
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}else if(MelridexContext.userType == 0 || MelridexContext.userType == 1){
	        if(nId == R.id.btnGotoCloud){
	            Intent itCloud = new Intent(this, CloudTabActivity.class);
	            startActivity(itCloud);
	        }else if(nId == R.id.btnAddressSync){
	            Intent itContact = new Intent(this, ContactsActivity.class);
	            itContact.putExtra("fromEntry", true);
	            startActivity(itContact);
	        }else if(nId == R.id.btnPhotoSync){
	            TextView imageCountView = (TextView) findViewById(R.id.backupImageCount);
	            CharSequence count = imageCountView.getText();
	
	            Intent itPhoto = new Intent(this, PhotoBackupActivity.class);
	            itPhoto.putExtra("fromEntry", true);
	            // Removes every non-digit from the counter text, so a label of "12" plus its unit
	            // passes "12"; before any counts arrive, it passes whatever digits the layout text
	            // holds.
	            itPhoto.putExtra("imgcount", count.toString().replaceAll("\\D", ""));
	            startActivity(itPhoto);
	        }else if(nId == R.id.btnSmsSync){
	            Intent itSms = new Intent(this, SmsSyncActivity.class);
	            startActivity(itSms);
	        }else if(nId == R.id.btnVideoSync){
	            Intent itVideo = new Intent(this, VideoBackUpActivity.class);
	
	            TextView videoCountTextView = (TextView) findViewById(R.id.backupVideoCount);
	            CharSequence count = videoCountTextView.getText();
	            itVideo.putExtra("fromEntry", true);
	            // The video count goes through the same digit stripping as the image count above.
	            itVideo.putExtra("videocount", count.toString().replaceAll("\\D", ""));
	            startActivity(itVideo);
	        }else if(nId == R.id.btnMyShare){
	            Intent itShare = new Intent(this, MyShareActivity.class);
	            startActivity(itShare);
	        } else if (nId == R.id.lw_head_btn_right) {
	            Intent itShare = new Intent(this, CloudSettingActivity.class);
	            startActivity(itShare);
	            // This one target also sets a slide-in animation for the settings screen.
	            overridePendingTransition(R.anim.push_in_right, R.anim.push_out_left);
	        }else if (nId == R.id.btnGotoAppdata){
	            Intent itAppdata = new Intent(this, CloudAppdataActivity.class);
	            itAppdata.putExtra("fromEntry", true);
	            startActivity(itAppdata);
	        }
    	}
    }

    @Override
    public Handler getmHandler() {
        return mHandler;
    }

    @Override
    public MyApplication getmApplication() {
        return mApplication;
    }

    @Override
    public void onResponse(int requestId, Bundle requestParams, boolean isSuccess,
        String result, Object data,MelridexServerException e) {
        // Request 18 is the account/device load started from onResume, and request 56 is the
        // backup count request started by configEnd.
        switch (requestId) {
            case 18: {
                if (null != waitDialog && waitDialog.isShowing()) {
                    waitDialog.dismiss();
                }
                DeviceInfo account = MelridexContext.mDevice;
                this.configEnd(isSuccess,account,e);
                // The change happens after configEnd has used the flag, so for request 18
                // super.onResponse below always gets false.
                isSuccess = false;
                break;
            }
            case 56: {
                CountOperate countOperate =
                    AutobackupImageOperateFactory.getInstance().getBackupImageCountOperate();
                // Points the operation at this activity's handler so that its parsed result
                // reaches the case 2 branch.
                countOperate.setOperateObject(getmHandler());
                countOperate.onResponse(requestId, requestParams, isSuccess, result, data, e);
                break;
            }

            default:
                break;
        }

        // Every response, including ids outside the switch, still goes to the base class after the
        // handling here.
        super.onResponse(requestId, requestParams, isSuccess, result, data,e);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared factory so that operations bound to this activity are not kept after
        // it is destroyed.
        AutobackupImageOperateFactory.getInstance().destory();
    }

    @Override
    protected void configEnd(boolean isSuccess,DeviceInfo account,MelridexServerException e) {
        super.configEnd(isSuccess,account,e);
        // Runs only when the inherited flag equals 18 and the load succeeded. The factory is
        // cleared before setParams, so each successful load builds a new count operation for this
        // activity.
        if (isSuccess && flag == 18) {
            AutobackupImageOperateFactory.getInstance().destory();
            AutobackupImageOperateFactory.getInstance().setParams(EntryActivity.this);
            CountOperate countImageOperate = AutobackupImageOperateFactory.getInstance().getBackupImageCountOperate();
            // The count request is sent with an empty parameter array.
            String[] param = new String[0];
            countImageOperate.setParams(true,param);
            countImageOperate.setOperateObject(mHandler);
            countImageOperate.requestCount();
        }
    }
    @Override
    protected void showUserData(DeviceInfo account) {
        // A null account leaves the storage bar and labels as they were.
        if (null == account) {

        } else {
        	double percent;
        	int showWidth = 0;
            
            ImageView imageview = (ImageView) findViewById(R.id.spaceTotal);
            // The used bar is sized as a fraction of the full bar image's current width.
            int widht = imageview.getWidth();
            // A zero total avoids a division by zero and gives an empty bar.
            if (account.getSpaceSize() == 0) {
                showWidth = 0;
            } else {
                // For example, if the quotient is 0.25 and spaceTotal is 300 px wide, the used bar
                // is set to 75 px.
                percent = account.getCurrentSize() / account.getSpaceSize();
                showWidth = (int) ((double) widht * percent);
            }

            ImageView spaceUsed = (ImageView) findViewById(R.id.spaceUsed);
            android.view.ViewGroup.LayoutParams params = spaceUsed.getLayoutParams();
            params.width = showWidth;
            spaceUsed.setLayoutParams(params);

            // Both sizes are cast to long before being formatted for display by Utils.getSize.
            String usedStr = Utils.getSize((long) account.getCurrentSize());
            String totalStr = Utils.getSize((long) account.getSpaceSize());

            TextView usedTextView = (TextView) findViewById(R.id.usedStr);
            usedTextView.setText(usedStr);
            TextView totalTextView = (TextView) findViewById(R.id.totalStr);
            totalTextView.setText(totalStr);
        }
    }

    @Override
    public void end(){
        // Sets the inherited finished flag before the base end logic runs.
        finished = true;
        super.end();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Double-press exit applies only when login came from LOGIN_FROM_LOGIN and the back key is
        // pressed down; otherwise the default key handling runs.
        if((MelridexContext.mSystemInfo.getLoginFromType() == MelridexConst.LOGIN_FROM_LOGIN) && keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN){
            // A first press, or one more than 2000 ms after the last, shows the press-again toast
            // and records the time. A second press within 2000 ms calls Utils.exitApp and then
            // ends the process with System.exit(0).
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), "再按一次退出程序",
                        Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                Utils.exitApp(this);
                System.exit(0);
            }
            // Returning true consumes the back key, so the first press does not close the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
