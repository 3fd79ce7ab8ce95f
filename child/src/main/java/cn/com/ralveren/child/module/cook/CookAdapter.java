/*
 * Builds one text row per menu. A tap goes to a DetailClickListener, which receives this adapter,
 * the row position and the detail activity class.
 */
package cn.com.ralveren.child.module.cook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.DetailClickListener;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

/**
 * Rows of the menu list: the menu's name, opening CookDetailActivity on a tap.
 */
public class CookAdapter extends AbstractAdapter {

	public CookAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		TextView nameView;
		if (view == null) {
			view = super.getLayoutInflater().inflate(R.layout.list_cook, null);
			nameView = (TextView) view.findViewById(R.id.cook_name);
			// The TextView itself is stored as the view tag, so recycled rows skip findViewById.
			view.setTag(nameView);
		} else {
			nameView = (TextView) view.getTag();
		}

		JSONullableObject object = super.getList().get(position);
		nameView.setText(object.getString("name"));
		// A new listener is set on every bind, because a recycled row now stands for another
		// position.
		view.setOnClickListener(new DetailClickListener(this, super.getContext(), position, CookDetailActivity.class));
		return view;
	}
}
