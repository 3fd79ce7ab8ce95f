/*
 * Builds ACTION_VIEW intents for local files and starts them in a new task. Installs use the
 * package-archive type, and everything else uses a type guessed from the file name. When one of
 * the listed office packages is installed, the file goes to that package with extra settings.
 * Every start goes through one helper, which turns a missing app into a message box instead of an
 * exception.
 */
package com.galnovik.android.melridex.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Hands a local file to another app: the package installer, WPS Office or any viewer for its type.
 */
public class CallOtherOpeanFile {

    /**
     * The packages are checked in this order, and the first one installed wins.
     */
    private static final String[] WPS_PACKAGES = { "cn.wps.moffice_eng", "cn.wps.moffice",
            "cn.wps.moffice_i18n" };

    public void installApk(Context cxt, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        start(cxt, intent);
    }

    /**
     * Opens the file in WPS so that it reports closing and saving by broadcast
     * (cn.wps.moffice.file.close / save); without WPS it goes to any viewer.
     */
    public void openByWps(Context cxt, File file) {
        String wps = getWpsPackage(cxt);
        if (wps == null) {
            openFile(cxt, file);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Naming the package sends the file to that app only, with no chooser.
        intent.setPackage(wps);
        intent.setDataAndType(Uri.fromFile(file), mimeType(file.getName()));
        Bundle bundle = new Bundle();
        bundle.putString("OpenMode", "Normal");
        bundle.putBoolean("SendCloseBroad", true);
        bundle.putBoolean("SendSaveBroad", true);
        bundle.putString("ThirdPackage", cxt.getPackageName());
        intent.putExtras(bundle);
        start(cxt, intent);
    }

    public void openFile(Context cxt, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), mimeType(file.getName()));
        start(cxt, intent);
    }

    /**
     * The installed WPS package, or null.
     */
    public String getWpsPackage(Context cxt) {
        PackageManager pm = cxt.getPackageManager();
        for (String name : WPS_PACKAGES) {
            try {
                pm.getPackageInfo(name, 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return null;
    }

    /**
     * Whether an installed app can view a file of this name.
     */
    public boolean canOpenFile(Context cxt, String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(fileName)), mimeType(fileName));
        // True when at least one activity answers a view intent for this file's guessed type; the
        // file need not exist.
        return !cxt.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private String mimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        return type == null ? "*/*" : type;
    }

    private void start(Context cxt, Intent intent) {
        // NEW_TASK lets the intent start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            cxt.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.MessageBox(cxt, "没有可以打开此文件的程序");
        }
    }
}
