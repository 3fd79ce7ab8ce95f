/*
 * Renders Details entries as file rows in a layout chosen by the caller, reusing child views
 * through a ViewHolder stored in each row's tag. The icon string picks the second line: a folder
 * shows the folder label and an arrow, the parent-level entry shows nothing, and anything else
 * shows the file-size label followed by Utils.getSize of the size. A thumbnail from
 * Utils.getThumbnail replaces the type icon when it exists and is not recycled, with a media
 * marker over it only for the video icon.
 */
package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.Utils;

import java.util.ArrayList;

public class DownLoadAdapter extends ArrayAdapter<Details> {

	private LayoutInflater inflater;
	private Context context;
	private int RESOURCE;
	private Boolean isMutilMode = false;

	public DownLoadAdapter(Context _context, ArrayList<Details> _listFiles,
			int row) {
		super(_context, row, _listFiles);
		this.context = _context;
		this.RESOURCE = row;
		inflater = LayoutInflater.from(context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		Details details = getItem(position);

		if (details != null) {

			ViewHolder holder;

			if (convertView == null) {

				convertView = inflater.inflate(RESOURCE, null);

				holder = new ViewHolder();
				holder.imgIV = (ImageView) convertView
						.findViewById(R.id.ImageView01);

				holder.imgMedia = (ImageView) convertView
						.findViewById(R.id.ImageView02);

				holder.imgarIv = (ImageView) convertView
						.findViewById(R.id.image_arrow);

				holder.nameTV = (TextView) convertView
						.findViewById(R.id.d_name_tv);

				holder.sizeTV = (TextView) convertView
						.findViewById(R.id.d_size_tv);

				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.nameTV.setText(details.getName());
			// The arrow and the media marker are hidden first on every bind, because a recycled
			// row may still show them from an earlier folder or video row.
			holder.imgarIv.setVisibility(View.GONE);

			String icon = details.getIcon();

			if ("bt_folder".equals(icon)) {
				holder.sizeTV.setText(context.getResources().getString(
						R.string.normal_folder));

				holder.imgarIv.setVisibility(View.VISIBLE);
			} else if ("back_up_level".equals(icon)) {
				holder.sizeTV.setText("");

			} else {
				holder.sizeTV.setText(context.getResources().getString(
						R.string.file_size)
						+ Utils.getSize(details.getSize()));
			}

			Bitmap bm = Utils.getThumbnail(context, details
					.getThumbnail(), icon);

			holder.imgMedia.setVisibility(View.GONE);

			// A missing or recycled bitmap falls back to the type drawable chosen by
			// Utils.getDetailsIcon.
			if (bm == null || bm.isRecycled()) {
				// load type icon
				holder.imgIV.setImageResource(Utils.getDetailsIcon(context,
						details));

			} else {
				holder.imgIV.setImageBitmap(bm);

				if ("bt_avi".equals(icon)) {
					holder.imgMedia.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}

	static class ViewHolder {

		ImageView imgIV;
		ImageView imgMedia;
		ImageView imgarIv;

		TextView nameTV;
		TextView sizeTV;
	}

}
