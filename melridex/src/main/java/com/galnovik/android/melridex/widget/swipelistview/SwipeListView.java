/*
 * Lets each row's front be dragged sideways, keeping open rows by adapter position so reused row
 * views get the right state back. swipe() serves both touch paths: a down records the row under
 * the finger, a move past the slop that is more horizontal than vertical claims the gesture and
 * drags the front, and the up snaps it open or shut. Every bound row must go through recycle(),
 * and a finger scroll closes all open rows.
 */
package com.galnovik.android.melridex.widget.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galnovik.android.melridex.R;

/**
 * ListView whose rows have a front view (R.id.lw_list_item_cloud_front) over a back view
 * (R.id.lw_list_item_cloud_back). Swiping a front aside opens the row and shows the back.
 * Adapters call recycle(convertView, position) from getView.
 */
public class SwipeListView extends ListView
{

    public static final int SWIPE_MODE_NONE = 0;

    public static final int SWIPE_MODE_BOTH = 1;

    public static final int SWIPE_MODE_RIGHT = 2;

    public static final int SWIPE_MODE_LEFT = 3;

    /**
     * Left swipes only by default; setSwipeMode may change it at any time and openOffset follows
     * the current mode.
     */
    private int swipeMode = SWIPE_MODE_LEFT;

    private boolean openOnLongPress = true;

    private long animationTime;

    private BaseSwipeListViewListener listener;

    // adapter positions of the open rows
    private final SparseBooleanArray opened = new SparseBooleanArray();

    private final int touchSlop;

    /**
     * True only while the finger is scrolling the list; a down in this state starts no swipe.
     */
    private boolean listScrolling;

    private boolean swiping;

    private float downX;

    private float downY;

    /**
     * Front view and adapter position of the row under the last down; null means the current
     * gesture cannot swipe.
     */
    private View downFront;

    private int downPosition;

    private final OnScrollListener scrollListener = new OnScrollListener()
    {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Fling and idle both clear the flag; only the start of a finger scroll closes the
            // rows.
            listScrolling = scrollState == SCROLL_STATE_TOUCH_SCROLL;
            if (listScrolling)
            {
                closeOpenedItems();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
        {
        }
    };

    public SwipeListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // This uses the list's single scroll listener slot, so a replacement listener stops the
        // auto-close unless it forwards to getScrollListener().
        setOnScrollListener(scrollListener);
    }

    /**
     * The scroll listener that closes open rows while the list scrolls. A wrapper that takes the
     * list's scroll events must pass them on to it.
     */
    public OnScrollListener getScrollListener()
    {
        return scrollListener;
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener)
    {
        this.listener = listener;
    }

    /**
     * SWIPE_MODE_NONE, SWIPE_MODE_BOTH, SWIPE_MODE_RIGHT or SWIPE_MODE_LEFT.
     */
    public void setSwipeMode(int mode)
    {
        this.swipeMode = mode;
    }

    public void setSwipeOpenOnLongPress(boolean openOnLongPress)
    {
        this.openOnLongPress = openOnLongPress;
    }

    public void setAnimationTime(long millis)
    {
        this.animationTime = millis > 0 ? millis : animationTime;
    }

