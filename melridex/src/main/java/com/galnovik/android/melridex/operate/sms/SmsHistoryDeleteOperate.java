/*
 * Confirms and carries out deletion of one SMS history entry, then shows the server's answer in
 * the list. deleteHistory checks the network and shows a confirm dialog. On OK it queues a
 * SmsHistoryDeleteRunnable on the application's request queue, with the context as its listener.
 * The context must therefore be an Activity that implements OperationListener, and it is expected
 * to pass the result back into onResponse.
 */
package com.galnovik.android.melridex.operate.sms;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.adapter.SmsHistoryAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.FinishCallback;
import com.galnovik.android.melridex.runnables.sms.SmsHistoryDeleteRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.AlterPopupDialog;
import com.melridex.client.bean.sms.SmsHistory;
import com.melridex.client.exception.MelridexServerException;

public class SmsHistoryDeleteOperate {
    Context cxt;

    FinishCallback fcallback;

    SmsHistoryAdapter smsHistoryAdapter;

    SmsHistoryDeleteRunnable runnable;

    public SmsHistoryDeleteOperate(Context cxt, SmsHistoryAdapter smsHistoryAdapter) {
        this.cxt = cxt;
        this.smsHistoryAdapter = smsHistoryAdapter;
    }

    /**
     * Does nothing when check() finds no network, so no dialog appears. The dialog gets the
     * entry's updatetime and a Chinese prompt asking the user to confirm the delete.
     */
    public void deleteHistory(final SmsHistory smsHistory) {
        if (check()) {
            final AlterPopupDialog popupDialog = new AlterPopupDialog(cxt, smsHistory.updatetime,
                    "确认要执行删除操作吗？");
            popupDialog.show();
            final View submit = popupDialog.findViewById(R.id.lw_btn_ok);
            final View cancel = popupDialog.findViewById(R.id.lw_btn_quit);
            submit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A new runnable is built on each OK press, so the field only holds the most
                    // recent request.
                    runnable = new SmsHistoryDeleteRunnable(smsHistory,
                            (OperationListener) cxt);
                    MelridexContext.application.request(runnable);
                    popupDialog.hide();
                }
            });

            cancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDialog.hide();
                }
            });
        }
    }

    /**
     * On success obj must be the deleted SmsHistory. It is removed from the adapter, and once the
     * adapter holds zero items the hosting activity is closed. On failure the list is hidden and
     * the network error view is shown instead.
     */
    public void onResponse(int id, Bundle extras, boolean success, String content, Object obj,
            MelridexServerException err) {
        if (success) {
            SmsHistory smsobj = (SmsHistory)obj;
            smsHistoryAdapter.remove(smsobj);
            smsHistoryAdapter.notifyDataSetChanged();
            if(smsHistoryAdapter.getCount() == 0) {
                ((Activity)cxt).finish();
            }
        } else {
            ((Activity)cxt).findViewById(R.id.lw_list_view).setVisibility(View.GONE);
            ((Activity)cxt).findViewById(R.id.net_error).setVisibility(View.VISIBLE);
        }
    }

    public boolean check() {
        return !Utils.hasNoNet(cxt);
    }

}
