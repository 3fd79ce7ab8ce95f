/*
 * Lets the user edit text and post it to Sina Weibo or Tencent Weibo through ShareSDK. onCreate
 * initializes ShareSDK before init, and onDestroy stops it. init fills the editor from the content
 * extra, titles the screen from the name extra and opens the soft keyboard after a delay. Tapping
 * send builds share parameters from the edited text, picks the platform from the shareType extra,
 * and shares; the listener reports the result through mHandler and finishes the activity.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.HeadBar;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 微博分享
 *
 */
public class ShareWeiboActivity extends BaseHttpActivity implements
        View.OnClickListener {

    String url;
    String content;
    /**
     * Label built from the name extra, also reused as the prefix of the success and failure
     * messages.
     */
    String des;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_share_weibo);
        // Must run before ShareSDK.getPlatform is called in onClick.
        ShareSDK.initSDK(this);
        init();
    }

    @Override
    public void onDestroy(){
        ShareSDK.stopSDK(this);
        super.onDestroy();
    }
    
    private void init() {
        url = getIntent().getStringExtra("shareUrl");
        final EditText content = (EditText)findViewById(R.id.content);
        content.setFocusable(true);
        content.setFocusableInTouchMode(true);
        content.requestFocus();
        // Calls showSoftInput on a Timer thread 998 ms later, after the activity's window has been
        // set up and the editor has taken focus.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager)content.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(content, 0);
            }
        }, 998);

        // this.content is the String field; the unqualified content here is the local EditText.
        this.content = getIntent().getStringExtra("content");
        content.setText(this.content);

        des = "分享到"+getIntent().getStringExtra("name");
        TextView shareToWeibo = (TextView) findViewById(R.id.share_to_weibo);
        shareToWeibo.setText(des);
        String nameString =
                getIntent().getStringExtra("name") + "" + "分享";
        HeadBar HeadBar = (HeadBar) findViewById(R.id.lw_headbar);
        HeadBar.getCenterTitleView().setText(nameString);

        findViewById(R.id.send_share).setOnClickListener(this);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void initMHandler() {
        // Shows message.obj as a message box on the thread that created the handler; the platform
        // listener posts its result text here.
        mHandler = new Handler() {
            public void handleMessage(Message message) {
                Utils.MessageBox(ShareWeiboActivity.this, (String) message.obj);
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.send_share:
                Platform.ShareParams sp = new SinaWeibo.ShareParams();
                EditText contents = (EditText)findViewById(R.id.content);
                sp.text = contents.getText().toString();
                String weiboType=SinaWeibo.NAME;
                // A shareType of 36, or a missing extra, selects Sina Weibo; 37 selects Tencent
                // Weibo; any other value keeps the Sina default.
                Integer i = getIntent().getIntExtra("shareType", 36);
                if(i==36){
                    weiboType = SinaWeibo.NAME;
                }else if(i==37){
                    weiboType = TencentWeibo.NAME;
                }
                
                Platform weibo = ShareSDK.getPlatform(this, weiboType);
                // Each callback finishes the activity. Error and completion first queue des
                // followed by 失败! or 成功! to mHandler; cancel shows nothing.
                weibo.setPlatformActionListener(new PlatformActionListener() {
                    @Override
                    public void onError(Platform platform, int errorCode,
                            Throwable throwable) {
                        Message message = new Message();
                        message.obj=des+"失败!";
                        mHandler.sendMessage(message);
                        finish();
                    }
                    
                    @Override
                    public void onComplete(Platform platform, int action,
                            HashMap<String, Object> result) {
                        Message message = new Message();
                        message.obj=des+"成功!";
                        mHandler.sendMessage(message);
                        finish();
                    }
                    
                    @Override
                    public void onCancel(Platform platform, int action) {
                        finish();
                    }
                });
                weibo.share(sp);
                
                // Disables the send button, so a second tap cannot start another share while this
                // one is pending.
                v.setClickable(false);
                break;
            default:
                break;
        }        
    }
}
