/*
 * Pages sideways between full-width children. onMeasure gives every child the layout's own size
 * and onLayout places them edge to edge. While the finger moves, touches drag the content with
 * scrollBy; on release, snapToScreen animates to a page boundary through the Scroller, which
 * computeScroll steps each frame. currentScreen is shared by these paths, so a remeasure scrolls
 * back to the same page.
 */
package cn.com.ralveren.child;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, each as wide as itself, and pages between them with a swipe.
 * Each time a new child is reached, the OnViewChangeListener is told its position.
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * A swipe faster than this (pixels per second) turns the page even when it moved less than
	 * half a width.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller scroller;
	/**
	 * Obtained on the first touch event and recycled on up or cancel, so one gesture's samples
	 * never mix with the next.
	 */
	private VelocityTracker velocityTracker;
	private int currentScreen = 0;
	private float lastMotionX;
	private int touchSlop;
	private OnViewChangeListener onViewChangeListener;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnViewChangeListener(OnViewChangeListener listener) {
		this.onViewChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the current page in view after a size change; for example, page 2 of a
		// 480-pixel-wide layout scrolls to x = 960.
		scrollTo(currentScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Taken over from the child once the finger clearly moves sideways.
			return Math.abs(ev.getX() - lastMotionX) > touchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				// A new touch stops any running snap, so dragging starts from where the content is
				// now.
				scroller.abortAnimation();
			}
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger left (x falling) gives a positive delta and scrolls toward the
			// next page.
			scrollBy((int) (lastMotionX - x), 0);
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// getXVelocity is positive for a rightward fling, which turns back to the previous
			// page; the bounds checks stop a fling past the first or last page.
			if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
				snapToScreen(currentScreen + 1);
			} else {
				// Otherwise the nearest page wins: with width 480 and scrollX 250, (250 + 240) /
				// 480 = 1. Math.max keeps a zero width from dividing by zero.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1));
			}
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}

	public void snapToScreen(int whichScreen) {
		// Clamps the target into the page range, so -1 lands on page 0 and a number past the end
		// lands on the last child.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels, so a full 480-pixel page
		// takes 480 ms. The listener fires at once, before the animation ends.
		scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		if (whichScreen != currentScreen) {
			currentScreen = whichScreen;
			if (onViewChangeListener != null) {
				onViewChangeListener.OnViewChange(currentScreen);
			}
		}
		invalidate();
	}
}
