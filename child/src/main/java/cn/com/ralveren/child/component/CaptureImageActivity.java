/*
 * Collects pictures from three sources, all ending in capture: the grid adapter's selection on OK,
 * and a single gallery or camera result in onActivityResult. capture copies each one into the
 * child folder, shrunk to w x h with its rotation applied, then returns the new files and
 * finishes. The camera path creates a MediaStore entry before launch and removes it if the camera
 * is cancelled.
 */
package cn.com.ralveren.child.component;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.download.FileUtils;
import cn.com.ralveren.child.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks pictures from the gallery grid (up to num), the system picker or the camera, shrinks each
 * to fit w x h and finishes with result code 1. With custom=true the result is one File under
 * "file", otherwise a List<File> under "fileList". A CaptureImageView listener, when passed, is
 * told each path.
 */
public class CaptureImageActivity extends Activity {

	/**
	 * Request codes that tell the gallery result apart from the camera result in onActivityResult.
	 */
	private static final int CONSULT_DOC_PICTURE = 1000;

	private static final int CONSULT_DOC_CAMERA = 1001;

	private int w;
	private int h;
	private boolean custom;
	private String module;
	private CaptureImageView.OnCaptureListener listener;
	private CaptureImageAdapter adapter;
	private Uri cameraUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		Intent intent = getIntent();
		// Missing extras fall back to an 800 x 800 bound and a list result; num defaults to one
		// picture at the adapter.
		w = intent.getIntExtra("w", 800);
		h = intent.getIntExtra("h", 800);
		custom = intent.getBooleanExtra("custom", false);
		module = intent.getStringExtra("module");
		// Null when the caller passed no listener; capture checks it before each call.
		listener = (CaptureImageView.OnCaptureListener) intent.getSerializableExtra("listener");

		GridView gridView = (GridView) findViewById(R.id.capture_doc_grid);
		gridView.setAdapter(adapter = new CaptureImageAdapter(this, R.layout.list_capture_pic, intent.getIntExtra("num", 1)));

		findViewById(R.id.capture_doc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), CONSULT_DOC_PICTURE);
			}
		});
		findViewById(R.id.capture_cam).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera writes into a new gallery entry, whose file is read back afterwards.
				cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				startActivityForResult(camera, CONSULT_DOC_CAMERA);
			}
		});
		findViewById(R.id.capture_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				capture(adapter.getSelectedList());
			}
		});
		findViewById(R.id.capture_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri uri = null;
		if (requestCode == CONSULT_DOC_PICTURE && resultCode == RESULT_OK && data != null) {
			uri = data.getData();
		} else if (requestCode == CONSULT_DOC_CAMERA && cameraUri != null) {
			if (resultCode == RESULT_OK) {
				uri = cameraUri;
			} else {
				// A cancelled shot would leave an empty gallery entry, so it is deleted here.
				getContentResolver().delete(cameraUri, null, null);
			}
		}
		// A Uri with no local path is ignored without a message, and the screen stays open.
		String path = uri == null ? null : FileUtils.getPath(this, uri);
		if (path != null) {
			capture(Arrays.asList(new File(path)));
		}
	}

	private void capture(List<File> selectedList) {
		if (selectedList.isEmpty()) {
			Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// Every result lands in the same external child folder; mkdirs does nothing when the
		// folder already exists.
		File dir = new File(Environment.getExternalStorageDirectory() + "/child/");
		dir.mkdirs();
		// New names each time, so a cached preview of an earlier pick is never shown instead.
		String prefix = module + "_" + System.currentTimeMillis() + "_";
		ArrayList<File> fileList = new ArrayList<File>();
		for (int i = 0; i < selectedList.size(); i++) {
			// Files are numbered by their place in the selection, as <prefix>0.jpg, <prefix>1.jpg
			// and so on.
			File file = resize(selectedList.get(i), new File(dir, prefix + i + ".jpg"));
			fileList.add(file);
			if (listener != null) {
				listener.onCapture(file.getPath());
			}
		}
		Intent data = new Intent();
		if (custom) {
			// In custom mode only the first file is returned, even when more were chosen.
			data.putExtra("file", fileList.get(0));
		} else {
			data.putExtra("fileList", fileList);
		}
		// Result code 1 is what callers test, not RESULT_OK.
		setResult(1, data);
		finish();
	}

	@SuppressWarnings("deprecation")
	private File resize(File src, File dst) {
		// The rotation is read from the source once, and both the resize and the plain copy apply
		// it.
		int degree = ImageUtils.getImageDegree(src);
		ImageUtils.resizeImage(src, dst, w, h, degree);
		// resizeImage writes nothing when the picture already fits, so it is then copied as is.
		if (!dst.exists()) {
			ImageUtils.rotateImage(src, dst, degree);
		}
		return dst;
	}
}
