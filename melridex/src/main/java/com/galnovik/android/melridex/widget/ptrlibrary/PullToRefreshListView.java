/*
 * Supplies a plain ListView as the list inside the library's pull-to-refresh frame.
 */
package com.galnovik.android.melridex.widget.ptrlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull-to-refresh wrapper of a plain ListView (layout view).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView>
{

    public PullToRefreshListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs)
    {
        // The layout's attributes are passed on, so list settings written on the wrapper's XML tag
        // apply to the inner list as well.
        ListView lv = new ListView(context, attrs);
        // the wrapper keeps the layout id; the inner list gets the ListActivity one
        lv.setId(android.R.id.list);
        return lv;
    }

}
