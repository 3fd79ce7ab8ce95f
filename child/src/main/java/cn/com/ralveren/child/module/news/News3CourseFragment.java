/*
 * Shows news of type 3 in a pull-to-refresh grid rather than a list. onCreateView lets the
 * NewsFragment base build the view first, then binds the lazily created News3Adapter to the grid.
 * Pulling down calls refresh() and pulling up calls refreshMore(). ok passes its body and more
 * arguments to the base first and then ends the grid's refresh indicator.
 */
package cn.com.ralveren.child.module.news;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.com.ralveren.child.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class News3CourseFragment extends NewsFragment {
    private NewsAdapter adapter;
    private PullToRefreshGridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        gridView = (PullToRefreshGridView) view.findViewById(R.id.teacher_list);
        // Mode.BOTH turns on both pull directions, which lets both listener methods below fire.
        gridView.setMode(PullToRefreshBase.Mode.BOTH);
        gridView.setAdapter(getAdapter());
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Before reloading, the pull header is stamped with the current date and time in
                // abbreviated form.
                String label = DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                System.out.println("down............................");
                NewsFragment newsFragment = News3CourseFragment.this;
                newsFragment.refresh();
            }

            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                System.out.println("up............................");
                // Pulling up requests the next page through refreshMore() instead of reloading
                // from the start.
                String label = DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                NewsFragment newsFragment = News3CourseFragment.this;
                newsFragment.refreshMore();
            }
        });
        return view;
    }

    @Override
    public void ok(String body, boolean more) {
        super.ok(body, more);
        // If ok runs before onCreateView has set gridView, only the base handling takes place.
        if (gridView != null) {
            gridView.onRefreshComplete();
        }
    }

    @Override
    public int getTitleId() {
        return R.string.news3_course;
    }

    @Override
    public NewsAdapter getAdapter() {
        if (adapter == null) {
            adapter = new News3Adapter(getActivity());
        }
        return adapter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news3;
    }

    @Override
    protected int getListId() {
        // The list id is 0 because the grid is looked up through teacher_list in onCreateView.
        return 0;
    }

    @Override
    protected int getType() {
        return 3;
    }
}
