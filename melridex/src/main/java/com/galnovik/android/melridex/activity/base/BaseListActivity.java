/*
 * Base for list screens that tracks trips to the background and may reopen an external grid input
 * screen on return. onStop sets the shared IntelligencePortal back flag when this package has no
 * foreground process; the next onResume in smart mode reads the flag, launches the grid screen if
 * the isGrid preference is "1", and clears it. Each instance is registered with IpApplication for
 * its lifetime.
 */
package com.galnovik.android.melridex.activity.base;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.common.app.IpApplication;
import com.common.app.spport.intelligenceportal.IntelligencePortal;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.SharedPreferUtil;

import java.util.List;

/**
 * ListActivity基础类
 *
 */
public class BaseListActivity extends ListActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume so whichever list screen is shown first after a return handles
		// the flag.
		gridInputActivity();
	}
	
	/**
	 * 从后台返回时，按需打开网格输入界面
	 */
	private void gridInputActivity(){
			   // Outside smart mode the flag is left untouched.
			   if(MelridexContext.mServerInfo.getIsSmart() == 1 ){
			        if( IntelligencePortal.getInstance().isBack() ){
					    String isGrid=(String)SharedPreferUtil.getParam(getApplicationContext(), "String", "isGrid");
					    MLog.i("Now, in the grid input method!>"+isGrid);
						// Any value other than the string "1" skips the launch.
						if( isGrid.equals("1") ){
							   MLog.i("Now, in the grid input method!");
						       Intent intent = new Intent();
						       intent.setClassName("com.hoperun.intelligenceportal", "com.hoperun.intelligenceportal.utils.gird.GridInputActivity");
						       intent.putExtra("isBack","1");
						       startActivity(intent);
						}
			        }
			        // Cleared even without a launch, so a later resume does not open the screen
			        // again.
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
    
    	List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    	// No process list means the app is treated as in the background.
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
        // Switching to another activity of this app keeps the process foreground, so the flag is
        // only set when the whole app is hidden.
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
    	// Mirrors the registration done in onCreate.
    	IpApplication.getInstance().removeActivity(this);
    	super.onDestroy();
    }
}
