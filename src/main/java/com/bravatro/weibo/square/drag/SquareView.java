/*
 * Scrolling host for a SquareInternal grid that wraps client views in cells and fixed rows and
 * runs drag-and-drop over them. Configuration and cell and row calls are forwarded to the grid,
 * and lookups by client view go through the view's wrapper parent. A drag can begin at a touch
 * point through startDragExternal; the grid calls back startDrag to take the shadow bitmap, touch
 * moves then go to onDrag, which moves the shadow, lets the grid rearrange and starts or stops
 * auto-scroll near the top and bottom edges, and up or cancel ends it. Auto-scroll runs frame by
 * frame in computeScroll.
 */
package com.bravatro.weibo.square.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;

import widget.drag.Draggable;

public class SquareView extends ScrollView {

    private SquareInternal mSquareInternal;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Last touch position in this view's coordinates, used as the drag point for the first update
     * and again after each scroll.
     */
    private int[] mDragLocs = new int[2];
    /**
     * Shadow bounds in scrolled content coordinates.
     */
    private Rect mDragRect = new Rect();
    private Bitmap mDragShadow;
    private boolean mDragging;

    private boolean mIsAutoScroll;
    /**
     * Pixels per second; negative scrolls up.
     */
    private int mVelocity;
    /**
     * Auto-scroll speed runs from the min at the inner border of an edge zone to the max at the
     * view edge; mScrollOffset is the zone depth in pixels.
     */
    private int mMaxScrollVelocity = 500;
    private int mMinScrollVelocity = 100;
    private int mScrollOffset = 150;
    /**
     * Touch y above the top value or below the bottom value triggers auto-scroll; both are set in
     * onSizeChanged.
     */
    private int mTopScrollStartPosition;
    private int mBottomScrollStartPosition;
    /**
     * Set when auto-scroll hits an edge so it is not restarted toward that edge until scrolling
     * turns the other way or auto-scroll is off.
     */
    private boolean mTopEdgeReached;
    private boolean mBottomEdgeReached;
    private long mLastScrollTime;

    public SquareView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public SquareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public SquareView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Stretches the grid to at least the viewport height.
        setFillViewport(true);

