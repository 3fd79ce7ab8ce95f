/*
 * A form for writing a notice that can carry text, up to nine pictures and one voice clip, sent to
 * teachers, parents or both. Pictures come back from CaptureImageActivity through onActivityResult
 * and pile up in the ImageFileAdapter. VoiceTouchListener records the clip into a fixed file, and
 * the callback stores the clip length in voiceLength. play, stopPlay, validate and submit all read
 * that field. validate requires at least one kind of content and one push target. submit posts the
 * files and fields as one multipart request and closes the screen on a 200 or 204 reply.
 */
package cn.com.ralveren.child.module.notice;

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
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.FormActivity;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.component.CaptureImageActivity;
import cn.com.ralveren.child.module.ImageFileAdapter;
import cn.com.ralveren.child.module.VoiceTouchListener;
import cn.com.ralveren.child.util.UIUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoticeAddActivity extends FormActivity {

    /**
     * Request code for the capture screen. onActivityResult acts only when this code comes back
     * with result code 1.
     */
    private static final int CAPTURE_IMAGE = 1;
    private TextView descriptionText;
    private CheckBox pushTeacherCheckBox;
    private CheckBox pushParentsCheckBox;
    private ImageFileAdapter adapter;
    /**
     * IMAGE_W and IMAGE_H are sent to the capture screen as its "w" and "h" extras.
     */
    private static final int IMAGE_W = 800;
    private static final int IMAGE_H = 800;
    /**
     * IMAGE_NUM is the ceiling on pictures for one notice. The add button checks it, and it sets
     * how many more the capture screen may return.
     */
    private static final int IMAGE_NUM = 9;
    private GridView gridView;

    private Button voiceDisplayButton;

    private MediaPlayer mediaPlayer;
    /**
     * The recorder gets both paths. path is the file that is later played, deleted on long press
     * and uploaded as "voice".
     */
    private String pathTemp = Environment.getExternalStorageDirectory() + "/child/child_temp.amr";
    private String path = Environment.getExternalStorageDirectory() + "/child/child.amr";
    /**
     * A value of 0 means no usable clip. The recorder callback sets it, deleting the clip resets
     * it, and it is shown in the play button label and sent with the form.
     */
    private int voiceLength = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        descriptionText = (TextView) findViewById(R.id.notice_add_description);
        gridView = (GridView) findViewById(R.id.notice_add_pic_grid);
        adapter = new ImageFileAdapter(this, R.layout.list_weibo_pic);
        gridView.setAdapter(adapter);
        pushParentsCheckBox = (CheckBox) findViewById(R.id.notice_add_push_to_parents);
        pushTeacherCheckBox = (CheckBox) findViewById(R.id.notice_add_push_to_teacher);

        ImageView addImage = (ImageView) findViewById(R.id.notice_add_pic_add);
        addImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The capture screen is asked for only the remaining slots. With 4 pictures
                // already chosen, "num" is 9 - 4 = 5; at 9 a toast gives the limit instead.
                int n = adapter.getFileList().size();
                if (n < IMAGE_NUM) {
                    Intent intent = new Intent(NoticeAddActivity.this, CaptureImageActivity.class);
                    intent.putExtra("w", IMAGE_W);
                    intent.putExtra("h", IMAGE_H);
                    intent.putExtra("custom", false);
                    intent.putExtra("num", IMAGE_NUM - adapter.getFileList().size());
                    intent.putExtra("module", "notice");
                    startActivityForResult(intent, CAPTURE_IMAGE);
                } else {
                    Toast.makeText(NoticeAddActivity.this, "最多能上传" + IMAGE_NUM + "张图片", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ImageView submitImage = (ImageView) findViewById(R.id.notice_add_submit);
        submitImage.setOnClickListener(this);

        voiceDisplayButton = (Button) findViewById(R.id.notice_add_voice_display);
        voiceDisplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button label doubles as the playback state. A label starting with the play
                // text set in the recorder callback means idle, so a tap plays; any other label
                // means playing, so a tap stops.
                if(voiceDisplayButton.getText().toString().startsWith("播放")){
                    play( view.getContext(), new File(path));
                } else {
                    stopPlay();
                }
            }
        });
        voiceDisplayButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Deletion is offered only when the clip file exists. Confirming removes the file,
                // zeroes voiceLength and hides the button.
                final File file = new File(path);
                if(file.exists()){
                    new AlertDialog.Builder(NoticeAddActivity.this).setTitle("删除语音")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    file.delete();
                                    voiceLength = 0;
                                    // INVISIBLE keeps the button's space in the layout, unlike the
                                    // GONE used in stopPlay.
                                    voiceDisplayButton.setVisibility(View.INVISIBLE);
                                    Toast.makeText(NoticeAddActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                                }
                            }).setNegativeButton("取消", null).show();

                }
                // Returning false leaves the long press unconsumed, so releasing the press can
                // still be delivered to the click listener above.
                return false;
            }
        });


        //=============================================================================录音
        Button voiceButton = (Button) findViewById(R.id.notice_add_voice);
        // The listener records into pathTemp and path. On each finished recording it reports the
        // length, which is stored and shown in the play label before the button is revealed.
        voiceButton.setOnTouchListener(new VoiceTouchListener(this, voiceButton, pathTemp, path, new VoiceTouchListener.VoiceRecordedListener() {
            @Override
            public void recorded(int length) {
                voiceLength = length;
                voiceDisplayButton.setText("播放(" + voiceLength + "\")");
                voiceDisplayButton.setVisibility(View.VISIBLE);
            }
        }));
    }

    /**
     * The label switches to the stop text before playback starts. MediaPlayer.create returns null
     * when it cannot prepare the file, and then nothing plays.
     */
    private void play(Context context, File file){
        voiceDisplayButton.setText("停止(" + voiceLength + "\")");
        mediaPlayer = MediaPlayer.create(context, Uri.fromFile(file));

        if(mediaPlayer!=null){
            mediaPlayer.start();
            // When the clip ends on its own, stopPlay restores the play label and releases the
            // player.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                }
            });
        }
    }

    /**
     * With no clip length the button is removed from the layout; otherwise the play label returns.
     * The player is stopped, released and nulled, so a later play creates a fresh one and calling
     * this twice does nothing more.
     */
    private void stopPlay(){
        if(voiceLength == 0) {
            voiceDisplayButton.setVisibility(View.GONE);
        } else {
            voiceDisplayButton.setText("播放(" + voiceLength + "\")");
            voiceDisplayButton.setVisibility(View.VISIBLE);
        }
        if(mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    //=============================================================================录音 end



    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code checked is 1, not RESULT_OK. Returned files are appended rather than
        // replacing the list, so pictures build up over several capture visits. A null "fileList"
        // is ignored. The nine-picture cap depends on the "num" extra sent at launch.
        if (requestCode == CAPTURE_IMAGE && resultCode == 1) {
            List<File> list = (List<File>) data.getSerializableExtra("fileList");
            if (list != null) {
                adapter.getFileList().addAll(list);
                adapter.notifyDataSetChanged();
                UIUtils.setGridViewHeightBasedOnChildren(gridView, 3);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notice_add;
    }

    @Override
    protected int getTitleId() {
        return R.string.noticeAdd;
    }

    @Override
    public void submit() {
        Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
        // The map keys are the multipart part names. "pic" is always included, even when the list
        // is empty.
        fileMap.put("pic", adapter.getFileList());

        File f = new File(path);
        // The clip is attached only if the file exists and has a recorded length, so a deleted or
        // never-recorded clip is not sent.
        if(f.exists() && voiceLength > 0) {
            fileMap.put("voice", Arrays.asList(f));
        }
        final HttpAsyncTask.Callback callback = new HttpAsyncTask.Callback() {
            @Override
            public void execute(HttpAsyncTask.Response response) {
                // finishSubmit runs before the status check, so the form is released on both
                // success and failure.
                finishSubmit();
                // Only 200 and 204 count as success and close the screen. Any other code shows a
                // failure toast and keeps the form open for another try.
                if(response.code == 200 || response.code == 204) {
                    Toast.makeText(NoticeAddActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    NoticeAddActivity.this.finish();
                } else {
                    Toast.makeText(NoticeAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        HttpAsyncTask task = new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/notice", callback);
        task.setFileMap(fileMap);
        // Fields go as alternating name and value arguments. The checkboxes become "1" or "0", and
        // voiceLength is sent as a decimal string, "0" when there is no clip.
        task.execute("description", descriptionText.getText().toString(),
                "pushToTeacher", pushTeacherCheckBox.isChecked() ? "1" : "0",
                "pushToParents", pushParentsCheckBox.isChecked() ? "1" : "0",
                "voiceLength", Integer.toString(voiceLength));
    }

    @Override
    protected boolean validate() {
        String description = descriptionText.getText().toString();
        boolean cancel = false;
        // An empty description with no pictures and no voice clip is rejected with a field error
        // before the other checks run.
        if (TextUtils.isEmpty(description) && adapter.getFileList().size() == 0 &&
                (voiceLength == 0 || !new File(path).exists())) {
            descriptionText.setError(getString(R.string.error_field_required));
            cancel = true;
        } else {
            File f = new File(path);
            if (TextUtils.isEmpty(description) && adapter.getFileList().size() == 0 &&
                    (voiceLength == 0 || !f.exists())) {
                cancel = true;
                Toast.makeText(NoticeAddActivity.this, "公告内容、语音或图片必须输入一个", Toast.LENGTH_SHORT).show();
            } else if (!pushTeacherCheckBox.isChecked() && !pushParentsCheckBox.isChecked()) {
                cancel = true;
                Toast.makeText(NoticeAddActivity.this, "请至少选择一个推送对象", Toast.LENGTH_SHORT).show();
            }
        }
        // validate returns true only when no check above set cancel.
        if (cancel) {
            return false;
        }
        return true;
    }

}
