/*
 * Carries out MainActivity's UI work for messages posted by the activity or by the fragments that
 * were given it. LOGINED puts the current fragment back in the content frame, falling back to
 * home. QUIT clears the stored login keys, opens the login screen for a result, empties the push
 * tags and re-initialises push when that completes. LOGIN does nothing.
 */
package cn.com.ralveren.child;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import cn.com.ralveren.child.module.HomeFragment;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import java.util.HashSet;
import java.util.Set;

public class MainActivityHandler extends Handler
{
	public final static int LOGIN=1;
	public final static int LOGINED=2;
	public final static int HOME=3;
	public final static int QUIT=4;
	
	private MainActivity mainActivity;
	
	public MainActivityHandler(MainActivity mainActivity)
	{
		this.mainActivity=mainActivity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch(msg.what) {
		case LOGIN:
			break;
		case LOGINED:
			HomeFragment fragment=(HomeFragment)mainActivity.fragmentArray.get(R.id.home);
			FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
			// Uses the current fragment when one exists, otherwise home, so the frame is never
			// left empty.
			fragmentManager.beginTransaction().replace(R.id.content_frame, mainActivity.currentFragment!=null?mainActivity.currentFragment:fragment).commit();
			break;
		case QUIT:
			SharedPreferences sp=Helper.getSharedPreferences(mainActivity);
			SharedPreferences.Editor editor=sp.edit();
			// Only these four keys are removed; the launch counter and seen-notice keys stay.
			editor.remove("type");
			editor.remove("schoolId");
			editor.remove("password");
			editor.remove("index");
			editor.commit();
			
			Intent intent=new Intent(mainActivity, LoginActivity.class);
			mainActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_LOGIN);
			
	        // Sets an empty tag set, so this device no longer gets tag-targeted pushes; push is
	        // re-initialised once the callback arrives.
	        JPushInterface.setTags(mainActivity, new HashSet<String>(), new TagAliasCallback() {
				@Override
				public void gotResult(int arg0, String arg1, Set<String> arg2)
				{
					JPushInterface.init(mainActivity);
				}
	        });
			
			Toast.makeText(mainActivity, "注销成功", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
