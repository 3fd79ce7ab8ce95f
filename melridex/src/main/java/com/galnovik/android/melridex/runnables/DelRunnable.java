/*
 * Deletes one remote path, taken from a Details object stored in the bundle, and reports the
 * outcome through the base operation's success or exception messages. The constructor reads the
 * bundle once, so the path and details are fixed before handleOperation runs. On success the same
 * Details object is handed back, and its running flag is cleared however the call ends.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

/**
 * 删除文件
 * 
 */
public class DelRunnable extends AbstractOperation {

    private String path;
    private Details details;

    public DelRunnable(Bundle bdl, OperationListener ol) {
        super(16, bdl, ol);
        this.setData(bdl);
    }

    /**
     * The bundle must hold a Details under "detail". Without one, getPath throws
     * NullPointerException here, inside the constructor. The bundle is also stored as the base's
     * extras.
     */
    public void setData(Bundle bdl) {
        super.setExtras(bdl);
        details = (Details) bdl.getSerializable("detail");
        path = details.getPath();
    }

    @Override
    public void handleOperation() {
        MLog.d(getClass().getSimpleName(), "## start DelBuilder ");
        delStart();
        MLog.d(getClass().getSimpleName(), "end DelBuilder ");
    }

    private void delStart() {
        try {
            MelridexContext.mApi.delete(path);
            Thread.sleep(1);
            sendSuccessMsg(null, details);
        } catch (MelridexServerException e) {
            sendExceptionMsg(e);
            e.printStackTrace();
        } catch (MelridexIOException e1) {
            sendExceptionMsg(e1);
        } catch (Exception e) {
            sendExceptionMsg(e, mService.getString(R.string.net_error));
            e.printStackTrace();
            MLog.e(getClass().getSimpleName(), "## DelRunnable is wrong error info "
                    + (e.getMessage() == null ? "none error message" : e.getMessage()));
        } finally {
            // This runs on success and after every caught failure, so the caller's Details is
            // never left marked as running.
            details.setRunning(false);
        }
    }

}
