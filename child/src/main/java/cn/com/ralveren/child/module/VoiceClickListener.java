/*
 * Plays a voice clip shown as an icon, a progress bar and an optional label, downloading it from a
 * URL into a local file first when it is missing. A tap starts the download if there is no local
 * copy, or toggles playback when there is one; a long press offers to download again.
 * DownloadRunnable runs on its own thread and writes the file, passing progress, completion and
 * failure to mHandler as messages. mHandler updates the views and starts playback once the
 * download ends. The progress field and the running flag are shared between the two threads.
 */
package cn.com.ralveren.child.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VoiceClickListener implements View.OnClickListener, View.OnLongClickListener {

	private Context context;
	private boolean playing = false;
	private ImageView imageView;
	private TextView textView;
	private ProgressBar progressBar;
	/**
	 * Clip length in seconds, shown in the label. On stop, a value of 0 hides the label instead.
	 */
	private int length;
	private File file;
	private MediaPlayer mediaPlayer;
	/**
	 * Percentage written by the download thread and read by mHandler on each DOWN_UPDATE message.
	 */
	private int progress = 0;
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;
	private DownloadRunnable downloadRunnable;
	private String path;

	public VoiceClickListener(Context context, ImageView imageView, ProgressBar progressBar, TextView textView, int length, String path, File file) {
		super();
		this.context = context;
		this.imageView = imageView;
		this.progressBar = progressBar;
		this.textView = textView;
		this.length = length;
		this.path = path;
		this.file = file;
		this.downloadRunnable = new DownloadRunnable();

		// The icon shows whether a local copy already exists.
		if (file.exists()) {
			imageView.setImageResource(R.drawable.voice_on);
		} else {
			imageView.setImageResource(R.drawable.voice_off);
		}
		if (textView != null) {
			textView.setText("播放(" + length + "\")");
		}
	}

	public void onClick(View v) {
		// While a download is running, a tap lands in this branch but starts nothing, so the
		// partly written file is never played. A missing file with no download running starts one.
		if (!file.exists() || (downloadRunnable != null && downloadRunnable.isRunning())) {
			if (!downloadRunnable.isRunning()) {
				progressBar.setVisibility(View.VISIBLE);
				new Thread(downloadRunnable).start();
			}
		} else {
			if (playing) {
				stopPlay();
			} else {
				play(context, file);
			}
		}
	}

	public boolean onLongClick(View v) {
		// Re-download is offered only when a local copy exists and nothing is downloading.
		// When the dialog is offered the event is consumed, so no tap follows the long press.
		if (file.exists() && (downloadRunnable == null || !downloadRunnable.isRunning())) {
			stopPlay();
			new AlertDialog.Builder(context).setTitle("重新下载").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					imageView.setImageResource(R.drawable.voice_off);
					progressBar.setVisibility(View.VISIBLE);
					new Thread(downloadRunnable).start();
				}
			}).setNegativeButton("取消", null).show();
			return true;
		}
		return false;
	}

	private void play(Context context, File file) {
		if (textView != null) {
			textView.setText("停止(" + length + "\")");
		}
		// create returns null when the file cannot be opened as media, and in that case nothing
		// plays.
		mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
		if (mediaPlayer != null) {
			playing = true;
			// Returning false from onError makes MediaPlayer also call the completion listener.
			// The second stopPlay call finds mediaPlayer already null and only resets the label
			// and flag.
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							stopPlay();
							return false;
						}
					});
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							stopPlay();
						}
					});
			mediaPlayer.start();
		}
	}

	/**
	 * A Handler built without a Looper binds to the thread that creates this listener, so every
	 * view change here happens on that thread rather than on the download thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DOWN_UPDATE:
					progressBar.setProgress(progress);
					break;
				case DOWN_OVER:
					imageView.setImageResource(R.drawable.voice_on);
					progressBar.setVisibility(View.GONE);
					if (textView != null) {
						textView.setText("播放(" + length + "\")");
					}
					// A finished download starts playback right away, without another tap.
					play(context, file);
					break;
				case DOWN_ERROR:
					progressBar.setVisibility(View.GONE);
					if (textView != null) {
						textView.setText("播放(" + length + "\")");
					}
					Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Ends playback and clears the download flag. The download loop checks that flag after each
	 * chunk it writes.
	 */
	public void stop() {
		stopPlay();
		if (downloadRunnable != null) {
			downloadRunnable.stop();
		}
	}

	private void stopPlay() {
		if (textView != null) {
			// A zero length hides the label rather than showing a zero duration.
			if (length == 0) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setText("播放(" + length + "\")");
				textView.setVisibility(View.VISIBLE);
			}
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		playing = false;
	}

	class DownloadRunnable implements Runnable {
		private boolean running = false;

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		@Override
		public void run() {
			running = true;
			boolean opened = false;
			boolean finished = false;
			try {
				URL url = new URL(path);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// Used to scale progress. With a length of 2048, the first 1024-byte read gives
				// count 1024 and a progress of 50.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(file);
				opened = true;
				int count = 0;
				byte buf[] = new byte[1024];

				do {
					// read returns -1 at end of stream, which the numread check below treats as
					// completion.
					int numread = is.read(buf);
					count += numread;
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// Only this path sets finished, so a stop request or an exception leaves the
					// file marked incomplete.
					if (numread <= 0) {
						// 下载完成
						finished = true;
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (running);// 点击取消就停止下载.

				fos.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(DOWN_ERROR);
			} finally {
				// Clearing the flag here lets the next tap or long press start a new download
				// after success, failure or a stop.
				running = false;
				// An incomplete copy is removed so a later tap downloads it again.
				if (opened && !finished) {
					file.delete();
				}
			}
		}

	}
}
