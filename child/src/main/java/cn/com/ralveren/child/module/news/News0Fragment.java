/*
 * Sets up the NewsFragment base for news type 0 with its title, layout and list id, and a
 * News0Adapter that is created lazily and kept for the fragment's lifetime.
 */
package cn.com.ralveren.child.module.news;

import cn.com.ralveren.child.R;

public class News0Fragment extends NewsFragment {
    private NewsAdapter adapter;

    @Override
    public int getTitleId() {
        return R.string.news0;
    }

    @Override
    public NewsAdapter getAdapter() {
        if (adapter == null) {
            adapter = new News0Adapter(getActivity());
        }

        return adapter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news0;
    }

    @Override
    protected int getListId() {
        return R.id.listview_news0;
    }

    @Override
    protected int getType() {
        return 0;
    }
}
