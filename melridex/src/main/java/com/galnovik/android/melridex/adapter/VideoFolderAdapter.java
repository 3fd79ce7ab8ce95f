/*
 * Video version of the folder adapter. It pre-checks folders listed in the stored video backup
 * metadata and fills preview slots with MediaStore video thumbnails drawn with a play overlay.
 * When a folder has no first icon yet, setImage hands it to a small thread pool that decodes up to
 * four thumbnails into details.icon. The pool then posts to the base handler, whose redraw calls
 * setImage again and now takes the drawing branch.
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

public class VideoFolderAdapter extends ThumbnailFolderAdapter {
	ThreadPoolExecutor threadPool = null;
	private String[] backupList;
	
	/**
	 * The stored value is split on commas into paths, and a null value checks nothing. Each
	 * case-insensitive path match toggles that folder through checked and sends message 0 to
	 * mHandler, which must then be non-null. A path listed twice is toggled twice and ends
	 * unchecked.
	 */
	public VideoFolderAdapter(Context context, LinkedList<ThumbnailFolder> _listFiles, int flag, Handler mHandler) {
		super(context, _listFiles, flag);
		String value = ActionDB.getBackUpMeta(getContext(), "video");
		if (value != null) {
            backupList = value.split(",");
            for (int i = 0; i < getCount(); i++) {
                ThumbnailFolder details = getItem(i);
                for (String string : backupList) {
                    if (details.path.equalsIgnoreCase(string)) {
                    	checked(i);
                    	Message message = mHandler.obtainMessage(0);
                		mHandler.sendMessage(message);
                    }
                }
            }
        }
	}

	public void setImage(ThumbnailFolder details) {
		// Slots whose icon is null keep whatever image the tile already shows.
		if (details.icon[0] != null) {
			holder.one.setImageDrawable(Utils.makeBmp(context, details.icon[0], R.drawable.player_play_click));
			if (details.icon[1] != null) {
				holder.two.setImageDrawable(Utils.makeBmp(context, details.icon[1], R.drawable.player_play_click));
			}
			if (details.icon[2] != null) {
				holder.three.setImageDrawable(Utils.makeBmp(context, details.icon[2], R.drawable.player_play_click));
			}
			if (details.icon[3] != null) {
				holder.four.setImageDrawable(Utils.makeBmp(context, details.icon[3], R.drawable.player_play_click));
			}
		} else {
			loadDrawable(details, new LoadImageCallback() {

				@Override
				public void imageLoaded(Bitmap[] newBitmap) {
					// The bitmaps travel as the message object, but the base handler never reads
					// it. The message only triggers the redraw that reads details.icon.
					handler.sendMessageAtTime(handler.obtainMessage(0, newBitmap), 500);
				}

			});
		}

	}

	// load the Thumbnail Folder cover Image
	protected void loadDrawable(final ThumbnailFolder details, final LoadImageCallback callback) {
		try {
			// Created on first use with 2 core threads, at most 3, a 5-second idle timeout and a
			// queue of 10. Past that, execute throws RejectedExecutionException, which is
			// swallowed; the folder keeps a null icon[0] and is submitted again at its next bind.
			if (threadPool == null)
				threadPool = new ThreadPoolExecutor(2, 3, 5, TimeUnit.SECONDS,
						new ArrayBlockingQueue<Runnable>(10));
			threadPool.execute(new Runnable() {
				public void run() {
					int num = details.tag.size();
					for (int i = 0; i < (num > 4 ? 4 : num); i++) {
						// Only the text before the first "::" is used, as a MediaStore video id.
						// For example, "42::x" gives 42, and a non-numeric prefix skips the slot,
						// leaving its icon as it was.
						String value = details.tag.get(i).split("::")[0];
						int thu = 0;
						try {
							thu = Integer.valueOf(value);
						} catch (Exception e) {
							continue;
						}
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inDither = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), Integer
								.valueOf(thu), MediaStore.Video.Thumbnails.MICRO_KIND, options);

						// A missing thumbnail falls back to the bundled jpg drawable so the slot
						// still gets a bitmap.
						if (bitmap != null) {
							details.icon[i] = Utils.getResizeImage(bitmap);
						} else {
							details.icon[i] = BitmapFactory.decodeResource(context.getResources(), R.drawable.jpg);
						}
					}
					// Without a first bitmap there is no callback, so no redraw is requested.
					if (details.icon[0] != null)
						callback.imageLoaded(details.icon);

				}
			});
		} catch (RejectedExecutionException e) {

		} catch (Exception e) {

		}
	}

}
