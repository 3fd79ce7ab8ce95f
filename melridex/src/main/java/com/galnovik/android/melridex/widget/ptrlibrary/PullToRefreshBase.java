/*
 * Adapts the PullToRefresh library's adapter-view base to a vertically scrolling ListView and
 * exposes the library's mode, state and callbacks through its own enums and interfaces. Each
 * setter wraps the caller's listener in a library listener that converts the enums by name and
 * passes this wrapper instead of the library's view.
 */
package com.galnovik.android.melridex.widget.ptrlibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * Pull-to-refresh list of the app, built on the PullToRefresh library. It takes the app's own
 * Mode and listener types and keeps an empty header row at list position 0, so list positions are
 * one ahead of adapter positions.
 */
public abstract class PullToRefreshBase<T extends ListView> extends PullToRefreshAdapterViewBase<T>
{

    /**
     * Constants must keep the library's names: setMode and the pull-event bridge convert with
     * valueOf, which throws IllegalArgumentException when no name matches.
     */
    public static enum Mode
    {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY
    }

    /**
     * Filled from the library's State by name, so every state the library reports must exist here
     * too.
     */
    public static enum State
    {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING, OVERSCROLLING
    }

    public static interface OnRefreshListener<V extends ListView>
    {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    public static interface OnLastItemVisibleListener
    {
        void onLastItemVisible();
    }

    public static interface OnPullEventListener<V extends ListView>
    {
        void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection()
    {
        // Pulling is fixed to the vertical axis.
        return Orientation.VERTICAL;
    }

    @Override
    protected void handleStyledAttributes(TypedArray a)
    {
        super.handleStyledAttributes(a);
        // The header is not selectable and makes getHeaderViewsCount() at least 1; SwipeListView
        // subtracts that count, so list position 3 becomes adapter item 2.
        getRefreshableView().addHeaderView(new FrameLayout(getContext()), null, false);
    }

    public void setMode(Mode mode)
    {
        setMode(com.handmark.pulltorefresh.library.PullToRefreshBase.Mode.valueOf(mode.name()));
    }

    public void setOnRefreshListener(final OnRefreshListener<T> listener)
    {
        setOnRefreshListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener<T>()
        {

            @Override
            public void onRefresh(com.handmark.pulltorefresh.library.PullToRefreshBase<T> refreshView)
            {
                // Callers receive this wrapper typed as the app's class, not the library's
                // refreshView argument.
                listener.onRefresh(PullToRefreshBase.this);
            }
        });
    }

    public void setOnPullEventListener(final OnPullEventListener<T> listener)
    {
        setOnPullEventListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnPullEventListener<T>()
        {

            @Override
            public void onPullEvent(com.handmark.pulltorefresh.library.PullToRefreshBase<T> refreshView,
                com.handmark.pulltorefresh.library.PullToRefreshBase.State state,
                com.handmark.pulltorefresh.library.PullToRefreshBase.Mode direction)
            {
                listener.onPullEvent(PullToRefreshBase.this, State.valueOf(state.name()),
                    Mode.valueOf(direction.name()));
            }
        });
    }

    public void setOnLastItemVisibleListener(final OnLastItemVisibleListener listener)
    {
        setOnLastItemVisibleListener(new com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener()
        {

            @Override
            public void onLastItemVisible()
            {
                listener.onLastItemVisible();
            }
        });
    }

}
