/*
 * Lists Details items as news rows, each with a title from the item's name and a time from
 * Utils.toDate of its modify time. The backing list is held by reference, and setDatas swaps it
 * without notifying, so the list view changes only after notifyDataSetChanged.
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
import com.galnovik.android.melridex.model.Details;
import com.galnovik.android.melridex.util.Utils;

import java.util.List;

public class NewsAdapter extends BaseAdapter {

	private List<Details> datas;
	private LayoutInflater inflater;
	private Context context;

	public NewsAdapter(Context context, List<Details> datas) {
		this.datas = datas;
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.datas.size();
	}

	@Override
	public Details getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public List<Details> getDatas() {
		return datas;
	}

	public void setDatas(List<Details> datas) {
		this.datas = datas;
	}

	@Override
	public View getView(final int postion, View convertView, ViewGroup vg) {
		Details details = datas.get(postion);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.lw_main_activity_pager_list_news_item, vg, false);
			holder = new ViewHolder();
			convertView.setTag(holder);

			holder.time = (TextView) convertView.findViewById(R.id.tvListTime);
			holder.title = (TextView) convertView
					.findViewById(R.id.tvListTitle);
			holder.img = (ImageView) convertView.findViewById(R.id.lw_list_img);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Only positions 0 and 1 are marked selected, so the first two rows can be styled apart
		// from the rest; from position 2 on the flag is cleared, which also resets recycled rows.
		holder.img.setSelected(postion > 1 ? false : true);
		holder.title.setSelected(postion > 1 ? false : true);

		holder.title.setText(details.getName());
		holder.time.setText(Utils.toDate(details.getModifyTime()));

		return convertView;
	}

	private static class ViewHolder {
		ImageView img;
		TextView time;
		TextView title;
	}
}
