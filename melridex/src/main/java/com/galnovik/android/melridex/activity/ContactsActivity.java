/*
 * Shows local and cloud contact counts and starts a contact sync through the object returned by
 * ContactsOperateFactory.getContactsOperate(). Counts arrive through the updateLocation and
 * updateRemote callbacks, while stage changes, progress percent and tip text are handled as
 * mHandler messages. A ContentObserver, registered only between onResume and onPause, counts local
 * contact changes into localMod, which refresh resets and syncContacts passes on with the counts.
 * ContactStatus holds the syncing flag and last percent outside the activity so a new instance can
 * resume the display.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseAuthenticateActivity;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.interf.ItemOperateCallback;
import com.galnovik.android.melridex.operate.contact.ContactStatus;
import com.galnovik.android.melridex.operate.factory.ContactsOperateFactory;
import com.galnovik.android.melridex.util.BackupUtils;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.CircleProgressBar;
import com.melridex.client.exception.MelridexServerException;

import java.util.Timer;
import java.util.TimerTask;

public class ContactsActivity extends BaseAuthenticateActivity implements View.OnClickListener, ItemOperateCallback {

    /*
     * Handler中的message.what标识，区分消息
     */
    private final static int MESSAGE_CONTACT_STATUS = 1;

    /**
     * Carries a percent as a string in obj; the handler parses it to a float and also stores it in
     * ContactStatus.
     */
    private final static int MESSAGE_CONTACT_PERCENT = 2;

    /**
     * Posted by the Timer in loadDefaultTip, so the tip update runs through mHandler instead of on
     * the timer thread.
     */
    private final static int MESSAGE_CONTACT_PROMPT_TIMER = 3;

    /*
     * Handler中的反馈数据，区分消息
     */
    private static final String MESSAGE_CONTACT_LOCAL = "LOCAL";// 本地同步

    private static final String MESSAGE_CONTACT_PULL = "PULLCLOUD";// 拉取云端

    private static final String MESSAGE_CONTACT_SYNC = "SYNCCLOUD";// 同步到云端

    /**
     * Guards onClick so a second tap while a sync runs starts nothing; changeSycnStatus lets the
     * callback side set or clear it.
     */
    private boolean isSyncIng = false;

    private CircleProgressBar progressBar;

    private Animation loadAnimation;

    private int localCount;

    /**
     * Number of contact-change notifications since the last refresh; passed to startSyncContacts
     * with the counts.
     */
    private int localMod;

    private ProgressBar localProgressBar;

    private int remoteCount;

    /**
     * Changed-contact count from the latest updateRemote call, also passed to startSyncContacts.
     */
    private int remoteMod;

    private ProgressBar remoteProgressBar;

    private int localPhotoCount;

    private int remotePhotoCount;
	
	/**
	 * The three non-NONE values match the status strings LOCAL, PULLCLOUD and SYNCCLOUD that the
	 * handler turns into a setStatusChange call.
	 */
	public static enum ViewStatus{ 
        NONE,
        LOCAL,
        PULLCLOUD,
        SYNCCLOUD
        }  
    
    private boolean isChange;

    private TextView localNumTV;

    private TextView remoteNumTV;

    private TextView syncTimeTV;

    /**
     * Registered on ContactsContract.Contacts.CONTENT_URI with descendants in onResume and
     * unregistered in onPause, so changes made while the screen is paused are not counted.
     */
    private MyContentObserver contentObserver = new MyContentObserver();
    
    @Override
    protected void onResume() {
    	super.onResume();
    	getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,  
                contentObserver);  
    	// Every resume rebuilds both counts; on first start with a linked session, contactInit in
    	// onCreate has already called refresh once.
    	refresh() ;
    };  
    
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	getApplicationContext().getContentResolver().unregisterContentObserver(contentObserver);
    }
    
    

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lw_activity_contact_backup);

        progressBar = (CircleProgressBar)findViewById(R.id.lw_contact_upload_progress);
        loadAnimation = AnimationUtils.loadAnimation(this, R.anim.load);
        loadAnimation.setInterpolator(new LinearInterpolator());

        remoteNumTV = (TextView)findViewById(R.id.remote_contacts_count);
        localNumTV = (TextView)findViewById(R.id.local_contacts_count);
        syncTimeTV = (TextView)findViewById(R.id.sync_contacts_time);
        localProgressBar = (ProgressBar)findViewById(R.id.progress_local_contacts);
        remoteProgressBar = (ProgressBar)findViewById(R.id.progress_remote_contacts);

    	// Without an API object and a linked session nothing is set up here: no click listener and
    	// no counts; contactInit then runs from onResponse when flag 18 succeeds.
    	if (MelridexContext.mApi != null && MelridexContext.mApi.getSession().isLinked()) {
            contactInit();
    	}
    }

    private void contactInit() {
        // When ContactStatus still reports a running sync, such as on returning from the
        // background, the view resumes with the local-sync tip and the last stored percent instead
        // of the default tip.
        if (ContactStatus.getInstance().isSyncContactIng()) {// 云端联系人恢复中,从后台返回前台
            isSyncIng = true;
            setTip(getResources().getString(R.string.lw_contacts_status_local_tip));// 设为本地同步
            String syncString = ContactStatus.getInstance().getSyncPercent();
            progressBar.setProgress(Float.valueOf(syncString));
        } else {
            loadDefaultTip(false);
        }
        // 处理本地和云端联系人回调
        ContactsOperateFactory.getInstance().setParams(this, this);
        // The activity is handed to the factory as both params and context so the operate object
        // can reach it; refresh repeats setParams before requesting counts.
        ContactsOperateFactory.getInstance().setContext(this, this);
    	findViewById(R.id.contact_sync).setOnClickListener(this);
    	refresh();
    }

    private void syncContacts() {
            setTip(getResources().getString(R.string.lw_contacts_status_local_tip));
            // Records the contact-backup time at the moment the sync is requested.
            BackupUtils.setBackupRecentTime(this, MelridexConst.BACKUP_CONTACT_RECENT_TIME);
            // The count and change values come from the latest updateLocation, updateRemote and
            // observer state.
            ContactsOperateFactory.getInstance().getContactsOperate()
                    .startSyncContacts(localCount, localMod, localPhotoCount, remoteCount, remoteMod, remotePhotoCount);
    }

    @SuppressLint("HandlerLeak")
	@Override
    public void initMHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {

                switch (message.what) {
                    case MESSAGE_CONTACT_STATUS:
                        // A null obj gives a null status, which matches none of the keywords and
                        // falls through to setTip(null).
                        String status = message.obj==null?null:String.valueOf(message.obj);
                        if(MESSAGE_CONTACT_LOCAL.equals(status)){//本地同步
                            setStatusChange(ViewStatus.LOCAL);
                        }else if(MESSAGE_CONTACT_PULL.equals(status)){//拉取云端
                            setStatusChange(ViewStatus.PULLCLOUD);
                            // Entering the pull stage also starts the ring animation; other stages
                            // leave it to explicit DOROUND and STOPROUND messages.
                            progressBar.doRound();
                        }else if(MESSAGE_CONTACT_SYNC.equals(status)){//同步云端
                            setStatusChange(ViewStatus.SYNCCLOUD);
                        }else if("DOROUND".equals(status)){
                        	progressBar.doRound();
                        }else if("STOPROUND".equals(status)){
                        	progressBar.stopRound();
                        }else{
                            setTip(status);
                        }

                        break;

                    case MESSAGE_CONTACT_PERCENT:
                        String percentString = message.obj.toString();
                        Float progressval = Float.valueOf(percentString);
                        // Saving the string lets contactInit restore the same percent in a new
                        // instance during a sync; e.g. obj "42.5" shows 42.5 on the ring now and
                        // after a restart.
                        ContactStatus.getInstance().setSyncPercent(percentString);
                        progressBar.setProgress(progressval);
                        break;
                    case MESSAGE_CONTACT_PROMPT_TIMER:
                        loadTip();
                        break;
                }
            }
        };
    }

    @Override
    public void onResponse(int id, Bundle params, boolean isSuccess, String statusCode, Object content,
            MelridexServerException sse) {
        // The operate object sees every response first, then the base class, then the flag check
        // below.
        ContactsOperateFactory.getInstance().getContactsOperate()
                .onResponse(id, params, isSuccess, statusCode, content, sse);
        super.onResponse(id, params, isSuccess, statusCode, content, sse);
        if (isSuccess) {
            // Only flag 18 triggers setup, and it is changed to 22 first so a later successful
            // response does not run contactInit again.
            switch (this.flag) {
                case 18:
                    this.flag = 22;
                    contactInit();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Without network the tap only shows a message, leaving isSyncIng and ContactStatus
        // unchanged.
        if (!MelridexContext.mSystemInfo.hasNet()) {
            Utils.MessageBox(ContactsActivity.this, getResources().getString(R.string.frequent));
            return;
        }
        int id = v.getId();
        if (id == R.id.contact_sync && !isSyncIng) {
            // The shared flag is set before the sync starts so a new instance of this screen sees
            // it in contactInit.
            ContactStatus.getInstance().setSyncContactIng(true);
            syncContacts();
            isSyncIng = true;
        }
    }

    @Override
    public void changeSycnStatus(boolean isStart) {
        isSyncIng = isStart;
    }

    @Override
    public void finish() {
        // When fromEntry is false, finishing also starts EntryActivity with userid and userType.
        if (!this.fromEntry) {
            Intent it = new Intent(this, EntryActivity.class);
            it.putExtra("userid", userid);
            it.putExtra("userType", MelridexContext.userType);
            startActivity(it);
        }
        super.finish();
    }



    public void setStatusChange(ViewStatus status){
        ImageView imgstatus = (ImageView)this.findViewById(R.id.lw_contact_img_status);
        TextView statuslocal = (TextView)this.findViewById(R.id.lw_contact_status_local);
        TextView statuspullcould = (TextView)this.findViewById(R.id.lw_contact_status_pullcloud);
        TextView statussynccould = (TextView)this.findViewById(R.id.lw_contact_status_synccloud); 
        // Stages colour up cumulatively: LOCAL turns the first label green, PULLCLOUD adds blue to
        // the second, SYNCCLOUD adds light red to the third, and the ring's line colour follows
        // the newest stage; NONE greys all labels but leaves the ring as it was.
        switch(status){
            case NONE:
                imgstatus.setImageResource(R.drawable.lw_contacts_status_none);
                statuslocal.setTextColor(getResources().getColor(R.color.lw_contacts_status_none_color)); 
                statuspullcould.setTextColor(getResources().getColor(R.color.lw_contacts_status_none_color)); 
                statussynccould.setTextColor(getResources().getColor(R.color.lw_contacts_status_none_color)); 
                break;
            case LOCAL:
                imgstatus.setImageResource(R.drawable.lw_contacts_status_local);
                statuslocal.setTextColor(getResources().getColor(R.color.lw_contacts_status_green_color));  
                statuspullcould.setTextColor(getResources().getColor(R.color.lw_contacts_status_none_color)); 
                statussynccould.setTextColor(getResources().getColor(R.color.lw_contacts_status_none_color)); 
                progressBar.setLineColor(getResources().getColor(R.color.lw_contacts_status_green_color));
                
                break;
            case PULLCLOUD:
                imgstatus.setImageResource(R.drawable.lw_contacts_status_pullcloud);
                statuslocal.setTextColor(getResources().getColor(R.color.lw_contacts_status_green_color)); 
                statuspullcould.setTextColor(getResources().getColor(R.color.lw_contacts_status_blue_color));
                statussynccould.setTextColor(getResources().getColor(R.color.lw_contacts_status_none_color)); 
                progressBar.setLineColor(getResources().getColor(R.color.lw_contacts_status_blue_color));
                progressBar.setAnimationbg(getResources().getDrawable(R.drawable.lw_contact_blue_round));
                
                break;
            case SYNCCLOUD:
                imgstatus.setImageResource(R.drawable.lw_contacts_status_synccloud);
                statuslocal.setTextColor(getResources().getColor(R.color.lw_contacts_status_green_color)); 
                statuspullcould.setTextColor(getResources().getColor(R.color.lw_contacts_status_blue_color)); 
                statussynccould.setTextColor(getResources().getColor(R.color.lw_contacts_status_light_red_color));
                progressBar.setLineColor(getResources().getColor(R.color.lw_contacts_status_light_red_color));
                progressBar.setAnimationbg(getResources().getDrawable(R.drawable.lw_contact_lightred_round));
                
                break;	
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sets finished to the opposite of fromEntry, then forces fromEntry true so the
        // finish() call below does not start EntryActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fromEntry) {
                finished = false;
            } else {
                finished = true;
            }
            fromEntry = true;
            finish();
        }
        return true;
    }

    @Override
    public void end() {
        super.end();
    }

    private void openContactDetails(long contactId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                contactId));
        startActivity(intent);
    }
    
    /**
    * 加载默认提示文案
    */ 
    @Override
    public void loadDefaultTip(boolean isSyncContactsEnd) {
        final TextView tv = (TextView)findViewById(R.id.loading_tip);
        // Without a finished sync the tip message fires after 1 ms; after a sync the end text goes
        // into the ring's inner view and the message waits 2000 ms.
        long tipTimer = 1;
        if (isSyncContactsEnd) {
            tv.setText("");
            progressBar.getInnerView().setVisibility(View.VISIBLE);
            progressBar.setInnerViewText(getResources().getString(R.string.lw_contacts_sync_end));
            tipTimer = 2000;
        }
        // The TimerTask runs on the Timer's own thread, so it only posts a message and leaves view
        // work to mHandler.
        Timer mTimer = new Timer();
        TimerTask mTask = new TimerTask() {

            @Override
            public void run() {
                Message message = new Message();
                message.what = MESSAGE_CONTACT_PROMPT_TIMER;
                mHandler.sendMessage(message);
            }
        };
        mTimer.schedule(mTask, tipTimer);

    }

    public void loadTip() {
    }

    
    private void setTip(String msg) {
        final TextView tv = (TextView)findViewById(R.id.loading_tip);
        // The tip takes the ring's current line colour, matching whatever the latest
        // setStatusChange set.
        tv.setTextColor(progressBar.getLineColor());
        tv.setText(msg);
    }

    private class MyContentObserver extends ContentObserver {
        public MyContentObserver() {
            // With a null Handler, onChange is called on the thread that delivers the notification
            // rather than posted to the main thread.
            super(null);  
        }  
  
        @Override  
        public void onChange(boolean selfChange) {  
            super.onChange(selfChange);
            MLog.d(ContactsActivity.class.getSimpleName(), "contacts changes ");
            isChange = true;
            localMod++;
        }  
	} 

    @Override
    public void refresh() {
        localMod = 0;
        isChange = false;
        // With no network nothing is requested and the previous counts stay on screen.
        if (!Utils.hasNoNet(this)) {// 有网络
            TextView local = (TextView)this.findViewById(R.id.local_contacts_count); // 本地
            TextView remote = (TextView)this.findViewById(R.id.remote_contacts_count);// 远端
            // Blank placeholders and visible spinners stand in until updateLocation and
            // updateRemote each hide their spinner.
            local.setText("     ");
            remote.setText("     ");
            localProgressBar.setVisibility(View.VISIBLE);
            remoteProgressBar.setVisibility(View.VISIBLE);
            // 处理本地和云端联系人回调
            ContactsOperateFactory.getInstance().setParams(this, this);
            ContactsOperateFactory.getInstance().getContactsOperate().getLocalContacts();
            ContactsOperateFactory.getInstance().getContactsOperate().getRemoteContacts();
        }
    }

    @Override
    public void updateLocation(Integer[] counts) {
        // 总个数
        localCount = counts[0];
        localProgressBar.setVisibility(View.GONE);
        localNumTV.setText(String.valueOf(localCount));
        // 同步时间
        String syncTimeStr = getString(R.string.sync_contacts_no);
        // The stored time is in seconds while toChatDate takes milliseconds, e.g. 1000 s becomes
        // 1000000 ms; a value of 0 keeps the no-sync text.
        if (MelridexContext.mSystemInfo.getSyncContactsTime() > 0L)
            syncTimeStr = Utils.toChatDate(MelridexContext.mSystemInfo.getSyncContactsTime() * 1000L);
        syncTimeTV.setText(syncTimeStr);

    }

    @Override
    public void updateRemote(int total, int changeSum) {
        // A negative total keeps the previous remoteCount and text, though the spinner still hides
        // and remoteMod is still updated.
        if (total >= 0) {
            remoteCount = total;
            remoteNumTV.setText(String.valueOf(total));
        }
        // 记录云端修改联系人，同步时使用
        remoteMod = changeSum;
        remoteProgressBar.setVisibility(View.GONE);
        TextView remoteModifyTV = (TextView)findViewById(R.id.remote_contacts_info);
        // With changes the info view shows the count put into the change string by Utils.replace;
        // with none it is hidden.
        if (changeSum > 0) {
            remoteModifyTV.setText(Utils.replace(getString(R.string.remote_contacts_change), changeSum));
        } else {
            remoteModifyTV.setVisibility(View.GONE);
        }
    }

    @Override
    public Handler getmHandler() {
        return mHandler;
    }
}
