/*
 * Singleton that installs itself as the default uncaught-exception handler through init, keeping
 * the handler it replaced. On a crash it writes the trace to the error file first and then hands
 * the exception on, and sendPreviousReportsToServer only logs where an earlier report is kept.
 * init must run first so the context is set.
 */
package com.galnovik.android.melridex.exception;

import android.content.Context;

import com.galnovik.android.melridex.util.MLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Uncaught-exception handler: writes the stack trace to ExceptionFile's error.log, then lets the
 * previous handler end the process. No report server is known, so reports stay in that file.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    private Context cxt;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context cxt) {
        this.cxt = cxt;
        // Skips re-installing on a second init, which would make the saved handler this object and
        // recurse on every crash.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        ExceptionFile.getInstance().writeErrorFile(sw.toString() + "\n");
        // With no earlier handler, nothing here ends the process.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /** reports of earlier runs have no endpoint to go to; their file is only logged */
    public void sendPreviousReportsToServer() {
        String report = ExceptionFile.getInstance().getCrashReportFiles(cxt);
        if (report != null) {
            MLog.i(getClass().getSimpleName(), "previous crash report kept in " + report);
        }
    }
}
