/*
 * Runs the contact-sync screen's work. It counts local contacts on a background task, asks the
 * server for remote counts, and starts a full sync by submitting runnables to the application; the
 * replies become UI callbacks and dialogs. Both runnables answer through onResponse with id 22,
 * and the "action" int in their Bundle (0 for the count, 1 for the sync) chooses the handler.
 * extras is rebuilt before each request and is shared by both runnables. The Context is cast to
 * OperationListener and to Activity, so it must be both.
 */
package com.galnovik.android.melridex.operate.contact;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.db.contact.ContactDB;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.interf.ItemOperateCallback;
import com.galnovik.android.melridex.operate.AbstractItemOperate;
import com.galnovik.android.melridex.runnables.ContactsCountRunnable;
import com.galnovik.android.melridex.runnables.ContactsRunnable;
import com.galnovik.android.melridex.util.BackupUtils;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.AlterPopupDialog;
import com.melridex.client.exception.MelridexServerException;

import java.util.Calendar;

public class ContactsOperate extends AbstractItemOperate {

    ContactsCountRunnable countRunnable;
    /**
     * Wall-clock marks taken when a sync starts and when its reply arrives, used for the elapsed
     * time shown in the success dialog.
     */
    long beginSync;
    long endSync;
    
    public ContactsOperate(Context cxt, ItemOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
    }

    /**
     * Rebinds to a new screen; an existing sync runnable is pointed at the new listener so its
     * replies reach that screen.
     */
    public void setContext(Context cxt, ItemOperateCallback callback) {
        this.cxt = cxt;
        this.callback = callback;
        if (runnable != null) {
            runnable.setOperationListener((OperationListener) cxt);
        }
    }
    
    @Override
    public void onResponse(int id, Bundle b, boolean success, String path, Object result, MelridexServerException e) {
        if (id == 22){
            int action = b.getInt("action");
            switch(action) {
                // 获取远程联系人数量
                case 0:
                    getRemoteCountEnd( success, result);
                    break;
                // 同步联系人
                case 1:
                    endSync = System.currentTimeMillis();
                    syncContactEnd(success, result);
                    callback.changeSycnStatus(false);
                    break;
            }
        }
    }

    /**
     * One runnable is created and then reused, with each later request only replacing its data.
     */
    private void doAction() {
        if (runnable == null) {
            runnable = new ContactsRunnable(extras, (OperationListener) cxt, this);
        } else {
            ((ContactsRunnable) runnable).setData(extras, this);
        }
        callback.getmApplication().request(runnable);
    }

    private void doCountAction() {
        if (countRunnable == null) {
            countRunnable = new ContactsCountRunnable(extras, (OperationListener) cxt, this);
        } else {
            countRunnable.setData(extras, this);
        }
        callback.getmApplication().request(countRunnable);
    }

    public void getRemoteContacts() {
        new GetRemoteContactsTask().execute();
    }

    public void getLocalContacts() {
        new GetContactsTask().execute();
    }

    /**
     * Only proceeds when a network is available and hasWorking() returns true; the six counts are
     * passed to the sync runnable in extras under action 1.
     */
    public void startSyncContacts(int localCount, int localMod, int localPhotoCount, int remoteCount, int remoteMod, int remotePhotoCount) {
        if (check()){
            beginSync = System.currentTimeMillis();
            extras = new Bundle();
            extras.putInt("action", 1);
            extras.putInt("localCount", localCount);
            extras.putInt("localMod", localMod);
            extras.putInt("localPhoto", localPhotoCount);
            extras.putInt("remoteCount", remoteCount);
            extras.putInt("remoteMod", remoteMod);
            extras.putInt("remotePhoto", remotePhotoCount);
            doAction();
        }
    }
    
    /**
     * The expected result is long[] {total, mod}; a failed request or a result of another shape
     * leaves both at 0, and that 0 is still saved as the backup count.
     */
    private void getRemoteCountEnd( boolean success, Object result) {
        int total = 0;
        int mod = 0;
        if (success) {
            try {
                long[] tmp = (long[]) result;
                total = (int) tmp[0];
                mod = (int) tmp[1];
            } catch (Exception e) {
            }
        }
        BackupUtils.setBackupCount(cxt, MelridexConst.BACKUP_CONTACT_COUNT, total);
        callback.updateRemote(total, mod);
    }

    /**
     * The expected result is int[] {new, changed, deleted, lastTime}; the running flag in
     * ContactStatus is cleared only on this success path.
     */
    private void syncContactEnd( boolean success, Object result) {
        if (success) {
            ContactStatus.getInstance().setSyncContactIng(false);
            int arr[] = (int[]) result;
            Integer newContact = arr[0];
            Integer changeContact = arr[1];
            Integer deleteContact = arr[2];
            Integer updateLastTime = arr[3];
            callback.updateRemote(-1,updateLastTime);
            String content = null;
            if (newContact == 0 && changeContact == 0 && deleteContact == 0) {
                content = cxt.getString(R.string.contact_no_add);
            } else {
                String sAgeFormat1 = cxt.getResources().getString(R.string.contact_success_tip);
                // The elapsed milliseconds are read through Calendar's MINUTE and SECOND fields,
                // so 95000 ms is shown as 1分35秒.
                Calendar speedTime = Calendar.getInstance();
                speedTime.setTimeInMillis(endSync - beginSync);
                int speedSecond = speedTime.get(Calendar.SECOND);
                int speedMin = speedTime.get(Calendar.MINUTE);
                String speedTimeString = speedMin+"分"+speedSecond+"秒";
                content = String.format(sAgeFormat1, newContact,changeContact,deleteContact,speedTimeString);
                refresh();
            }
            // The dialog is skipped when the Activity is finishing, since a closing screen cannot
            // show it.
            if (!((Activity) cxt).isFinishing()) {
                AlterPopupDialog alertContent = new AlterPopupDialog(cxt, cxt.getString(R.string.contact_sync_success),
                        content,
                        AlterPopupDialog.BtnOK);
                alertContent.show();
            }
            callback.loadDefaultTip(true);
        } else {
            Utils.MessageBox(cxt, cxt.getString(R.string.net_error_5));
        }
    }

    /**
     * Reads the local count off the main thread; publishProgress hands it to onProgressUpdate,
     * which runs on the UI thread for the callback.
     */
    private class GetContactsTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Integer value = ContactDB.getLocalContactsCount(cxt);
            publishProgress(value);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            callback.updateLocation(values);
        }
    }

    /**
     * The background thread only builds the action 0 extras and submits the count runnable; the
     * request itself runs through the application.
     */
    private class GetRemoteContactsTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            extras = new Bundle();
            extras.putInt("action", 0);
            doCountAction();
            return null;
        }
    }

    @Override
    public void refresh() {
        callback.refresh();
    }

    @Override
    public void onProgress(int pro, int val) {
        // The value is a float percentage, so pro 30 with val 120 gives 25.0; a val of 0 gives
        // Infinity or NaN rather than throwing. It is posted with what code 2, and messages use
        // code 1.
        float percent = pro * 100.0F / val;
        callback.getmHandler().sendMessage(callback.getmHandler().obtainMessage(2, percent));
    }
    
    @Override
    public void onMessage(String message) {
        callback.getmHandler().sendMessage(callback.getmHandler().obtainMessage(1, message));
    }

    public boolean check() {
        return !Utils.hasNoNet(cxt) && hasWorking();
    }
}
