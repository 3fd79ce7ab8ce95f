/*
 * Collects a title, an optional description and one picture for a new star entry, then sends them
 * as a POST to the REST star resource. Tapping the picture slot opens CaptureImageActivity for a
 * 400x400 image, and its result stores the returned File in a field and previews it in that same
 * slot. submit attaches whatever file the last capture stored, under the key "picture".
 */
package cn.com.ralveren.child.module.star;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralveren.child.FormActivity;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.component.CaptureImageActivity;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StarAddActivity extends FormActivity {

	private TextView titleText;
	private TextView descriptionText;

	/**
	 * Request code for the capture screen; onActivityResult also expects the capture screen to
	 * return this same value as its result code.
	 */
	private static final int CAPTURE_IMAGE = 1;
	private ImageView add;
	/**
	 * Last picture returned by the capture screen; submit reads it when building the file map.
	 */
	private File file;
	/**
	 * Width and height sent to the capture screen as the "w" and "h" extras.
	 */
	private static final int IMAGE_W = 400;
	private static final int IMAGE_H = 400;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleText = (TextView) findViewById(R.id.star_add_title);
		descriptionText = (TextView) findViewById(R.id.star_add_description);

		ImageView submitImage = (ImageView) findViewById(R.id.star_add_submit);
		submitImage.setOnClickListener(this);

		add = (ImageView) findViewById(R.id.star_add_pic_add);
		add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StarAddActivity.this, CaptureImageActivity.class);
				intent.putExtra("w", IMAGE_W);
				intent.putExtra("h", IMAGE_H);
				intent.putExtra("custom", true);
				intent.putExtra("module", StarFragment.NAME);
				startActivityForResult(intent, CAPTURE_IMAGE);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both codes must equal 1. A cancelled capture or any other request leaves both the file
		// and the preview unchanged.
		if (requestCode == CAPTURE_IMAGE && resultCode == CAPTURE_IMAGE) {
			file = (File) data.getSerializableExtra("file");
			if (file.exists()) {
				ImageLoader.getInstance().displayImage(Uri.fromFile(file).toString(), add);
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_star_add;
	}

	@Override
	protected int getTitleId() {
		return R.string.starAdd;
	}

	@Override
	protected boolean validate() {
		// Only the title is required. An empty title marks the field with an error and makes
		// validate return false; the description may be empty.
		boolean cancel = false;
		String title = titleText.getText().toString();
		if (TextUtils.isEmpty(title)) {
			titleText.setError(getString(R.string.error_field_required));
			cancel = true;
		}
		return !cancel;
	}

	@Override
	public void submit() {
		Map<String, List<File>> fileMap = new HashMap<String, List<File>>();
		fileMap.put("picture", Arrays.asList(file));
		HttpAsyncTask.Callback callback = new HttpAsyncTask.Callback() {

			@Override
			public void execute(HttpAsyncTask.Response response) {
				// finishSubmit runs for every response, before the status check.
				finishSubmit();
				// Both 200 and 204 count as saved, and only then does the screen close; on any
				// other code the form stays open.
				if (response.code == 200 || response.code == 204) {
					Toast.makeText(StarAddActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(StarAddActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		// 2 = POST
		HttpAsyncTask task = new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/" + StarFragment.NAME, callback);
		task.setFileMap(fileMap);
		// Arguments are alternating key/value pairs: classesId from the session, then name and
		// description from the text fields.
		task.execute("classesId", Session.getInstance().getClassesId(), "name", titleText.getText().toString(), "description", descriptionText.getText().toString());

	}

}
