/*
 * Shows a grid of thumbnails for the media entries passed in the intent and returns the user's
 * selection to the caller. onCreate reads the intent, builds an empty adapter, and then starts a
 * background task. The task turns each "id::path" entry into a ThumbnailItem with a MediaStore
 * micro thumbnail and streams it to the adapter on the UI thread. On a configuration change, the
 * loaded items are handed back through the retained instance so they need not be reloaded. The
 * upload button packs the checked items into "icon::id::path" strings as the activity result.
 */
package com.galnovik.android.melridex.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseActivity;
import com.galnovik.android.melridex.adapter.ThumbnailMediaAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.ThumbnailItem;
import com.galnovik.android.melridex.util.Utils;
import com.galnovik.android.melridex.widget.HeadBar;

import java.util.ArrayList;
import java.util.List;

public class GridViewActivity extends BaseActivity implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private Button allBtn;
	private Button uploadBtn;
	MyApplication mApplication;
	/**
	 * Entries in "id::path" form, taken from the intent's "data" extra; a null or empty array
	 * means nothing is loaded.
	 */
	private String[] albums;
	/**
	 * Selects photo or video loading, whether the buttons appear and what a tap does; set from the
	 * intent in getData.
	 */
	private int flag;
	private GridView sdcardImages;
	private ThumbnailMediaAdapter imageAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.media_browser_view);
		final HeadBar headBar = (HeadBar) findViewById(R.id.lw_headbar);
		// This local shadows the field, which is only assigned later in getData, so the title is
		// chosen from the intent directly.
		Integer flag = this.getIntent().getIntExtra("flag", 2001);
		if (flag == 2001) {
			headBar.getCenterTitleView().setText("选择上传图片");
		} else if (flag == 2002) {
			headBar.getCenterTitleView().setText("选择上传视频");
		}
		init();
	}

	/**
	 * Order matters: getData must fill albums and flag before setupViews reads flag and before
	 * loadImages reads albums.
	 */
	private void init() {
		mApplication = MelridexContext.application;
		mApplication.setCurActivity(this);
		mApplication.showSuccessIcon();

		// The spinner is turned off only by the load task's onPostExecute.
		setProgressBarIndeterminateVisibility(true);
		
		getData();

		setupViews();

		loadImages();
	}
	
	private void getData()
	{
		Intent intent = getIntent();
		String path = intent.getStringExtra("path");
		albums = intent.getStringArrayExtra("data");
		flag = intent.getIntExtra("flag", 2001);
    	 setTitle(path + ":");
	}

	private void setupViews() {
		// The buttons exist only for flags 2001 and 2002; other flags leave allBtn and uploadBtn
		// null.
		if (flag == 2001 || flag == 2002) {
			LinearLayout btnView = (LinearLayout) findViewById(R.id.btn_view);
			btnView.setVisibility(View.VISIBLE);
			allBtn = (Button) btnView.findViewById(R.id.bt_ok);
			allBtn.setOnClickListener(this);
			uploadBtn = (Button) btnView.findViewById(R.id.bt_cancel);
			uploadBtn.setOnClickListener(this);
		}
		sdcardImages = (GridView) findViewById(R.id.view_photos);
		ArrayList<ThumbnailItem> photos = new ArrayList<ThumbnailItem>();
		// The adapter starts empty and is filled item by item through addImage as thumbnails
		// arrive.
		imageAdapter = new ThumbnailMediaAdapter(GridViewActivity.this, photos,flag);
		sdcardImages.setAdapter(imageAdapter);
		sdcardImages.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		sdcardImages.setOnItemClickListener(this);
	}

	private void loadImages() {
		if (albums != null && albums.length != 0) {
			// Non-null only when the activity is being recreated and
			// onRetainNonConfigurationInstance returned the earlier item array.
			final Object data = getLastNonConfigurationInstance();
			if (data == null) {
				new LoadImagesThumnail().execute();
			} else {
				final ThumbnailItem[] photos = (ThumbnailItem[]) data;
				// An empty retained array means nothing had loaded yet, so the thumbnails are
				// fetched again from albums.
				if (photos.length == 0) {
					new LoadImagesThumnail().execute();
				}
				for (ThumbnailItem photo : photos) {
					addImage(photo);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Every item held by the adapter is captured, with its id, path, icon and bitmap.
		final int count = imageAdapter.getCount();
		final ThumbnailItem[] list = new ThumbnailItem[count];

		for (int i = 0; i < count; i++) {
			list[i] = imageAdapter.getItem(i);
		}

		return list;
	}

	/**
	 * Each item triggers its own notifyDataSetChanged, so the grid redraws once per added item.
	 */
	private void addImage(ThumbnailItem... value) {
		for (ThumbnailItem image : value) {
			imageAdapter.add(image);
			imageAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Runs the thumbnail queries in doInBackground off the UI thread, and each publishProgress
	 * call delivers one item to onProgressUpdate on the UI thread.
	 */
	class LoadImagesThumnail extends AsyncTask<Object, ThumbnailItem, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			doHandler();
			return null;
		}

		private void doHandler() {
			// Flags 2001 and 2012 load image thumbnails; every other flag loads video thumbnails.
			if (flag == 2001
					|| flag == 2012) {
				chosePhoto();
			} else {
				choseVideo();
			}
		}
		
		/**
		 * 图片选择器
		 */
		private void chosePhoto() {
			int id;
			String path;
			String iconName = "bt_jpg";
			for (int i = 0; i < albums.length; i++) {				
				// An entry such as "42::/sdcard/DCIM/a.jpg" yields id 42 and that path; a
				// non-numeric id or a missing path throws inside the try and the entry is skipped.
				String[] value = albums[i].split("::");
				try {
				id = Integer.valueOf(value[0]);
				path = value[1];
				} catch (Exception e) {
					//如果出错了，直接滤过去
					continue;
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// 根据图片的ID查询对应的缩略图
				Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
						GridViewActivity.this.getContentResolver(), id,
						MediaStore.Images.Thumbnails.MICRO_KIND, options);
				// Entries whose thumbnail query returns null get no grid cell.
				if (bitmap != null) {
					// 通知程序将一个ThumbnailItem推送到UI线程
					publishProgress(new ThumbnailItem[] { new ThumbnailItem(id, path, iconName,
							bitmap) });
				}
			}
		}
		/**
		 * 视频选择器
		 */
		private void choseVideo(){
			int id;
			String path,iconName = "bt_avi";
			for (int i = 0; i < albums.length; i++) {
				String[] value = albums[i].split("::");
				try {
				id = Integer.valueOf(value[0]);
				} catch (Exception e) {
					//如果出错了，直接滤过去
					continue;
				}
				path = value[1];

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// 根据视频的ID查询对应的缩略图
				Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(
						GridViewActivity.this.getContentResolver(), id,
				MediaStore.Video.Thumbnails.MICRO_KIND, options);
				if (bm != null) {
					// Video thumbnails are passed through Utils.getResizeImage before being shown;
					// image thumbnails are used as returned.
					Bitmap bitmap = Utils.getResizeImage(bm);
					// 通知程序将一个ThumbnailItem推送到UI线程
					publishProgress(new ThumbnailItem[] { new ThumbnailItem(id, path, iconName,
							bitmap) });
				}
			}
		}

		@Override
		public void onProgressUpdate(ThumbnailItem... value) {
			addImage(value);
		}

		@Override
		protected void onPostExecute(Object result) {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Flags 2012 and 2013 open the tapped item at once; other flags toggle its check mark and
		// refresh the count on the upload button.
		if (flag == 2012
				|| flag == 2013) {
			ThumbnailItem item = imageAdapter.getItem(position);
			Utils.onSubmitOpen(this,item.getPath(),item.getIcon());
		} else {
			imageAdapter.checked(position);
			final String text = String.format(getString(R.string.upload_multi),imageAdapter.getCheckList().size());
			uploadBtn.setText(text);
			allBtn.setText(getString(R.string.upload_invert));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			// Inverts the check state of every item from 0 to getCount, then shows the new checked
			// count.
			imageAdapter.invertChecked(imageAdapter.getCount());
			final String text = String.format(getString(R.string.upload_multi),imageAdapter.getCheckList().size());
			uploadBtn.setText(text);
			allBtn.setText(getString(R.string.upload_invert));
			break;
		case R.id.bt_cancel:
			String icon = "bt_avi";
			// Only flag 2001 labels results as images; every other flag, 2012 included, uses
			// "bt_avi".
			if (flag == 2001) {
				icon = "bt_jpg";
			}
			List<String> data = new ArrayList<String>();
			for (int i : imageAdapter.getCheckList().keySet()) {
				ThumbnailItem item = imageAdapter.getCheckList().get(i);
				// For example, a checked image with id 42 becomes
				// "bt_jpg::42::/sdcard/DCIM/a.jpg".
				String sb = icon + "::" + item.getId() + "::" + item.getPath();
				data.add(sb);
			}
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putStringArray("data", data.toArray(new String[data.size()]));
			intent.putExtras(extras);
			// GridViewFolderActivity starts this screen for a result and forwards this intent
			// unchanged to its own caller.
			setResult(RESULT_OK, intent);
			finish();
			break;
		}

	}
}
