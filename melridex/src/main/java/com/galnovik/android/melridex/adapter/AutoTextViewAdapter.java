/*
 * Serves mList as single-line dropdown rows. Its Filter ignores the typed constraint and always
 * reports the whole list, so the dropdown lists every entry each time.
 */
package com.galnovik.android.melridex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions of an AutoCompleteTextView. The owner fills mList itself and calls
 * notifyDataSetChanged, so filtering shows mList as it is.
 */
public class AutoTextViewAdapter extends BaseAdapter implements Filterable {

	/**
	 * Public and read on every call, so edits appear once notifyDataSetChanged runs.
	 */
	public List<String> mList = new ArrayList<String>();

	private LayoutInflater inflater;

	public AutoTextViewAdapter(Context cxt) {
		inflater = LayoutInflater.from(cxt);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
		}
		((TextView) convertView).setText(mList.get(position));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// The results hold the live list itself; publishResults ignores them and just
				// refreshes from mList.
				results.values = mList;
				results.count = mList.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				notifyDataSetChanged();
			}
		};
	}

}
