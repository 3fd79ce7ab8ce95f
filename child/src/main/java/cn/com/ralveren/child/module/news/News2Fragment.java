/*
 * Sets up the NewsFragment base for news type 2 with its title, layout and teach_list list id, and
 * a News2Adapter that is created lazily once per fragment.
 */
package cn.com.ralveren.child.module.news;

import cn.com.ralveren.child.R;

public class News2Fragment extends NewsFragment {
    private NewsAdapter adapter;

    @Override
    public int getTitleId() {
        return R.string.news2;
    }

    @Override
    public NewsAdapter getAdapter() {
        if (adapter == null) {
            adapter = new News2Adapter(getActivity());
        }
        return adapter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_news2;
    }

    @Override
    protected int getListId() {
        return R.id.teach_list;
    }

    @Override
    protected int getType() {
        return 2;
    }
}
