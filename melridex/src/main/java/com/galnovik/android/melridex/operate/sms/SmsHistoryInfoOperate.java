/*
 * Fetches the time of the last SMS backup from the server and shows or hides the backup summary
 * views to match. initHistory shows a wait dialog and queues a SmsHistoryInfoRunnable whose
 * listener is the context. That context must be an Activity implementing OperationListener, and it
 * is expected to call onResponse, which closes the wait dialog opened here.
 */
package com.galnovik.android.melridex.operate.sms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.FinishCallback;
import com.galnovik.android.melridex.runnables.sms.SmsHistoryInfoRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.WaitDialog;
import com.melridex.client.exception.MelridexServerException;

public class SmsHistoryInfoOperate{

    SmsHistoryInfoRunnable runnable;

    Context cxt;

    FinishCallback fcallback;

    private WaitDialog waitDialog;

    public SmsHistoryInfoOperate(Context cxt) {
        this.cxt = cxt;
    }

    public void initHistory() {
        if (check()) {
            if(cxt == null){
                return;
            }
            Bundle bundle = new Bundle();
            waitDialog = new WaitDialog(cxt);
            waitDialog.show();
            // The runnable is created once and reused; later calls only give it a fresh empty
            // Bundle.
            if (runnable == null) {
                runnable = new SmsHistoryInfoRunnable(bundle, (OperationListener) cxt);
            } else {
                runnable.setData(bundle);
            }
            MelridexContext.application.request(runnable);
        }
    }

    /**
     * A success with a null obj hides the summary, and a success with a String shows that String
     * as the backup time. On failure the views keep their current state. The wait dialog is
     * dismissed in every case, so initHistory must have run first.
     */
    public void onResponse(int id, Bundle extras, boolean success, String content, Object obj,
            MelridexServerException err) {
        if (success) {
           if(null == obj){
               uploadHistoryDes(null);
           }else{
           String timeSms = (String) obj;
           uploadHistoryDes(timeSms);
           }
        } 
         waitDialog.dismiss();
        
    }

    /**
     * A null time hides the history, top and bottom views together. Otherwise all three are made
     * visible and the time text is written into backup_time.
     */
    public void uploadHistoryDes(String timeSms) {
        View historyView = ((Activity)cxt).findViewById(R.id.lw_sms_history);
        View top = ((Activity)cxt).findViewById(R.id.lw_sms_history_top);
        View bottom = ((Activity)cxt).findViewById(R.id.lw_sms_history_bottom);
        if(timeSms ==null){
            historyView.setVisibility(View.INVISIBLE);
            top.setVisibility(View.INVISIBLE);
            bottom.setVisibility(View.INVISIBLE);
        }else{
            historyView.setVisibility(View.VISIBLE);
            top.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
            TextView textView = (TextView)((Activity)cxt).findViewById(R.id.backup_time);
            textView.setText(timeSms);
        }
    }

    public boolean check() {
        return !Utils.hasNoNet(cxt);
    }
}
