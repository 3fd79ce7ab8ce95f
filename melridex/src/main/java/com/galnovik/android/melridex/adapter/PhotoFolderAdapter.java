/*
 * Extends the folder-thumbnail adapter for the photo backup screen. The constructor reads the
 * comma-separated album list stored under "album" by ActionDB and ticks each folder whose path
 * matches an entry, ignoring case. It also sends a what-0 message on the caller's handler for each
 * match. setImage shows a folder's cached preview bitmaps, or, when the first is missing, builds
 * up to four on a small thread pool from MediaStore micro thumbnails and hands the array to the
 * inherited handler.
 */
package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.db.ActionDB;
import com.galnovik.android.melridex.model.ThumbnailFolder;
import com.galnovik.android.melridex.util.Utils;

import java.util.LinkedList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PhotoFolderAdapter extends ThumbnailFolderAdapter {
	private String[] backupList;
	/**
	 * Created lazily by loadDrawable and kept for the adapter's lifetime.
	 */
	ThreadPoolExecutor threadPool = null;

	public PhotoFolderAdapter(Context context, LinkedList<ThumbnailFolder> _listFiles, int flag, Handler mHandler) {
		super(context, _listFiles, flag);
		String tmp = ActionDB.getBackUpMeta(getContext(), "album");
		if (tmp!=null) {
			backupList = tmp.split(",");
			// cnt is the folder's index in _listFiles, the position passed to checked. A folder
			// that matches two entries is checked and announced twice.
			int cnt = 0;
			for(ThumbnailFolder details:_listFiles){
				for(String backUpPath : backupList){
					if( details.path.equalsIgnoreCase(backUpPath)) {
						checked(cnt);
						
						Message msg = mHandler.obtainMessage(0);
						mHandler.sendMessage(msg);
					}
				}
				cnt++;
			}
		}
	}


	@Override
	public void setImage(ThumbnailFolder folder) {
		// icon[0] acts as the loaded flag: once it is set, the other slots are shown from memory
		// and no new load starts.
		if (folder.icon[0] != null) {
			holder.one.setImageBitmap(folder.icon[0]);;
			if (folder.icon[1] != null) {
				holder.two.setImageBitmap(folder.icon[1]);
			}

			if (folder.icon[2] != null) {
				holder.three.setImageBitmap(folder.icon[2]);
			}
			if (folder.icon[3] != null) {
				holder.four.setImageBitmap(folder.icon[3]);
			}
		} else {
			// 异步加载图片
			loadDrawable(folder, new LoadImageCallback() {
				public void imageLoaded(Bitmap[] imageDrawable) {
					handler.sendMessageAtTime(handler.obtainMessage(0, imageDrawable), 500);
				}
			});
		}
	}

	/**
	 * 异步方式加载图片
	 * 
	 * @param details
	 * @param callback
	 */
	protected void loadDrawable(final ThumbnailFolder details, final LoadImageCallback callback) {
		try {
			if (threadPool == null) {
				// Two core and three maximum threads with a 10-slot queue. When three loads run
				// and ten wait, execute throws RejectedExecutionException, which is caught below,
				// and that folder's previews are not loaded.
				threadPool = new ThreadPoolExecutor(2, 3, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
			}
			threadPool.execute(new Runnable() {
				public void run() {
					int fileCount = details.tag.size();
							
					for (int i = 0; i < fileCount; i++) {
						// Only the first four tags are read, one per icon slot.
						if (i > 3) {
							break;
						}
						// The part before "::" must be a MediaStore image id; for example,
						// "123::x" gives 123. A tag that does not parse leaves its slot untouched,
						// and the loop moves on.
						String tag = details.tag.get(i).split("::")[0];
						int vid;
						try {
							vid = Integer.valueOf(tag);
						} catch (Exception e) {
							continue;
						}
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inDither = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
								Integer.valueOf(vid), MediaStore.Images.Thumbnails.MICRO_KIND, options);
						// A missing thumbnail falls back to the default drawable, so every parsed
						// slot gets a bitmap.
						if (thumbnail != null) {
							thumbnail = Utils.getRoundedCornerBitmap(thumbnail, 5);
							details.icon[i] = thumbnail;
						} else {
							Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
									R.drawable.lw_img_default);
							details.icon[i] = bmp;
						}

					}
					// Runs on the pool thread with the shared icon array, which setImage then
					// posts to the handler.
					callback.imageLoaded(details.icon);
				}
			});
		} catch (RejectedExecutionException e) {
			return;
		} catch (Exception e) {
			return;
		}
	}

}
