/*
 * Checks the server for a newer client build and reports the result to the operation listener. run
 * is overridden to do the work directly, so handleOperation stays empty. The API session's server
 * is chosen first, using the shared URL or the app_server resource. Then checkUpGrade is called
 * with the mobile resource string and the current version.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;

public class UpGradeRunnable extends AbstractOperation
{

    public UpGradeRunnable(Bundle data, OperationListener listener)
    {
        super(21, data, listener);
    }

    @Override
    public void run()
    {
        MLog.d(getClass().getSimpleName(), "start UpGradeRunnable ");
        upGradeStart();
        MLog.d(getClass().getSimpleName(), "end UpGradeRunnable ");
    }

    /**
     * Falls back to the app_server resource only when no server URL has been recorded in the
     * shared info.
     */
    private void choseServer()
    {
        if (MelridexContext.mServerInfo.getUrl() == null)
        {
            MelridexContext.mApi.getSession().setAPISERVER(mService.getString(R.string.app_server));
        }
        else
        {
            MelridexContext.mApi.getSession().setAPISERVER(MelridexContext.mServerInfo.getUrl());
        }
    }

    /**
     * A null result is reported as not-ok with code 0 and empty text; any other result is passed
     * on as success.
     */
    private void upGradeStart()
    {
        try
        {
            Thread.sleep(10);
            this.choseServer();
            MelridexAPI.UpGrade result;
            result = MelridexContext.mApi.checkUpGrade(mService.getString(R.string.mobile),
                    MelridexContext.mSystemInfo.getVersion());
            if (result == null)
            {
                sendNotOlayMsg(0, "");
            }
            else
            {
                Thread.sleep(10);
                sendSuccessMsg(null, result);
            }
        }
        catch (InterruptedException e)
        {
            // An interrupt during either short sleep is reported with the stop_thread text instead
            // of the network error text.
            sendExceptionMsg(e, mService.getString(R.string.stop_thread));// upGradeBroken
            e.printStackTrace();
            MLog.d(getClass().getSimpleName(), "## checkGrade is Force stop");
        }
        catch (Exception e)
        {
            sendExceptionMsg(e, mService.getString(R.string.net_error));// upGradeBroken
            e.printStackTrace();
            MLog.e(getClass().getSimpleName(), "## checkGrade error  "
                    + (e.getMessage() == null ? "none error message" : e.getMessage()));
        }

    }

    @Override
    protected void handleOperation()
    {
        // The work is done in run()
    }

}
