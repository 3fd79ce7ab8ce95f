/*
 * Sends a request that removes one user from a folder share, then reports the result on screen.
 * cancelShare(Details, Users) checks for a network, builds a Bundle with the folder path and a
 * one-element username array, and passes it to the overload. The overload shows progress and
 * queues a CancelShareRunnable with the callback's application. The response goes from onResponse
 * to onCancelShareCompleted, which reads the stored users to update the list and word the message.
 * The Context must implement ShareUserOperateCallback, and it is also cast to OperationListener
 * for the runnable.
 */
package com.galnovik.android.melridex.operate.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.bean.Users;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.share.ShareUserOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.runnables.share.CancelShareRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.exception.MelridexServerException;

@SuppressLint("HandlerLeak")
public class ShareCancelOperate{

    /**
     * Created on the first request and reused after that; later requests only pass new params
     * through setData.
     */
    private CancelShareRunnable lRunnable;
    /**
     * One-shot switch: when it is false, one request skips showProgress and resets it to true, so
     * the next request shows progress again.
     */
    public boolean canShowWait = true;
    public boolean isCanShowWait() {
        return canShowWait;
    }

    public void setCanShowWait(boolean isCanShowWait) {
        this.canShowWait = isCanShowWait;
    }

    Handler handler;
    Context cxt;
    ShareUserOperateCallback callback;
    Users users;
    Details currentDetails;

    public ShareCancelOperate(Context context) {
        super();
        this.cxt = context;
        // Throws ClassCastException at construction if the context does not implement
        // ShareUserOperateCallback.
        callback = (ShareUserOperateCallback)context;
    }

    public void cancelShare(Details details, Users users) {
       // With no network the call does nothing: no progress, no message and no request.
       if(check()){
        // Kept for the response handler. A second call before the first response arrives replaces
        // it.
        this.users = users;
        String usernames[] = new String[] { users.getUserName() };
        Bundle params = new Bundle();
        params.putSerializable("path", details.getPath());
        params.putSerializable("usernames", usernames);
           cancelShare(details, params);
       }
    }
    
    /**
     * Callers can pass a ready Bundle here. This overload does not set users, and
     * onCancelShareCompleted reads that field.
     */
    public void cancelShare(Details details, Bundle params) {
        if (isCanShowWait()) {
            callback.showProgress();
        } else {
            canShowWait = true;
        }
        this.currentDetails = details;

        if (lRunnable == null) {
            lRunnable = new CancelShareRunnable(params,
                    (OperationListener) cxt);
        } else {
            lRunnable.setData(params);
        }
        callback.getmApplication().request(lRunnable);
    }
    
    public void onResponse(int requestCode, Bundle extras,
            boolean isSucceed, String responseString,
            Object obj, MelridexServerException exception) {
        onCancelShareCompleted(isSucceed, extras, obj, exception);
    }

    public void onCancelShareCompleted(boolean isSucceed,
            Bundle extras, Object obj,
            MelridexServerException exception) {
        if (isSucceed) {
            // The user is removed before notifyView so the refreshed list no longer shows it.
            callback.remove(users);
            callback.notifyView();
            Utils.MessageBox(cxt, "取消（" + users.getUserName() + "）共享成功");
        } else {
            Utils.MessageBox(cxt, "取消（" + users.getUserName() + "）共享失败");
        }
        // Runs on both success and failure, so progress shown at request time is always hidden.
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
