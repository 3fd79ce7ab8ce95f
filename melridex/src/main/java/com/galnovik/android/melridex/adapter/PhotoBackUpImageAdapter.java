/*
 * Feeds a grid of square cells for backed-up photos, each filled from a server thumbnail link
 * through Universal Image Loader with memory and disk caching. Items live in an internal list
 * changed through add, insert, remove and clear, which lock on the adapter; add, insert and clear
 * notify only when mNotifyOnChange is true, and remove never notifies. Collapsed, the grid always
 * shows 8 cells and fills those past the list with the default image; expanded, it shows one cell
 * per item. The cell width is worked out on the first getView and then reused.
 */
package com.galnovik.android.melridex.adapter;

import android.app.Activity;
import android.content.Context;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melridex.client.MelridexAPI;
import com.melridex.client.exception.MelridexException;

import java.util.ArrayList;
import java.util.List;

public class PhotoBackUpImageAdapter extends BaseAdapter{

	private List<Details> list = new ArrayList<Details>();
	private Context cxt;
	/**
	 * -1 means not measured yet; it is set from the first parent seen and not recomputed
	 * afterwards.
	 */
	private int imgWidth = -1;
	private boolean expand = false;
	private boolean mNotifyOnChange = true;
	private boolean showAnima = false;
	  private DisplayImageOptions options;

	private TranslateAnimation taLeft;
	private TranslateAnimation taRight;
	private TranslateAnimation taTop;
	private TranslateAnimation taBlow;
	
	public PhotoBackUpImageAdapter(Context cxt) {
		super();
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		this.cxt = cxt;
		InitAnima();
	}
	
	private void InitAnima(){
		
		// Each animation slides a view to its place over 1000 ms from one parent width or height
		// away: taLeft from the right, taRight from the left, taTop from below, taBlow from above.
		taLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		taRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		taTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		taBlow = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

		taLeft.setDuration(1000);
		taRight.setDuration(1000);
		taTop.setDuration(1000);
		taBlow.setDuration(1000);
	}
	
	/**
	 * Returns null for every position, so items cannot be reached through getItem; getList exposes
	 * the backing list.
	 */
	public Object getItem(int position) {
		return null;
	}
	
	public long getItemId(int position){
		return 0;
	}
	
	public boolean hasDetails(Details details){
		return list.contains(details);
	}
	
	private class ViewHolder{
		ImageView img;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup vg) {
		// Width is the screen width minus the parent's left and right padding and four horizontal
		// spacings, split into four columns; for example a 1080 px screen, 16 px padding each side
		// and 8 px spacing give (1080 - 32 - 32) / 4 = 254 px. If the parent is not a GridView,
		// imgWidth stays the full screen width.
		if(imgWidth == -1){
			imgWidth = ((Activity)cxt).getWindowManager().getDefaultDisplay().getWidth();
			int parentPadding = vg.getPaddingLeft() + vg.getPaddingRight();
			
			if (vg instanceof GridView) {
				parentPadding += cxt.getResources().getDimensionPixelSize(
						R.dimen.lw_cloud_album_gridview_hor_spacing) * 4;
				imgWidth = (imgWidth - parentPadding) / 4;
			}
		}
		ViewHolder holder;
		if (convertView == null) {
			convertView = ((Activity)cxt).getLayoutInflater().inflate(R.layout.lw_photobackup_activity_photo_item, vg, false);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.img = (ImageView)convertView.findViewById(R.id.lw_list_img);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		// The default image is set before any load, so a recycled cell does not keep showing the
		// previous position's photo.
		holder.img.setImageResource(R.drawable.lw_img_default3);
		
		holder.img.getLayoutParams().width = imgWidth;
		holder.img.getLayoutParams().height = imgWidth;
		
		// This position tag is replaced by the thumbnail link inside loadImageBackground whenever
		// a thumbnail exists.
		holder.img.setTag(position);
		
		// Cells past the end of the list, which appear when collapsed with fewer than 8 items, and
		// items without a path keep the default image.
		if(position < list.size() && list.get(position).getPath() != null){
			loadImageBackground(list.get(position), holder.img);
		}
		
		return convertView;
	}

	public void clear(){
		list.clear();
		if (mNotifyOnChange){
			notifyDataSetChanged();
		}
	}
	
	public void add(Details details) {
		synchronized (this) {
			list.add(details);
		}
		if (mNotifyOnChange){
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Removal does not notify, so the grid shows it only on the next notifyDataSetChanged.
	 */
	public void remove(Details details) {
		synchronized (this) {
			list.remove(details);
		}
	}

	public void insert(int position, Details details) {
		synchronized (this) {
			list.add(position, details);
		}
		if (mNotifyOnChange){ 
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		// Collapsed, the count is fixed at 8 whatever the list size; expanded, it is exactly
		// list.size(). setExpand does not notify, so the change appears on the next
		// notifyDataSetChanged.
		return expand ? list.size() : 8;
	}

	public List<Details> getList(){
		return list;
	}
	
	public boolean isExpand() {
		return expand;
	}
	
	public void setExpand(boolean expand){
		this.expand = expand;
	}
	
	public boolean isNotifyOnChange() {
		return mNotifyOnChange;
	}

	public void setNotifyOnChange(boolean mNotifyOnChange) {
		this.mNotifyOnChange = mNotifyOnChange;
	}

    public boolean isShowAnima() {
		return showAnima;
	}

	public void setShowAnima(boolean showAnima) {
		this.showAnima = showAnima;
	}

	private void loadImageBackground(Details details, ImageView imageView) {
		// Items without a thumbnail keep the default image; a MelridexException while building the
		// link is printed, and that cell also keeps the default.
		if(details.isThumbExists()){
			try {
					// Asks the shared MelridexContext.mApi for a 128x128 JPEG thumbnail link for
					// this path and version.
					String thum = MelridexContext.mApi.thumbLink(details.getPath(),
							details.getVersion(), MelridexAPI.ThumbSize.ICON_128x128, MelridexAPI.ThumbFormat.JPEG);
					
					imageView.setTag(thum);
					
					// The loader fetches the link asynchronously into the view, caching in memory
					// and on disk as set in options.
					ImageLoader.getInstance().displayImage(thum, imageView, options);

			} catch (MelridexException e) {
				e.printStackTrace();
			}
		}
	}
}
