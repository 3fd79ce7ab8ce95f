/*
 * Fetches a class's security records, groups them per student and shows the students with the most
 * late or early flags first. The request URL is built from the session's class id, and ok() parses
 * the response text into rows. Each row is added to its student's list and counted by its
 * reachOver and leaveOver flags. The sorted students go to the single SecurityClassesAdapter from
 * getAdapter().
 */
package cn.com.ralveren.child.module.security;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 班级安全
 */
public class SecurityClassesFragment extends RefreshableListFragment {
	
	/**
	 * Built on first use in getAdapter(), so the fragment must already have an activity by then.
	 * Every later load reuses this instance.
	 */
	private SecurityClassesAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	protected void ok(String response, boolean isRefresh) {
		// Stop the refresh indicator first so it ends even if the parsing below throws.
		if (listView != null) {
			listView.onRefreshComplete();
		}
		
		try {
			// If parsing or grouping throws, the catch below only logs, and the adapter keeps the
			// list it already had.
			List<JSONullableObject> list = JSONUtils.nullableList(response);
			// Rows are grouped by studentName. Two students with the same name merge into one
			// entry and their counts add up.
			Map<String, SecurityClassesStudent> map = new HashMap<String, SecurityClassesStudent>();
			
			for (JSONullableObject row : list) {
				String studentName = row.getString("studentName");
				SecurityClassesStudent student = map.get(studentName);
				if (student == null) {
					student = new SecurityClassesStudent();
					student.studentName = row.getString("studentName");
					student.list = new ArrayList<JSONullableObject>();
					map.put(studentName, student);
				}
				// Within a student, rows keep the order they had in the response.
				student.list.add(row);
				
				// A row with both flags counts toward both totals. For example, one late row plus
				// one late-and-early row gives reachOverCount 2 and leaveOverCount 1, a total of
				// 3.
				if (row.getBoolean("reachOver")) {
					student.reachOverCount++;
				}
				if (row.getBoolean("leaveOver")) {
					student.leaveOverCount++;
				}
			}
			
			List<SecurityClassesStudent> studentList = new ArrayList<SecurityClassesStudent>();
			studentList.addAll(map.values());
			
			// Most flags first: descending by late plus early count. Ties keep HashMap iteration
			// order, which is unspecified.
			Collections.sort(studentList, new Comparator<SecurityClassesStudent>() {
				
				@Override
				public int compare(SecurityClassesStudent o1, SecurityClassesStudent o2) {
					// With o1 at total 3 and o2 at total 1, this returns 1 - 3 = -2, so o1 sorts
					// ahead of o2.
					return o2.reachOverCount + o2.leaveOverCount - o1.reachOverCount - o1.leaveOverCount;
				}
			});
			
			getAdapter().setStudentList(studentList);
			getAdapter().notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected String url() {
		// The class id is read when the URL is built, so it follows a change of class in the
		// session.
		return "/security/classes?classesId=" + Session.getInstance().getClassesId();
	}
	
	@Override
	public SecurityClassesAdapter getAdapter() {
		if (adapter == null) {
			adapter = new SecurityClassesAdapter(getActivity());
		}
		return adapter;
	}
	
	@Override
	protected int getTitleId() {
		return R.string.security_classes;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_security_classes;
	}
	
	@Override
	protected int getListId() {
		return R.id.listview_security;
	}
	
	/**
	 * One student's summary: the name, both flag counts and that student's raw rows.
	 */
	public static class SecurityClassesStudent implements Comparable<SecurityClassesStudent> {
		public String studentName;
		public int reachOverCount;
		public int leaveOverCount;
		
		public List<JSONullableObject> list;
		
		/**
		 * Ascending by total, the opposite of the comparator used in ok().
		 */
		@Override
		public int compareTo(SecurityClassesStudent another) {
			return reachOverCount + leaveOverCount - another.reachOverCount - another.leaveOverCount;
		}
	}
}
