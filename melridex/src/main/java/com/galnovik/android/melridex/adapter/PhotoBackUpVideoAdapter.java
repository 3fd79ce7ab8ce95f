/*
 * Feeds a grid of square photo and video thumbnails from a list of Details. Callers fill the list
 * through add, insert or clear, and each of these calls notifyDataSetChanged unless
 * notify-on-change was turned off. getCount then shows either the whole list or a fixed eight
 * cells, depending on expand. getView sizes cells once from the screen width, draws a local
 * thumbnail found by object path, and, when showAnima is on, slides each cell in from a random
 * edge.
 */
package com.galnovik.android.melridex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.ThumbnailUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PhotoBackUpVideoAdapter extends BaseAdapter {
    /**
     * Cell side in pixels, -1 until the first getView computes it; after that the same value is
     * reused for every cell, so a later change of screen width or padding is not picked up.
     */
    private int                 imgWidth = -1;
    // 在展开或关闭状态中个数不同
	private boolean 			expand = false;
	// 记录添加的List
	private List<Details> 		list = new ArrayList<Details>();
	/**
	 * When false, add, insert and clear change the list without redrawing, and the caller must
	 * call notifyDataSetChanged itself.
	 */
	private boolean 			mNotifyOnChange = true;
	// 用来同步添加对象
	private final Object 		mLock = new Object();
	/**
	 * Must be an Activity: getView casts it to read the display width and to get the layout
	 * inflater.
	 */
	private Context 			cxt;
	
    /**
     * Four slide-in animations built once and shared by every cell; each moves a view from one
     * parent width or height off an edge back to its place.
     */
    private TranslateAnimation taLeft;
    private TranslateAnimation taRight;
    private TranslateAnimation taTop;
    private TranslateAnimation taBlow;
	
	// 方向的出现或消失的动画
	private boolean 			showAnima=false;
	/**
	 * Image loader options that cache in memory and on disk; only loadImageBackground uses them.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
	
	public PhotoBackUpVideoAdapter(Context cxt) {
		this.cxt = cxt;
		InitAnima();
	}
	
	/**
	 * From-values are in units of the parent size: taLeft starts at x = 1 (one full width to the
	 * right), taRight at x = -1, taTop at y = 1 (below) and taBlow at y = -1 (above), and all four
	 * end at 0 after 1000 ms.
	 */
	private void InitAnima(){
    	// 左右滑动
        taLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0
                , Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        taRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0
                , Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        // 上下滑动
        taTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0
                , Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0);
        taBlow = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0
                , Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0);

        taLeft.setDuration(1000);
        taRight.setDuration(1000);
        taTop.setDuration(1000);
        taBlow.setDuration(1000);
    }

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup vg) {
		// Example: a 1080 px screen with 16 px padding on each side and 8 px spacing gives (1080 -
		// (32 + 4 * 8)) / 4 = 254 px per cell. For a parent that is not a GridView, the width
		// stays the full screen width.
		if (imgWidth == -1) {
	        imgWidth = ((Activity)cxt).getWindowManager().getDefaultDisplay().getWidth();
	        // 获取这部分的宽度
	        int parentPadding = vg.getPaddingLeft() + vg.getPaddingRight();

	        // GridView按4列计算宽度
	        if (vg instanceof GridView) {
	            parentPadding += cxt.getResources().getDimensionPixelSize(R.dimen.lw_cloud_album_gridview_hor_spacing) * 4;
				imgWidth = (imgWidth - parentPadding) / 4; 
	        } 
		}
		
		ViewHolder viewHolder = null;
		
		if (null == convertView) {
			convertView = ((Activity)cxt).getLayoutInflater().inflate(R.layout.lw_photobackup_activity_photo_item, vg, false);
			viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.lw_list_img);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The placeholder is set first so that a recycled cell never keeps the previous position's
		// bitmap when no thumbnail is found. Width and height both take imgWidth to keep the cell
		// square.
		viewHolder.img.setImageResource(R.drawable.lw_img_default3);
		viewHolder.img.getLayoutParams().width = imgWidth;
		viewHolder.img.getLayoutParams().height = imgWidth;
		// When collapsed, getCount reports 8 even if the list is shorter; positions past the end
		// keep only the placeholder.
		if (position <= list.size() - 1) {
			Bitmap bm = null; 
			Details details = list.get(position);
			// An icon of "bt_avi" (any case) marks a video, which takes a frame thumbnail; every
			// other item is read as an image. Both are looked up by the local object path.
			if ("bt_avi".equalsIgnoreCase(details.getIcon())) {
				bm = ThumbnailUtil.getVideoThumbnail(cxt, cxt.getContentResolver(), details.getObjectPath());
			} else {
				bm = ThumbnailUtil.getImageThumbnail(cxt, cxt.getContentResolver(), details.getObjectPath());
			}
			if (null != bm) {
				viewHolder.img.setImageBitmap(bm);
			} 
		}
		// Cleared first so that a recycled view does not carry on an animation started for its old
		// position.
		convertView.clearAnimation();
		if (showAnima) {
            // nextInt(4) yields 0 to 3, one case per edge, so each bind picks one of the four
            // slides with equal chance.
            Random r = new Random();
            int type = r.nextInt(4);
            switch (type) {
                case 0:
                    convertView.startAnimation(taLeft);
                    break;
                case 1:
                    convertView.startAnimation(taRight);
                    break;
                case 2:
                    convertView.startAnimation(taTop);
                    break;
                case 3:
                    convertView.startAnimation(taBlow);
                    break;
            }
		}

		return convertView;
	}
	
	private class ViewHolder {
		ImageView img;
	}


	/**
	 * 清楚所有list值
	 */
	public void clear() {
		list.clear();
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * 添加一个对象
	 * 
	 * @param object
	 */
	public void add(Details object) {
			// Only the list change is held under mLock; the redraw runs outside it.
			synchronized (mLock) {
				list.add(object);
			}
		
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * 在期望位置插入一个Item
	 * 
	 * @param position
	 * @param details
	 */
	public void insert(int position, Details details) {
			// position must lie between 0 and the list size, or List.add throws
			// IndexOutOfBoundsException.
			synchronized (mLock) {
				list.add(position, details);
			}
		if (mNotifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * 返回显示list的个数
	 */
	public int getCount() {
	    // Example: with 20 items, collapsed shows 8 and expanded shows 20; with 3 items, collapsed
	    // still shows 8 cells, five of them placeholders.
	    return expand ? list.size() : 8;
	}

	public List<Details> getList() {
		return list;
	}

	/**
	 * 是否展开状态
	 * 
	 * @return
	 */
	public boolean isExpand() {
		return expand;
	}

	/**
	 * Does not redraw; the caller must call notifyDataSetChanged for getCount to be asked again.
	 */
	public void setExpand(boolean expand) {
		this.expand = expand;
	}

	public boolean isNotifyOnChange() {
		return mNotifyOnChange;
	}

	public void setNotifyOnChange(boolean mNotifyOnChange) {
		this.mNotifyOnChange = mNotifyOnChange;
	}

	/**
	 * 是否有出现或消失的动画效果
	 * 
	 * @return
	 */
	public boolean isShowAnima() {
		return showAnima;
	}

	/**
	 * Takes effect for cells bound by later getView calls.
	 */
	public void setShowAnima(boolean showAnima) {
		this.showAnima = showAnima;
	}
    /**
     * Works only when the item reports a server thumbnail. It asks the API for a 128x128 JPEG
     * thumbnail link for the item's path and version, stores the link in the view's tag and lets
     * the image loader fetch and show it. An API error is printed and the view is left unchanged.
     */
    private void loadImageBackground(Details details,ImageView view){
        // 缩略图存在
        if(details.isThumbExists()){
            try {
                String url = MelridexContext.mApi.thumbLink(details.getPath(),
                        details.getVersion(),
                        MelridexAPI.ThumbSize.ICON_128x128,MelridexAPI.ThumbFormat.JPEG);
                view.setTag(url);
                ImageLoader.getInstance().displayImage(url,view, options);
            } catch (MelridexException e) {
                e.printStackTrace();
            }
        }
    }
}
