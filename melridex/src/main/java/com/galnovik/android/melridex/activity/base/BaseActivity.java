/*
 * Base for plain activities that notice when the app leaves the foreground and, on return, may
 * open an external grid input screen. onStop sets the shared IntelligencePortal back flag when no
 * foreground process of this package is found. The next onResume in smart mode reads that flag,
 * may launch the grid screen, and then clears it. Each instance is also registered with
 * IpApplication from onCreate until onDestroy.
 */
package com.galnovik.android.melridex.activity.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.common.app.IpApplication;
import com.common.app.spport.intelligenceportal.IntelligencePortal;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.SharedPreferUtil;

import java.util.List;

public class BaseActivity extends Activity{

	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the grid check happens whichever activity the user comes back
		// to.
		gridInputActivity();
	}
	
	/**
	 * 从后台返回时，按需打开网格输入界面
	 */
	private void gridInputActivity(){
			   // Only smart mode (isSmart == 1) uses the back flag; in other modes it is neither
			   // read nor cleared here.
			   if(MelridexContext.mServerInfo.getIsSmart() == 1 ){
			        if( IntelligencePortal.getInstance().isBack() ){
					    String isGrid=(String)SharedPreferUtil.getParam(getApplicationContext(), "String", "isGrid");
					    MLog.i("Now, in the grid input method!>"+isGrid);
						// The stored preference must be exactly the string "1"; any other value
						// skips the launch but still clears the flag below.
						if( isGrid.equals("1") ){
							   MLog.i("Now, in the grid input method!");
						       Intent intent = new Intent();
						       intent.setClassName("com.hoperun.intelligenceportal", "com.hoperun.intelligenceportal.utils.gird.GridInputActivity");
						       intent.putExtra("isBack","1");
						       startActivity(intent);
						}
			        }
			        // Cleared whether or not the grid screen opened, so one return from the
			        // background leads to at most one launch.
			        IntelligencePortal.getInstance().setIsBack(false);
			   }
	}
	/**
	 * 判断应用是否在前台
	 * @return 应用进程在前台时为true
	 */
	public boolean isAppOnForeground() {
    	// Returns a list of application processes that are running on the device
    	
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
    
    	// A null process list counts as background, which makes onStop set the back flag.
    	List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    	if (appProcesses == null)
    		return false;
    
        for (RunningAppProcessInfo appProcess : appProcesses) {
    	    // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
    			return true;
            }
        }
    	return false;
    }
	
	@Override
	protected void onStop() {
		super.onStop();
        // While another activity of this app is in front the process is still foreground, so the
        // flag is only set when the app as a whole is hidden.
        if (!isAppOnForeground()) {
    		MLog.i("Now,stop the activity!");
	    	IntelligencePortal.getInstance().setIsBack(true);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IpApplication.getInstance().addActivity(this);
    }
    
    /**
     * activity销毁时调用
     */
    @Override
    protected void onDestroy() {
    	// Undoes the addActivity call made in onCreate.
    	IpApplication.getInstance().removeActivity(this);
    	super.onDestroy();
    }
}
