/*
 * A thread that fetches a 128x128 JPEG thumbnail of a remote path into a local file, then decodes
 * and scales it. The bitmap is stored in the shared MelridexContext.imageCache, keyed by the
 * lower-cased path. run waits one second, then calls callApi. On success it decodes the file
 * through loadImageFromFile and passes the bitmap and the list position to imageLoaded. On failure
 * it deletes the output file and caches null for the key. WriteFileEx separately downsamples an
 * image file in place and caches the result under the same key.
 */
package com.galnovik.android.melridex.runnables;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.galnovik.android.melridex.common.MelridexConst;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.http.MelridexDownload;
import com.galnovik.android.melridex.interf.LoadImageCallback;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;
import com.melridex.client.ProgressListener;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LoadImageThread extends Thread implements LoadImageCallback{


    private Context context;
    private String path;
    private String outPath;
    private boolean isShelf;
    private int position;
    
    public LoadImageThread(Context context, String path, String outPath, boolean isShelf, int position) {
        super();
        this.context = context;
        this.path = path;
        this.outPath = outPath;
        this.isShelf = isShelf;
        this.position = position;
    }

    @Override
    public void run() {
        MLog.d(LoadImageThread.class.getSimpleName(), "start LoadImageThread ");
        boolean flag = false;
        try {
            // An interruption during this wait skips callApi and leaves flag false, so the failure
            // branch runs.
            Thread.sleep(1000);
            flag =  callApi();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MelridexException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // flag is true only when callApi returned normally; any exception leaves it false.
        if(flag) {
            imageLoaded(loadImageFromFile(outPath), position);
        }else {
            // The partial file is removed and null is stored under the key.
            Utils.toDelSysFile(outPath);
            String key = path.toLowerCase();
            MelridexContext.imageCache.put(key, null);
        }
        
    }
    
    private boolean callApi() throws IOException, MelridexException, InterruptedException {
        File file = new File(outPath);
        FileOutputStream os;
        // createNewFile throws IOException when the parent directory is missing. That exception
        // goes up to run, which takes the failure branch.
        if (!file.exists()){
            file.createNewFile();
        }
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // An empty listener, so download progress is ignored.
        ProgressListener p = new ProgressListener() {
            @Override
            public void onProgress(long speed, long bytes, long total) {
            }

        };
        // The thumbnail bytes are written straight into the output file's stream.
        MelridexContext.mApi.getThumbnail(path, os, MelridexAPI.ThumbSize.ICON_128x128,
                MelridexAPI.ThumbFormat.JPEG, p);
        os.close();
        return true;
    } 

    private void forUrl() {
        MLog.d(LoadImageThread.class.getSimpleName(), " LoadImageThread url = " + outPath);
        final String targetFile = MelridexContext.mSystemInfo.getUserSdPath() + 
            ".ebox" + File.separator + "icon" + File.separator + outPath;
        File file = new File(targetFile);
        new MelridexDownload(context, outPath, file) {

            @Override
            public void reProgress(int curIndex, int total, String mhash) {
                
            }

            @Override
            public void reSuccess(boolean isedit) {
                LoadImageThread.this.imageLoaded(LoadImageThread.this.loadImageFromFile(targetFile),
                        LoadImageThread.this.position);
            }
            
        };
    }

    @Override
    public void imageLoaded(Bitmap bitmap, int positioin) {
        
    }

    /**
     * Decodes the file, shrinks it to a square bound, caches it and returns the cached value. If
     * the file is missing or cannot be decoded, null is cached and returned.
     */
    private Bitmap loadImageFromFile(String targetFile) {
        Bitmap bm = null;
        InputStream is = null;
        try {
            is = new FileInputStream(targetFile);
            bm = BitmapFactory.decodeStream(is);
            is.close();
            if (bm != null) {
                // The bound is 48 pixels, or 80 on an HVGA display. It is passed as both the width
                // and height limit to getResizeImage.
                int max = 48;
                if (MelridexContext.mSystemInfo.getDisplay() == MelridexConst.HVGA) {
                    max = 80;
                }
               bm =  Utils.getResizeImage(bm, max, max);
            }
        } catch (FileNotFoundException e) {
            MLog.e(LoadImageThread.class.getSimpleName(), " LoadImageThread error: "
                    + (e.getMessage() == null ? "none error message" : e.getMessage()));
            e.printStackTrace();
        } catch (IOException e) {
            MLog.e(LoadImageThread.class.getSimpleName(), " LoadImageThread error: "
                    + (e.getMessage() == null ? "none error message" : e.getMessage()));
            e.printStackTrace();
        }
        // The cache is written even when bm is null, so a failed decode replaces any earlier
        // bitmap for this path.
        String key = path.toLowerCase();
        MelridexContext.imageCache.put(key, bm);
        System.gc();
        // Returns what is read back from the cache rather than bm itself.
        return MelridexContext.imageCache.get(key);
    }
    
    /**
     * Decodes targetFile, computes a sample size from its larger side, decodes it again at that
     * size and rewrites the file as a JPEG of quality 100. The result is cached under the
     * lower-cased path.
     */
    public Bitmap WriteFileEx(String targetFile) {
        BitmapFactory.Options opts = null;
        Bitmap destBm = null;
        try {
            opts = new BitmapFactory.Options();
            BitmapFactory.decodeFile(targetFile, opts);
            // The target length of the longer side: 48 pixels, or 72 on HVGA.
            int maxLenth = 48;
            if (MelridexContext.mSystemInfo.getDisplay() == MelridexConst.HVGA) {
                maxLenth = 72;
            }
    
            // 计算缩放比例
            int destWidth = 0;
            int destHeight = 0;
            int picWidth = opts.outWidth;
            int picHeight = opts.outHeight;
            File destFile;
            double ratio = 0.0;
            // The longer side is set to maxLenth and the other is scaled by the same ratio. The
            // ratio uses integer division: for 500x300 with a target of 48, the ratio is 500/48 =
            // 10, giving 48x30.
            if (picWidth > picHeight) {
                ratio = picWidth / maxLenth;
                destWidth = maxLenth;
                destHeight = (int) (picHeight / ratio);
            } else {
                ratio = picHeight / maxLenth;
                destHeight = maxLenth;
                destWidth = (int) (picWidth / ratio);
            }
            opts = new BitmapFactory.Options();
            // 设置大小
            opts.inSampleSize = ((int) ratio) + 1;
            opts.inJustDecodeBounds = false;
            opts.outHeight = destHeight;
            opts.outWidth = destWidth;
            destBm = BitmapFactory.decodeFile(targetFile, opts);
            // Overwrites the source file with the downsampled JPEG, so the original image is
            // replaced.
            if (destBm != null) {
                destFile = new File(targetFile);
                OutputStream os = null;
                os = new FileOutputStream(destFile);  
                destBm.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cached even when destBm is null after an error.
        String key = path.toLowerCase();
        MelridexContext.imageCache.put(key, destBm);
        System.gc();
        return MelridexContext.imageCache.get(key);
    }
}
