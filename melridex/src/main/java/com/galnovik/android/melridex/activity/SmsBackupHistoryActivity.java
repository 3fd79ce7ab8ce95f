/*
 * Lists SMS backup history records and lets the user reload the list or delete an entry. init
 * binds a SmsHistoryAdapter to the list, starts SmsHistoryOperate to load records and prepares
 * SmsHistoryDeleteOperate; both operates share that adapter. onResponse routes task 43 results to
 * the loader and task 62 results to the deleter, and onClick triggers reload or deletion.
 */
package com.galnovik.android.melridex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseHttpActivity;
import com.galnovik.android.melridex.adapter.SmsHistoryAdapter;
import com.galnovik.android.melridex.operate.sms.SmsHistoryDeleteOperate;
import com.galnovik.android.melridex.operate.sms.SmsHistoryOperate;
import com.melridex.client.bean.sms.SmsHistory;
import com.melridex.client.exception.MelridexServerException;

/**
 * 短信备份历史
 *
 */
public class SmsBackupHistoryActivity extends BaseHttpActivity implements
        View.OnClickListener {

    SmsHistoryAdapter adapter;
    SmsHistoryOperate smsHistoryOperate;
    SmsHistoryDeleteOperate smsHistoryDelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lw_sms_record);
        init();
    }

    public void init() {
        // Created with no data and handed to both operates; it also forwards row button clicks to
        // this activity.
        adapter = new SmsHistoryAdapter(this, null);
        adapter.setOnClickListener(this);
        ListView lv = (ListView) findViewById(R.id.lw_list_view);
        lv.setAdapter(adapter);
        findViewById(R.id.net_error_retry).setOnClickListener(this);

        smsHistoryOperate = new SmsHistoryOperate(this, adapter);
        smsHistoryOperate.execute();
        smsHistoryDelete = new SmsHistoryDeleteOperate(this, adapter);
    }

    @Override
    public void onResponse(int taskId, Bundle bundle, boolean success,
            String dstpath, Object data, MelridexServerException exception) {
        // Only task ids 43 (history load) and 62 (delete) are handled; any other response is
        // ignored.
        switch (taskId) {
        case 43:
            smsHistoryOperate.onResponse(taskId, bundle, success, dstpath,
                    data, exception);
            break;
        case 62:
            smsHistoryDelete.onResponse(taskId, bundle, success, dstpath, data,
                    exception);
            break;

        default:
            break;
        }
    }

    @Override
    public void initMHandler() {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.net_error_retry) {
            // The network-error retry button reruns the same loading operate.
            smsHistoryOperate.execute();
        } else if (id == R.id.sms_delete) {
            // Each row's delete button carries its position as an Integer tag, which selects the
            // record passed to deleteHistory.
            SmsHistory smsHistory = adapter
                    .getItem((Integer) v.getTag());
            smsHistoryDelete.deleteHistory(smsHistory);
        }
    }

}
