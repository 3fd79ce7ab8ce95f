/*
 * Reuses the parent's flow and changes only two steps: the download action number and what happens
 * once the picture is on the device.
 */
package com.galnovik.android.melridex.operate.detail;

import android.content.Context;

import com.galnovik.android.melridex.interf.ListOperateCallback;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.LocalApplicationUtil;
import com.galnovik.android.melridex.util.Utils;

/**
 * "Set as wallpaper": gets the full picture like ViewArtworkOperate (download id 41), then makes
 * it the wallpaper.
 */
public class SetWallpaperOperate extends ViewArtworkOperate {

    public SetWallpaperOperate(Context cxt, ListOperateCallback callback) {
        super(cxt, callback);
    }

    @Override
    protected int downloadAction() {
        // The parent sets this on the shared DownloadFileOperate right before starting, in place
        // of 40.
        return 41;
    }

    public void executeWallpaper(Details details) {
        viewArtwork(details);
    }

    @Override
    protected void onLocalFile(String path) {
        // setWallpaper reports its outcome as a boolean, and the user gets a message either way.
        if (LocalApplicationUtil.setWallpaper(cxt, path)) {
            Utils.MessageBox(cxt, "设置壁纸成功");
        } else {
            Utils.MessageBox(cxt, "设置壁纸失败");
        }
    }

}
