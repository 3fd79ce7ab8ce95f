/*
 * Renders each curriculum JSON row as one line of text in the platform simple spinner item layout.
 * Rows are labelled by the first character of their "type" field: '1' single-week, '2'
 * double-week, anything else normal. Recycled views are reused through a ViewHolder stored in the
 * view's tag.
 */
package cn.com.ralveren.child.module.curriculum;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;

public class CurriculumAdapter extends AbstractAdapter {

	public CurriculumAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if (convertView == null) {
			// The root of simple_spinner_item is itself a TextView, so the whole view is cast and
			// held.
			convertView = super.getLayoutInflater().inflate(android.R.layout.simple_spinner_item, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) convertView;

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		try {
			JSONullableObject json = getList().get(position);
			viewHolder.nameView.setText(json.getString("description"));

			// Every branch sets the text, so the final label depends only on type's first
			// character; for example type "2" shows the double-week label.
			switch (json.getString("type").charAt(0)) {
			case '1':
				viewHolder.nameView.setText("单周课表");
				break;

			case '2':
				viewHolder.nameView.setText("双周课表");
				break;

			default:
				viewHolder.nameView.setText("正常课表");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	class ViewHolder {
		public TextView nameView;
	}

}
