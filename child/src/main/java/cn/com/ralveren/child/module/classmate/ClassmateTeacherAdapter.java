/*
 * Binds teacher records to list cells, showing name, course and a photo whose click opens a detail
 * screen for that teacher's id. Cells are inflated from the same layout the classmate screen uses
 * for its teacher cards and are reused through a tagged holder.
 */
package cn.com.ralveren.child.module.classmate;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.Helper;
import cn.com.ralveren.child.HomeClickListener;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

public class ClassmateTeacherAdapter extends AbstractAdapter {

	public ClassmateTeacherAdapter(Context context) {
		super(context);
	}
	
	class ViewHolder {
		public TextView nameView;
		
		public TextView courseView;
		
		public ImageView imageView;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// Only a fresh inflation looks up the child views; a recycled cell reuses the holder
		// stored in its tag.
		if (view == null) {
			view = super.getLayoutInflater().inflate(R.layout.list_classmate_teacher, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) view.findViewById(R.id.classmate_teacher_name);
			viewHolder.courseView = (TextView) view.findViewById(R.id.classmate_teacher_course);
			viewHolder.imageView = (ImageView) view.findViewById(R.id.classmate_teacher_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Unlike the student adapter there is no catch here, so a failing record lookup propagates
		// out of getView.
		JSONullableObject object = super.getList().get(position);
		viewHolder.nameView.setText(object.getString("name"));
		viewHolder.courseView.setText(object.getString("courseName"));
		viewHolder.imageView.setOnClickListener(new HomeClickListener(super.getContext(), 0, true, object.getLong("id")));
		Helper.displayImage(viewHolder.imageView, "teacher", object.getLong("id"), object.getLong("updateTime"));
		
		return view;
	}
}
