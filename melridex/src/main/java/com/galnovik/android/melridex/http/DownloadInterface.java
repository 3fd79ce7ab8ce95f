/*
 * Callback pair a download reports to: repeated progress with counts, then one success flag.
 */
package com.galnovik.android.melridex.http;

/**
 * Progress callbacks of an HTTP download.
 */
public interface DownloadInterface {
	public void reProgress(int current, int total, String message);

	public void reSuccess(boolean success);
}
