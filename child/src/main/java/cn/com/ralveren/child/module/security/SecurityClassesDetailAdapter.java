/*
 * Renders each per-day detail record of a student as a month-day date plus a label built from the
 * two over flags. Rows come from the list that AbstractAdapter holds, which SecurityClassesAdapter
 * fills through setList.
 */
package cn.com.ralveren.child.module.security;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

import java.text.SimpleDateFormat;

/**
 * 我的班级安全
 */
public class SecurityClassesDetailAdapter extends AbstractAdapter {
	
	public SecurityClassesDetailAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_security_classes_detail, null);
			holder = new ViewHolder();
			holder.dateText = (TextView) convertView.findViewById(R.id.security_date);
			holder.overText = (TextView) convertView.findViewById(R.id.security_over);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		JSONullableObject row = getList().get(position);
		
		holder.dateText.setText(new SimpleDateFormat("MM月dd日").format(row.getDate("date")));
		
		// Null when neither flag is set, which clears recycled text; if both are true the label is
		// "迟到、早退".
		String overText = null;
		if (row.getBoolean("reachOver")) {
			if (row.getBoolean("leaveOver")) {
				overText = "迟到、早退";
			} else {
				overText = "迟到";
			}
		} else {
			if (row.getBoolean("leaveOver")) {
				overText = "早退";
			}
		}
		holder.overText.setText(overText);
		
		return convertView;
	}
	
	public static class ViewHolder {
		public TextView dateText;
		public TextView overText;
	}
}
