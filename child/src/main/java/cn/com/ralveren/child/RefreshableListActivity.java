/*
 * Base for activities that show a paged pull-to-refresh list: pulling down reloads page 0 and
 * replaces the adapter's rows, pulling up moves to the next page and appends it. The page index
 * num is shared state; both refresh overloads reset it, refreshMore advances it before building
 * the URL, and getUrl reads it. Responses come back to ok, which stops the pull indicator and
 * updates the adapter from the parsed JSON list.
 */
package cn.com.ralveren.child;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.ListView;

import cn.com.ralveren.child.util.JSONUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public abstract class RefreshableListActivity extends RefreshableActivity {

    protected PullToRefreshBase listView;
    protected long num = 0;
    protected long all = 0;

    /**
     * Adds paging to the relative path, picking ? or & by whether it already has a query; e.g.
     * "/notice" with num 2 gives URL_REST + "/notice?page=2&rows=10", and "/notice?x=1" gives
     * "...?x=1&page=2&rows=10".
     */
    protected String getUrl(String url) {
        if (url.indexOf('?') == -1) {
            return new StringBuilder().append(MainActivity.URL_REST).append(url).append("?page=").append(num).append("&rows=").append(row()).toString();
        } else {
            return new StringBuilder().append(MainActivity.URL_REST).append(url).append("&page=").append(num).append("&rows=").append(row()).toString();
        }
    }

    @Override
    protected String getUrl() {
        return getUrl(url());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A list id of 0 skips the list setup, leaving listView null; ok then skips the completion
        // call.
        if (getListId() != 0) {
            PullToRefreshListView mPullRefreshListView = (PullToRefreshListView) findViewById(getListId());

            // BOTH enables pull-down and pull-up, which reach the two listener methods below.
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);

            mPullRefreshListView.setAdapter(getAdapter());

            listView = mPullRefreshListView;
            System.out.println(listView);

            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    // Do work to refresh the list here.
                    refresh();
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils.formatDateTime(refreshView.getContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    // Load the next page.
                    refreshMore();
                }

            });
        }
    }

    abstract protected int getListId();

    @Override
    public void refresh(final AuthorizedCallback callback) {
        // Going back to page 0 means the next refreshMore asks for page 1.
        num = 0;
        super.refresh(callback);
    }

    @Override
    public void refresh() {
        num = 0;
        super.refresh();
    }

    protected abstract String url();

    protected abstract AbstractAdapter getAdapter();

    /**
     * Page size sent as rows; override to change it.
     */
    protected long row() {
        return 10;
    }

    public void refreshMore() {
        // Incremented before the URL is built, so this request fetches the page after the last one
        // loaded.
        num++;
        new HttpAsyncTask(getUrl(), new AuthorizedCallback(this, listView) {
            @Override
            public void logined(String content) {
                System.out.println(content);
                RefreshableListActivity.this.ok(content, true);
            }

        }).execute();
    }

    @Override
    protected void ok(String content, boolean more) {
        // The pull indicator is stopped before parsing, so it also stops when the content can't be
        // parsed.
        if (listView != null) {
            listView.onRefreshComplete();
        }
        try {
            List<JSONullableObject> list = JSONUtils.nullableList(content);
            List<JSONullableObject> l = getAdapter().getList();
            // With no list yet the parsed rows become the list; with one, more appends (pull-up)
            // and otherwise replaces (pull-down). An exception from parsing is dropped before the
            // adapter is touched.
            if (l == null) {
                getAdapter().setList(list);
            } else if (more) {
                l.addAll(list);
            } else {
                getAdapter().setList(list);
            }
            getAdapter().notifyDataSetChanged();
        } catch (Exception e) {
        }
    }
}
