/*
 * Fetches the users that a folder is shared with and loads them into the callback's list. listUser
 * puts the folder path into params, shows progress and queues a ShareListUserRunnable through the
 * callback's application. onResponse forwards to onListUserCompleted, which replaces the list with
 * one Users per returned entry and always hides progress. The Context must implement both
 * ShareUserOperateCallback and OperationListener.
 */
package com.galnovik.android.melridex.operate.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.galnovik.android.melridex.bean.Users;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.share.ShareUserOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.runnables.share.ShareListUserRunnable;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

@SuppressLint("HandlerLeak")
public class ShareUserListOperate {

    private ShareListUserRunnable lRunnable;
    /**
     * One-shot switch: false skips showProgress for one request, then resets to true.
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
    Details currentDetails;

    public ShareUserListOperate(Context context) {
        super();
        this.cxt = context;
        callback = (ShareUserOperateCallback)context;
    }

    public void listUser(Details details) {
        Bundle params = new Bundle();
        listUser(details, params);
    }
    
    /**
     * Callers can pass their own Bundle; any "path" in it is replaced by details.getPath().
     */
    public void listUser(Details details, Bundle params) {
        if (isCanShowWait()) {
            callback.showProgress();
        } else {
            canShowWait = true;
        }
        this.currentDetails = details;

        params.putSerializable("path", details.getPath());
        // Created once and reused; later calls replace only its params.
        if (lRunnable == null) {
            lRunnable = new ShareListUserRunnable(params,
                    (OperationListener) cxt);
        } else {
            lRunnable.setData(params);
        }
        callback.getmApplication().request(lRunnable);
    }

    public void onResponse(int requestCode, Bundle extras,
            boolean isSucceed, String responseString,
            Object obj, MelridexServerException exception) {
        onListUserCompleted(isSucceed, extras, obj, exception);
    }

    public void onListUserCompleted(boolean isSucceed,
            Bundle extras, Object obj,
            MelridexServerException exception) {
        // On failure the current list is left as it is and no message is shown; only progress is
        // hidden.
        if (isSucceed) {
            MelridexAPI.Shares ret = (MelridexAPI.Shares) obj;
            List<MelridexAPI.Shares> list = ret.contents;
            callback.clear();
            callback.setNotifyOnChange(false);
            // Each entry's uid becomes one user name, so three entries give three rows and empty
            // contents leave the list empty.
            for(MelridexAPI.Shares shares:list) {
                Users user = new Users();
                user.setUserName(shares.uid);
                callback.add(user);
            }
        } 
        // Runs on both success and failure.
        callback.hideProgress();
    }
}
