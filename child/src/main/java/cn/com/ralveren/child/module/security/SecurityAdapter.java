/*
 * Renders the weekly attendance grid as one list row per week, with arrival and departure times
 * for five days. SecurityFragment builds the grid and passes it in through setWeeks, followed by
 * notifyDataSetChanged. Each row is bound by reading one week's array and filling two parallel
 * arrays of five TextViews. A time shown in red means its over flag is set.
 */
package cn.com.ralveren.child.module.security;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.security.SecurityFragment.SecurityTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * 安全
 */
public class SecurityAdapter extends AbstractAdapter {
	
	/**
	 * Indexed as [week][day], where day 0 is the first day of the Calendar week; null means no
	 * data yet, so getCount reports 0.
	 */
	private SecurityTime[][] weeks;
	
	public void setWeeks(SecurityTime[][] weeks) {
		this.weeks = weeks;
	}
	
	@Override
	public int getCount() {
		return weeks == null ? 0 : weeks.length;
	}
	
	@Override
	public Object getItem(int position) {
		SecurityTime[] list = null;
		try {
			// An out-of-range position throws, the exception is swallowed, and null is returned.
			list = weeks == null ? null : weeks[position];
		} catch (Exception e) {
			
		}
		return list;
	}
	
	public SecurityAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_security, null);
			holder = new ViewHolder();
			holder.week = (TextView) convertView.findViewById(R.id.security_week);
			holder.dayReachs = new TextView[5];
			holder.dayReachs[0] = (TextView) convertView.findViewById(R.id.security_week1_reach);
			holder.dayReachs[1] = (TextView) convertView.findViewById(R.id.security_week2_reach);
			holder.dayReachs[2] = (TextView) convertView.findViewById(R.id.security_week3_reach);
			holder.dayReachs[3] = (TextView) convertView.findViewById(R.id.security_week4_reach);
			holder.dayReachs[4] = (TextView) convertView.findViewById(R.id.security_week5_reach);
			holder.dayLeaves = new TextView[5];
			holder.dayLeaves[0] = (TextView) convertView.findViewById(R.id.security_week1_leave);
			holder.dayLeaves[1] = (TextView) convertView.findViewById(R.id.security_week2_leave);
			holder.dayLeaves[2] = (TextView) convertView.findViewById(R.id.security_week3_leave);
			holder.dayLeaves[3] = (TextView) convertView.findViewById(R.id.security_week4_leave);
			holder.dayLeaves[4] = (TextView) convertView.findViewById(R.id.security_week5_leave);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Assumes weeks is non-null here, which holds because getCount returns 0 until setWeeks is
		// called.
		SecurityTime[] week = weeks[position];
		DateFormat fd = new SimpleDateFormat("HH:mm");
		
		holder.week.setText("第" + Integer.toString(position + 1) + "周");
		
		for (int i = 0; i < 5; i++) {
			// Offset by one so column 0 is skipped, so the five cells show columns 1 to 5 (i=0
			// reads week[1], i=4 reads week[5]); each week array needs at least six slots.
			SecurityTime sec = week[i + 1];
			if (sec != null && sec.reachTime != null) {
				holder.dayReachs[i].setText(fd.format(sec.reachTime));
				if (sec.reachOver) {
					holder.dayReachs[i].setTextColor(Color.RED);
				} else {
					holder.dayReachs[i].setTextColor(Color.BLACK);
				}
			} else {
				// Both text and colour are reset because a recycled row still holds the previous
				// week's values.
				holder.dayReachs[i].setText("");
				holder.dayReachs[i].setTextColor(Color.BLACK);
			}
			
			if (sec != null && sec.leaveTime != null) {
				holder.dayLeaves[i].setText(fd.format(sec.leaveTime));
				if (sec.leaveOver) {
					holder.dayLeaves[i].setTextColor(Color.RED);
				} else {
					holder.dayLeaves[i].setTextColor(Color.BLACK);
				}
			} else {
				holder.dayLeaves[i].setText("");
				holder.dayLeaves[i].setTextColor(Color.BLACK);
			}
		}
		
		return convertView;
	}
	
	class ViewHolder {
		public TextView week;
		public TextView[] dayReachs;
		public TextView[] dayLeaves;
	}
}
