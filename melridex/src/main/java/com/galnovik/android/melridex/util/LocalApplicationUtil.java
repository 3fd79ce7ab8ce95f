/*
 * Hands a local image file to other parts of the system. One method opens the path in whatever
 * activity handles ACTION_VIEW for image types. The other decodes the file and sets it as the
 * wallpaper, returning false only when setBitmap throws.
 */
package com.galnovik.android.melridex.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;

/**
 * 打开本地程序的API，包括打开图片等其他应用
 *
 */

public class LocalApplicationUtil {
	
	/**
	 * 打开本地的图片程序
	 *
	 */
	public static void  imageView(Context cxt,String path){
		Intent it=new Intent(Intent.ACTION_VIEW);
		Uri mUri=Uri.parse("file://"+path);
		it.setDataAndType(mUri, "image/*");
		cxt.startActivity(it);
	}
	/**
	 * 将图片文件设置成壁纸
	 *
	 */
	public static Boolean  setWallpaper(Context cxt,String imagePath){
		 WallpaperManager wallpaperManager = WallpaperManager.getInstance(cxt);
		 Bitmap bitmap=BitmapFactory.decodeFile(imagePath);
		 try {
			wallpaperManager.setBitmap(bitmap);
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
