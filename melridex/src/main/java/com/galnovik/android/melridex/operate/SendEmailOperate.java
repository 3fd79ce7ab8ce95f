/*
 * execute checks the network, then queues a SendmailRunnable on the application's request queue
 * while a wait dialog shows. The reply comes back through onResponse, which closes the dialog. On
 * success it shows a message and calls the FinishCallback; on failure it passes the exception to
 * the inherited httpFalse.
 */
package com.galnovik.android.melridex.operate;

import android.content.Context;
import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.FinishCallback;
import com.galnovik.android.melridex.operate.parent.AbstractOperate;
import com.galnovik.android.melridex.runnables.SendmailRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.WaitDialog;
import com.melridex.client.exception.MelridexServerException;

/**
 * Sends a share link by e-mail (SendmailRunnable, id 19) and closes the host once it is sent. The
 * context must be an OperationListener that forwards the response to onResponse.
 */
public class SendEmailOperate extends AbstractOperate {

    FinishCallback callback;

    WaitDialog waitDialog;

    public SendEmailOperate(Context cxt, FinishCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    /**
     * bundle: "content" (String) and "emails" (String[]).
     */
    public void execute(Bundle bundle) {
        // Without network nothing is queued and no dialog is created, so waitDialog keeps whatever
        // value it had.
        if (Utils.hasNoNet(cxt)) {
            Utils.MessageBox(cxt, cxt.getResources().getString(R.string.nonet));
            return;
        }
        extras = bundle;
        // The cast throws ClassCastException when cxt is not an OperationListener.
        runnable = new SendmailRunnable(bundle, (OperationListener) cxt);
        waitDialog = new WaitDialog(cxt);
        waitDialog.show();
        MelridexContext.application.request(runnable);
    }

    @Override
    public void onResponse(int id, Bundle extras, boolean success, String content, Object result,
        MelridexServerException e) {
        // Null until execute has got past the network check, hence the guard.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        // id is not checked, so any response delivered here counts as the mail reply.
        if (success) {
            Utils.MessageBox(cxt, "邮件发送成功");
            callback.doFinish();
        } else {
            httpFalse(e);
        }
    }

}
