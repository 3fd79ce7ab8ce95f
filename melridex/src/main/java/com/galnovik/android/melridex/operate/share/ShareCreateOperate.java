/*
 * Sends a request that shares a folder path with a list of user names, then updates the
 * shared-user list. createShare(String, String[]) keeps the names and puts the path and names into
 * a Bundle. It passes them, with the stored currentDetails, to the overload, which adds that
 * Details under "detail", shows progress and queues a CreateShareRunnable. onResponse forwards the
 * result to onCreateShareCompleted, which checks the server Result, inserts the first name on
 * success and shows a message. The usernames field set by the first overload is the one the
 * response handler reads.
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
import com.galnovik.android.melridex.runnables.share.CreateShareRunnable;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

@SuppressLint("HandlerLeak")
public class ShareCreateOperate {

    private CreateShareRunnable lRunnable;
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
    String[] usernames;
    Details currentDetails;

    public ShareCreateOperate(Context context) {
        super();
        this.cxt = context;
        callback = (ShareUserOperateCallback)context;
    }

    /**
     * The creator argument is stored under "path". The Details passed on is whatever
     * currentDetails the last createShare(Details, Bundle) call left.
     */
    public void createShare(String creator, String[] usernames) {
        // Kept for the response: only usernames[0] is inserted, so for {"a", "b"} only "a" is
        // added to the list.
        this.usernames = usernames;
        Bundle params = new Bundle();
        params.putString("path", creator);
        params.putStringArray("usernames", usernames);
        createShare(currentDetails, params);
    }
    
    public void createShare(Details details, Bundle params) {
        if (isCanShowWait()) {
            callback.showProgress();
        } else {
            canShowWait = true;
        }
        this.currentDetails = details;

        // The Details travels in the same Bundle as path and usernames, under the key "detail".
        params.putSerializable("detail", details);
        // One runnable per instance; later requests replace only its params.
        if (lRunnable == null) {
            lRunnable = new CreateShareRunnable(params,
                    (OperationListener) cxt);
        } else {
            lRunnable.setData(params);
        }
        callback.getmApplication().request(lRunnable);
    }
    
    public void onResponse(int requestCode, Bundle extras,
            boolean isSucceed, String responseString,
            Object obj, MelridexServerException exception) {
        onCreateShareCompleted(isSucceed, extras, obj, exception);
    }

    public void onCreateShareCompleted(boolean isSucceed,
            Bundle extras, Object obj,
            MelridexServerException exception) {
        if (isSucceed) {
            MelridexAPI.Result ret = (MelridexAPI.Result) obj;
            // Treated as a rejection only when data has at least one entry and the first one
            // reports success false. Empty data counts as success, and then usernames[0] is
            // inserted.
            if (ret.data.size() > 0 && !ret.data.get(0).success) {
                Utils.MessageBox(cxt, "不存在此用户");
            } else {
                Users users = new Users();
                users.setUserName(usernames[0]);
                // Index 0 puts the new user at the top of the list.
                callback.insert(users, 0);
                Utils.MessageBox(cxt, "共享成功");
            }
            // Refreshes the view before the final hideProgress below.
            operateProgress();
        } else {
            // obj is null on failure; the status, if any, comes in the exception. Code 508 gets its
            // own message, and every other failure gets the generic one.
            if (exception != null && exception.error == 508) {
                Utils.MessageBox(cxt, "您不能发起超过5个共享文件夹");
            } else {
                Utils.MessageBox(cxt, "共享失败");
            }
            // The failure path also refreshes the view, so the list is redrawn whichever message
            // is shown.
            callback.notifyView();
        }
        callback.hideProgress();
    }

    /**
     * Refreshes the list and hides progress; the success path calls it.
     */
    public void operateProgress() {
        callback.notifyView();
        callback.hideProgress();
    }
}
