/*
 * Shows a class's teachers and students. onCreateView builds the student adapter for the grid and
 * keeps the inflater, context and teacher container; refresh then requests the teacher list,
 * inflates one card per teacher directly inside the container, and only inside that success
 * callback starts the student request, whose result replaces the grid adapter's list. Both
 * requests are filtered by the session's class id, so refresh depends on onCreateView having run
 * first.
 */
package cn.com.ralveren.child.module.classmate;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.AuthorizedCallback;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableFragment;
import cn.com.ralveren.child.Session;
import cn.com.ralveren.child.util.JSONUtils;
import cn.com.ralveren.child.util.URLUtils;

import java.util.List;

public class ClassmateFragment extends RefreshableFragment {

	private ClassmateTeacherAdapter teacherAdapter;
	
	private ClassmateStudentAdapter studentAdapter;
	
	private LinearLayout teacherLayout;

	private LayoutInflater inflater;
	
	private Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// Kept for the click listeners built in refresh, which run after this method has returned.
		this.context = view.getContext();

		this.inflater = inflater;

		this.teacherAdapter = new ClassmateTeacherAdapter(context);
		this.studentAdapter = new ClassmateStudentAdapter(context);

		// Teacher cards are added to this container by hand in refresh rather than through an
		// adapter.
		teacherLayout = (LinearLayout) view.findViewById(R.id.classmate_teacher_layout);
		((GridView) view.findViewById(R.id.classmate_student_list)).setAdapter(this.studentAdapter);

		return view;
	}

	@Override
	protected String getUrl() {
		return null;
	}

	@Override
	public void refresh() {
		// No progress dialog is passed to either callback.
		new HttpAsyncTask(getTeacherUrl(), new AuthorizedCallback(this, (ProgressDialog) null) {

			@Override
			public void logined(String content) {
				
				// Cleared first so a repeated refresh replaces the cards instead of appending a
				// second copy of each teacher.
				teacherLayout.removeAllViews();
				
				List<JSONullableObject> list = JSONUtils.nullableList(content);
				for (JSONullableObject object : list) {
					// Inflating with a null root drops the layout parameters declared in the XML,
					// which is why parameters with a 5-pixel right margin are set by hand below.
					View layoutView = inflater.inflate(R.layout.list_classmate_teacher, null);
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.setMargins(0, 0, 5, 0);
					layoutView.setLayoutParams(rlp);
					
					TextView nameView = (TextView) layoutView.findViewById(R.id.classmate_teacher_name);
					nameView.setText(object.getString("name"));
					
					TextView courseView = (TextView) layoutView.findViewById(R.id.classmate_teacher_course);
					courseView.setText(object.getString("courseName"));
					
					ImageView imageView = (ImageView) layoutView.findViewById(R.id.classmate_teacher_image);
					// Teachers pass 0 as the second listener argument and students pass 1, each
					// with the record's id.
					imageView.setOnClickListener(new HomeClickListener(context, 0, true, object.getLong("id")));
					Helper.displayImage(imageView, "teacher", object.getLong("id"), object.getLong("updateTime"));
					
					teacherLayout.addView(layoutView);
				}
				
				// students are loaded once the teachers have arrived
				new HttpAsyncTask(getStudentUrl(), new AuthorizedCallback(ClassmateFragment.this, (ProgressDialog) null) {

					@Override
					public void logined(String content) {
						List<JSONullableObject> list = JSONUtils.nullableList(content);
						// notifyDataSetChanged makes the grid redraw its cells from the new list.
						studentAdapter.setList(list);
						studentAdapter.notifyDataSetChanged();
					}
					
				}).execute(new String[] { "classesId", Session.getInstance().getClassesId() });
				
			}
			
		}).execute(new String[] { "classesId", Session.getInstance().getClassesId() });
	}

	@Override
	protected void ok(String response, boolean more) {
		
	}
	
	private String getTeacherUrl() {
		// Both URLs ask for page 0 with 100 rows for the current class, and the same class id is
		// also passed to execute.
		return URLUtils.url(MainActivity.URL_REST + "/teacher", "page", "0", "rows", "100", "classesId", Session.getInstance().getClassesId());
	}
	
	private String getStudentUrl() {
		return URLUtils.url(MainActivity.URL_REST + "/student", "page", "0", "rows", "100", "classesId", Session.getInstance().getClassesId());
	}

	private AbstractAdapter getTeacherAdapter() {
		return this.teacherAdapter;
	}
	
	private AbstractAdapter getStudentAdapter() {
		return this.studentAdapter;
	}
	
	@Override
	protected int getTitleId() {
		return R.string.classmate;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_classmate;
	}

}
