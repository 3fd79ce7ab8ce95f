/*
 * Checks the server for a newer app build, offers it in a dialog, downloads the package to
 * external storage on a background thread and hands it to the system installer. check fetches the
 * version value and compares it with the installed versionCode; the download button starts
 * mdownApkRunnable, which streams the file and posts progress, finished and error messages to
 * mHandler. progress, interceptFlag and currentVersionCode are shared between the dialog
 * callbacks, the download thread and the handler. installApk starts the installer only after the
 * file passes isSignedAsInstalled.
 */
package cn.com.ralveren.child;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class UpdateManager {

    /* 下载中 */
    private static final int DOWN_UPDATE = 1;
    /* 下载结束 */
    private static final int DOWN_OVER = 2;
    /* 下载保存路径 */
    private final String savePath = Environment.getExternalStorageDirectory() + "/child/";
    /* 下载文件的保存名字 */
    private final String saveFileName = savePath + "child.apk";

    private static final int DOWN_ERROR = 3;

    // 进度条与通知UI刷新的handler和msg常量
    private ProgressBar mProgress;

    /**
     * Last computed percentage, written by the download thread and read by mHandler on
     * DOWN_UPDATE.
     */
    private int progress;

    private Thread downLoadThread;

    private Context context;

    private Dialog noticeDialog;

    /**
     * Version advertised by the server; it also forms the downloaded file name.
     */
    private int currentVersionCode = 0;

    private String updateMsg = "　有最新的软件包";

    /**
     * Set by the 'later' button; the download loop checks it after each chunk and stops.
     */
    private boolean interceptFlag = false;

    private ProgressDialog progressDialog;

    public UpdateManager(Context context) {
        this.context = context;
        // One progress dialog is reused: check shows it, the response hides it, destroy dismisses
        // it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("获取版本信息中...");
    }

    public void destroy() {
        progressDialog.dismiss();
    }

    /**
     * 检测软件更新
     */
    public void check(final boolean message) {
        progressDialog.show();
        new HttpAsyncTask(new StringBuilder().append(MainActivity.URL_REST).append("/global/0/android.version").toString(),
                new HttpAsyncTask.Callback() {
            @Override
            public void execute(HttpAsyncTask.Response response) {
                progressDialog.hide();
                // A missing response or any status other than 200 ends the check with no message.
                if (response != null && response.code == 200) {
                    try {
                        PackageManager pm = UpdateManager.this.context.getPackageManager();
                        PackageInfo packInfo = pm.getPackageInfo(UpdateManager.this.context.getPackageName(), 0);
                        JSONullableObject jo = new JSONullableObject(new JSONObject(response.content));
                        // The server's value string must parse as an integer; otherwise the
                        // exception is printed and no dialog appears.
                        currentVersionCode = Integer.parseInt(jo.getString("value"));
                        // E.g. server 12 against installed 11 shows the dialog; 11 or lower only
                        // shows the toast, and only when message is true.
                        if(currentVersionCode > packInfo.versionCode) {
                            // 创建对话框
                            LinearLayout layout = new LinearLayout(UpdateManager.this.context);
                            layout.setOrientation(LinearLayout.VERTICAL);
                            TextView text = new TextView(UpdateManager.this.context);
                            text.setText(new StringBuilder(updateMsg).append("(").append(currentVersionCode).append(")").toString());
                            text.setTextSize(20);

                            mProgress = new ProgressBar(UpdateManager.this.context, null, android.R.attr.progressBarStyleHorizontal);
                            mProgress.setMax(100);
                            // Hidden until download is tapped; its visibility also keeps a second
                            // tap from starting another download.
                            mProgress.setVisibility(View.INVISIBLE);
                            layout.addView(mProgress);
                            layout.addView(text);

                            AlertDialog.Builder builder = new AlertDialog.Builder(UpdateManager.this.context);
                            builder.setTitle("软件版本更新");
                            builder.setView(layout);
                            builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    try{
                                        // Clearing the dialog's showing flag keeps the dismiss
                                        // that follows a button click from closing it, so the
                                        // progress bar stays on screen during the download.
                                        Field field = dialog.getClass()
                                            .getSuperclass().getDeclaredField(
                                            "mShowing" );
                                        field.setAccessible( true );
                                        // 将mShowing变量设为false，表示对话框已关闭
                                        field.set(dialog, false );
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if(!mProgress.isShown()) {
                                        mProgress.setVisibility(View.VISIBLE);
                                        downloadApk();
                                    }
                                }
                            });
                            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // Stops a running download after its current chunk.
                                    interceptFlag = true;
                                    dialog.dismiss();
                                    noticeDialog.hide();
                                }
                            });
                            noticeDialog = builder.create();
                            noticeDialog.show();
                        } else if(message) {
                            Toast.makeText(UpdateManager.this.context, "已经是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).execute((String) null);
    }

    /**
     * 下载apk
     */
    private void downloadApk() {
        downLoadThread = new Thread(mdownApkRunnable);
        downLoadThread.start();
    }

    /**
     * 安装apk
     */
    private void installApk() {
        File apkfile = new File(saveFileName);
        // The file must exist and carry the same package name and signing set as the installed app
        // before the installer is started.
        if (!apkfile.exists() || !isSignedAsInstalled(apkfile)) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
        context.startActivity(i);
    }

    private boolean isSignedAsInstalled(File apkfile) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkfile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Missing or empty signatures, or a different package name, count as not matching.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Sets are compared so signature order doesn't matter; both must hold exactly the same
            // certificates.
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private Runnable mdownApkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // E.g. school code "abc" and version 12 give URL + "/school/abc/child.12.apk".
                URL url = new URL(new StringBuilder(String.valueOf(MainActivity.URL)).append("/school/").append(MainActivity.school.getCode()).append("/child.").append(currentVersionCode).append(".apk").toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int length = conn.getContentLength();
                InputStream is = conn.getInputStream();

                File file = new File(savePath);
                if (!file.exists()) {
                    // mkdir creates only the last directory level.
                    file.mkdir();
                }
                String apkFile = saveFileName;
                File ApkFile = new File(apkFile);
                FileOutputStream fos = new FileOutputStream(ApkFile);
                int count = 0;
                byte buf[] = new byte[1024];
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // Percentage of the declared content length; e.g. 512000 of 1024000 bytes
                    // gives 50.
                    progress = (int) (((float) count / length) * 100);
                    mHandler.sendEmptyMessage(DOWN_UPDATE);
                    // A read of zero or less means end of stream: DOWN_OVER is posted and the loop
                    // exits, so installation starts from the handler.
                    if (numread <= 0) {
                        mHandler.sendEmptyMessage(DOWN_OVER);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!interceptFlag);
                // Reached both at end of stream and when interceptFlag stops the loop; any
                // exception instead posts DOWN_ERROR.
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWN_ERROR);
            }
        }
    };

    /**
     * Created on the thread that constructs the manager, so the UI updates below run there rather
     * than on the download thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_UPDATE:
                    mProgress.setProgress(progress);
                    break;
                case DOWN_OVER:
                    // The dialog is hidden before installApk, which starts nothing if the file
                    // fails its checks.
                    noticeDialog.hide();
                    installApk();
                    break;
                case DOWN_ERROR:
                    noticeDialog.hide();
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
