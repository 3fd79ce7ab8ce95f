/*
 * Abstract receiver of transfer progress whose status flag, set by the owner and read by the
 * transfer, asks it to run, pause or stop.
 */
package com.melridex.client;

/**
 * Receives transfer progress; its status lets the owner pause (WAIT) or cancel (STOP) a transfer.
 */
public abstract class ProgressListener {

    public enum ProType {
        RUN, WAIT, STOP
    }

    /**
     * volatile so a status set on one thread is seen by a transfer running on another.
     */
    private volatile ProType status = ProType.RUN;

    public ProgressListener() {
    }

    /**
     * @param delta bytes moved since the previous report
     * @param transferred bytes moved so far
     * @param total the whole length, -1 if unknown
     */
    public abstract void onProgress(long delta, long transferred, long total);

    /** Minimum time in ms between two reports. */
    public long progressInterval() {
        return 500;
    }

    public ProType getStatus() {
        return status;
    }

    public void setStatus(ProType status) {
        this.status = status;
    }
}
