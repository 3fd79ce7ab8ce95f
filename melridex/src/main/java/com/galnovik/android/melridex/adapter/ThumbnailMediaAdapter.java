/*
 * Grid adapter for single media thumbnails with check marks. Each ThumbnailItem carries its own
 * check flag, and checkArray mirrors it by list position. getView inflates or reuses a tile and
 * passes its holder to setView, which chooses the image style and whether the check mark shows
 * from the flag given at construction.
 */
package com.galnovik.android.melridex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.model.ThumbnailItem;
import com.galnovik.android.melridex.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ThumbnailMediaAdapter extends ArrayAdapter<ThumbnailItem> {
	private Map<Integer, ThumbnailItem> checkArray;
	private int flag = 0;

	private LayoutInflater inflater;
	private Context context;

	public ThumbnailMediaAdapter(Context context, ArrayList<ThumbnailItem> _listFiles, int flag) {
		super(context, RESOURCE, _listFiles);
		inflater = LayoutInflater.from(context);
		checkArray = new HashMap<Integer, ThumbnailItem>();
		this.flag = flag;
		this.context = context;
	}

	public void checked(int position) {
		doCheck(position);
		notifyDataSetChanged();
	}

	/**
	 * Toggles each of the first count items. With items 0 and 2 checked and count 3, only item 1
	 * ends checked. A count beyond the list size makes getItem throw.
	 */
	public void invertChecked(int count) {
		for (int i = 0; i < count; i++) {
			doCheck(i);
		}
		notifyDataSetChanged();
	}

	/**
	 * Keeps the item flag and checkArray in step: checking stores the item under its position and
	 * unchecking removes that key.
	 */
	private void doCheck(int position) {
		ThumbnailItem item = getItem(position);
		if (item.isCheck()) {
			item.setCheck(false);
			checkArray.remove(position);
		} else {
			item.setCheck(true);
			checkArray.put(position, item);
		}
	}

	public Map<Integer, ThumbnailItem> getCheckList() {
		return checkArray;
	}

	public static final int RESOURCE = R.layout.thumbnail_gridview_item;

	/**
	 * Goes through ArrayAdapter.add, which also notifies the attached view by default.
	 */
	public void addPhoto(ThumbnailItem photo) {
		add(photo);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ThumbnailItem details = getItem(position);

		if (details == null) {
			return inflater.inflate(RESOURCE, null);
		} else {
			ViewHolder holder;
			// Views without a tag, such as the bare tile returned for a null item, are inflated
			// again instead of being cast.
			if (convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(RESOURCE, null);
				holder = new ViewHolder();
				holder.bc = convertView.findViewById(R.id.image_background);
				holder.one = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.check = (ImageView) convertView.findViewById(R.id.check);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			setView(details, holder);

			return convertView;
		}
	}

	private void setView(ThumbnailItem details, ViewHolder holder) {
		// non-gallery modes overlay a play icon on the thumbnail
		if (flag != 2001 && flag != 2012) {
			holder.one.setImageDrawable(Utils.makeBmp(context, details.getBitmap(), R.drawable.player_play_click));
		} else {
			holder.one.setImageBitmap(details.getBitmap());
		}
		// The mark is hidden only for flags 2012 and 2013. Otherwise the background and the mark
		// image both follow details.isCheck().
		if (flag != 2012 && flag != 2013) {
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
	}

	private class ViewHolder {
		ImageView one;
		ImageView check;
		View bc;
	}
}
