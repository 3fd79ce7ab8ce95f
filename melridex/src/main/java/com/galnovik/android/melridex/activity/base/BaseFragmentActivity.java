/*
 * Fragment-based counterpart of the plain base activity: it marks the shared IntelligencePortal
 * back flag in onStop when the app process is no longer foreground and, in smart mode, consumes
 * that flag on the next onResume to possibly open an external grid input screen. A special switch
 * set through setSpecial suppresses the marking for a single stop, and onResume resets it after
 * the grid check. Instances are registered with IpApplication from onCreate to onDestroy.
 */
package com.galnovik.android.melridex.activity.base;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.common.app.IpApplication;
import com.common.app.spport.intelligenceportal.IntelligencePortal;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.util.SharedPreferUtil;

import java.util.List;

public class BaseFragmentActivity extends FragmentActivity{
	/**
	 * Holds only until the next onResume, which sets it back to false.
	 */
	private boolean special =false;//为true时onStop不标记为从后台返回
	
	public void setSpecial(boolean special) {
		this.special = special;
	}

	@Override
	protected void onResume() {
		super.onResume();
		gridInputActivity();
		// Reset after the grid check, so a caller must call setSpecial(true) again before each
		// stop it wants ignored.
		setSpecial(false);
	}
	
	/**
	 * 从后台返回时，按需打开网格输入界面
	 */
	private void gridInputActivity(){
		   if(MelridexContext.mServerInfo.getIsSmart() == 1 ){
		        if( IntelligencePortal.getInstance().isBack() ){
				    String isGrid=(String)SharedPreferUtil.getParam(getApplicationContext(), "String", "isGrid");
					// Only the exact string "1" opens the grid screen; otherwise the flag is just
					// cleared below.
					if( isGrid.equals("1") ){
					       Intent intent = new Intent();
					       intent.setClassName("com.hoperun.intelligenceportal", "com.hoperun.intelligenceportal.utils.gird.GridInputActivity");
					       intent.putExtra("isBack","1");
					       startActivity(intent);
					}
		        }
		        // Cleared in smart mode whether or not the screen opened, so one return triggers
		        // at most one launch.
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
    	// A null process list is treated as background.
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
        if (!isAppOnForeground()) {// 保存到全局变量中
        	// With special true, leaving the app keeps the flag as it was, so the next resume
        	// opens the grid screen only if it was already set.
        	if(!special)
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
    	IpApplication.getInstance().removeActivity(this);
    	super.onDestroy();
    }
}
