/*
 * Supplies a SwipeListView, as its own InternalListView subclass, as the list inside the library's
 * pull-to-refresh frame, with the layout's attributes.
 */
package com.galnovik.android.melridex.widget.ptrlibrary;

import android.content.Context;
import android.util.AttributeSet;

import com.galnovik.android.melridex.widget.swipelistview.SwipeListView;

/**
 * Pull-to-refresh wrapper of a SwipeListView (layout view). Adapters recognise its list by
 * InternalListView.
 */
public class PullToRefreshSwipeListView extends PullToRefreshBase<SwipeListView>
{

    public PullToRefreshSwipeListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected SwipeListView createRefreshableView(Context context, AttributeSet attrs)
    {
        SwipeListView lv = new InternalListView(context, attrs);
        lv.setId(android.R.id.list);
        return lv;
    }

    /**
     * Non-static, so each instance keeps a reference to the wrapper that made it; it adds no
     * behaviour, only a distinct type.
     */
    public class InternalListView extends SwipeListView
    {

        public InternalListView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
        }

    }

}
