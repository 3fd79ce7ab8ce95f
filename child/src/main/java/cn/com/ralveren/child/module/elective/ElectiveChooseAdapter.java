/*
 * Shows the elective courses that can be chosen, each with its enrolment count and a checkbox, and
 * tracks in selectedCourseSet the course ids to submit, which ElectiveChooseActivity reads when
 * the user confirms. Two sets work together. seededCourseSet records which ids have had their
 * server choosed flag applied, so a later notifyDataSetChanged never adds back a course the user
 * has unchecked. Checkbox state is redrawn from selectedCourseSet on every bind, and after seeding
 * only the user's toggles change the set.
 */
package cn.com.ralveren.child.module.elective;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.JSONullableObject;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.course.CourseDetailActivity;

import java.util.HashSet;
import java.util.Set;

public class ElectiveChooseAdapter extends AbstractAdapter {
    /**
     * A HashSet, so adding the same id again keeps a single entry.
     */
    public Set<Long> selectedCourseSet = new HashSet<Long>();

    /**
     * Ids whose server-chosen state has already been copied into selectedCourseSet.
     */
    private Set<Long> seededCourseSet = new HashSet<Long>();

    public ElectiveChooseAdapter(Context context) {
        super(context);
    }

    /**
     * Server-chosen courses enter the set once, when their page arrives (getCount is 0 for no
     * list), so a course whose row is never shown is still submitted.
     */
    @Override
    public void notifyDataSetChanged() {
        for (int i = 0; i < getCount(); i++) {
            JSONullableObject object = getList().get(i);
            // The add call returns false for an id that is already seeded, so an id that was
            // seeded on the first load and later unchecked by the user stays out on later loads;
            // ids not flagged choosed are never seeded, because && stops before the add.
            if (object.getBoolean("choosed") && seededCourseSet.add(object.getLong("id"))) {
                selectedCourseSet.add(object.getLong("id"));
            }
        }
        // Seeding runs before the base call, so any redraw that call causes already reads the
        // updated set.
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            view = super.getLayoutInflater().inflate(R.layout.list_elective_detail, null);
            viewHolder = new ViewHolder();
            viewHolder.electiveDetailName = (TextView) view.findViewById(R.id.electiveDetailName);
            viewHolder.electiveDetailTime = (TextView) view.findViewById(R.id.electiveDetailTime);
            viewHolder.electiveDetailCurrentPerson = (TextView) view.findViewById(R.id.electiveDetailCurrentPerson);
            viewHolder.elecviveDetailCheck = (CheckBox) view.findViewById(R.id.electiveDetailCheck);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final JSONullableObject object = super.getList().get(i);

        viewHolder.electiveDetailName.setText(object.getString("name"));
        // Paint.setFlags replaces all of the paint flags with underline alone, which marks the
        // name as the tappable link to course details.
        viewHolder.electiveDetailName.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        viewHolder.electiveDetailTime.setText(object.getString("date"));
        // Enrolment is shown as " current / capacity"; for example, choosedCount 12 and num 30
        // give " 12 / 30".
        viewHolder.electiveDetailCurrentPerson.setText(" " + object.getString("choosedCount") + " / " + object.getString("num"));
        // a recycled row still carries the previous row's listener
        viewHolder.elecviveDetailCheck.setOnCheckedChangeListener(null);
        // This runs while no listener is attached, so restoring the selection does not touch
        // the set.
        viewHolder.elecviveDetailCheck.setChecked(selectedCourseSet.contains(object.getLong("id")));

        // A new listener is made on each bind and captures this row's object, so a recycled row
        // opens the course it now shows, passing the id as the "id" extra.
        viewHolder.electiveDetailName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent();
                intent.setClass(getContext(),CourseDetailActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", object.getLong("id"));
                getContext().startActivity(intent);
            }
        });

        viewHolder.elecviveDetailCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Adding an id that is already present, or removing one that is absent, changes
                // nothing, so repeated toggles keep at most one entry per course.
                if (isChecked) {
                    selectedCourseSet.add(object.getLong("id"));
                } else {
                    selectedCourseSet.remove(object.getLong("id"));
                }
            }
        });
        return view;
    }

    public static class ViewHolder {
        public TextView electiveDetailName;//课程名称
        public TextView electiveDetailTime;//上课时间
        public TextView electiveDetailCurrentPerson;//人数信息
        public CheckBox elecviveDetailCheck;//选择框
    }
}
