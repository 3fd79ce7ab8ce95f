/*
 * Keeps a process-wide registry of open activities, plus cached app and device details. onCreate
 * stores the application context and this object in static fields, so getContext and getInstance
 * can reach them from anywhere. Screens join the registry with addActivity and leave with
 * removeActivity. Both also mirror the change into IntelligencePortal when the server info reports
 * smart mode (getIsSmart() == 1). The finish methods walk the same list to close one, several or
 * every activity, and exit also ends the process. The version and id getters fill their field on
 * the first read that finds it empty, then return the cached value.
 */
package com.common.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.provider.Settings;
import android.util.Log;

import com.common.app.spport.intelligenceportal.IntelligencePortal;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IpApplication extends Application {

    /**
     * Null until onCreate runs, and getContext returns whatever is stored here.
     */
    private static Context mContext;
    private static IpApplication instance;
    private String mData;

    /**
     * Tracked activities in the order they were added. Duplicates are possible because addActivity
     * does not check contains.
     */
    private List<Activity> activityList = new ArrayList<Activity>();
    
	@Override
    public void onCreate() {
		// Both static fields are set here, so code that calls getContext or getInstance after
		// onCreate sees this object.
		mContext = this.getApplicationContext();
    	instance=this;
		super.onCreate();
    }

	public static Context getContext() {
        return mContext;
    }
	
	public static IpApplication getInstance() {
	    // Returns the object stored by onCreate. Only if onCreate has not run yet is a new
	    // IpApplication built here and cached.
	    if(instance==null){
	    	instance=new IpApplication();
	    }
        return instance;
    }
	
	public void addActivity(Activity ac) {
	    // In smart mode IntelligencePortal's own list is kept in step with this one; the local
	    // list is updated in either mode.
	    if(MelridexContext.mServerInfo.getIsSmart()==1){
	        IntelligencePortal.getInstance().addActivity(ac);
	    }
		activityList.add(ac);
	}

	public void killOtherActivities(Activity ac){
		Iterator<Activity> iterator = activityList.iterator();
		while (iterator.hasNext()) {
			Activity activity = iterator.next();
			// Only ac is skipped; every other entry is finished and removed. Iterator.remove keeps
			// the loop valid while the list shrinks.
			if(activity == ac) continue;
			activity.finish();
			iterator.remove();
		}
	}
	
	public void removeActivity(Activity ac) {
	    if(MelridexContext.mServerInfo.getIsSmart()==1){
	        IntelligencePortal.getInstance().removeActivity(ac);
	    }
		// contains followed by remove drops only the first occurrence, so an activity added twice
		// is still listed once.
		if ( activityList != null && ac != null ) {
			if ( activityList.contains( ac ) ) {
				activityList.remove( ac );
			}
		}
	}
	
	public void finishAllActivitiesByName(String name) {
		if ( activityList != null ) {
			int size = activityList.size();
			ArrayList<Activity> tempList = new ArrayList<Activity>();
			// Matching uses getLocalClassName and ignores case, so the name "ui.MainActivity" also
			// matches the local name "ui.mainactivity".
			for ( int i = 0; i < size; i++ ) {
				Activity aty = activityList.get( i );				
				String localName = aty.getLocalClassName();
				if ( localName.equalsIgnoreCase(name) ) {
					if ( !aty.isFinishing() ) {
						aty.finish();
					}	
					tempList.add( aty );
				}
			}
			// Removal waits until the index loop ends so the size stays fixed while i runs.
			// Activities that were already finishing are still dropped from the list.
			activityList.removeAll( tempList );
		}
	}
	
	/** 查找ActivityList中的指定的Activity */
	public Activity findActivity(String activityName) {
		Activity activity = null;
		// Returns null for an empty list, for a null name, or for a name that trims to empty.
		if ( activityList == null || activityList.size() <= 0 || 
				activityName == null || "".equals( StringUtils.trim( activityName ))) 
		{
			return null;
		}
		for ( Activity act : activityList ) {
			// Unlike finishAllActivitiesByName, this compares the fully qualified class name and
			// is case-sensitive; the first match wins.
			if ( activityName.equals( act.getClass().getName() )) {
				activity = act;
				break;
			}
		}
		
		return activity;
	}
	
    public void exit() {
        Log.d("ExitApplication", "exit()");
        // Activities already finishing are skipped. The list is cleared before System.exit(0) ends
        // the process, so nothing after this call runs.
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
        System.exit(0);
    }
    
    public void removeALLActivity(){
		MLog.i("Call the removeALLActivity method!");
		 // Same finishing pass as exit, but the process keeps running with an empty registry.
		 for (Activity activity : activityList) {
	            if (!activity.isFinishing()) {
	                activity.finish();
	            }
	     }
	     activityList.clear();
	}

    
    /** 应用版本 */
    private String appVersion = "";
    /** 初始化应用版本 */
    public String getAppVersion() {
        // An empty or null cache triggers a lookup. After a NameNotFoundException the cache stays
        // empty, so the next call tries again.
        if (appVersion == null || "".equals(appVersion)) {
            try {
                PackageManager packageManager = getPackageManager();
                String pkName = getPackageName();
                PackageInfo packageInfo = packageManager.getPackageInfo(pkName, 0);
                appVersion = packageInfo.versionName;
            } catch (NameNotFoundException e) {
                Log.e("hoperun", e.getMessage() == null ? "none error message" : e.getMessage());
                appVersion = "";
            }
        }
        return appVersion;
    }

    /** 系统版本 */
    private String osVersion = "";
    /** 初始系统版本 */
    public String getOsVersion() {
        if (osVersion == null || "".equals(osVersion)) {
            // Read from Build.VERSION.RELEASE once, then returned from the field on later calls.
            osVersion = android.os.Build.VERSION.RELEASE;
        }
        return osVersion;
    }

    /** 设备的android_id */
    private String deviceId = "";
    public String getDeviceId_2() {
        if (deviceId == null || "".equals(deviceId)) {
            // ANDROID_ID is read once and reused; if it comes back null or empty, the next call
            // reads it again.
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }
    
    /**
     * These defaults are kept only in memory, and the setters change them for this object alone.
     */
    private String userId="0001";
    public String getUserId_2(){
        return userId;
    }
    public void setUserId(String userId){
        this.userId=userId;
    }
    private String userType="2"; 
    public String getUserType(){
        return userType;
    }
    public void setUserType(String userType){
        this.userType=userType;
    }
}
