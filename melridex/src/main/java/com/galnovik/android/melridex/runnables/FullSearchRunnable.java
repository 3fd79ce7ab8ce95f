/*
 * Searches the server from a starting directory for entries matching a name, and returns the entry
 * list through the success message. The directory and name come from the bundle's Details (the
 * name from getMsg) and the result limit from its "limit" entry. All three are read once at
 * construction.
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
import com.melridex.client.exception.MelridexIOException;
import com.melridex.client.exception.MelridexServerException;

import java.util.List;

/**
 * 全局搜索
 * 
 */
public class FullSearchRunnable extends AbstractOperation {

    private String path; // 子目录
    private String name; // 文件名称
    private int limit;// 返回条目上限

    public FullSearchRunnable(Bundle bdl, OperationListener ol) {
        super(50, bdl, ol);
        this.setData(bdl);
    }

    public void setData(Bundle bdl) {
        super.setExtras(bdl);
        Details detail = (Details) bdl.getSerializable("detail");
        // An empty path becomes "/" so the search starts at the root. A null path is kept
        // unchanged, because "".equals(null) is false.
        if ("".equals(detail.getPath())) {
            path = "/";
        } else {
            path = detail.getPath();
        }
        name = detail.getMsg();
        // Defaults to 0 when the key is absent, and is passed to fullSearch as it is.
        limit = bdl.getInt("limit", 0);
    }

    @Override
    public void handleOperation() {
        MLog.d(getClass().getSimpleName(), "## start FullSearchRunnable ");
        searchStart();
        MLog.d(getClass().getSimpleName(), "end FullSearchRunnable ");
    }

    private void searchStart() {
        try {
            // 150 and false are fixed arguments, the same on every search.
            List<MelridexAPI.Entry> ret = MelridexContext.mApi.fullSearch(path, name, limit,
                    150, false);
            // Waits 10 ms before reporting. An interruption lands in the generic catch and is
            // reported as a network error.
            Thread.sleep(10);
            sendSuccessMsg(null, ret);
        } catch (MelridexServerException e) {
            sendExceptionMsg(e);
            e.printStackTrace();
        } catch (MelridexIOException e1) {
            sendExceptionMsg(e1);
        } catch (Exception e) {
            sendExceptionMsg(e, mService.getString(R.string.net_error));
            e.printStackTrace();
            MLog.e(getClass().getSimpleName(), "## FullSearchRunnable is wrong error info "
                    + (e.getMessage() == null ? "none error message" : e.getMessage()));
        }
    }
}
