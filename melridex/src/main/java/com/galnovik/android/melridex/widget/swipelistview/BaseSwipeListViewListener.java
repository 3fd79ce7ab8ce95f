package com.galnovik.android.melridex.widget.swipelistview;

/**
 * Callbacks of a SwipeListView. Subclasses override what they need.
 */
public class BaseSwipeListViewListener
{

    /**
     * A tap on the front view of the row at this adapter position.
     */
    public void onClickFrontView(int position)
    {
    }

}
