/*
 * Binds student records to grid cells, one per list position, showing the name and a photo that
 * opens a detail screen on click. Cells are inflated once and reused through a tagged holder.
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

public class ClassmateStudentAdapter extends AbstractAdapter {

	public ClassmateStudentAdapter(Context context) {
		super(context);
	}
	
	class ViewHolder {
		public TextView nameView;
		
		public ImageView imageView;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		// A null view means no recycled cell is available, so one is inflated and its child
		// lookups are cached in the tag.
		if (view == null) {
			view = super.getLayoutInflater().inflate(R.layout.list_classmate_student, null);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView) view.findViewById(R.id.classmate_student_name);
			viewHolder.imageView = (ImageView) view.findViewById(R.id.classmate_student_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		JSONullableObject object;
		try {
			object = super.getList().get(position);
			viewHolder.nameView.setText(object.getString("name"));
			viewHolder.imageView.setOnClickListener(new HomeClickListener(super.getContext(), 1, true, object.getLong("id")));
			Helper.displayImage(viewHolder.imageView, "student", object.getLong("id"), object.getLong("updateTime"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return view;
	}

}
