/*
 * Builds the list endpoint as "/news?type=" followed by whatever type number the concrete subclass
 * returns.
 */
package cn.com.ralveren.child.module.news;

import cn.com.ralveren.child.RefreshableListFragment;

public abstract class NewsFragment extends RefreshableListFragment {

    @Override
    public String url() {
        return "/news?type=" + getType();
    }

    protected abstract int getType();
}
