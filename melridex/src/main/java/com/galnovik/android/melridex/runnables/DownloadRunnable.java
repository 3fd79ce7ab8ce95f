/*
 * Downloads one version of a remote file, described by a Details, into a temporary file named
 * after its hash, then moves it to the target path. Progress goes through a DownProListener and
 * the outcome through the base's messages. If a temporary file with a matching signature already
 * exists, it is copied instead of fetched again. setCallBack must be called before run. The
 * Details' running flag is cleared at the end on every path.
 */
package com.galnovik.android.melridex.runnables;

import android.os.Bundle;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.base.AbstractOperation;
import com.galnovik.android.melridex.http.base.OperationListener;
import com.galnovik.android.melridex.listener.DownProListener;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexServerException;

import java.io.File;

public class DownloadRunnable extends AbstractOperation {

    private String path; // 子目录
    private String hash; // 文件hash
    private String version; // 版本
    /**
     * The byte offset to resume from, taken from the Details progress value.
     */
    private long startPos;
    /**
     * A negative value means the size is unknown; startDownload then asks the server for it.
     */
    private long fileSize;
    private Details detail;
    private DownProListener pListener;

    public DownloadRunnable(Bundle bdl, OperationListener ol) {
        super(13, bdl, ol);
        this.setData(bdl);
    }

    /**
     * Must be called before run. startDownload calls pListener with no null check, so without a
     * listener it throws NullPointerException, which is reported as a network error.
     */
    public void setCallBack(DownProListener progressListener) {
        this.pListener = progressListener;
    }

    private void setData(Bundle bdl) {
        detail = (Details) bdl.getSerializable("detail");
        this.path = detail.getPath();
        this.hash = detail.getHash();
        this.version = detail.getVersion();
        this.startPos = detail.getProValue();
        this.fileSize = detail.getSize();
    }

    @Override
    public void run() {
        MLog.d(DownloadRunnable.class.getSimpleName(), "## start DownloadBuilder ");
        startDownload();
        MLog.d(DownloadRunnable.class.getSimpleName(), "end DownloadBuilder ");
    }

    private void startDownload() {
        MLog.d(UploaderRunnable.class.getSimpleName(), "## start download ");
        try {
            // Progress 1 marks the start. 100 is sent only once the file is in place at the target
            // path.
            pListener.onMessage(1, null);
            String tmpPath = MelridexContext.mSystemInfo.getTmpFilePath() + hash;
            File destFile = new File(tmpPath);
            Utils.isExitParent(destFile);
            // Cache hit: a temporary file whose signature equals the expected hash is reused. It
            // is copied rather than moved, so the temporary copy stays for the next request.
            if (destFile.exists() && hash.equals(Utils.getSignature(tmpPath))) {
                Utils.toCopy(mService, tmpPath, path);
                pListener.onMessage(100, null);
                sendSuccessMsg(null, detail);
                return;
            }
            // For example, a size of -1 is replaced by the server's length for this path and
            // version. A negative server length is then clamped to 0.
            if (fileSize < 0) {
                fileSize = MelridexContext.mApi.getFileLength(path, version);
                fileSize = Math.max(0, fileSize);
            }
            // Writes into destFile starting at startPos and reports progress to pListener.
            MelridexAPI.MelridexFileInfo ret = MelridexContext.mApi.getFile(path, version, startPos,
                    fileSize, destFile, pListener);
            // A null result sends a not-okay message with the download_false text; no success
            // message is sent.
            if (ret == null) {// 文件为空或超时
                sendNotOlayMsg(0, mService.getString(R.string.download_false));
                return ;
            }
            // A move rather than a copy, so after a fresh download the temporary file no longer
            // exists.
            Utils.toMove(mService, tmpPath, path);
            pListener.onMessage(100, null);
            sendSuccessMsg(null, detail);
        } catch (InterruptedException e1) {
            sendExceptionMsg(e1, mService.getString(R.string.stop_thread));
            e1.printStackTrace();
            MLog.d(getClass().getSimpleName(), "## download is Force stop");
        } catch (MelridexServerException e2) {
            sendExceptionMsg(e2);
            e2.printStackTrace();
            MLog.e(getClass().getSimpleName(), "## download is wrong error info "
                    + (e2.getMessage() == null ? "none error message" : e2.getMessage()));
        } catch (Exception e3) {
            sendExceptionMsg(e3, mService.getString(R.string.net_error));
            e3.printStackTrace();
            MLog.e(getClass().getSimpleName(), "## download is wrong error info "
                    + (e3.getMessage() == null ? "none error message" : e3.getMessage()));
        } finally {
            detail.setRunning(false);
        }
    }

    @Override
    protected void handleOperation() {
        
    }
    
}
