/*
 * Builds the app's main screen: a sliding side menu whose buttons switch the fragments shown in
 * the content frame. onCreate fills fragmentArray from the static school's two module lists, gives
 * every fragment the shared MainActivityHandler, registers the quit and login broadcast receivers,
 * and then either opens the guide screen on first launch or selects home and follows any push
 * extras. initSlidingMenu inflates the menu rows, and onClick routes each tap through a guest
 * check to selectItem. Logout work happens in MainActivityHandler. The login broadcast re-labels
 * the menu and refreshes the current fragment.
 */
package cn.com.ralveren.child;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.ralveren.child.module.HomeFragment;
import cn.com.ralveren.child.module.MoreFragment;
import cn.com.ralveren.child.module.broadcast.BroadcastDetailActivity;
import cn.com.ralveren.child.module.news.NewsDetailActivity;
import cn.com.ralveren.child.module.notice.NoticeDetailActivity;
import cn.com.ralveren.child.module.security.SecurityClassesFragment;
import cn.com.ralveren.child.module.security.SecurityFragment;
import cn.com.ralveren.child.module.security.SecurityRecordActivity;
import cn.com.ralveren.child.module.weibo.WeiboDetailActivity;
import cn.com.ralveren.child.school.School;
import cn.com.ralveren.child.school.SchoolModule;
import cn.jpush.android.api.JPushInterface;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener
{
	public static String[] FEEDBACKS=new String[] { "泄露隐私", "营销中奖", "虚假淫秽", "敏感骚扰" };
	
	public static String URL="http://203.0.113.1:6080/child";
	
	public final static int LOGIN=1;
	/**
	 * Static and read directly by onCreate and initSlidingMenu (module lists, logos, website), so
	 * it must be assigned before this activity is created.
	 */
	public static School school;

	/**
	 * Computed once when the class initialises, so changing URL later does not change these two
	 * values.
	 */
	public static String URL_REST=URL + "/rest";
	public static String URL_FILE=URL + "/files";
	
	public final static String ACTION_LOGINED="com.zxcx.child.action.LOGINED";
	public final static String ACTION_QUIT="com.zxcx.child.action.QUIT";
	
	public final static int REQUEST_CODE_LOGIN=1;
	
	RefreshableFragment securityFragment;
	RefreshableFragment securityClassesFragment;
	
	/**
	 * Keys a guest session may open, taken only from the first module list; home, more and the
	 * change buttons are not in it, so guests are refused those too.
	 */
	List<Integer> anonymousFragmentList;
	
	/**
	 * Keyed by R.id.home, R.id.more and each module's text resource id, which is also used as its
	 * menu button's view id. A module's value may be null, and selectItem then opens the school
	 * website instead of a fragment.
	 */
	SparseArray<RefreshableFragment> fragmentArray;
	/**
	 * The fragment now in the content frame; compared by identity so re-selecting it does not
	 * replace it again.
	 */
	RefreshableFragment currentFragment = null;
	ProgressDialog progressDialog;
	
	private UpdateManager updateManager;
	
	
    @SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        File rootFile = new File(Environment.getExternalStorageDirectory() + "/child/");
        if(!rootFile.exists()) {
        	rootFile.mkdirs();
        }
        
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);
        
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("刷新中...");
        
        securityFragment=new SecurityFragment();
        securityClassesFragment=new SecurityClassesFragment();
        
        anonymousFragmentList=new ArrayList<Integer>();
        
        fragmentArray=new SparseArray<RefreshableFragment>();
        fragmentArray.put(R.id.home, new HomeFragment());
        // The module lists are walked in order, so a later module with the same text id overwrites
        // an earlier entry.
        for(SchoolModule module:school.getModule0List()) {
        	anonymousFragmentList.add(module.getText());
        	fragmentArray.put(module.getText(), module.getFragment());
        }
        for(SchoolModule module:school.getModule1List()) {
        	fragmentArray.put(module.getText(), module.getFragment());
        }
        
        fragmentArray.put(R.id.more, new MoreFragment());
        
        handler=new MainActivityHandler(this);
        // Null values are skipped because module fragments may be absent; every fragment that
        // exists receives the same handler.
        for(int i=0;i<fragmentArray.size();i++) {
        	if(fragmentArray.valueAt(i)!=null) {
        		fragmentArray.valueAt(i).setHandler(handler);
        	}
        }
        
        // With a broadcast permission set, only senders holding Manifest.permission.JPUSH_MESSAGE
        // are delivered here.
        registerReceiver(loginedBroadcastReceiver, new IntentFilter(ACTION_LOGINED), Manifest.permission.JPUSH_MESSAGE, null);
        registerReceiver(quitBroadcastReceiver, new IntentFilter(ACTION_QUIT), Manifest.permission.JPUSH_MESSAGE, null);
        
        // Launch counter: the value read before the increment is 0 only on the very first start.
        SharedPreferences sp=Helper.getSharedPreferences(this);
    	int count=sp.getInt("count", 0);
    	SharedPreferences.Editor spEditor=sp.edit();
    	spEditor.putInt("count", count+1);
    	spEditor.commit();
        initSlidingMenu();
        
        // 首次启动时显示引导页
        if(count==0) {
        	Intent intent = new Intent(this, SwitchViewActivity.class);
			startActivity(intent);
        } else {
	        // Home is selected and push extras are handled only from the second launch on; on the
	        // first launch the guide activity is opened instead.
	        selectItem(R.id.home);
        
	        // Extras come from a push-opened launch: "module" picks the detail screen and "id" is
	        // the item.
	        if(getIntent()!=null && getIntent().getExtras()!=null) {
				final String module=getIntent().getExtras().getString("module");
	        	final String id=getIntent().getExtras().getString("id");
	        	if(module!=null) {
	        		if("news0".equals(module) || "news1".equals(module) || "news2".equals(module) || "news3".equals(module)) {
						Intent i=new Intent(this, NewsDetailActivity.class);
						// Long.parseLong throws if id is missing or not numeric, so every module
						// except "record" needs a numeric id.
						i.putExtra("id", Long.parseLong(id));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else if("broadcast".equals(module)) {
						Intent i=new Intent(this, BroadcastDetailActivity.class);
						i.putExtra("id", Long.parseLong(id));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else if("weibo".equals(module)) {
						Intent i=new Intent(this, WeiboDetailActivity.class);
						i.putExtra("id", Long.parseLong(id));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else if("notice".equals(module)) {
						Intent i=new Intent(this, NoticeDetailActivity.class);
						i.putExtra("id", Long.parseLong(id));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else if("record".equals(module)) {
						// The record screen takes no id.
						Intent i=new Intent(this, SecurityRecordActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					}
				}
        	}
        }
        
        // 系统提示对每个用户只显示一次
        new HttpAsyncTask(URL_REST + "/halt/get", new HttpAsyncTask.Callback() {
			@Override
			public void execute(HttpAsyncTask.Response response) {
		    	// A notice is shown only for HTTP 200, and only when this user has not seen this
		    	// notice id before.
		    	if(response.code==200) {
		    		JSONullableObject object=new JSONullableObject(response.content);
		    		String str=object.getString("description");
		    		int id=object.getInt("id");
		    	
		    		SharedPreferences spf = Helper.getSharedPreferences(MainActivity.this);
		    		SharedPreferences.Editor editor=spf.edit();
		    	
		    		// The key pairs notice id and user, e.g. id 7 for authed user 42 gives "7_42";
		    		// once stored, that notice stays hidden for that user only.
		    		if(!spf.contains(id + "_" + Session.getInstance().getAuthedId())) {
		    			editor.putInt(id + "_" + Session.getInstance().getAuthedId(), id);
		    			editor.commit();
		    			new AlertDialog.Builder(MainActivity.this).setTitle("系统提示").setMessage(str).setPositiveButton("确定", null).show();
		    		}
		    	}
			}
        }).execute();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        JPushInterface.onPause(this);
    }
 
    @Override
    protected void onResume()
    {
        super.onResume();
        JPushInterface.onResume(this);
    }
    
    @Override
    protected void onDestroy()
    {
    	// Must match the two registrations in onCreate; unregistering a receiver that was never
    	// registered throws.
    	unregisterReceiver(loginedBroadcastReceiver);
    	unregisterReceiver(quitBroadcastReceiver);
    	
    	super.onDestroy();
    }
    
    /**
     * Sent by the quit dialog's close option; it ends the session and closes this screen, and
     * RefreshableActivity instances also finish on the same action.
     */
    private BroadcastReceiver quitBroadcastReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Session.getInstance().destroy();
			finish();
		}
    };
    
	private BroadcastReceiver loginedBroadcastReceiver=new LoginedBroadcastReceiver();
	
	@SuppressLint("InflateParams")
	private void initSlidingMenu() {
		setContentView(R.layout.frame_content);
		
        menu=new SlidingMenu(this);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setFadeDegree(0.35f);
        //设置菜单宽度
        WindowManager manage = getWindowManager();
        Display display = manage.getDefaultDisplay();
        // The menu takes 70% of the display width, e.g. 1080 px wide gives 756 px.
        menu.setBehindWidth((int)(display.getWidth() * 0.7));
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.frame_menu);
        
        
       ImageView indexLogoImage=(ImageView)menu.findViewById(R.id.logo_menu);
        
        indexLogoImage.setImageResource(school.getIndexLogoId());
        if(school.isIndexLogoVisible()) {
        	indexLogoImage.setVisibility(View.VISIBLE);
        }else {
        	indexLogoImage.setVisibility(View.INVISIBLE);
        }
        
        LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
        
        layout0=(LinearLayout)menu.findViewById(R.id.layout0);
        
        // Modules are laid out three per row and i+1 and i+2 are read without checks, so each
        // list's size must be a multiple of three; six modules give two rows.
        for(int i=0;i<school.getModule0List().size();i+=3) {
        	SchoolModule module0=school.getModule0List().get(i+0);
        	SchoolModule module1=school.getModule0List().get(i+1);
        	SchoolModule module2=school.getModule0List().get(i+2);
        	
        	LinearLayout linearLayout=(LinearLayout)layoutInflater.inflate(R.layout.frame_menu_layout, null);
        	
        	ImageView button0=(ImageView)layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false);
        	// The text id becomes the view id, so onClick can look the module up in fragmentArray
        	// and anonymousFragmentList by v.getId().
        	button0.setId(module0.getText());
        	button0.setImageResource(module0.getIcon());
        	button0.setOnClickListener(this);
        	linearLayout.addView(button0);
        	
        	ImageView button1=(ImageView)layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false);
        	button1.setId(module1.getText());
        	button1.setImageResource(module1.getIcon());
        	button1.setOnClickListener(this);
        	linearLayout.addView(button1);
        	
        	ImageView button2=(ImageView)layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false);
        	button2.setId(module2.getText());
        	button2.setImageResource(module2.getIcon());
        	button2.setOnClickListener(this);
        	linearLayout.addView(button2);
        	
        	layout0.addView(linearLayout);
        }
        
        layout1=(LinearLayout)menu.findViewById(R.id.layout1);
        
        for(int i=0;i<school.getModule1List().size();i+=3) {
        	SchoolModule module0=school.getModule1List().get(i+0);
        	SchoolModule module1=school.getModule1List().get(i+1);
        	SchoolModule module2=school.getModule1List().get(i+2);
        	
        	LinearLayout linearLayout=(LinearLayout)layoutInflater.inflate(R.layout.frame_menu_layout, null);
        	
        	ImageView button0=(ImageView)layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false);
        	button0.setId(module0.getText());
        	button0.setImageResource(module0.getIcon());
        	button0.setOnClickListener(this);
        	linearLayout.addView(button0);
        	
        	ImageView button1=(ImageView)layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false);
        	button1.setId(module1.getText());
        	button1.setImageResource(module1.getIcon());
        	button1.setOnClickListener(this);
        	linearLayout.addView(button1);
        	
        	ImageView button2=(ImageView)layoutInflater.inflate(R.layout.frame_menu_button, linearLayout, false);
        	button2.setId(module2.getText());
        	button2.setImageResource(module2.getIcon());
        	button2.setOnClickListener(this);
        	linearLayout.addView(button2);
        	
        	layout1.addView(linearLayout);
        }
        
        nameButton=(Button)menu.findViewById(R.id.name);
        // Teachers see their class name and others the student name; LoginedBroadcastReceiver
        // updates this label after a switch or login.
        nameButton.setText(Session.getInstance().isTeacher()?Session.getInstance().getClassesName():Session.getInstance().getStudentName());
        homeButton=(Button)menu.findViewById(R.id.home);
        moreButton=(ImageView)menu.findViewById(R.id.more);
        Button changeButton=(Button)menu.findViewById(R.id.change_button);
        change=(RelativeLayout)menu.findViewById(R.id.change);
        
        homeButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        change.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        
        quitButton = (ImageView)menu.findViewById(R.id.quit);
        quitButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				quit();
			}
        	
        });
        
	}
	
	private Button nameButton;
	private LinearLayout layout0;
	private LinearLayout layout1;
	private RelativeLayout change;
	private ImageView quitButton;
	public SlidingMenu menu;
	private ImageView moreButton;
	private Button homeButton;
	
    Handler handler = null;
	/**
	 * Offers two exits: close the app entirely, or log out and return to login.
	 */
	void quit() {
		new AlertDialog.Builder(MainActivity.this).setTitle("退出").setPositiveButton("关闭微讯", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1)
			{
				// Broadcasting the quit action closes this activity through quitBroadcastReceiver
				// as well as every open RefreshableActivity.
				Intent intent=new Intent();
				intent.setAction(MainActivity.ACTION_QUIT);
				sendBroadcast(intent);
				
				finish();
			}
		}).setNegativeButton("退出登录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Helper.getSharedPreferences(MainActivity.this);
				
				// The logout request is fired with no callback, so its result is ignored and local
				// logout goes ahead.
				new HttpAsyncTask(HttpAsyncTask.DELETE, URL_REST + "/auth", null).execute();
				
				// MainActivityHandler.QUIT clears stored login data, opens the login screen and
				// resets push tags.
				Message message=Message.obtain();
				message.what=MainActivityHandler.QUIT;
				handler.sendMessage(message);
				}
			})
		.show();
	}
	
	/**
	 * Looks up the fragment for a key; get returns null both for a missing key and for a module
	 * stored with a null fragment, and both open the school website.
	 */
	public void selectItem(int i) {
		RefreshableFragment fragment=fragmentArray.get(i);
		if(fragment == null) {
			Intent intent = new Intent();        
	        intent.setAction("android.intent.action.VIEW");    
	        Uri content_url = Uri.parse(school.getWebsiteUrl());   
	        intent.setData(content_url);
	        // Caught so that a device with no app able to view the URL does not crash here.
	        try {
	        	startActivity(intent);
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
		}else {
			selectItem(fragment);
		}
	}
	
	public void selectItem(RefreshableFragment i) {
		// The transaction is committed only for a different fragment, but the menu is closed
		// either way.
		if(i!=currentFragment) {
			currentFragment=i;
			Fragment fragment=currentFragment;
		
			getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		}
		
		if(menu!=null) {
			menu.showContent();
		}
	}
	
	long backTime = 0;
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean pressBack = false;
		// Back toggles the menu and is consumed, so the default back handling in super never runs
		// and back does not close this screen.
		if((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_BACK)) {
			if(menu.isMenuShowing()) {
				menu.showContent();
			}else {
				menu.showMenu();
			}	
			pressBack = true;
		}else if((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_MENU)) {
			if(menu.isMenuShowing()) {
				menu.showContent();
			}else {
				menu.showMenu();
			}	
		}
		
		if(pressBack) {
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		// Guests pass only for first-list modules; every other tap shows a toast and goes no
		// further.
		if(Session.getInstance().isAnonymous()) {
			if(anonymousFragmentList.contains(v.getId())) {
				selectItem(v.getId());
			}else {
				Toast.makeText(this, "游客身份无权访问该功能", Toast.LENGTH_SHORT).show();
			}
		}else if(v.getId() == R.string.security) {
			if(Session.getInstance().isParents()) {
				selectItem(securityFragment);
			}else {
				selectItem(securityClassesFragment);
			}
		}else if(v.getId() == R.id.change || v.getId() == R.id.change_button) {
			SharedPreferences sp=Helper.getSharedPreferences(MainActivity.this);
			Session session=Session.getInstance();
			List<JSONullableObject> list;
			if(session.isTeacher()) {
				list=session.getClassesList();
			}else {
				list=session.getStudentList();
			}
			String[] ss=new String[list.size()];
			int i=0;
			for (JSONullableObject object : list) {
				ss[i++]=object.getString("name");
			}
			int index=sp.getInt("index", 0);
			new AlertDialog.Builder(MainActivity.this).setTitle("请选择").setSingleChoiceItems(ss, index, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After the identity is switched, the login broadcast updates the menu label
					// and refreshes the current fragment.
					Helper.changeIdentify(MainActivity.this, which);
					
					Intent intent=new Intent();
					intent.setAction(MainActivity.ACTION_LOGINED);
					sendBroadcast(intent);
					
					dialog.dismiss();
				}
			}).setNegativeButton("取消", null).show();
		}else if(fragmentArray.indexOfKey(v.getId())>=0) {
			selectItem(v.getId());
		}
	}
	
	/**
	 * Runs on ACTION_LOGINED: relabels the name button (guest label when anonymous), opens the
	 * menu and reloads the fragment on show.
	 */
	class LoginedBroadcastReceiver extends BroadcastReceiver{
		public void onReceive(Context content, Intent intent) {
			if(Session.getInstance().isAnonymous()) {
				nameButton.setText("游客");
			}else {
				nameButton.setText(Session.getInstance().isTeacher()?Session.getInstance().getClassesName():Session.getInstance().getStudentName());
			}
			
			if(menu!=null) menu.showMenu();
			if(currentFragment!=null) {
				currentFragment.refresh();
			}
		}
	}
}
