/*
 * Sets up the NewsFragment base for news type 1 with its title, layout and list id, and a
 * News1Adapter that is created lazily once per fragment.
 */
package cn.com.ralveren.child.module.news;

import cn.com.ralveren.child.R;

public class News1Fragment extends NewsFragment {
    private NewsAdapter adapter;

    @Override
    public int getTitleId() {
        return R.string.news1;
    }

    @Override
    public NewsAdapter getAdapter() {
        if (adapter == null) {
            adapter = new News1Adapter(getActivity());
        }
        return adapter;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_news1;
    }

    @Override
    public int getListId() {
        return R.id.listview_news1;
    }

    @Override
    protected int getType() {
        return 1;
    }
}
