/*
 * Reveals the menu by scrolling the layout itself horizontally, keeping scrollX between 0 and the
 * menu's measured width. onInterceptTouchEvent decides whether a gesture is a horizontal drag or a
 * tap that closes the menu, and onTouchEvent moves the content with the finger. A Scroller,
 * stepped in computeScroll, animates each settle.
 */
package com.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.widget.R;

/**
 * A list item (child swipe_content) with its menu (child swipe_right) beyond its right edge.
 * Dragging left slides the menu in; released past half the menu it opens, otherwise it closes.
 * A tap on the item while open closes it.
 */
public class SwipeMenuLayout extends FrameLayout {
    /**
     * These views are looked up after inflation; either may be null, and the code then treats the
     * menu width as 0.
     */
    private View contentView, menuView;
    private final Scroller scroller;
    private final int touchSlop;
    private float downX, downY;
    /**
     * This is scrollX at touch-down, so a drag continues from wherever the menu was.
     */
    private int downScrollX;
    private boolean dragging;

    public SwipeMenuLayout(Context context) {
        this(context, null);
    }

    public SwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = findViewById(R.id.swipe_content);
        menuView = findViewById(R.id.swipe_right);
    }

    private int menuWidth() {
        // The measured width is 0 before the first measure.
        return menuView == null ? 0 : menuView.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        if (contentView != null) contentView.layout(0, 0, w, contentView.getMeasuredHeight());
        // The menu is placed just past the right edge and stays off-screen until scrollX grows.
        if (menuView != null) menuView.layout(w, 0, w + menuWidth(), h);
    }

    public boolean isMenuOpen() {
        return getScrollX() > 0;
    }

    public void smoothOpenMenu() {
        smoothScrollTo(menuWidth());
    }

    public void smoothCloseMenu() {
        smoothScrollTo(0);
    }

    private void smoothScrollTo(int x) {
        // A running animation is stopped so the new one starts from the current scroll position.
        scroller.forceFinished(true);
        // dx is relative to the current position and the animation lasts 200 ms.
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 200);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each frame advances one step and invalidates again until the Scroller finishes.
            scrollTo(scroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downScrollX = getScrollX();
                dragging = false;
                // A touch on the item while the menu is open is taken to close it.
                return isMenuOpen() && ev.getX() < getWidth() - getScrollX();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX, dy = ev.getY() - downY;
                // The drag is claimed only when the movement is past the slop and more horizontal
                // than vertical; the parent then stops intercepting, so a list cannot take over
                // the gesture.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning true sends the rest of the gesture to onTouchEvent.
                return dragging;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downScrollX = getScrollX();
                // Taking the down event makes the following moves arrive here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance is checked here, unlike in onInterceptTouchEvent.
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    // Moving the finger left increases scrollX. Example: downScrollX 0, downX 300
                    // and a current x of 240 give 60, which is clamped to the range 0 to
                    // menuWidth.
                    int x = downScrollX + (int) (downX - ev.getX());
                    scrollTo(Math.max(0, Math.min(x, menuWidth())), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Example with a 200 px menu: releasing at 120 opens it and at 80 closes it. A tap
                // without a drag always closes.
                if (dragging && getScrollX() > menuWidth() / 2) smoothOpenMenu();
                else smoothCloseMenu();
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
