/*
 * Renders each loaded elective record as one row showing course name, teacher, date and score.
 * Inflated rows are reused through a holder stored in the view's tag, and the records come from
 * the list kept by the AbstractAdapter base.
 */
package cn.com.ralveren.child.module.elective;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;

public class ElectiveAdapter extends AbstractAdapter {
    public ElectiveAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means there is no recycled row, so one is inflated and its four text views
        // are cached in a holder tag; a recycled view reuses that holder.
        if (view == null) {
            view = super.getLayoutInflater().inflate(R.layout.list_elective, null);
            viewHolder = new ViewHolder();
            viewHolder.courseName = (TextView) view.findViewById(R.id.courseName);
            viewHolder.courseTeacher = (TextView) view.findViewById(R.id.courseTeacher);
            viewHolder.courseTime = (TextView) view.findViewById(R.id.courseTime);
            viewHolder.courseScore = (TextView) view.findViewById(R.id.courseScore);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // All four texts are rewritten on every bind, so a recycled row keeps no stale value from
        // its previous position.
        JSONullableObject object = super.getList().get(i);

        viewHolder.courseName.setText(object.getString("electiveName"));
        viewHolder.courseTeacher.setText(object.getString("teacherName"));
        viewHolder.courseTime.setText(object.getString("electiveDate"));
        viewHolder.courseScore.setText(object.getString("score"));
        return view;
    }

    public static class ViewHolder {
        public TextView courseName;//课程名称
        public TextView courseTeacher;//老师名称
        public TextView courseTime;//时间
        public TextView courseScore;//学分
    }
}
