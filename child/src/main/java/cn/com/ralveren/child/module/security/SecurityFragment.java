/*
 * Loads the student's attendance records from the server and places them into a 22-week by 7-day
 * grid keyed on days since the Sunday that starts the term's first week. It hands the grid to
 * SecurityAdapter. The refresh and request flow comes from RefreshableListFragment, which calls
 * url() and then ok() with the response. Tapping the summary image opens SecurityRecordActivity.
 */
package cn.com.ralveren.child.module.security;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.JSONUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 安全
 */
public class SecurityFragment extends RefreshableListFragment {
	
	private SecurityAdapter adapter;
	
	private ImageView security_summary;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		
		ImageView recordView = (ImageView) v.findViewById(R.id.security_summary);
		recordView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(v.getContext(), SecurityRecordActivity.class);
				startActivity(intent);
			}
		});
		
		return v;
	}
	
	@Override
	protected void ok(String response, boolean isRefresh) {
		// Ends the refresh indicator before parsing, so it stops even if parsing throws.
		if (listView != null) {
			listView.onRefreshComplete();
		}
		
		try {
			List<JSONullableObject> list = JSONUtils.nullableList(response);
			// Fixed size: 22 weeks of 7 days; records outside this range are dropped.
			SecurityTime[][] security = new SecurityTime[22][7];
			Date termBegin = Session.getInstance().getGlobal().getDate("term.begin");
			if (termBegin != null) {
				Calendar begin = Calendar.getInstance();
				begin.setTime(termBegin);
				// Day 1 is Calendar.SUNDAY, so begin moves back to the Sunday of the term's first
				// week and keeps termBegin's time of day.
				begin.set(Calendar.DAY_OF_WEEK, 1);
				long beginTime = begin.getTimeInMillis();
				
				for (JSONullableObject row : list) {
					// 距学期第一周周日的天数
					int d = (int) ((row.getDate("date").getTime() - beginTime) / 1000 / 3600 / 24);
					// Integer division: a record 10 days after that Sunday gives d=10, week 1, day
					// 3. A record less than a day before it truncates to d=0 and lands on day 0.
					int week = d / 7;
					int day = d % 7;
					
					if (d < 0 || week >= 22 || day >= 7) {
						continue;
					}
					
					SecurityTime sec = new SecurityTime();
					sec.reachTime = row.getTimestamp("reachTime");
					sec.leaveTime = row.getTimestamp("leaveTime");
					sec.reachOver = row.getBoolean("reachOver");
					sec.leaveOver = row.getBoolean("leaveOver");
					
					security[week][day] = sec;
				}
			}
			// If term.begin is missing, an empty grid is still set, so the list shows 22 blank
			// weeks.
			getAdapter().setWeeks(security);
			getAdapter().notifyDataSetChanged();
		} catch (Exception e) {
			// On a parse failure the adapter keeps its earlier data.
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected String url() {
		return "/security?studentId=" + Session.getInstance().getStudentId();
	}
	
	@Override
	public SecurityAdapter getAdapter() {
		// Created lazily; getActivity must be available the first time this runs.
		if (adapter == null) {
			adapter = new SecurityAdapter(getActivity());
		}
		return adapter;
	}
	
	@Override
	protected int getTitleId() {
		return R.string.security;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_security;
	}
	
	@Override
	protected int getListId() {
		return R.id.listview_security;
	}
	
	/**
	 * One day's cell; a null time is shown blank and the over flags turn the shown time red.
	 */
	public static class SecurityTime {
		public Date reachTime;
		public Date leaveTime;
		public boolean reachOver;
		public boolean leaveOver;
	}
}
