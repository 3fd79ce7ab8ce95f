/*
 * Keeps the parsed rows of a list response and answers BaseAdapter's count, item and id queries
 * from them, so subclasses only build row views. setList swaps the whole list, and callers then
 * notify.
 */
package cn.com.ralveren.child;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base of the list adapters: holds the rows of a JSON array response. Subclasses supply getView.
 */
public abstract class AbstractAdapter extends BaseAdapter {

	private Context context;

	private List<JSONullableObject> list;

	public AbstractAdapter(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	protected LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(context);
	}

	public List<JSONullableObject> getList() {
		return list;
	}

	public void setList(List<JSONullableObject> list) {
		this.list = list;
	}

	@Override
	public int getCount() {
		// A list not yet set counts as empty, so no rows show before the first response.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
