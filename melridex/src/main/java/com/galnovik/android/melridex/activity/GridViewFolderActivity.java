/*
 * Lists media folders, either as albums to open or, in multi-select modes, as folders to pick.
 * init queries MediaStore for images or videos, depending on flag, and groups existing files by
 * bucket into ThumbnailFolder entries. Flags 2012 and 2013 keep only files whose parent folder
 * appears in the backup list that ActionDB stores under "album" or "video". Tapping a folder in
 * the other modes opens GridViewActivity with that folder's "id::path" entries and forwards an OK
 * result upward. In modes 2010 and 2011, the buttons return the checked folders' paths, and the
 * adapter reports check changes through mHandler.
 */
package com.galnovik.android.melridex.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.common.app.MyApplication;
import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.activity.base.BaseFragmentActivity;
import com.galnovik.android.melridex.adapter.PhotoFolderAdapter;
import com.galnovik.android.melridex.adapter.ThumbnailFolderAdapter;
import com.galnovik.android.melridex.adapter.VideoFolderAdapter;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.model.ThumbnailFolder;
import com.galnovik.android.melridex.util.MLog;
import com.galnovik.android.melridex.util.PathUtils;
import com.galnovik.android.melridex.widget.HeadBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GridViewFolderActivity extends BaseFragmentActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	private Button allBtn;
	private Button uploadBtn;
	private ThumbnailFolderAdapter imageAdapter;
	MyApplication mApplication;
	private int flag;
	/**
	 * Passed to the folder adapters, which send message 0 when the checked set changes.
	 */
	Handler mHandler;
	/**
	 * Folder paths split from the comma-separated backup meta; stays null when no meta is stored,
	 * or for flags other than 2012 and 2013.
	 */
	private String selectList[];
	/**
	 * One entry per bucket, in display order; the adapter gets this same list, so it must be
	 * filled before the adapter is built.
	 */
	private LinkedList<ThumbnailFolder> bitmaps = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.media_browser_view);
		final HeadBar headBar = (HeadBar) findViewById(R.id.lw_headbar);
		Integer flag = this.getIntent().getIntExtra("flag",
				2001);
		if (flag == 2001) {
			headBar.getCenterTitleView().setText("选择需要备份的相册");
		} else if (flag == 2002) {
			headBar.getCenterTitleView().setText("选择需要备份的视频");
		} else if (flag == 2010) {
			headBar.getCenterTitleView().setText("选择自动备份的相册");
		} else if (flag == 2011) {
			headBar.getCenterTitleView().setText("选择自动备份的视频");
		}

		// initHandler runs first so that mHandler is non-null when init passes it to the adapter.
		initHandler();
		init();
	}

	private void init() {

		mApplication = MelridexContext.application;
		mApplication.setCurActivity(this);
		mApplication.showSuccessIcon();

		flag = this.getIntent().getIntExtra("flag",
				2001);
		// Only flags 2010 and 2011 show the buttons; in every other mode allBtn and uploadBtn stay
		// null.
		if (flag == 2010
				|| flag == 2011) {
			LinearLayout btnView = (LinearLayout) findViewById(R.id.btn_view);
			btnView.setVisibility(View.VISIBLE);
			allBtn = (Button) btnView.findViewById(R.id.bt_ok);
			allBtn.setOnClickListener(this);
			uploadBtn = (Button) btnView.findViewById(R.id.bt_cancel);
			uploadBtn.setOnClickListener(this);
		}
		bitmaps = new LinkedList<ThumbnailFolder>();
		String expiredCause = null;
		String defaultPath = Environment.getExternalStorageDirectory() + "/";
		if (flag == 2012) {
			expiredCause = ActionDB.getBackUpMeta(this, "album");
		} else if (flag == 2013) {
			expiredCause = ActionDB.getBackUpMeta(this, "video");
		}

		// Both branches load the folders; the only difference is that selectList is filled first,
		// so chooseBackUpItem can filter by it.
		if (expiredCause != null) {
			String info[] = expiredCause.split(",");
			selectList = info;
			getThumbnailsPhotosInfo();
		} else {
			getThumbnailsPhotosInfo();
		}

		GridView v = (GridView) findViewById(R.id.view_photos);
		if (flag == 2001
				|| flag == 2010
				|| flag == 2012) {
			imageAdapter = new PhotoFolderAdapter(GridViewFolderActivity.this,
					bitmaps, flag, mHandler);
		} else {
			imageAdapter = new VideoFolderAdapter(GridViewFolderActivity.this,
					bitmaps, flag, mHandler);

		}

		v.setAdapter(imageAdapter);
		v.setOnItemClickListener(this);
		v.setNumColumns(2);
	}

	/**
	 * 获取专辑名列表
	 */
	private void getThumbnailsPhotosInfo() {
		Cursor cursor = null;
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// The same flags that pick the video adapter also switch the query from images to videos.
		if (flag == 2002
				|| flag == 2013
				|| flag == 2011) {
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}

		try {
			cursor = getContentResolver().query(uri, null, null, null,
					null);

			if (cursor == null) {
				MLog.d(this.getClass().getSimpleName(), "no cursor");
				return;
			}

		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			MLog.d(this.getClass().getSimpleName(), "no no_sdcard");
			return;
		}
		// The cursor is closed only after getAlbumsInfo has read every row.
		HashMap<String, LinkedList<String>> albumsInfos = getAlbumsInfo(cursor);
		cursor.close();
		for (String album : albumsInfos.keySet()) {
			LinkedList<String> pictures = albumsInfos.get(album);

			if (pictures != null && pictures.size() > 0) {
				// 保存数据
				ThumbnailFolder thumbnailInfo = new ThumbnailFolder();
				// Keys have the form "name|bucketId", so "Camera|123" is shown as "Camera".
				thumbnailInfo.displayName = album.split("\\|")[0];
				// 保存数据
				thumbnailInfo.picturecount = String.valueOf(pictures.size());
				// The first file decides the folder path; for example,
				// "7::/sdcard/DCIM/Camera/a.jpg" gives "/sdcard/DCIM/Camera".
				String info = pictures.get(0);
				String picId = info.split("::")[0];
				String path = info.split("::")[1];
				String bucketPath = path.substring(path.lastIndexOf("/") + 1);
				bucketPath = path.substring(0, path.lastIndexOf("/"));
				thumbnailInfo.path = bucketPath;
				thumbnailInfo.icon = new Bitmap[4];

				List<String> dat = new ArrayList<String>();
				for (String f : pictures) {
					dat.add(f);
				}
				// tag keeps every "id::path" entry of the folder; onItemClick hands it to
				// GridViewActivity as its "data" extra.
				thumbnailInfo.tag = dat;
				String cameraPath = Environment.getExternalStorageDirectory()
						+ File.separator + "dcim/camera";
				// A folder whose lowercased path is a prefix of external storage plus
				// "/dcim/camera" goes to the front of the list; every other folder is appended.
				if (cameraPath.startsWith(bucketPath.toLowerCase())) {
					bitmaps.add(0,thumbnailInfo);
				} else {
					bitmaps.add(thumbnailInfo);
				}

			}
		}
	}

	/**
	 * Returns true for all files outside flags 2012 and 2013. For those flags, it returns true
	 * only when the file's parent path matches a selectList entry, ignoring case. If selectList is
	 * null, no file passes.
	 */
	private boolean chooseBackUpItem(String path) {
		if (flag == 2012
				|| flag == 2013) {
			String filePath = PathUtils.getParentPath(path);
			if (selectList != null) {
				for (String info : selectList) {
					if (filePath.equalsIgnoreCase(info)) {
						return true;
					}
				}
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Groups the cursor rows into lists of "id::path" strings. Each list is keyed by bucket name
	 * and bucket id, so two buckets with the same name stay separate. A row is dropped when its
	 * path is null, its file no longer exists, or chooseBackUpItem rejects it. Within a list,
	 * entries keep the cursor order.
	 */
	private HashMap<String, LinkedList<String>> getAlbumsInfo(Cursor cursor) {

		HashMap<String, LinkedList<String>> albumsInfos = new HashMap<String, LinkedList<String>>();
		String thumbnailId = "_id";
		String thumbnailPath = "_data";
		String prefix = "bucket_display_name";
		String ThumbnailLocation = "bucket_id";
		if (cursor.moveToFirst()) {
			do{
			int _id = cursor.getInt(cursor.getColumnIndex(thumbnailId));
			// 获取图片的id
			
			String path = cursor.getString(cursor.getColumnIndex(thumbnailPath));
			String bucketPath = cursor.getString(cursor.getColumnIndex(prefix));
			
			String bucketId = cursor.getString(cursor.getColumnIndex(ThumbnailLocation));
			
			if (path != null && (new File(path)).exists()
					&& chooseBackUpItem(path)) {
				LinkedList<String> pictures = null;
				String prefixx = bucketPath+"|"+bucketId;

				// 若是已经存在名字,则返回该专辑的图像列表,否则新建一个列表
				if (albumsInfos.containsKey(prefixx)) {
					// Removing the key and putting it back stores the same list, now holding one
					// more entry.
					pictures = albumsInfos.remove(prefixx);
					String info = _id + "::" + path;
					pictures.add(info);
					albumsInfos.put(prefixx, pictures);
				} else {
					pictures = new LinkedList<String>();
					String info = _id + "::" + path;
					pictures.add(info);
					albumsInfos.put(prefixx, pictures);
				}


			}
			}while(cursor.moveToNext());
		}
		return albumsInfos;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (flag == 2010
				|| flag == 2011) {
			imageAdapter.checked(position);
			final String text = String.format(getString(R.string.upload_multi),imageAdapter.getCheckList().size());
			uploadBtn.setText(text);
			allBtn.setText(getString(R.string.upload_invert));
		} else {
			Intent intent = new Intent();
			intent.setClass(this, GridViewActivity.class);
			// Positions match bitmaps because the adapter was built over this same list.
			intent.putExtra("path", bitmaps.get(position).path);
			intent.putExtra("flag", flag);
			List<String> data = bitmaps.get(position).tag;
			intent.putExtra("data", data.toArray(new String[data.size()]));
			// Any result other than RESULT_OK leaves this screen open so the user can pick another
			// folder.
			this.startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			this.setResult(RESULT_OK, data);
			this.finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			imageAdapter.invertChecked(imageAdapter.getCount());
			final String text = String.format(getString(R.string.upload_multi),imageAdapter.getCheckList().size());
			uploadBtn.setText(text);
			allBtn.setText(getString(R.string.upload_invert));
			break;
		case R.id.bt_cancel:
			List<String> data = new ArrayList<String>();
			// The result holds only folder paths, one per checked folder, under the "data" extra.
			for (int i : imageAdapter.getCheckList().keySet()) {
				ThumbnailFolder item = imageAdapter.getCheckList().get(i);
				data.add(item.path);
			}
			Intent intent = new Intent();
			intent.putExtra("data", data.toArray(new String[data.size()]));
			setResult(RESULT_OK, intent);
			finish();
			break;
		}

	}

	/**
	 * 初始化handler
	 * */
	private void initHandler() {

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Refreshes the labels only while at least one folder is checked; the null
					// check covers modes in which the buttons were never set up.
					if (imageAdapter.getCheckList().size() != 0) {
						final String text = String.format(
								getString(R.string.upload_multi),
								imageAdapter.getCheckList().size());
						if (uploadBtn != null) {
							uploadBtn.setText(text);
							allBtn.setText(getString(R.string.upload_invert));
						}
					}
					break;
				default:
					break;
				}
			}

		};
	}
}
