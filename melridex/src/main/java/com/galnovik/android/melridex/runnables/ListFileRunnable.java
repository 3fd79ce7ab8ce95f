/*
 * Fetches the metadata entry of one remote directory, reading up to limit items, and returns it
 * through the success message. A null entry produces a not-okay message instead. The path comes
 * from the bundle's Details and the limit from its "limit" entry, both read at construction. The
 * work happens in the overridden run, not in handleOperation.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.MLog;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

/**
 * 获取文件夹列表
 * 
 */
public class ListFileRunnable extends AbstractOperation {

    private String path; // 子目录
    private int limit; // 加载读取数量

    public ListFileRunnable(Bundle bdl,
                            OperationListener ol) {
        super(8, bdl, ol);
        this.setData(bdl);
    }

    public void setData(Bundle bdl) {
        super.setExtras(bdl);
        Details detail = (Details) bdl.getSerializable("detail");
        path = detail.getPath();
        // Defaults to 10000 only when the key is absent. An explicit 0 is kept, unlike in
        // FilterRunnable.
        limit = bdl.getInt("limit", 10000);
    }

    @Override
    public void run() {
        MLog.d(getClass().getSimpleName(), "## start listfile");
        listFileStart();
        MLog.d(getClass().getSimpleName(), "end ListFileBuilder ");
    }

    @Override
    protected void handleOperation() {
        
    }

    private void listFileStart() {
        try {
            // null, true and null are fixed arguments to metadata, the same on every call.
            MelridexAPI.Entry ret = MelridexContext.mApi.metadata(path, limit, null, true, null);
            // A null entry sends the listfile_false text as a not-okay message and skips the
            // success message.
            if (ret == null) {
                sendNotOlayMsg(0, mService.getString(R.string.listfile_false));
                return;
            }
            // An interruption during this 1 ms wait is reported with the stop_thread text.
            Thread.sleep(1);
            sendSuccessMsg(null, ret);
        } catch (InterruptedException e1) {
            sendExceptionMsg(e1, mService.getString(R.string.stop_thread));
            MLog.d(getClass().getSimpleName(), "## listfile is Force stop");
        } catch (MelridexServerException e2) {
            sendExceptionMsg(e2);
            MLog.e(getClass().getSimpleName(), "## listfile is wrong error info "
                    + (e2.getMessage() == null ? "none error message" : e2.getMessage()));
        } catch (Exception e3) {
            // Anything other than an interruption or a server exception is reported with the
            // generic net_error text.
            sendExceptionMsg(e3, mService.getString(R.string.net_error));
            MLog.e(getClass().getSimpleName(), "## listfile is wrong error info "
                    + (e3.getMessage() == null ? "none error message" : e3.getMessage()));
        }
    }
}