        mSquareInternal = new SquareInternal(context);
        addView(mSquareInternal);
    }

    public void setGap(int gap) {
        mSquareInternal.setGap(gap);
    }

    public void setColumn(int column) {
        mSquareInternal.setColumn(column);
    }

    public void setCellAspectRatio(int cellX, int cellY) {
        mSquareInternal.setCellAspectRatio(cellX, cellY);
    }

    /**
     * Wraps the client view so the grid can tell cells from rows.
     */
    public void addCell(int cellIndex, View cellView) {
        SquareCell cell = new SquareCell(getContext());
        cell.setContentView(cellView);

        mSquareInternal.addCell(cellIndex, cell);
    }

    /**
     * Views that are not a cell's content are ignored.
     */
    public void removeCell(View cellView) {
        ViewParent parent = cellView.getParent();
        if (parent instanceof SquareCell) {
            mSquareInternal.removeCell((SquareCell) parent);
        }
    }

    public void removeCellAt(int cellIndex) {
        mSquareInternal.removeCellAt(cellIndex);
    }

    public void clearCells() {
        mSquareInternal.clearCell();
    }

    public int getCellCount() {
        return mSquareInternal.getCellCount();
    }

    public int getCellIndex(View cellView) {
        ViewParent parent = cellView.getParent();
        // -1 when the view is not a cell's content.
        return parent instanceof SquareCell ? mSquareInternal.getCellIndex((SquareCell) parent)
                : -1;
    }

    public View getCellAt(int cellIndex) {
        SquareCell cell = mSquareInternal.getCellAt(cellIndex);
        return cell == null ? null : cell.getContentView();
    }

    /**
     * The grid renumbers rowIndex against the current rows; getRowIndex reports where the row
     * ended up.
     */
    public void addFixedRow(int rowIndex, View rowView) {
        SquareRow row = new SquareRow(getContext());
        row.setContentView(rowView);

        mSquareInternal.addFixedRow(rowIndex, row);
    }

    /**
     * -1 when the view is not a row's content.
     */
    public int getRowIndex(View rowView) {
        ViewParent parent = rowView.getParent();
        return parent instanceof SquareRow ? mSquareInternal.getRowIndex((SquareRow) parent) : -1;
    }

    /**
     * 按照从上至下的顺序获取所有子 view
     */
    public View[] getAllViewUnit() {
        return mSquareInternal.getAllViewUnit();
    }

    private int mScrollYInit;
    private boolean mDrawFirst;

    /**
     * 设置初始 Scroll 坐标
     */
    public void setScrollInit(int scrollYInit) {
        mDrawFirst = true;
        mScrollYInit = scrollYInit;

        // Waits until the view has a width so the scroll lands after the first layout, then
        // removes itself.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (mDrawFirst && getWidth() > 0) {
                    scrollTo(0, mScrollYInit);
                    mDrawFirst = false;
                    getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }
        });
    }

    /**
     * 从外部启动拖动
     */
    public void startDragExternal(int x, int y) {
        // Adds the scroll offset to turn the touch point into grid coordinates.
        View target = mSquareInternal.getPointToChildIndex(getScrollX() + x, getScrollY() + y);
        // Only a hit child that implements Draggable starts a drag.
        if (target != null && target instanceof Draggable) {
            // Stored as the first drag point, since no move event has arrived yet.
            mDragLocs[0] = x;
            mDragLocs[1] = y;

            mSquareInternal.startDrag((SquareChildWrapper) target);
        }
    }

    /**
     * Called back by the grid; refuses when a drag is already running or the shadow is null. The
     * shadow must be set before onDrag, which sizes the drag rect from it.
     */
    boolean startDrag(Draggable draggable) {
        if (!mDragging) {
            mDragShadow = draggable.getDragShadow();
            if (mDragShadow != null) {
                mDragging = true;
                mSquareInternal.onDragStart(draggable);
                onDrag(mDragLocs[0], mDragLocs[1]);
                return true;
            }
        }

        return false;
    }

    private void onDrag(int x, int y) {
        // Invalidating the old rect and then the new one erases the shadow where it was and draws
        // it where it goes.
        invalidate(mDragRect);
        updateDragRect(x, y);
        invalidate(mDragRect);
        // Grid coordinates are touch coordinates plus scroll.
        mSquareInternal.onDrag(getScrollX() + x, getScrollY() + y);

        adjustScrollState(x, y);
    }

    /**
     * Centers the shadow on the point: a 100 by 60 shadow at (200, 300) with scroll y 500 gives
     * left 150, top 770, right 250, bottom 830.
     */
    private Rect updateDragRect(int x, int y) {
        int w = mDragShadow.getWidth();
        int h = mDragShadow.getHeight();
        int left = x - (w / 2);
        int top = y - (h / 2);
        mDragRect.set(left, top, left + w, top + h);

        // 加上滚动坐标
        mDragRect.offset(getScrollX(), getScrollY());

        return mDragRect;
    }

    private void stopDrag() {
        mDragging = false;
        mSquareInternal.onDragStop();
        mDragShadow = null;

        // Redraws the last shadow area so the shadow disappears.
        invalidate(mDragRect);

        autoScrollStop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Records every event the ScrollView itself does not take, so a drag started from a child
        // has a current point.
        boolean handled = super.onInterceptTouchEvent(ev);
        if (!handled) {
            mDragLocs[0] = (int) ev.getX();
            mDragLocs[1] = (int) ev.getY();

            if (mDragging) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        stopDrag();
                        break;
                }
            }

        }

        // Claims the stream while dragging so later moves reach onTouchEvent instead of the
        // children.
        return handled || mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (!mDragging) {
            handled = super.onTouchEvent(ev);
        } else {
            handled = true;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    // Repeated positions are dropped to skip needless redraws and hit tests.
                    if (mDragLocs[0] != x || mDragLocs[1] != y) {
                        mDragLocs[0] = x;
                        mDragLocs[1] = y;

                        onDrag(x, y);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopDrag();
                    break;
                // Other actions are reported as unhandled while the drag goes on.
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragging && mDragShadow != null) {
            int saveCount = canvas.save();
            // Drawn after the children so the shadow sits on top.
            canvas.drawBitmap(mDragShadow, null, mDragRect, mPaint);
            canvas.restoreToCount(saveCount);
        }
    }

    // ================================ 拖动过程中自动滚动
    // ================================
    public void autoScrollStart(int velocity) {
        // Zero velocity stops; the check below then starts nothing.
        if (velocity == 0) {
            autoScrollStop();
        } else {
            mVelocity = velocity;
        }

        // Starting only toward an edge not yet reached keeps a finger held in the edge zone from
        // restarting scroll at the limit on every move.
        if (!mIsAutoScroll) {
            if (mTopEdgeReached == false && velocity < 0 || mBottomEdgeReached == false
                    && velocity > 0) {
                mIsAutoScroll = true;
                // Baseline for the first frame's time step.
                mLastScrollTime = AnimationUtils.currentAnimationTimeMillis();
                invalidate();
            }
        }
    }

    public void autoScrollStop() {
        mIsAutoScroll = false;
    }

    @Override
    public void computeScroll() {
        if (mIsAutoScroll) {
            long current = AnimationUtils.currentAnimationTimeMillis();
            long interval = current - mLastScrollTime;
            mLastScrollTime = current;

            // Distance is velocity times elapsed milliseconds over 1000, truncated: -300 px/s over
            // 16 ms gives -4.
            int distanceToScroll = (int) (mVelocity * interval / 1000);

            // Largest scroll y: the grid height less the viewport height.
            int range = mSquareInternal.getHeight() - getHeight();
            int newY = getScrollY() + distanceToScroll;
            if (newY < 0) {
                scrollTo(getScrollX(), 0);
                mTopEdgeReached = true;
                mIsAutoScroll = false;
            } else if (newY > range) {
                scrollTo(getScrollX(), range);
                mBottomEdgeReached = true;
                mIsAutoScroll = false;
            } else {
                scrollTo(getScrollX(), newY);
                // Moving up clears the bottom flag and moving down the top flag, so the opposite
                // edge can be reached again.
                if (mVelocity < 0) {
                    mBottomEdgeReached = false;
                } else {
                    mTopEdgeReached = false;
                }
                // Asks for another frame, which runs computeScroll again.
                postInvalidate();
            }
        } else {
            // Outside auto-scroll both edge flags are cleared and normal ScrollView scrolling
            // continues.
            mTopEdgeReached = false;
            mBottomEdgeReached = false;
            super.computeScroll();
        }
    }

    /**
     * Speed grows linearly with depth into an edge zone: with a 150 zone at the top, y 75 is
     * halfway in and gives 400 * -0.5 - 100 = -300. The bottom zone mirrors this with positive
     * values.
     */
    private void adjustScrollState(float x, float y) {
        if (y < mTopScrollStartPosition) {
            float strength = y - mTopScrollStartPosition;
            int velocity = (int) ((mMaxScrollVelocity - mMinScrollVelocity) * (strength / mScrollOffset))
                    - mMinScrollVelocity;
            autoScrollStart(velocity);
        } else if (y > mBottomScrollStartPosition) {
            float strength = y - mBottomScrollStartPosition;
            int velocity = (int) ((mMaxScrollVelocity - mMinScrollVelocity) * (strength / mScrollOffset))
                    + mMinScrollVelocity;
            autoScrollStart(velocity);
        } else {
            autoScrollStop();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mDragging) {
            // Replays the last touch point so the shadow and the drag target follow the content as
            // it scrolls under a still finger.
            onDrag(mDragLocs[0], mDragLocs[1]);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // A view shorter than two zones is split in the middle instead: height 200 scrolls up for
        // y below 100 and down for y above 101.
        if (mScrollOffset * 2 > h) {
            mTopScrollStartPosition = h / 2;
            mBottomScrollStartPosition = mTopScrollStartPosition + 1;
        } else {
            mTopScrollStartPosition = mScrollOffset;
            mBottomScrollStartPosition = h - mScrollOffset;
        }
    }

}
