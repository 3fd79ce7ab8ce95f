/*
 * Shows how many videos the server holds for this account. It lets the user switch automatic video
 * backup and its Wi-Fi-only mode on or off, pick videos to back up by hand, and follow upload
 * progress. onCreate builds the views and calls init, which asks the server for a count. The reply
 * arrives in onResponse under event id 57 and is passed to mHandler as message 2, which rewrites
 * the total label. Toggle states are saved through ActionDB and copied into the BackupRealtime
 * singleton before BackUpTask.exec is called. While the screen is resumed, a broadcast receiver
 * uses backup counts, per-file progress and Wi-Fi changes to swap between the progress panel and
 * the total-count label.
 */
package com.galnovik.android.melridex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.MyService;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.operate.autobackImage.CountOperate;
import com.galnovik.android.melridex.operate.factory.AutobackupImageOperateFactory;
import com.galnovik.android.melridex.task.images.BackUpTask;
import com.galnovik.android.melridex.task.images.BackupRealtime;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.CircleProgressBar;
import com.galnovik.android.melridex.widget.HeadBar;
import com.melridex.client.exception.MelridexServerException;
import com.melridex.client.model.Count;

public class VideoBackUpActivity extends BaseHttpActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private HeadBar headBar;
    private View btnViewVideos;
    CheckBox checkBox;
    CheckBox checkBoxMode;
    private CircleProgressBar upProgressBar;
    private TextView backtxt;
    public static Integer BACKUP_START = 0;
    public static Integer BACKUP_ALL = 1;
    public static Integer BACKUP_SECTION = 2;
    private int initGridViewBackgroundColor = 0xffB7AEA7;
    private int videocount = 0;
    private Boolean expand = false;
    private TextView totalCountView;
    private View sendinfoView;
    private TextView needSend;
    private TextView countSend;
    /**
     * Label prefix; the total label is always this text followed by the video count, set both in
     * onCreate and in handleMessage.
     */
    private String jumpstr = null;
    /**
     * Last progress value taken from an uploading broadcast for a video entry.
     */
    private int _pro = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_activity_video_backup);
        headBar = (HeadBar) findViewById(R.id.lw_headbar);
        btnViewVideos = findViewById(R.id.lw_btn_view_videos);
        upProgressBar = (CircleProgressBar) findViewById(R.id.lw_video_upload_progress);
        backtxt = (TextView) findViewById(R.id.lw_backup_view_txt);
        headBar.getRightItem().setOnClickListener(this);
        btnViewVideos.setOnClickListener(this);

        jumpstr = getString(R.string.lw_video_back_totalcount);
        totalCountView = (TextView) findViewById(R.id.lw_backup_total_count);
        needSend = (TextView) findViewById(R.id.lw_video_upload_needsend);
        countSend = (TextView) findViewById(R.id.lw_video_upload_countsend);
        sendinfoView = findViewById(R.id.lw_video_uploading_view);
        // init starts the asynchronous server count, so the label set just below from the intent
        // extra shows until a successful reply replaces it.
        init();
        // The caller must pass videocount as a decimal string; a missing or non-numeric extra
        // makes Integer.valueOf throw here.
        videocount = Integer.valueOf(getIntent().getStringExtra("videocount"));
        totalCountView.setText(new StringBuilder(jumpstr).append(videocount));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the factory state that requestCount set up with this activity as its params.
        AutobackupImageOperateFactory.getInstance().destory();
    }

    public void init() {
        getResources().getDimensionPixelSize(R.dimen.lw_photo_activity_gridview_height);
        requestCount();
        findViewById(R.id.btnChoosePhoto).setOnClickListener(this);
        checkBox = (CheckBox) findViewById(R.id.switchAutobackup);
        checkBox.setOnClickListener(this);
        checkBoxMode = (CheckBox) findViewById(R.id.switchAutobackupMode);
        checkBoxMode.setOnClickListener(this);
        setButtonCheck();
    }

    private void requestCount() {
        // Clears the shared factory before setting params, so each request starts fresh; this
        // matters because requestCount runs again on every "finish" broadcast.
        AutobackupImageOperateFactory.getInstance().destory();
        AutobackupImageOperateFactory.getInstance().setParams(this);
        CountOperate countvideoOperate = AutobackupImageOperateFactory.getInstance().getBackupImageCountOperate();
        // This id comes back as the first argument of onResponse, where case 57 picks up the
        // result.
        countvideoOperate.setEventId(57);
        // Asks for the video count only; handleMessage reads just the videoes field of the reply.
        String[] param = new String[] {
            "videoes"
        };
        countvideoOperate.setParams(true, param);
        countvideoOperate.setOperateObject(getmHandler());
        countvideoOperate.requestCount();
    }

    public void setButtonCheck() {
        // Auto backup counts as on only when the stored value is "1" (any case); null or any other
        // value shows it as off and hides the dependent rows.
        String value = ActionDB.getBackUpMeta(this, MelridexConst.AUTO_BACKUP_VIDEO);
        if ("1".equalsIgnoreCase(value)) {
            checkBox.setChecked(true);
            setVisibility(true);
        } else {
            checkBox.setChecked(false);
            setVisibility(false);
        }
        String valueMode = ActionDB.getBackUpMeta(this, MelridexConst.AUTO_BACKUP_VIDEO_ONLY_WIFY);
        // Wi-Fi-only defaults to on: a null value (never saved) checks the box, and only a stored
        // value other than "1" unchecks it, e.g. "0" gives unchecked and null gives checked.
        if (null != valueMode && !"1".equalsIgnoreCase(valueMode)) {
            checkBoxMode.setChecked(false);
        } else {
            checkBoxMode.setChecked(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // screen is in front; the pairing matters because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galnovik.android.backup.videos");
        intentFilter.addAction("com.galnovik.android.uploading");
        intentFilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
        // From Android 13 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out, while the system Wi-Fi broadcast still arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(backupVideosReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(backupVideosReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(backupVideosReceiver);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Matches the request code used when the folder picker is started from the choose
            // button.
            case 2011:
                try {
                    // The picker returns the chosen file paths as a string array under "data"; an
                    // empty selection does nothing.
                    if (data != null && data.hasExtra("data")) {
                        String[] list = data.getStringArrayExtra("data");
                        if (list.length > 0) {
                            // The paths are stored under "video" and the backup flag is raised.
                            // Each path is registered with the service's notifications, and only
                            // then is the task started, so the work is queued before exec runs.
                            ActionDB.updateBackUpMeta(VideoBackUpActivity.this, "video", list);
                            BackupRealtime.getInstance().setNeedBackup(true);
                            MyService myService = (MyService) MelridexContext.application.getOperationService().get();
                            for (String path : list) {
                                myService.addNotify(path);

                            }
                            BackUpTask.exec();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MLog.e(getClass().getSimpleName(), "## create camera error : "
                            + (e.getMessage() == null ? "none error message" : e.getMessage()));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int res = v.getId();
        // Only user types 0 and 1 may use the backup controls; any other type can only close the
        // screen.
        if (MelridexContext.userType == 0 || MelridexContext.userType == 1) {
            if (res == R.id.lw_btn_view_videos) {
                Intent backupview = new Intent(this, BackupViewActivity.class);
                backupview.putExtra("type", "video");
                startActivity(backupview);
            } else if (res == R.id.btnChoosePhoto) {
                // Opens the picker only when check finds both a network and an SD card.
                if (check()) {
                    Intent photoPickerIntent = new Intent(this, GridViewFolderActivity.class);
                    photoPickerIntent.putExtra("flag", 2011);

                    startActivityForResult(photoPickerIntent, 2011);
                }
            } else if (res == R.id.switchAutobackup) {
                // A CheckBox click listener runs after the box has toggled, so isChecked gives the
                // new state.
                String needString = "0";
                // Turning on saves "1", sets both realtime flags and starts the task at once.
                // Turning off only clears the auto flag, saves "0" and hides the rows; no task
                // call is made.
                if (checkBox.isChecked()) {
                    BackupRealtime.getInstance().setAutoBackupVideo(true);
                    BackupRealtime.getInstance().setNeedBackup(true);
                    needString = "1";
                    ActionDB.updateBackUpMeta(this, MelridexConst.AUTO_BACKUP_VIDEO, needString);
                    BackUpTask.exec();
                    setVisibility(true);
                } else {
                    BackupRealtime.getInstance().setAutoBackupVideo(false);
                    ActionDB.updateBackUpMeta(this, MelridexConst.AUTO_BACKUP_VIDEO, needString);
                    setVisibility(false);
                }
            } else if (res == R.id.switchAutobackupMode) {
                String needString = "0";
                // Only the mode flag and its stored "1"/"0" change here; no backup is started.
                if (checkBoxMode.isChecked()) {
                    BackupRealtime.getInstance().setAutoBackupVideoOnlyWify(true);
                    needString = "1";
                    ActionDB.updateBackUpMeta(this, MelridexConst.AUTO_BACKUP_VIDEO_ONLY_WIFY, needString);
                } else {
                    BackupRealtime.getInstance().setAutoBackupVideoOnlyWify(false);
                    ActionDB.updateBackUpMeta(this, MelridexConst.AUTO_BACKUP_VIDEO_ONLY_WIFY, needString);
                }
            } else if (res == R.id.lw_head_btn_right) {
                finish();
            }
        } else {
            if (res == R.id.lw_head_btn_right) {
                finish();
            }
        }
    }

    /**
     * Uses GONE, so the mode and choose rows take no space while auto backup is off.
     */
    public void setVisibility(boolean isShow) {
        if (isShow) {
            findViewById(R.id.btnAutoBackupMode).setVisibility(View.VISIBLE);
            findViewById(R.id.btnChoosePhoto).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAutoBackupMode_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.btnChoosePhoto_bottom).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnAutoBackupMode).setVisibility(View.GONE);
            findViewById(R.id.btnChoosePhoto).setVisibility(View.GONE);
            findViewById(R.id.btnAutoBackupMode_bottom).setVisibility(View.GONE);
            findViewById(R.id.btnChoosePhoto_bottom).setVisibility(View.GONE);
        }
    }

    /**
     * Uses INVISIBLE, which keeps layout space, and also covers the auto-backup switch rows that
     * setVisibility leaves alone.
     */
    public void setButtomState(Boolean isShow) {
        if (isShow) {
            findViewById(R.id.btnChoosePhoto).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAutoBackup).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAutoBackupMode).setVisibility(View.VISIBLE);

            findViewById(R.id.btnAutoBackup_top).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAutoBackup_bottom).setVisibility(View.VISIBLE);

            findViewById(R.id.btnChoosePhoto_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAutoBackupMode_bottom).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.btnChoosePhoto).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnAutoBackup).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnAutoBackupMode).setVisibility(View.INVISIBLE);

            findViewById(R.id.btnAutoBackup_top).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnAutoBackup_bottom).setVisibility(View.INVISIBLE);

            findViewById(R.id.btnChoosePhoto_bottom).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnAutoBackupMode_bottom).setVisibility(View.INVISIBLE);

        }
    }

    /**
     * One shared instance, so onPause unregisters the same object that onResume registered.
     */
    protected BroadcastReceiver backupVideosReceiver = new UploadBroadReceiver();

    public class UploadBroadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The "type" extra selects the phase: "count" shows the panel with the pending number,
            // "progress" updates sent and pending, "finish" refreshes the server total and hides
            // the panel, and any other type just hides it.
            if (action.equals("com.galnovik.android.backup.videos")) {
                String type = (String) intent.getSerializableExtra("type");
                Integer count = (Integer) intent.getSerializableExtra("count");
                if (type.equalsIgnoreCase("count")) {
                    isUploading(true);
                    needSend.setText(Integer.toString(count));
                } else if (type.equalsIgnoreCase("progress")) {// uploading..
                    Integer sendcount = intent.getIntExtra("videosSend", 0);
                    countSend.setText(Integer.toString(sendcount));
                    needSend.setText(Integer.toString(count));
                } else if (type.equalsIgnoreCase("totalCount")) {
                    Details serializableExtra = (Details) intent.getSerializableExtra("detail");
                } else if (type.equalsIgnoreCase("finish")) {
                    // The count is requested before the panel is hidden, so the total label soon
                    // shows the server's count after a backup.
                    requestCount();
                    isUploading(false);
                } else {
                    isUploading(false);
                }

            } else if ("com.galnovik.android.uploading".equals(action)) {
                // Progress is shown only while auto backup is on, and only for entries whose icon
                // is "bt_avi".
                if (BackupRealtime.getInstance().isAutoBackupVideo()) {
                    Details detail = (Details) intent.getSerializableExtra("detail");

                    if ("bt_avi".equals(detail.getIcon())) {
                        _pro = detail.getProgress();
                        // The bar only moves forward: at 40, an event with 30 is ignored and one
                        // with 55 is applied.
                        if (_pro > upProgressBar.getProgress()) {
                            upProgressBar.setProgress(_pro);
                        }
                    }
                } else {
                    // With auto backup off, any leftover progress is cleared and the count label
                    // comes back.
                    upProgressBar.setProgress(0.0F);
                    isUploading(false);
                }

            } else if (android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                if (BackupRealtime.getInstance().isAutoBackupVideo()) {
                    // WIFI_STATE_ENABLED is 3, and a missing extra falls back to 4,
                    // WIFI_STATE_UNKNOWN, which takes the reset branch.
                    int wifistate = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE, 4);
                    // 3: wifi enabled, resume backup after a short delay
                    if (3 == wifistate) {
                        // onReceive runs on the main thread, so this Handler posts there; the
                        // backup is restarted 2000 ms after Wi-Fi comes up.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BackupRealtime.getInstance().setNeedBackup(true);
                                BackUpTask.exec(true);
                            }
                        }, 2000);
                    } else {
                        // Disabling, disabled or unknown states clear the bar and hide the upload
                        // panel.
                        upProgressBar.setProgress(0.0F);
                        isUploading(false);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when Utils finds both a network and an SD card; the network is tested
     * first.
     */
    public boolean check() {
        if (Utils.hasNoNet(this))
            return false;
        else if (Utils.hasNoSdcard(this))
            return false;
        else {
            return true;
        }
    }

    /**
     * The upload panel and the total-count label are always shown one at a time.
     */
    private void isUploading(boolean uploading) {
        sendinfoView.setVisibility(uploading ? View.VISIBLE : View.GONE);
        totalCountView.setVisibility(uploading ? View.GONE : View.VISIBLE);

        // When uploading ends, the bar resets and a percent text such as "75%" becomes the done
        // string; other text, for example an existing done label, is left as is.
        if (!uploading) {
            upProgressBar.setProgress(0.0F);
            TextView v = upProgressBar.getInnerView();
            if (v.getText().toString().matches("\\d+%"))
                v.setText(R.string.lw_photo_upload_done);
        }

    }

    @Override
    public void initMHandler() {
        // Message 2 carries a Count, and its videoes value is cast to int before it is shown after
        // jumpstr.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        Count count = (Count) msg.obj;
                        videocount = (int) count.videoes;
                        totalCountView.setText(new StringBuilder(jumpstr).append(videocount));
                        break;

                    default:
                        break;
                }
            }
        };

    }

    @Override
    public void onResponse(int id,Bundle bundle, boolean success, String content, Object object, MelridexServerException e) {
        switch (id) {
            case 57:
                // Only a successful reply holding a Count updates the label; on failure the value
                // from the intent stays.
                if (success && object!=null && object instanceof Count) {
                    Count count = (Count) object;
                    // Sends the result through mHandler, so the label changes inside handleMessage
                    // and not in this callback.
                    Message msg = mHandler.obtainMessage(2, count);
                    mHandler.sendMessage(msg);

                }
                break;

        }
    }

    /**
     * Needed by AdapterView.OnItemClickListener; it does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

}
