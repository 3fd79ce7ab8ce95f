/*
 * Lists the current student's chosen electives through ElectiveAdapter, giving the
 * RefreshableListFragment base its layout, list id and relative url(); the adapter is created
 * lazily once per fragment, and getTitleId returns -1 where the other screens return a string
 * resource.
 */
package cn.com.ralveren.child.module.elective;

import cn.com.ralveren.child.AbstractAdapter;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.RefreshableListFragment;
import cn.com.ralveren.child.Session;

public class ElectiveFragment extends RefreshableListFragment {
    private AbstractAdapter adapter;

    @Override
    protected AbstractAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ElectiveAdapter(getActivity());
        }
        return adapter;
    }

    @Override
    protected int getListId() {
        return R.id.elective_list;
    }
    @Override
    protected String url() {
        return "/elective/student/choosed?studentId=" + Session.getInstance().getStudentId();
    }
    @Override
    protected int getTitleId() {
        return -1;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_elective;
    }
}
