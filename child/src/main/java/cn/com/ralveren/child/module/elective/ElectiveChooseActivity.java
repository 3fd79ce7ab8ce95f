/*
 * Lists the elective courses for the current student and submits the ones chosen. The overrides
 * give the RefreshableListActivity base its layout, list id, title and relative url(), and
 * getAdapter() lazily creates the single ElectiveChooseAdapter. The header refresh icon reloads
 * the list. The ensure button posts the default term, the student id and every id in the adapter's
 * selectedCourseSet in one request, and the activity closes once the request succeeds.
 */
package cn.com.ralveren.child.module.elective;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.com.ralveren.child.HttpAsyncTask;
import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListActivity;
import cn.com.ralveren.child.Session;

import java.util.Set;

public class ElectiveChooseActivity extends RefreshableListActivity {
    private ElectiveChooseAdapter adapter;
    private ProgressDialog submitProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog is created once and reused for every submit: it is shown before the request
        // and dismissed in the callback whatever the outcome.
        submitProgress = new ProgressDialog(ElectiveChooseActivity.this);
        submitProgress.setMessage("数据提交中...");

        ImageView imageView = (ImageView) findViewById(R.id.head_refresh);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
                Toast.makeText(ElectiveChooseActivity.this, "刷新成功", Toast.LENGTH_SHORT).show();
            }
        });

        Button ensure = (Button) findViewById(R.id.electiveEnsure);
        ensure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitProgress.show();
                // The set holds the server-chosen courses of the loaded pages, plus the user's own
                // toggles.
                Set<Long> selectedCourseSet = getAdapter().selectedCourseSet;
                // The array holds flat name/value pairs, with two slots per course id plus four
                // for term and studentId; for example, 3 courses give 3*2+4 = 10 entries, and an
                // empty set still sends the 4 leading entries.
                String[] params = new String[selectedCourseSet.size() * 2 + 4];
                params[0] = "term";
                params[1] = Session.getInstance().getGlobal().getString("term.default");
                params[2] = "studentId";
                params[3] = Session.getInstance().getStudentId();
                int i = 4;
                // Each id is sent under the same repeated electiveId name, and the HashSet's
                // iteration order sets the order of these pairs.
                for (Long courseId : selectedCourseSet) {
                    params[i++] = "electiveId";
                    params[i++] = courseId.toString();
                }

                // The params array goes to HttpAsyncTask.execute as alternating names and values
                // posted to the elective/student endpoint.
                new HttpAsyncTask(HttpAsyncTask.POST, MainActivity.URL_REST + "/elective/student", new HttpAsyncTask.Callback() {
                    @Override
                    public void execute(HttpAsyncTask.Response response) {
                        submitProgress.dismiss();
                        // Only 200 and 204 count as success; any other code leaves the activity
                        // open so the user can refresh and try again.
                        if (response.code != 200 && response.code != 204) {
                            Toast.makeText(ElectiveChooseActivity.this, "选课失败，请刷新检查选课是否已满", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Toast.makeText(ElectiveChooseActivity.this, "选课成功", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }).execute(params);
            }
        });
    }

    @Override
    protected int getTitleId() {
        return R.string.electiveChoose;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_elective;
    }

    @Override
    protected ElectiveChooseAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ElectiveChooseAdapter(this);
        }
        return adapter;
    }

    @Override
    protected int getListId() {
        return R.id.elective_list;
    }

    @Override
    protected String url() {
        return "/elective?studentId=" + Session.getInstance().getStudentId();
    }

}
