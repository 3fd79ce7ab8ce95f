/*
 * Loads the SMS history list from the server into an adapter. execute shows a wait dialog and
 * queues a SmsHistoryRunnable, reused across calls, with the context as listener. The context must
 * be an Activity implementing OperationListener that forwards the result into onResponse.
 * onResponse fills the list or swaps in the network error view, and in both cases closes the wait
 * dialog.
 */
package com.galnovik.android.melridex.operate.sms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.adapter.SmsHistoryAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.FinishCallback;
import com.galnovik.android.melridex.runnables.sms.SmsHistoryRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.WaitDialog;
import com.melridex.client.bean.sms.SmsHistory;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

public class SmsHistoryOperate{
    Context cxt;

    FinishCallback fcallback;

    SmsHistoryAdapter smsHistoryAdapter;

    SmsHistoryRunnable runnable;
    
    private WaitDialog waitDialog;

    public SmsHistoryOperate(Context cxt, SmsHistoryAdapter smsHistoryAdapter) {
        this.cxt = cxt;
        this.smsHistoryAdapter = smsHistoryAdapter;
    }

    /**
     * Without network nothing is sent and no dialog is shown.
     */
    public void execute() {
        if (check()) {
            Bundle bundle = new Bundle();
            waitDialog = new WaitDialog(cxt);
            waitDialog.show();
            if (runnable == null) {
                runnable = new SmsHistoryRunnable(bundle, (OperationListener) cxt);
            } else {
                runnable.setData(bundle);
            }
            MelridexContext.application.request(runnable);
        }
    }

    public void onResponse(int id, Bundle extras, boolean success, String content, Object obj,
            MelridexServerException err) {
        if (success) {
            ((Activity)cxt).findViewById(R.id.lw_list_view).setVisibility(View.VISIBLE);
            ((Activity)cxt).findViewById(R.id.net_error).setVisibility(View.GONE);
            SmsHistory smsobj = (SmsHistory)obj;
            List<SmsHistory> smss = smsobj.contents;
            // Entries are appended in reverse of the server's order: for contents [a, b, c], i = 0
            // adds index 2 (c), then b, then a. The adapter is not cleared here, so repeated calls
            // add to the rows already present.
            for (int i = 0; i < smss.size(); i++) {
                smsHistoryAdapter.add(smss.get(smss.size() - i -1));
             } 
            smsHistoryAdapter.notifyDataSetChanged();
            
        } else {
            ((Activity)cxt).findViewById(R.id.lw_list_view).setVisibility(View.GONE);
            ((Activity)cxt).findViewById(R.id.net_error).setVisibility(View.VISIBLE);
        }
        waitDialog.dismiss();
    }

  

    public boolean check() {
        return !Utils.hasNoNet(cxt);
    }
}
