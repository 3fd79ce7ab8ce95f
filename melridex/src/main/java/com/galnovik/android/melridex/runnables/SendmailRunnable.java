/*
 * Sends an email through the shared API client and reports the outcome to the operation listener.
 * The constructor loads the recipient list and body from the bundle, URL-encoding the body once.
 * When the operation runs, handleOperation wraps Sendmail in start and end log lines. Sendmail
 * reports exactly one result: success, a not-ok message, or an exception.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.net.URLEncoder;

public class SendmailRunnable extends AbstractOperation
{

    private String[] emails;

    private String content;

    public SendmailRunnable(Bundle data, OperationListener listener)
    {
        super(19, data, listener);
        setData(data);
    }

    /**
     * Bundle must hold a "content" string, because URLEncoder.encode throws on null; the
     * single-argument form uses the platform default charset.
     */
    public void setData(Bundle data)
    {
        super.setExtras(data);
        emails = data.getStringArray("emails");
        content = data.getString("content");
        content = URLEncoder.encode(content);
    }

    @Override
    public void handleOperation()
    {
        MLog.d(getClass().getSimpleName(), "## start SendmailRunnable ");
        Sendmail();
        MLog.d(getClass().getSimpleName(), "end SendmailRunnable ");
    }

    private void Sendmail()
    {
        try
        {
            // The body passed here is already URL-encoded by setData, so it must not be encoded
            // again.
            MelridexAPI.Entry entry = MelridexContext.mApi.sendEmail(emails, content);
            if (entry == null)
            {
                // A null entry and a false success flag get the same not-ok message with code 0.
                sendNotOlayMsg(0, MelridexContext.cxt.getString(R.string.rename_false));
            }
            else if (entry.success == true)
            {
                // 将得到的info传给UI
                sendSuccessMsg(null, entry);
                return;
            }
            else
            {
                sendNotOlayMsg(0, MelridexContext.cxt.getString(R.string.rename_false));
            }
        }
        catch (MelridexServerException e)
        {
            // Server errors are forwarded without extra text, while any other failure below is
            // reported with the net_error string.
            sendExceptionMsg(e);
            e.printStackTrace();
            MLog.e(getClass().getSimpleName(), "## ReNameBuilder is wrong error info "
                    + (e.getMessage() == null ? "none error message" : e.getMessage()));
        }
        catch (Exception e)
        {
            sendExceptionMsg(e, MelridexContext.cxt.getString(R.string.net_error));
            e.printStackTrace();
            MLog.e(getClass().getSimpleName(), "## ReNameBuilder is wrong error info "
                    + (e.getMessage() == null ? "none error message" : e.getMessage()));
        }
    }

}
