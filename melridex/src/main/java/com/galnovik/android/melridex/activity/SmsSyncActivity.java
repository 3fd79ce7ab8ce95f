/*
 * Runs SMS backup and restore, and opens the backup history. A click passes check first, then
 * starts GetSmsTask for backup or SetSmsTask for restore, each given mHandlerSend. The tasks
 * report through numbered messages that show the WaitDialog, update its progress text and close it
 * with a result toast. SmsOperateFactory is a shared singleton: initView resets it and binds this
 * activity, onResume reloads the history info, onResponse routes task 63 to it, and onDestroy
 * resets it again.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.operate.factory.SmsOperateFactory;
import com.galnovik.android.melridex.task.sms.GetSmsTask;
import com.galnovik.android.melridex.task.sms.SetSmsTask;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.WaitDialog;
import com.melridex.client.exception.MelridexServerException;

/**
 * 类描述：手机短信同步Activity
 */
@SuppressLint("HandlerLeak")
public class SmsSyncActivity extends BaseHttpActivity implements View.OnClickListener {

    /**
     * A single progress dialog serves both backup and restore; message 0 shows it, and messages 3,
     * 5 and 7 dismiss it.
     */
    private WaitDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_activity_sms_backup);
        initView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        SmsOperateFactory.getInstance().getSmsHistoryInfoOperate().initHistory();
    }

    /**
     * 方法描述：初始化界面视图
     * @see SmsSyncActivity
     */
    private void initView() {
        findViewById(R.id.sms_back_up).setOnClickListener(this);
        findViewById(R.id.sms_resolve).setOnClickListener(this);
        dialog = new WaitDialog(this, R.layout.lw_wait_dialog_horizontal, R.style.lw_waitdialog);
        initHandler();
        findViewById(R.id.lw_sms_history).setOnClickListener(this);
        // Clears whatever an earlier screen left in the singleton before binding this activity to
        // it.
        SmsOperateFactory.getInstance().destory();
        SmsOperateFactory.getInstance().setParams(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SmsOperateFactory.getInstance().destory();
    }

    private Handler mHandlerSend;

    /**
     * Message codes: 0 shows the dialog, 1 is backup progress as Integer[]{done, total}, 2 is free
     * text, 3 is the backup result, 4 is restore progress, 5 is the restore result and 7 means
     * nothing was backed up in the cloud. For example, what 1 with {12, 40} shows 第:12条 总共:40;
     * codes 3 and 5 carry a Boolean.
     */
    private void initHandler() {
        mHandlerSend = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    if (dialog != null) {
                        dialog.show();
                    }
                    break;
                case 1:
                    updateUI((Integer[]) msg.obj);
                    break;
                case 2:
                    updateUI((String) msg.obj);
                    break;
                case 3:
                    if (dialog != null) {
                        Boolean success = (Boolean) msg.obj;
                        if (success) {
                        	Toast.makeText(SmsSyncActivity.this, "备份成功！",
                                    Toast.LENGTH_LONG)
                                    .show();
                            // After a successful backup, the history summary is reloaded so the
                            // screen shows the new record.
                            SmsOperateFactory.getInstance().getSmsHistoryInfoOperate().initHistory();
                        }else{
                        	Toast.makeText(SmsSyncActivity.this, "备份失败！",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        dialog.dismiss();
                    }
                    break;
                case 4:
                    updateRevertUI((Integer[]) msg.obj);
                    break;
                case 5:
                    if (dialog != null) {
                        Boolean revsuccess = (Boolean) msg.obj;
                        if (revsuccess) {
                        	Toast.makeText(SmsSyncActivity.this, "恢复成功！",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }else{
                        	Toast.makeText(SmsSyncActivity.this, "恢复失败！",
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        dialog.dismiss();
                    }
                    break;
                case 7:
                    Toast.makeText(SmsSyncActivity.this, "云端还没有您备份的短信！",
                    		Toast.LENGTH_LONG)
                            .show();
                    dialog.dismiss();
                    break;
                default:
                    break;
                }
            }
        };
    }

    @Override
    public void onResponse(int taskId, Bundle bundle, boolean success,
            String dstpath, Object data, MelridexServerException exception) {

        switch (taskId) {
        case 63:
            // Task 63 belongs to the factory's history-info operate, which refreshes the backup
            // summary.
            SmsOperateFactory.getInstance().getSmsHistoryInfoOperate().onResponse(taskId, bundle, success, dstpath, data, exception);
            break;
        default:
            break;
        }
    }
    
    @Override
    public void initMHandler() {
    }

    /**
     * 方法描述：刷新恢复短信的UI
     * @param value 已恢复的条数，总条数
     * @see SmsSyncActivity
     */
    private void updateRevertUI(Integer[] value) {
        if (dialog != null) {
            // Example: {5, 20} shows 恢复:5条 总共:20. The array must hold at least two elements.
            dialog.setMessage("恢复:" + value[0] + "条  总共:" + value[1]);
        }
    }

    /**
     * 方法描述：刷新备份短信的UI
     * @param value 已备份的条数，总条数
     * @see SmsSyncActivity
     */
    private void updateUI(Integer[] value) {
        if (dialog != null) {
            dialog.setMessage("第:" + value[0] + "条  总共:" + value[1]);
        }
    }

    private void updateUI(String context) {
        if (dialog != null) {
            dialog.setMessage(context);
        }
    }

    @Override
    public void onClick(View v) {
        // When check fails, the click is ignored, including the history button.
        if (check()) {
            switch (v.getId()) {
            case R.id.sms_back_up:
                // executeOnExecutor exists only from API 11, where a plain execute() runs tasks
                // one at a time. THREAD_POOL_EXECUTOR lets this task run alongside others, while
                // older versions fall back to execute().
                if (MelridexContext.SDK_INT >= 11) {
                    new GetSmsTask(this, mHandlerSend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    new GetSmsTask(this, mHandlerSend).execute();
                }
                break;
            case R.id.sms_resolve:
                if (MelridexContext.SDK_INT >= 11) {
                    new SetSmsTask(this, mHandlerSend).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                }else{
                    new SetSmsTask(this, mHandlerSend).execute();
                }
                break;
            case R.id.lw_sms_history:
                Intent intent = new Intent(this, SmsBackupHistoryActivity.class);
                startActivity(intent);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Returns true for every key, so all key events are consumed; only Back does anything,
     * finishing the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 处理页面退出的具体操作
            finish();
        }
        return true;
    }

    /**
     * 方法描述：备份恢复前预校验
     * @return true:可以正常执行，false:异常提示
     * @see SmsSyncActivity
     */
    public boolean check() {
        // Requires the base class's hasWorking to be true, a network connection and an SD card;
        // the first failed test returns false.
        if (!hasWorking()) {
            return false;
        }
        if (Utils.hasNoNet(this)) {
            return false;
        }
        if (Utils.hasNoSdcard(this)) {
            return false;
        }
        return true;
    }

}
