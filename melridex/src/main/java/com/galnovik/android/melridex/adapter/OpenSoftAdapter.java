/*
 * Shows a list of OpenSoft entries, each with a name, an image resource and a download label whose
 * tag holds the row position, so one click listener can tell rows apart. The list starts as null
 * and is supplied by setDatas; getCount and getView read it directly, so it has to be set before
 * the adapter is attached.
 */
package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.bean.OpenSoft;

import java.util.List;

public class OpenSoftAdapter extends BaseAdapter {

	private List<OpenSoft> datas;
	private LayoutInflater inflater;
	private Context context;
	private View.OnClickListener onClickListener;

	public OpenSoftAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.datas.size();
	}

	@Override
	public OpenSoft getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public List<OpenSoft> getDatas() {
		return datas;
	}

	public void setDatas(List<OpenSoft> datas) {
		this.datas = datas;
	}

	/**
	 * Empties the caller's list in place, since the field holds that same reference, and leaves a
	 * null list alone; views redraw only after notifyDataSetChanged.
	 */
	public void clear() {
		if (datas != null) {
			datas.clear();
		}
	}

	@Override
	public View getView(final int postion, View convertView, ViewGroup vg) {
		OpenSoft openSoft = datas.get(postion);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.lw_popup_download_tip_item, vg, false);
			holder = new ViewHolder();
			convertView.setTag(holder);

			holder.soft_name = (TextView) convertView
					.findViewById(R.id.soft_name);
			holder.soft_img = (ImageView) convertView
					.findViewById(R.id.soft_img);
			holder.soft_down = (TextView) convertView
					.findViewById(R.id.soft_down);

			// Attached once at inflation, so a listener set later reaches only newly inflated
			// rows.
			holder.soft_down.setOnClickListener(onClickListener);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Retagged on every bind because a recycled row comes back at a new position.
		holder.soft_down.setTag(postion);
		
		// Rows 0 and 1 get the selected state and later rows lose it, recycled ones included.
		holder.soft_name.setSelected(postion > 1 ? false : true);
		holder.soft_img.setSelected(postion > 1 ? false : true);
		
		holder.soft_name.setText(openSoft.getName());
		holder.soft_img.setImageResource(openSoft.getImage());

		return convertView;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	private static class ViewHolder {
		TextView soft_name;
		ImageView soft_img;
		TextView soft_down;
	}
}
