/*
 * Runs a server-side filter query using type, offset, limit, order and mode read from the bundle,
 * and returns the resulting entry list through the success message. The values are read once at
 * construction through setData, which also stores the bundle as the base's extras.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

public class FilterRunnable extends AbstractOperation {

    private int type;
    private int offset;
    private int limit;
    private int order;
    private int mode;

    public FilterRunnable(Bundle bdl, OperationListener ol) {
        super(29, bdl, ol);
        this.setData(bdl);
    }

    public void setData(Bundle bdl) {
        super.setExtras(bdl);
        // getInt returns 0 for a missing key, so an absent type, offset, order or mode is sent as
        // 0.
        type = bdl.getInt("type");
        offset = bdl.getInt("offset");
        limit = bdl.getInt("limit");
        // A missing or zero limit becomes 10000, so a request for zero entries cannot be made.
        if (limit == 0) {
            limit = 10000;
        }
        order = bdl.getInt("order");
        mode = bdl.getInt("mode");
    }

    @Override
    protected void handleOperation() {
        MLog.d(getClass().getSimpleName(), "## start FilterRunnable");
        try {
            // The final false is passed to filter unchanged.
            List<MelridexAPI.Entry> ret = MelridexContext.mApi.filter(type, offset, limit, order,
                    mode, false);
            sendSuccessMsg(null, ret);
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
        }
        
        // The catches do not return, so this end log runs after success and after every failure.
        MLog.d(getClass().getSimpleName(), "end FilterRunnable ");
    }
    
}
