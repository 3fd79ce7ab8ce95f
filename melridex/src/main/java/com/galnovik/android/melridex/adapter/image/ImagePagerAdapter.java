/*
 * Creates a PhotoView per page on demand, picks a local file URI or a server thumbnail link for
 * it, and leaves loading to Universal Image Loader. The PhotoView is both the page view and the
 * page key, and destroyItem removes it. The tap listener must be set before pages are created to
 * reach them.
 */
package com.galnovik.android.melridex.adapter.image;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.Details;
import com.melridex.client.MelridexAPI;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Zoomable pictures, one page each: the local copy when there is one, otherwise the server's large
 * thumbnail.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private Context cxt;

	private List<Details> pics;

	private PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener;

	private DisplayImageOptions options;

	public ImagePagerAdapter(Context cxt, List<Details> pics) {
		this.cxt = cxt;
		this.pics = pics;
		// Caches in memory and on disk, and shows lw_img_default while loading and on failure.
		options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true)
				.showStubImage(R.drawable.lw_img_default).showImageOnFail(R.drawable.lw_img_default)
				.build();
	}

	public void setOnPhotoTapListener(PhotoViewAttacher.OnPhotoTapListener listener) {
		this.onPhotoTapListener = listener;
	}

	@Override
	public int getCount() {
		return pics.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// True only for the PhotoView returned by instantiateItem, since that view is the page
		// object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(cxt);
		// Read when the page is created; a listener set later does not reach pages that already
		// exist.
		photoView.setOnPhotoTapListener(onPhotoTapListener);
		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		Details details = pics.get(position);
		String uri = null;
		// The local copy is used only when the path is set and the file still exists; a deleted
		// local file falls back to the 1024x768 JPEG thumbnail.
		if (details.getObjectPath() != null && new File(details.getObjectPath()).exists()) {
			uri = "file://" + details.getObjectPath();
		} else {
			try {
				uri = MelridexContext.mApi.thumbLink(details.getPath(), details.getVersion(),
						MelridexAPI.ThumbSize.ICON_1024x768, MelridexAPI.ThumbFormat.JPEG);
			} catch (Exception e) {
				// If thumbLink throws, uri stays null and is passed to the loader as it is.
				e.printStackTrace();
			}
		}
		ImageLoader.getInstance().displayImage(uri, photoView, options);
		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
