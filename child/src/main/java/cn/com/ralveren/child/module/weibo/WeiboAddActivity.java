/*
 * Screen for publishing a weibo post made of required text plus up to nine picked images. The
 * picture grid's ImageFileAdapter holds the only list of chosen images. The add button opens
 * CaptureImageActivity for the remaining slots, and onActivityResult appends what it returns.
 * submit sends that same list as the "pic" files together with the description, and closes the
 * screen on success.
 */
package cn.com.ralveren.child.module.weibo;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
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
import cn.com.ralveren.child.util.UIUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布微博
 */
public class WeiboAddActivity extends FormActivity {

    /**
     * Upper bound on images per post: the add button refuses further picks once the adapter holds
     * this many, and the picker is told how many slots remain.
     */
    private static final int IMAGE_NUM = 9;
    private static final int IMAGE_W = 800;
    private static final int IMAGE_H = 800;

    private static final int CAPTURE_IMAGE = 1;

    /**
     * Read from the launching intent. A value of 1 makes submit leave out the class id, and any
     * other value attaches the session's class id.
     */
    private int flag = 0;

    // 内容
    private TextView descriptionText;

    // 图片
    private GridView gridView;
    private ImageFileAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        descriptionText = (TextView) findViewById(R.id.weibo_add_description);
        gridView = (GridView) findViewById(R.id.weibo_add_pic_grid);
        gridView.setAdapter(adapter = new ImageFileAdapter(this, R.layout.list_weibo_pic));

        Intent intent = getIntent();
        // The starting intent must carry extras, since getExtras() is dereferenced directly. If
        // the "flag" key is missing, getInt yields 0.
        flag = intent.getExtras().getInt("flag");

        // 添加图片
        ImageView add = (ImageView) findViewById(R.id.weibo_add_pic_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getFileList().size() >= IMAGE_NUM) {
                    Toast.makeText(WeiboAddActivity.this, "最多能上传" + IMAGE_NUM + "张图片", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(WeiboAddActivity.this, CaptureImageActivity.class);
                    intent.putExtra("w", IMAGE_W);
                    intent.putExtra("h", IMAGE_H);
                    intent.putExtra("custom", false);
                    intent.putExtra("module", "weibo");
                    // Remaining capacity. For example, with 4 images already chosen the picker is
                    // allowed 9 - 4 = 5 more.
                    intent.putExtra("num", IMAGE_NUM - adapter.getFileList().size());
                    startActivityForResult(intent, CAPTURE_IMAGE);
                }
            }
        });

        // 提交
        ImageView submit = (ImageView) findViewById(R.id.weibo_add_submit);
        submit.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of exactly 1 for this request is accepted. Anything else, such as a
        // cancelled pick, leaves the grid unchanged.
        if (requestCode == CAPTURE_IMAGE && resultCode == 1) {
            List<File> list = (List<File>) data.getSerializableExtra("fileList");
            if (list != null) {
                // New files are appended to the adapter's own list, so repeated picks accumulate
                // up to the cap checked by the add button.
                adapter.getFileList().addAll(list);
                adapter.notifyDataSetChanged();
                UIUtils.setGridViewHeightBasedOnChildren(gridView, 3);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return (R.layout.activity_weibo_add);
    }

    @Override
    protected int getTitleId() {
        return (R.string.weibo_add);
    }

    /**
     * Returns false and marks the description field with an error when its text is empty. The
     * pictures are optional and are not checked.
     */
    @Override
    protected boolean validate() {
        String description = descriptionText.getText().toString();

        boolean result = true;

        if (TextUtils.isEmpty(description)) {
            descriptionText.setError(getString(R.string.error_field_required));
            result = false;
        }

        return result;
    }

    /**
     * Posts the adapter's file list under the "pic" key. The callback ends the submitting state
     * before it looks at the response code.
     */
    @Override
    public void submit() {
        Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
        fileMap.put("pic", adapter.getFileList());

        HttpAsyncTask.Callback callback = new HttpAsyncTask.Callback() {
            @Override
            public void execute(HttpAsyncTask.Response response) {
                finishSubmit();
                // Both 200 and 204 count as success and close the screen. Any other code leaves
                // the form open with its input intact.
                if (response.code == 200 || response.code == 204) {
                    Toast.makeText(WeiboAddActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(WeiboAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // 提交
        HttpAsyncTask task = new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/weibo", callback);
        task.setFileMap(fileMap);
        // The task takes name/value pairs as consecutive arguments. classesId from the session is
        // added only when flag is not 1.
        if (flag == 1) {
            task.execute("description", descriptionText.getText().toString());
        } else {
            task.execute("description", descriptionText.getText().toString(), "classesId", Session.getInstance().getClassesId());
        }
    }
}
