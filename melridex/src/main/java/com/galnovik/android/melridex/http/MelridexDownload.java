/*
 * Downloads a URL into a file entirely within the constructor, so a subclass receives progress and
 * the final result through reProgress and reSuccess while it is still being constructed. The body
 * is streamed through GPBUtils in 100 KB reads. Between reads the shared pause and stop flags are
 * honoured, and after each chunk the bytes done, the total and a speed text are reported. Success
 * is decided afterwards by asking the same still-open connection for its status code.
 */
package com.galnovik.android.melridex.http;

import android.content.Context;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;

public abstract class MelridexDownload implements DownloadInterface {
	public MelridexDownload(Context context, String getUrl, File name) {
		MLog.d(getClass().getSimpleName(), "## start startDownLoad url: "
                + getUrl + " name: " + name);
		long startTime = new Date().getTime();
		boolean success = false;
		Utils.isExitParent(name);
		GPBUtils myConn = new GPBUtils(getUrl);
		try {
			FileOutputStream fileOutput = new FileOutputStream(name);
			Thread.sleep(10);

			// If the connection cannot be set up this is null, and the read below throws into the
			// generic catch.
			InputStream inputStream = myConn.getInputResult(); // get inputStream

			int totalSize = myConn.getConnLength(); // get fileSize

			int downloadedSize = 0; // which have download size
			byte[] buffer = new byte[100 * 1024]; // read buffer
			int bufferLength = 0; // size of the last read
			String content = context.getString(R.string.download_info);
			// The total size is read once, before the loop, and reused in every progress message.
			content = Utils.replace(content, Utils.getSize(totalSize));
			String tmp;
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				// wait while paused, stop if requested
				while (MelridexContext.mSystemNotify.isNotifyThreadWait()) {
					// While paused, the stream stays open and nothing is written.
					Thread.sleep(1000);
				}
				if (MelridexContext.mSystemNotify.isNotifyUploadStop()) {
					// The stop flag is cleared before throwing, so the next transfer does not
					// start already stopped.
					MelridexContext.mSystemNotify.setNotifyUploadStop(false);
					throw new InterruptedException(
							"## Download getUrlThread is Force stop");
				}
				// store the bufferLength into the downloadFile
				fileOutput.write(buffer, 0, bufferLength);

				// add the downloaded size
				downloadedSize += bufferLength;
				// Example: 512000 bytes after 5 s gives 512000/(1024*5) = 100 KB/s. Integer
				// division drops fractions, and until a whole second has passed run is 0 and 40 is
				// shown.
				long end = new Date().getTime();
				long run = (end - startTime) / 1000;
				float rate = 40;
				if (run > 0)
					rate = downloadedSize / (1024 * run);

				tmp = content
						+ Utils.replace(
								context.getString(R.string.speed_info), rate);
				reProgress(downloadedSize, totalSize, tmp);
				// Sleeping 1 s after each read of at most 100 KB keeps throughput to about 100 KB
				// per second at most.
				Thread.sleep(1000);
			}

			// close download stream
			fileOutput.close();
			// getResponseCode reuses the still-open connection, because setConn returns early when
			// one is held, so it reads this request's status; any failure gives 0 and success
			// stays false.
			inputStream.close();
			// 响应码为200表示下载完成
			if (myConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 下载完成
				success = true;
				reProgress(totalSize, totalSize,
						context.getString(R.string.download_suc));
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Only a forced stop deletes the partial file; other errors leave it on disk.
			Utils.toDelFile(name.getPath());
			MLog.d(getClass().getSimpleName(),
					"## Download getUrlThread is Force stop");
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e(getClass().getSimpleName(),
					"## Download error for : "
							+ (e.getMessage() == null ? "none error message"
									: e.getMessage()));
		}
		// Runs after every outcome, including failures, before reSuccess reports the result
		// exactly once.
		myConn.close(); // 关闭连接
		// send finish status
		reSuccess(success);
	}
}