    public void closeOpenedItems()
    {
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            View front = getChildAt(i).findViewById(R.id.lw_list_item_cloud_front);
            // Child index to adapter position: with first visible position 5, one header and i =
            // 2, the row is item 6.
            int position = getFirstVisiblePosition() + i - getHeaderViewsCount();
            if (front != null && opened.get(position))
            {
                move(front, 0);
            }
        }
        // Open rows that are off screen are forgotten as well; recycle will show them closed.
        opened.clear();
    }

    /**
     * Binds a (possibly reused) row to its adapter position: restores its open state and routes
     * taps and long presses on the front view.
     */
    public void recycle(View convertView, final int position)
    {
        final View front = convertView.findViewById(R.id.lw_list_item_cloud_front);
        if (front == null)
        {
            return;
        }
        // A reused view may still be animating for the position it showed before; cancelling stops
        // that animation from overwriting the state set next.
        front.animate().cancel();
        front.setTranslationX(opened.get(position) ? openOffset(front) : 0);
        // Listeners are replaced on every bind because they capture this call's position and
        // front.
        front.setOnClickListener(new OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (opened.get(position))
                {
                    setOpened(front, position, false);
                }
                else if (listener != null)
                {
                    listener.onClickFrontView(position);
                }
            }
        });
        front.setOnLongClickListener(new OnLongClickListener()
        {

            @Override
            public boolean onLongClick(View v)
            {
                if (!openOnLongPress || swipeMode == SWIPE_MODE_NONE)
                {
                    return false;
                }
                setOpened(front, position, !opened.get(position));
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // When swipe() returns true the list's own handling of the event is skipped.
        return swipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        return swipe(ev) || super.onTouchEvent(ev);
    }

    private boolean swipe(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                swiping = false;
                downFront = null;
                downX = ev.getX();
                downY = ev.getY();
                // pointToPosition counts header rows, so the child index uses the first visible
                // position and the adapter position subtracts getHeaderViewsCount().
                int listPosition = pointToPosition((int) downX, (int) downY);
                if (swipeMode != SWIPE_MODE_NONE && !listScrolling && listPosition != INVALID_POSITION)
                {
                    View row = getChildAt(listPosition - getFirstVisiblePosition());
                    downFront = row == null ? null : row.findViewById(R.id.lw_list_item_cloud_front);
                    downPosition = listPosition - getHeaderViewsCount();
                }
                // The down is never consumed, so the list still sees it for taps, presses and
                // scrolling.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downFront == null)
                {
                    return false;
                }
                float dx = ev.getX() - downX;
                if (!swiping)
                {
                    // Dragging an open row back toward closed is always allowed: in left mode a
                    // 400 px front opens at -400, so a positive dx gives a negative product.
                    boolean closing = opened.get(downPosition) && dx * openOffset(downFront) < 0;
                    boolean allowed = closing || swipeMode == SWIPE_MODE_BOTH
                        || (swipeMode == SWIPE_MODE_LEFT ? dx < 0 : dx > 0);
                    // The drag must pass the slop and be more horizontal than vertical; with slop
                    // 16, dx -20 and dy 25 the list keeps the gesture.
                    if (!allowed || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(ev.getY() - downY))
                    {
                        return false;
                    }
                    swiping = true;
                    // Stops ancestors, such as a pull-to-refresh frame, from taking the rest of
                    // the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // A copied event turned into ACTION_CANCEL resets the list's own press, click
                    // and scroll tracking, since it will not see the rest of the gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                float offset = openOffset(downFront);
                // Moves from the row's resting place, clamped between closed and fully open: with
                // offset -400, a closed row and dx -100 gives -100; an open row and dx +150 gives
                // -250.
                float x = (opened.get(downPosition) ? offset : 0) + dx;
                downFront.setTranslationX(offset < 0 ? Math.max(offset, Math.min(0, x))
                    : Math.min(offset, Math.max(0, x)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping)
                {
                    return false;
                }
                swiping = false;
                // Snaps open past half the width, e.g. beyond 200 px of 400, else shut.
                boolean open = Math.abs(downFront.getTranslationX()) > Math.abs(openOffset(downFront)) / 2;
                setOpened(downFront, downPosition, open);
                downFront = null;
                return true;
            default:
                return swiping;
        }
    }

    private void setOpened(View front, int position, boolean open)
    {
        if (open)
        {
            opened.put(position, true);
        }
        else
        {
            opened.delete(position);
        }
        move(front, open ? openOffset(front) : 0);
    }

    private void move(View front, float x)
    {
        front.animate().translationX(x).setDuration(animationTime);
    }

    // open rows slide their front by its whole width, to the left unless only right swipes are allowed
    private float openOffset(View front)
    {
        return swipeMode == SWIPE_MODE_RIGHT ? front.getWidth() : -front.getWidth();
    }

}
