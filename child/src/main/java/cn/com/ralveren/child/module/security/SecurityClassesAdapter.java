/*
 * Shows one row per student in the class: the name, a summary of the two over counts, and a nested
 * list of that student's per-day detail records. The detail list gets a fresh
 * SecurityClassesDetailAdapter on every bind. After that, UIUtils sizes the nested ListView from
 * its children.
 */
package cn.com.ralveren.child.module.security;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.security.SecurityClassesFragment.SecurityClassesStudent;
import cn.com.ralveren.child.util.UIUtils;

import java.util.List;

/**
 * 我的班级安全
 */
public class SecurityClassesAdapter extends AbstractAdapter {
	
	private List<SecurityClassesStudent> list;
	
	public void setStudentList(List<SecurityClassesStudent> list) {
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}
	
	@Override
	public Object getItem(int position) {
		SecurityClassesStudent student = null;
		try {
			student = list == null ? null : list.get(position);
		} catch (Exception e) {
			
		}
		return student;
	}
	
	public SecurityClassesAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = super.getLayoutInflater().inflate(R.layout.list_security_classes, null);
			holder = new ViewHolder();
			holder.studentText = (TextView) convertView.findViewById(R.id.security_student);
			holder.summaryText = (TextView) convertView.findViewById(R.id.security_summary);
			holder.detailList = (ListView) convertView.findViewById(R.id.listview_security_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// getCount gates this, so list is non-null for any position asked for here.
		SecurityClassesStudent student = list.get(position);
		
		holder.studentText.setText(student.studentName);
		
		// Stays null when both counts are zero, which clears a recycled row. With reachOverCount 2
		// and leaveOverCount 1 it becomes "迟到2次，早退1次"; with only leaveOverCount 3 it becomes
		// "早退3次".
		String summary = null;
		if (student.reachOverCount > 0) {
			if (student.leaveOverCount > 0) {
				summary = "迟到" + student.reachOverCount + "次，早退" + student.leaveOverCount + "次";
			} else {
				summary = "迟到" + student.reachOverCount + "次";
			}
		} else if (student.leaveOverCount > 0) {
			summary = "早退" + student.leaveOverCount + "次";
		}
		holder.summaryText.setText(summary);
		
		// A new adapter is made on every bind, so a recycled row never keeps another student's
		// details.
		SecurityClassesDetailAdapter adapter = new SecurityClassesDetailAdapter(super.getContext());
		adapter.setList(student.list);
		holder.detailList.setAdapter(adapter);
		
		// Must run after setAdapter so it works from this student's rows rather than the previous
		// ones.
		UIUtils.setListViewHeightBasedOnChildren(holder.detailList);
		
		return convertView;
	}
	
	class ViewHolder {
		public TextView studentText;
		public TextView summaryText;
		public ListView detailList;
	}
}
