/*
 * Catches the IllegalArgumentException that ViewPager's intercept logic can raise and treats it as
 * "not intercepted", so the event is left to the page's own view.
 */
package com.galnovik.android.melridex.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable PhotoView pages: a multi-touch zoom can make the pager's own touch
 * handling throw IllegalArgumentException, which is ignored here.
 */
public class HackyViewPager extends ViewPager
{

    public HackyViewPager(Context context)
    {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        try
        {
            return super.onInterceptTouchEvent(ev);
        }
        catch (IllegalArgumentException e)
        {
            // With false the current event goes on to the child, so a zoom already under way keeps
            // running.
            return false;
        }
    }

}
