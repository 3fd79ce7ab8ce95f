/*
 * Builds one page per NewsAdapter, each a list with an empty-state message and the shared item
 * click listener. Pages are inflated anew in instantiateItem, and the page view itself serves as
 * the key object, since isViewFromObject compares by identity.
 */
package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galnovik.android.melridex.R;

import java.util.List;

public class NewsPagerAdapter extends PagerAdapter {

	private List<NewsAdapter> datas;
	private Context context;
	private LayoutInflater inflater;
	private AdapterView.OnItemClickListener listener;

	public NewsPagerAdapter(Context context, List<NewsAdapter> datas) {
		this.context = context;
		this.datas = datas;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Read only while a page is built, so a listener set later leaves pages that already exist
	 * with the earlier one.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {

		FrameLayout layout = (FrameLayout) inflater.inflate(
				R.layout.lw_fragment_news_list, null);

		// Only the page at position 1 hides the watermark view.
		if (position == 1) {
			View watermar = layout.findViewById(R.id.lw_watermark_building);
			watermar.setVisibility(View.GONE);
		}

		ListView lv = (ListView) layout.findViewById(R.id.lv);
		// The empty view is added into the page's frame so ListView.setEmptyView can show it
		// whenever that page's adapter has no rows.
		View emptyView = inflater.inflate(R.layout.empty, null);
		layout.addView(emptyView);
		lv.setEmptyView(emptyView);
		TextView textView = (TextView) emptyView.findViewById(R.id.nofile_tv);
		textView.setText(context.getResources().getText(
				R.string.no_appdata_text));

		// The adapter is taken from the list at the same index, so page n always shows
		// datas.get(n).
		NewsAdapter adapter = datas.get(position);
		lv.setAdapter(adapter);
		container.addView(layout);
		lv.setOnItemClickListener(listener);
		return layout;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public NewsAdapter getItem(int postion) {
		return datas.get(postion);
	}

}
