/*
 * Form screen for writing a broadcast with a title, a description, up to nine images and one
 * recorded voice clip, then posting it to the REST broadcast endpoint. onCreate wires the
 * controls: the add-image button opens CaptureImageActivity for the slots still free, and
 * onActivityResult appends the returned files to the grid's adapter. The voice button records
 * through VoiceTouchListener, whose callback stores the length and shows the playback button; that
 * button switches between play and stop according to its own label, and a long press deletes the
 * clip. voiceLength and the file at path together decide whether a voice exists, in validate and
 * in submit.
 */
package cn.com.ralveren.child.module.broadcast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.FormActivity;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.module.ImageFileAdapter;
import cn.com.ralveren.child.module.VoiceTouchListener;
import cn.com.ralveren.child.util.UIUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BroadcastAddActivity extends FormActivity {

	/**
	 * Upper limit on images per broadcast; the capture screen is only asked for the slots still
	 * free.
	 */
	private static final int IMAGE_NUM = 9;
	private static final int IMAGE_W = 800;
	private static final int IMAGE_H = 800;
	/**
	 * Used as the request code, and also checked as the result code the capture screen must
	 * return.
	 */
	private static final int CAPTURE_IMAGE = 1;
	private TextView titleText;
	private TextView descriptionText;
	private GridView gridView;
	private ImageFileAdapter adapter;
	private Button voiceButton;
	private Button voiceDisplayButton;
	/**
	 * VoiceTouchListener gets both paths; path is the file that is played, deleted and uploaded.
	 */
	private String pathTemp = new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/child/child_temp.amr").toString();
	private String path = new StringBuilder().append(Environment.getExternalStorageDirectory()).append("/child/child.amr").toString();
	/**
	 * Non-null only while a clip is playing; stopPlay releases it and sets it back to null.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Length reported by the recorder and shown in the button label; 0 means no usable clip.
	 */
	private int voiceLength = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		titleText = (TextView) findViewById(R.id.broadcast_add_title);
		descriptionText = (TextView) findViewById(R.id.broadcast_add_description);
		ImageView submitImage = (ImageView) findViewById(R.id.broadcast_add_submit); 
		submitImage.setOnClickListener(this);
		
		gridView = (GridView) findViewById(R.id.broadcast_add_pic_grid);
		gridView.setAdapter(adapter = new ImageFileAdapter(this, R.layout.list_weibo_pic));
		ImageView add = (ImageView) findViewById(R.id.broadcast_add_pic_add);
		add.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// With 7 images already chosen, the capture screen is started with num = 2.
				if (adapter.getFileList().size() >= IMAGE_NUM) {
					Toast.makeText(BroadcastAddActivity.this, "最多能上传" + IMAGE_NUM + "张图片", Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(BroadcastAddActivity.this, CaptureImageActivity.class);
					i.putExtra("w", IMAGE_W);
					i.putExtra("h", IMAGE_H);
					i.putExtra("custom", false);
					i.putExtra("num", IMAGE_NUM - adapter.getFileList().size());
					i.putExtra("module", "broadcast");
					BroadcastAddActivity.this.startActivityForResult(i, CAPTURE_IMAGE);
				}
			};
		});
		
		voiceDisplayButton = (Button) findViewById(R.id.broadcast_add_voice_display);
		voiceDisplayButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// The label holds the play state: it starts with "播放" (play) when idle and is
				// switched to "停止" (stop) by play.
				if (voiceDisplayButton.getText().toString().startsWith("播放")) {
					play(BroadcastAddActivity.this, new File(path));
				} else {
					stopPlay();
				}
			}});
		voiceDisplayButton.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View view) {
				final File file = new File(path);
				// A long press does nothing when no recorded file exists; confirming deletes the
				// file and clears voiceLength so neither validate nor submit counts a voice.
				if (file.exists()) {
					new AlertDialog.Builder(BroadcastAddActivity.this).setTitle("删除语音").setPositiveButton("确定", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							file.delete();
							voiceLength = 0;
							voiceDisplayButton.setVisibility(View.INVISIBLE);
							Toast.makeText(BroadcastAddActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
						}}).setNegativeButton("取消", null).show();
				}
				return false;
			}
			});
		voiceButton = (Button) findViewById(R.id.broadcast_add_voice);
		voiceButton.setOnTouchListener(new VoiceTouchListener(this, voiceButton, pathTemp, path, new VoiceTouchListener.VoiceRecordedListener() {
	        @Override
	        public void recorded(int length) {
	        	voiceLength = length;
	        	voiceDisplayButton.setText("播放(" + length + "\")");
	        	voiceDisplayButton.setVisibility(View.VISIBLE);
	        }
	    }));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must equal CAPTURE_IMAGE, so the capture screen has to finish with result
		// code 1 for images to be added.
		if (requestCode == CAPTURE_IMAGE && resultCode == CAPTURE_IMAGE) {
			@SuppressWarnings("unchecked")
			List<File> fileList = (List<File>) data.getSerializableExtra("fileList");
			if (fileList != null) {
				adapter.getFileList().addAll(fileList);
				adapter.notifyDataSetChanged();
				// The grid's height is recomputed after new items arrive.
				UIUtils.setGridViewHeightBasedOnChildren(gridView, 3);
			}
		}
	}
	
	@Override
	protected void onStop(){
		// Stops and releases any playing clip before the screen leaves the foreground.
		stopPlay();
		super.onStop();
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_broadcast_add;
	}
	
	private void play(Context context, File file){
		// The label flips to stop before playback begins, so the next tap goes to stopPlay even if
		// MediaPlayer.create returns null and nothing plays.
		voiceDisplayButton.setText("停止(" + voiceLength + "\")");
		mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));
		if (mediaPlayer != null) {
			mediaPlayer.start();
			// When the clip ends by itself, stopPlay restores the play label and releases the
			// player.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {  
		        @Override
		        public void onCompletion(MediaPlayer mp) { 
		        	stopPlay();
		        }
			});
		}
	}
	
	private void stopPlay(){
		// With no clip the button is removed from the layout; otherwise it is reset to the play
		// label showing the length.
		if (voiceLength == 0) {
			voiceDisplayButton.setVisibility(View.GONE);
		} else {
			voiceDisplayButton.setText("播放(" + voiceLength + "\")");
			voiceDisplayButton.setVisibility(View.VISIBLE);
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
	protected int getTitleId() {
		return R.string.broadcastAdd;
	}
	
	@Override
	public void submit(){
		Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
		fileMap.put("pic", adapter.getFileList());
		final File voiceFile = new File(path);
		// The voice part is attached only when the file exists and the recorder reported a length
		// above 0.
		if (voiceFile.exists() && voiceLength > 0) {
			fileMap.put("voice", Arrays.asList(new File[]{voiceFile}));
		}
		HttpAsyncTask.Callback callback = new HttpAsyncTask.Callback(){
			@Override
			public void execute(HttpAsyncTask.Response response){
				finishSubmit();
				// Only 200 and 204 count as saved and close the screen; finishSubmit runs first in
				// either case.
				if (response.code == 200 || response.code == 204) {
					Toast.makeText(BroadcastAddActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(BroadcastAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
				}
			}};
		HttpAsyncTask task = new HttpAsyncTask(HttpAsyncTask.POST, new StringBuilder().append(MainActivity.URL_REST).append("/broadcast").toString(), callback);
		task.setFileMap(fileMap);
		// Form fields go as a flat key/value array, with push and comment fixed at "1" and
		// voiceLength sent as a decimal string.
		task.execute(new String[]{"classesId", Session.getInstance().getClassesId(), "title", titleText.getText().toString(), 
				"description", descriptionText.getText().toString(), "push", "1", "comment", "1", "voiceLength", Integer.toString(voiceLength)});
	}

	@Override
	protected boolean validate() {
		// A title is required; after that at least one of description, an image, or a voice
		// (length above 0 and file on disk) must be present.
		boolean rs = false;
		String title = titleText.getText().toString();
		String description = descriptionText.getText().toString();
		if (TextUtils.isEmpty(title)) {
			titleText.setError(getString(R.string.error_field_required));
		} else{
			File file = new File(path);
			if (TextUtils.isEmpty(description) && adapter.getFileList().size() == 0 && (voiceLength == 0 || !file.exists())) {
				Toast.makeText(this, "广播内容、语音或图片必须输入一个", Toast.LENGTH_SHORT).show();
			} else {
				rs = true;
			}
		}
		return rs;
	}
}
