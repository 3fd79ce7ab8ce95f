/*
 * Sends a request that ends a folder share and reports the result, closing the screen on success.
 * diasband(Details) checks for a network, then the overload shows progress, puts the folder path
 * into params and queues a DisbandeShareRunnable through the callback's application. onResponse
 * forwards to onCompleted, which picks one of two message pairs by isOwner, finishes the activity
 * on success and hides progress on both paths. isOwner changes only the message text; the request
 * carries the same path either way. The Context must be an Activity that implements both
 * ShareUserOperateCallback and OperationListener.
 */
package com.galnovik.android.melridex.operate.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.share.ShareUserOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.runnables.share.DisbandeShareRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

@SuppressLint("HandlerLeak")
public class ShareDisbandOperate {

    private DisbandeShareRunnable lRunnable;
    /**
     * One-shot switch: false skips showProgress for one request, then resets to true.
     */
    public boolean canShowWait = true;
    /**
     * Defaults to true. Call setOwner before the response arrives, because only onCompleted reads
     * it.
     */
    public boolean isOwner = true;
    public boolean isCanShowWait() {
        return canShowWait;
    }

    public void setCanShowWait(boolean isCanShowWait) {
        this.canShowWait = isCanShowWait;
    }
    
    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    Handler handler;
    Context cxt;
    ShareUserOperateCallback callback;
    Details currentDetails;

    public ShareDisbandOperate(Context context) {
        super();
        this.cxt = context;
        callback = (ShareUserOperateCallback)context;
    }

    public void diasband(Details details) {
       // With no network nothing happens and no message is shown.
       if(check()){
           Bundle params = new Bundle();
           diasband(details, params);
       }
    }
    
    /**
     * Callers can pass their own Bundle. Any "path" already in it is replaced by
     * details.getPath().
     */
    public void diasband(Details details, Bundle params) {
        if (isCanShowWait()) {
            callback.showProgress();
        } else {
            canShowWait = true;
        }
        this.currentDetails = details;

        params.putSerializable("path", details.getPath());
        // Created once and reused; later calls replace only its params.
        if (lRunnable == null) {
            lRunnable = new DisbandeShareRunnable(params,
                    (OperationListener) cxt);
        } else {
            lRunnable.setData(params);
        }
        callback.getmApplication().request(lRunnable);
    }
    
 
    public void onResponse(int requestCode, Bundle extras,
            boolean isSucceed, String responseString,
            Object obj, MelridexServerException exception) {
        onCompleted(isSucceed, extras, obj, exception);
    }

    public void onCompleted(boolean isSucceed,
            Bundle extras, Object obj,
            MelridexServerException exception) {
        if (isSucceed) {
            if(isOwner) {
                Utils.MessageBox(cxt, "成功解散该共享");
            }else{
                Utils.MessageBox(cxt, "退出共享成功");
            }
            ((Activity)cxt).finish();
        } else {
            if(isOwner) {
                Utils.MessageBox(cxt, "解散该共享失败");
            }else{
                Utils.MessageBox(cxt, "退出共享失败");
            }
        }
        // Runs on both success and failure.
        callback.hideProgress();
    }

    /**
     * On a message it refreshes the view and hides the progress bar, and it also shows no_file
     * when msg.what is 0.
     */
    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            callback.notifyView();
            callback.getActivity().findViewById(R.id.progressbar)
                    .setVisibility(View.GONE);
            if (msg.what == 0) {
                callback.getActivity().findViewById(R.id.no_file)
                        .setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Returns false only when Utils.hasNoNet reports no network.
     */
    public boolean check() {
        if(Utils.hasNoNet(cxt)) {
            return false;
        }
        return true;
    }
}
