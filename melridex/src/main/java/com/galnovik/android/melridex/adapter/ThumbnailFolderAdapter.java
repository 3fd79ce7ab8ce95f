/*
 * Grid adapter for folder tiles showing a name, a count, up to four preview slots and, for two
 * flag values, a check mark; a subclass draws the preview images through setImage. getView
 * inflates or reuses a tile, stores its ViewHolder in the shared holder field, and setView fills
 * the tile before calling setImage, so setImage may read holder only during that call. Check state
 * lives on each ThumbnailFolder and also in a map keyed by position, and doCheck keeps the two in
 * step. The Handler lets worker threads ask for a redraw on the thread that built the adapter.
 */
package com.galnovik.android.melridex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.model.ThumbnailFolder;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public abstract class ThumbnailFolderAdapter extends ArrayAdapter<ThumbnailFolder> {

    /**
     * Refers to the row currently being bound; every getView call overwrites it, so a subclass can
     * use it only inside setImage.
     */
    protected ViewHolder holder;
    protected Handler handler;

	private LayoutInflater inflater;
	protected Context context;

	/**
	 * Holds the checked items keyed by their list position, so it matches the adapter only while
	 * the list order is unchanged.
	 */
	private Map<Integer, ThumbnailFolder> checkArray;

	private int flag = 0;

	@SuppressLint({ "HandlerLeak", "UseSparseArrays" })
	public ThumbnailFolderAdapter(Context context, LinkedList<ThumbnailFolder> _listFiles, int flag) {
		super(context, RESOURCE, _listFiles);
		this.context = context;
		inflater = LayoutInflater.from(context);
		checkArray = new HashMap<Integer, ThumbnailFolder>();
		this.flag = flag;
		// Any message triggers notifyDataSetChanged on this looper, whatever its payload, so
		// background work posts here instead of touching the adapter directly.
		handler = new Handler() {
			public void handleMessage(Message message) {
				notifyDataSetChanged();
			}

		};
	}

	public static final int RESOURCE = R.layout.thumbnail_folder_gridview_item;

	public Map<Integer, ThumbnailFolder> getCheckList() {
		return checkArray;
	}

	public void checked(int position) {
		doCheck(position);
		notifyDataSetChanged();
	}

	/**
	 * Toggles positions 0 to count-1 rather than setting them; with items 0 and 2 checked and
	 * count 3, only item 1 ends checked. A count above getCount() makes getItem throw.
	 */
	public void invertChecked(int count) {
		for (int i = 0; i < count; i++) {
			doCheck(i);
		}
		notifyDataSetChanged();
	}

	/**
	 * Checking stores the item under its position and unchecking removes that key, so the map and
	 * the item flags agree.
	 */
	private void doCheck(int position) {
		ThumbnailFolder item = getItem(position);
		if (item.isCheck()) {
			item.setCheck(false);
			checkArray.remove(position);
		} else {
			item.setCheck(true);
			checkArray.put(position, item);
		}
	}

	public void reSet() {
		clear();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailFolder details = getItem(position);
		// A null item gets a fresh tile with no tag, and the check below re-inflates untagged
		// views instead of casting their tag.
		if (details == null) {
			return inflater.inflate(RESOURCE, null);
		}
		if (convertView == null || convertView.getTag() == null) {
			convertView = inflater.inflate(RESOURCE, null);
			holder = new ViewHolder();
			holder.bc = (RelativeLayout) convertView.findViewById(R.id.image_background);
			holder.one = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.two = (ImageView) convertView.findViewById(R.id.imageView2);
			holder.three = (ImageView) convertView.findViewById(R.id.imageView3);
			holder.four = (ImageView) convertView.findViewById(R.id.imageView4);
			holder.tName = (TextView) convertView.findViewById(R.id.folder_title);
			holder.tNum = (TextView) convertView.findViewById(R.id.folder_title_num);
			holder.check = (ImageView) convertView.findViewById(R.id.check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		setView(details);
		return convertView;
	}

	private void setView(ThumbnailFolder details) {
		holder.tName.setText(details.displayName);
		holder.tNum.setText(details.picturecount);
		// Slot one is never hidden. With three tags, slots two and three show and slot four goes
		// INVISIBLE, which keeps its space in the tile layout.
		if (details.tag.size() > 3) {
			holder.two.setVisibility(View.VISIBLE);
			holder.three.setVisibility(View.VISIBLE);
			holder.four.setVisibility(View.VISIBLE);
		} else if (details.tag.size() > 2) {
			holder.two.setVisibility(View.VISIBLE);
			holder.three.setVisibility(View.VISIBLE);
			holder.four.setVisibility(View.INVISIBLE);
		} else if (details.tag.size() > 1) {
			holder.two.setVisibility(View.VISIBLE);
			holder.three.setVisibility(View.INVISIBLE);
			holder.four.setVisibility(View.INVISIBLE);
		} else {
			holder.two.setVisibility(View.INVISIBLE);
			holder.three.setVisibility(View.INVISIBLE);
			holder.four.setVisibility(View.INVISIBLE);
		}
		// only the pick modes show the check mark
		if (flag == 2010 || flag == 2011) {
			holder.check.setVisibility(View.VISIBLE);
			if (details.isCheck()) {
				holder.bc.setBackgroundResource(R.drawable.gridview_item_src_bg_pressed);
				holder.check.setImageResource(R.drawable.lw_small_editable_mode_checked_tag);
			} else {
				holder.bc.setBackgroundResource(R.drawable.gridview_item_src_bg_selector);
				holder.check.setImageResource(R.drawable.lw_small_editable_mode_unchecked_tag);
			}
		} else {
			holder.check.setVisibility(View.GONE);
		}
		setImage(details);
	}

	/**
	 * Called at the end of every bind with holder already set for this row.
	 */
	public abstract void setImage(ThumbnailFolder details);

	public class ViewHolder {
		ImageView one;
		ImageView two;
		ImageView three;
		ImageView four;
		TextView tName;
		TextView tNum;
		ImageView check;
		RelativeLayout bc;
	}

	/**
	 * Receives the array of preview bitmaps once a background load finishes.
	 */
	public interface LoadImageCallback {
		void imageLoaded(Bitmap[] icon);
	}

}
