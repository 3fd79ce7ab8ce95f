/*
 * Keeps one shared store path, and appends timestamped error text or Java properties to a single
 * log file built from that path plus a fixed name; it can also read those properties back. The
 * path is used as a plain prefix, so it must end with a separator for the log to land inside a
 * directory. Every read, write and check returns early (or returns null or false) until
 * setStorePath has been called. Each write opens the file in append mode, and I/O failures are
 * printed rather than thrown to the caller.
 */
package com.galnovik.android.melridex.exception;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

//错误日志文件记录类
public class ExceptionFile {
    private static final String CRASH_REPORTER_EXTENSION = ".log";     //保存文件的扩展名
    private static final String CRASH_REPORTER_NAME = "error";    //默认的日志文件名字

    private String storePath;    //保存的位置
    /**
     * Created lazily by getInstance; the method is synchronized, so concurrent first calls still
     * end up sharing one object and one store path.
     */
    private static ExceptionFile instance=null;

    public synchronized static ExceptionFile getInstance(){
        if( instance == null ){
            instance = new ExceptionFile();
            return instance;
        }else{
            return instance;
        }
    }

    //设置保存的位置
    public void setStorePath(String errorPath){
        this.storePath = errorPath;
    }

    //返回错误文件的完整路径
    public String getStorePath(){
        // Plain concatenation: a storePath of "/sdcard/app/" gives "/sdcard/app/error.log", while
        // "/sdcard/app" would give "/sdcard/apperror.log".
        return this.storePath + CRASH_REPORTER_NAME + CRASH_REPORTER_EXTENSION;
    }

    //从错误文件加载属性
    public Properties loadErrorFile(){
        Properties crashproperties=null;
        // Returns null only when no path is set; a missing or unreadable file prints its exception
        // and yields an empty Properties instead.
        if( this.storePath == null ) return null;
            crashproperties = new Properties();
        try{

            FileInputStream s = new FileInputStream(this.storePath + CRASH_REPORTER_NAME + CRASH_REPORTER_EXTENSION);
            crashproperties.load(s);
        } catch (Exception e) {
           e.printStackTrace();
        }
        return crashproperties;
    }

    //保存信息到指定文件
    public void saveErrorFile(Properties properties){
        if( this.storePath == null )return ;
        String file = this.storePath + CRASH_REPORTER_NAME + CRASH_REPORTER_EXTENSION;
        try {
            // Appending means each call adds another properties block, headed by the timestamp
            // comment line that store writes, after whatever the file already holds.
            FileOutputStream fOut = new FileOutputStream(file, true);
            properties.store(fOut,null);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //写入错误信息到指定文件
    public void writeErrorFile(byte[] buffer){
        if( this.storePath == null )return ;
        String file = this.storePath + CRASH_REPORTER_NAME + CRASH_REPORTER_EXTENSION;
        try {
            SimpleDateFormat dateformart;
            String datetime;
            FileOutputStream fOut = new FileOutputStream(file, true);
            dateformart = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            datetime = dateformart.format(new Date()).toString();
            // Each entry is the current local time followed by this marker and then the raw bytes
            // as given; no line break is added, so callers must supply their own.
            datetime = datetime + ": ERROR - ";
            fOut.write(datetime.getBytes());
            fOut.write(buffer);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //写入错误信息到指定文件
    public void writeErrorFile(String buffer){
        if( this.storePath == null )return ;
        String file = this.storePath + CRASH_REPORTER_NAME + CRASH_REPORTER_EXTENSION;
        try {
            SimpleDateFormat dateformart;
            String datetime;
            FileOutputStream fOut = new FileOutputStream(file, true);
            dateformart = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            datetime = dateformart.format(new Date()).toString();
            // Same layout as the byte version, but without the ERROR marker; the text is encoded
            // with the platform default charset.
            datetime = datetime + ": ";
            fOut.write(datetime.getBytes());
            fOut.write(buffer.getBytes());
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //判断保存位置是否存在
    public boolean fileIsExists(){
        boolean exists=false;

        if( this.storePath == null ) return exists;

        // Tests the stored path itself, not the error.log file built from it.
        File errorFile = new File(this.storePath );

        if(errorFile.exists()) exists=true;

        return exists;
    }

    //取得错误报告文件
    public String getCrashReportFiles(Context ctx) {

        // Returns the full log path only when that file exists, otherwise null.
        String errorFile= this.getStorePath();

        File filesDir = new File (errorFile);

        if( !filesDir.exists() ) errorFile=null;

        return errorFile;
    }
}
