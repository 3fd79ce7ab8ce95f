/*
 * Push-to-talk recording on a button: pressing starts a MediaRecorder that writes AAC audio in an
 * MPEG-4 container to pathTemp. Releasing stops it and, if the hold lasted at least one whole
 * second, copies the recording to path and reports its length to the VoiceRecordedListener. Any
 * exception in either step shows a toast asking the user to check permissions.
 */
package cn.com.ralveren.child.module;

import android.content.Context;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.com.ralveren.child.R;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class VoiceTouchListener implements View.OnTouchListener {

	/**
	 * Receives the recording length in whole seconds, always at least 1.
	 */
	public static interface VoiceRecordedListener {
		public void recorded(int length);
	}

	private Context context;
	private Button button;
	private String pathTemp;
	private String path;
	private VoiceRecordedListener listener;

	public VoiceTouchListener(Context context, Button button, String pathTemp, String path, VoiceRecordedListener voiceRecordedListener) {
		super();
		this.context = context;
		this.button = button;
		this.pathTemp = pathTemp;
		this.path = path;
		this.listener = voiceRecordedListener;
	}

	private long voiceTime = 0;
	private boolean voiceRecording = false;
	/**
	 * Static, so every instance shares one recorder. It is set to null after release so a stray
	 * release event finds nothing to stop.
	 */
	private static MediaRecorder recorder;

	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					button.setBackgroundResource(R.drawable.button_gray);
					button.setText("松开 结束");

					voiceTime = System.currentTimeMillis();

					recorder = new MediaRecorder();
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
					recorder.setOutputFile(pathTemp);

					try {
						recorder.prepare();
					} catch (Exception e) {
						e.printStackTrace();
					}
					recorder.start();

					voiceRecording = true;
					break;
				case MotionEvent.ACTION_UP:
					button.setBackgroundResource(R.drawable.button_green);
					button.setText("按住 说话");

					// An up event with no recording in progress only restores the button.
					if (voiceRecording && recorder != null) {
						voiceRecording = false;

						// release runs even when stop throws, for example when almost nothing was
						// recorded. That exception then reaches the outer catch and shows the
						// toast.
						try {
							recorder.stop();
						} finally {
							recorder.release();
							recorder = null;
						}

						// Integer division truncates: a 2700 ms hold gives 2 seconds, and a 900 ms
						// hold gives 0 and is rejected as too short.
						int voiceLength = (int) (System.currentTimeMillis() - voiceTime) / 1000;
						if (voiceLength < 1) {
							Toast.makeText(context, "时间太短", Toast.LENGTH_SHORT).show();
						} else {
							IoUtils.copyStream(new FileInputStream(new File(pathTemp)), new FileOutputStream(new File(path)), null);
							listener.recorded(voiceLength);
						}
					}
					break;
			}
		} catch (Exception e) {
			Toast.makeText(context, "音频处理失败，请检查是否限定了权限", Toast.LENGTH_SHORT).show();
		}
		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs.
		return false;
	}
}
