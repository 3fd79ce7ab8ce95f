// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu), which no
// registry serves. Only what the school app calls: a left menu behind the activity's content, shown or
// hidden without animation or touch gestures.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    private View content;
    private View menu;
    private int behindWidth = LayoutParams.MATCH_PARENT;
    private int touchModeAbove;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
    }

    /**
     * The mode is only stored: this stub has no touch gestures, while the library lets the user
     * drag the menu open.
     */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    /**
     * Stored only: no fade is drawn, unlike the library, which dims the content as the menu opens.
     */
    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        if (menu != null) {
            menu.getLayoutParams().width = width;
            menu.requestLayout();
        }
        if (isMenuShowing()) {
            showMenu();
        }
    }

    /** Moves the activity's content view into this menu and puts this in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = parent.getChildAt(0);
        if (content != null) {
            parent.removeView(content);
            addView(content);
        }
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout behind the content, hidden until showMenu(). */
    public void setMenu(int layoutRes) {
        if (menu != null) {
            removeView(menu);
        }
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        menu.setVisibility(View.GONE);
        addView(menu, 0, new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows at once, with no slide animation as in the library: the content shifts by the menu
     * width, or by the full width while that is MATCH_PARENT.
     */
    public void showMenu() {
        if (menu == null) {
            return;
        }
        menu.setVisibility(View.VISIBLE);
        if (content != null) {
            content.setTranslationX(behindWidth > 0 ? behindWidth : getWidth());
        }
    }

    public void showContent() {
        if (menu != null) {
            menu.setVisibility(View.GONE);
        }
        if (content != null) {
            content.setTranslationX(0);
        }
    }

    public boolean isMenuShowing() {
        return menu != null && menu.getVisibility() == View.VISIBLE;
    }
}
