/*
 * Runs the photo backup screen: it shows how many images are on the server, lets the user turn
 * automatic image backup and its Wi-Fi-only mode on and off, and shows live upload progress. Both
 * switches are saved through ActionDB and copied into the BackupRealtime singleton, which the
 * upload code reads. The image count is requested through the shared
 * AutobackupImageOperateFactory, its server reply arrives in onResponse, and the resulting count
 * reaches the screen as a message to mHandler. Progress comes in as broadcasts, which are received
 * only between onResume and onPause.
 */
package com.galnovik.android.melridex.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseAuthenticateActivity;
import com.galnovik.android.melridex.adapter.PhotoBackUpImageAdapter;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.http.base.MyService;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.model.DeviceInfo;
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

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class PhotoBackupActivity extends BaseAuthenticateActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    public static Integer BACKUP_START = 0;
    public static Integer BACKUP_ALL = 1;
    public static Integer BACKUP_SECTION = 2;

    private PhotoBackUpImageAdapter adapter;

    CheckBox checkBox;
    CheckBox checkBoxMode;
    private HeadBar headBar;
    private CircleProgressBar upProgressBar;
    private TextView needSend;
    private TextView countSend;
    private View sendinfoView;
    /**
     * Label prefix read in onCreate; every update of the total count appends the number to it.
     */
    private String jumpstr = null;
    private int initGridViewBackgroundColor = -4739417;

    private TextView totalCountView;
    Integer totalcount = 0;
    /**
     * Created once with the activity, so onResume registers the same instance that onPause later
     * unregisters.
     */
    protected BroadcastReceiver backupImagesReceiver = new UploadBroadReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mApplication = MelridexContext.application;
        setContentView(R.layout.lw_activity_photo_backup);
        headBar = (HeadBar) this.findViewById(R.id.lw_headbar);
        headBar.getRightItem().setOnClickListener(this);
        upProgressBar = (CircleProgressBar) findViewById(R.id.lw_photo_upload_progress);
        jumpstr = getString(R.string.lw_photo_back_totalcount);

        totalCountView = (TextView) findViewById(R.id.lw_backup_total_count);
        needSend = (TextView) findViewById(R.id.lw_photo_upload_needsend);
        countSend = (TextView) findViewById(R.id.lw_photo_upload_countsend);
        sendinfoView = findViewById(R.id.lw_photo_uploading_view);
        // init runs before the intent extra is read, so when fromEntry is set the count request is
        // already sent before the extra's value is shown; the handler overwrites that value when
        // the reply arrives.
        init();
        String incount = getIntent().getStringExtra("imgcount");
        // A missing extra counts as zero. A present extra must be a decimal integer string, or
        // Integer.valueOf throws and onCreate fails.
        if (incount == null) {
            incount = "0";
        }
        totalcount = Integer.valueOf(incount);
        totalCountView.setText(new StringBuilder(jumpstr).append(totalcount));
    }

    @Override
    protected void onDestroy() {
        // Resets the shared factory, whose operates requestCount configured with this activity, so
        // it does not keep using a finished screen.
        AutobackupImageOperateFactory.getInstance().destory();
        super.onDestroy();
    }

    public void init() {
        getResources().getDimensionPixelSize(
                R.dimen.lw_photo_activity_gridview_height);
        adapter = new PhotoBackUpImageAdapter(this);
        adapter.clear();
        // fromEntry comes from the base class; the count is requested here only when the screen
        // was opened from the entry page.
        if (fromEntry) {
            requestCount();
        }
        findViewById(R.id.btnChoosePhoto).setOnClickListener(this);
        checkBox = (CheckBox) findViewById(R.id.switchAutobackup);
        checkBox.setOnClickListener(this);
        checkBoxMode = (CheckBox) findViewById(R.id.switchAutobackupMode);
        checkBoxMode.setOnClickListener(this);
        findViewById(R.id.lw_btn_view_videos).setOnClickListener(this);
        setButtonCheck();
    }

    /**
     * Resets the factory and configures it with this activity before taking its count operate, so
     * the request uses the current screen. The reply comes back through onResponse id 56 and then
     * through the handler from getmHandler().
     */
    private void requestCount() {
        AutobackupImageOperateFactory.getInstance().destory();
        AutobackupImageOperateFactory.getInstance().setParams(this);
        CountOperate countImageOperate = AutobackupImageOperateFactory.getInstance()
                .getBackupImageCountOperate();
        String[] param = {
            "images"
        };

        countImageOperate.setParams(true, param);
        countImageOperate.setOperateObject(getmHandler());
        countImageOperate.requestCount();
    }

    /**
     * Only a stored "1", in any case, turns auto backup on; null or any other value leaves it off
     * and hides the mode and choose buttons.
     */
    public void setButtonCheck() {
        String value = ActionDB.getBackUpMeta(this, MelridexConst.AUTO_BACKUP_IMAGE);
        if ("1".equalsIgnoreCase(value)) {
            checkBox.setChecked(true);
            setVisibility(true);
        } else {
            checkBox.setChecked(false);
            setVisibility(false);
        }

        // Wi-Fi-only mode defaults to on when nothing is stored
        String valueMode = ActionDB.getBackUpMeta(this, MelridexConst.AUTO_BACKUP_IMAGE_ONLY_WIFY);
        if (valueMode != null) {
            if ("1".equalsIgnoreCase(valueMode)) {
                checkBoxMode.setChecked(true);
            } else {
                checkBoxMode.setChecked(false);
            }
        } else {
            checkBoxMode.setChecked(true);
        }
    }

    /**
     * GONE removes the two buttons from the layout, so the rows below them move up.
     */
    public void setVisibility(boolean isShow) {
        if (isShow) {
            findViewById(R.id.btnAutoBackupMode).setVisibility(View.VISIBLE);
            findViewById(R.id.btnChoosePhoto).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnAutoBackupMode).setVisibility(View.GONE);
            findViewById(R.id.btnChoosePhoto).setVisibility(View.GONE);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The custom actions carry backup counts and per-file progress. The Wi-Fi action lets a
        // pending backup restart when Wi-Fi comes back.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galnovik.android.backup.images");
        intentFilter.addAction("com.galnovik.android.uploading");
        intentFilter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
        // From API 33 on, a runtime receiver must state whether it is exported; here it is
        // registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(backupImagesReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(backupImagesReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the registration in onResume: unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(backupImagesReceiver);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handled only while both network and SD card are present, the same check that
        // gates the picker launch in onClick.
        if (check()) {
            switch (requestCode) {
                // 2010 is the request code used when onClick starts GridViewFolderActivity.
                case 2010:
                    try {
                        if (data != null && data.hasExtra("data")) {
                            String[] list = data.getStringArrayExtra("data");
                            // The chosen paths are saved as album meta and each one is registered
                            // with the service before BackUpTask runs, so the task finds them
                            // flagged.
                            ActionDB.updateBackUpMeta(this, "album", list);
                            BackupRealtime.getInstance().setNeedBackup(true);
                            MyService myService = (MyService) MelridexContext.application.getOperationService()
                                    .get();
                            for (String path : list) {
                                myService.addNotify(path);
                            }
                            BackUpTask.exec();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MLog.e(getClass().getSimpleName(), "## create camera error : "
                                + e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        // Only user types 0 and 1 get the backup controls; for every other type, only the header's
        // right button does anything, and it closes the screen.
        if (MelridexContext.userType == 0 || MelridexContext.userType == 1) {
            if (viewId == R.id.lw_btn_view_videos) {
                Intent intent = new Intent(this, BackupViewActivity.class);
                intent.putExtra("type", "photo");
                startActivity(intent);
            } else if (viewId == R.id.btnChoosePhoto) {
                if (check()) {
                    Intent photoPickerIntent = new Intent(this, GridViewFolderActivity.class);
                    photoPickerIntent.putExtra("flag", 2010);
                    startActivityForResult(photoPickerIntent, 2010);
                }
            } else if (viewId == R.id.switchAutobackup) {
                String needString = "0";
                // The CheckBox has already toggled when onClick runs, so isChecked gives the new
                // state. Turning auto backup on also marks a backup as needed; turning it off
                // leaves that flag as it was.
                if (checkBox.isChecked()) {
                    BackupRealtime.getInstance().setAutoBackupImage(true);
                    BackupRealtime.getInstance().setNeedBackup(true);
                    needString = "1";
                    ActionDB.updateBackUpMeta(this, MelridexConst.AUTO_BACKUP_IMAGE, needString);
                    setVisibility(true);
                } else {
                    BackupRealtime.getInstance().setAutoBackupImage(false);
                    ActionDB.updateBackUpMeta(this, MelridexConst.AUTO_BACKUP_IMAGE, needString);
                    setVisibility(false);
                }
            } else if (viewId == R.id.switchAutobackupMode) {

                String needString = "0";
                if (checkBoxMode.isChecked()) {
                    BackupRealtime.getInstance().setAutoBackupImageOnlyWify(true);
                    needString = "1";
                    ActionDB.updateBackUpMeta(this,
                            MelridexConst.AUTO_BACKUP_IMAGE_ONLY_WIFY, needString);
                } else {
                    BackupRealtime.getInstance().setAutoBackupImageOnlyWify(false);
                    ActionDB.updateBackUpMeta(this,
                            MelridexConst.AUTO_BACKUP_IMAGE_ONLY_WIFY, needString);
                }
            } else if (viewId == R.id.lw_head_btn_right) {
                finish();
            }
        } else {
            if (viewId == R.id.lw_head_btn_right) {
                finish();
            }
        }
    }

    /**
     * Unlike setVisibility, this uses INVISIBLE, which keeps the three buttons' space in the
     * layout, and it also covers btnAutoBackup.
     */
    public void setButtomState(Boolean isShow) {
        if (isShow) {
            findViewById(R.id.btnChoosePhoto).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAutoBackup).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAutoBackupMode).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btnChoosePhoto).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnAutoBackup).setVisibility(View.INVISIBLE);
            findViewById(R.id.btnAutoBackupMode).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches between the progress panel and the total count label. When uploading stops, the bar
     * goes back to 0, and an inner text that looks like a percentage, such as "45%", is replaced
     * with the done string; any other text stays.
     */
    private void isUploading(boolean uploading) {
        this.sendinfoView.setVisibility(uploading ? View.VISIBLE : View.GONE);
        this.totalCountView.setVisibility(uploading ? View.GONE : View.VISIBLE);
        if (!uploading) {
            this.upProgressBar.setProgress(0.0F);
            TextView v = this.upProgressBar.getInnerView();
            if (v.getText().toString().matches("\\d+%")) {
                v.setText(R.string.lw_photo_upload_done);
            }
        }
    }

    public class UploadBroadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with this action must carry a "type" string, because it is dereferenced.
            // The "count" and "progress" types also need an Integer "count", which is unboxed.
            if (action.equals("com.galnovik.android.backup.images")) {
                String type = (String) intent.getSerializableExtra("type");
                Integer count = (Integer) intent.getSerializableExtra("count");
                if (type.equalsIgnoreCase("count")) {
                    isUploading(true);
                    needSend.setText(Integer.toString(count.intValue()));
                } else if (type.equalsIgnoreCase("progress")) {
                    // A missing "imagesSend" extra shows as 0 sent.
                    Integer sendcount = intent.getIntExtra("imagesSend", 0);
                    countSend.setText(Integer.toString(sendcount));
                    needSend.setText(Integer.toString(count.intValue()));
                } else if (type.equalsIgnoreCase("totalCount")) {
                    Details detail = (Details) intent.getSerializableExtra("detail");
                    adapter.setShowAnima(false);
                    adapter.setNotifyOnChange(true);
                    // Details that the adapter already holds are skipped, so a repeated broadcast
                    // does not add a second tile.
                    if (!adapter.hasDetails(detail)) {
                        adapter.insert(0, detail);
                    }
                } else if (type.equalsIgnoreCase("finish")) {
                    // A finished run asks the server for a new total, so the label shown after
                    // isUploading(false) gets a fresh count.
                    requestCount();
                    isUploading(false);
                } else {
                    isUploading(false);
                }
            } else if (action.equals("com.galnovik.android.uploading")) {
                if (BackupRealtime.getInstance().isAutoBackupImage()) {
                    Details detail = (Details) intent.getSerializableExtra("detail");
                    // video uploads do not drive the photo progress bar
                    if (!"bt_avi".equals(detail.getIcon())) {
                        int progress = detail.getProgress();
                        // The bar only ever moves up. For example, if it is at 40, a detail at 30
                        // is ignored and one at 55 sets it to 55, so out-of-order reports from
                        // parallel files cannot pull it back.
                        if (progress > upProgressBar.getProgress()) {
                            upProgressBar.setProgress(progress);
                        }
                    }
                } else {
                    upProgressBar.setProgress(0.0F);
                    isUploading(false);
                }
            } else if (action.equals(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                if (BackupRealtime.getInstance().isAutoBackupImage()) {
                    int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                            WifiManager.WIFI_STATE_UNKNOWN);
                    if (WifiManager.WIFI_STATE_ENABLED == wifistate) {
                        // Registered receivers run on the main thread, so this Handler posts back
                        // to it. The 2000 ms delay gives Wi-Fi time to come up before the backup
                        // task starts.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                BackupRealtime.getInstance().setNeedBackup(true);
                                BackUpTask.exec(Boolean.TRUE);
                            }
                        }, 2000);
                    } else {
                        upProgressBar.setProgress(0.0F);
                        isUploading(false);
                    }
                }
            }
        }
    }

    @SuppressLint({
            "HandlerLeak", "CutPasteId"
    })
    @Override
    public void initMHandler() {
        // Message codes: 1 refreshes the grid. 2 carries a Count whose images field becomes
        // totalcount. 5 shows msg.obj as text through String.valueOf, so a null obj shows "null",
        // and totalcount is left unchanged.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        adapter.notifyDataSetChanged();
                        break;
                    case 2: {
                        Count count = (Count) msg.obj;
                        totalcount = (int) count.images;
                        totalCountView
                                .setText(new StringBuilder(jumpstr).append(totalcount));
                        break;
                    }
                    case 5:
                        totalCountView.setText(new StringBuilder(jumpstr).append(String
                                .valueOf(msg.obj)));

                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Works on a copy so the adapter's own order is not changed. The tapped item moves to the
        // front for the detail screen; for example, [A,B,C] with position 2 becomes [C,A,B]. A
        // position past the end keeps the order, and an empty list opens nothing.
        List<Details> list = new ArrayList<Details>(adapter.getList());
        if (list.size() != 0) {
            if (position <= list.size() - 1) {
                Details details = list.remove(position);
                list.add(0, details);
            }
            Intent it = new Intent(this, CloudFileDetailActivity.class);
            it.putParcelableArrayListExtra("files", (ArrayList) list);
            it.putExtra("showBottomTools", false);
            startActivity(it);
        }
    }

    /** 返回用户手机入口页面 */
    @Override
    public void finish() {
        // fromEntry is set after launching, so a second call to finish does not start
        // EntryActivity again.
        if (!fromEntry && userid != null && !"".equalsIgnoreCase(userid)) {
            Intent it = new Intent(this, EntryActivity.class);
            it.putExtra("userid", userid);
            it.putExtra("userType", MelridexContext.userType);
            startActivity(it);
            fromEntry = true;
        }
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // finished records whether the screen was opened from the entry page. fromEntry is
            // then forced to true so that the finish call below never launches EntryActivity from
            // the back key.
            if (fromEntry) {
                finished = false;
            } else {
                finished = true;
            }
            fromEntry = true;
            finish();
        }
        // Returns true for every key code, so no key event goes on to the default handling.
        return true;
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String content, Object obj,
            MelridexServerException err) {
        // Replies 53 and 56 go to the factory's show and count operates; every reply, those
        // included, then reaches the base class.
        switch (id) {
            case 53:
                AutobackupImageOperateFactory.getInstance().getBackupImageShowOperate()
                        .onResponse(id, extras, success, content, obj, err);
                break;
            case 56:
                AutobackupImageOperateFactory.getInstance().getBackupImageCountOperate()
                        .onResponse(id, extras, success, content, obj, err);
                break;
            default:
                break;
        }
        super.onResponse(id, extras, success, content, obj, err);
    }

    @Override
    protected void configEnd(boolean success, DeviceInfo user, MelridexServerException err) {
        super.configEnd(success, user, err);
        if (success) {
            // After configuration succeeds with flag 18, one count request is sent, this time with
            // false and mHandler itself. Unlike requestCount, the factory is not reset first.
            // Setting flag to 53 stops a later configEnd from sending the request again.
            if (flag == 18) {
                CountOperate countImageOperate = AutobackupImageOperateFactory.getInstance()
                        .getBackupImageCountOperate();
                String[] param = {
                    "images"
                };

                countImageOperate.setParams(false, param);
                countImageOperate.setOperateObject(mHandler);
                countImageOperate.requestCount();
                flag = 53;
            }
        }
    }

    /**
     * True only when both network and SD card are available.
     */
    public boolean check() {
        return !(Utils.hasNoNet(this) || Utils.hasNoSdcard(this));
    }
}
