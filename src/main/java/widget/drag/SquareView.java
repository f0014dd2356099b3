/*
 * Provides a vertically scrolling grid: it hosts one grid container, forwards configuration and
 * cell calls to it, and wraps each supplied view in a SquareCell. A drag begins with
 * startDragExternal, which hit-tests the touch in content coordinates and asks the container to
 * start. The container calls back startDrag, which takes a shadow bitmap and sets mDragging. While
 * mDragging is set, touches go to onTouchEvent, and each move repositions the shadow, lets the
 * container swap cells, and sets the auto-scroll speed from how close the finger is to the top or
 * bottom. computeScroll advances the auto-scroll, and each scroll change reruns onDrag with the
 * last touch point.
 */
package widget.drag;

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

public class SquareView extends ScrollView {
    /**
     * Fired from startDrag whenever editing is enabled, before the shadow is requested, so it can
     * fire even when no drag follows.
     */
    public interface onLongClickCellListener {
        public void onLongClick();
    }

    /**
     * Draws the shadow bitmap with anti-aliasing and dithering.
     */
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

    private AbstractSquareInteral mSquareInternal;
    /**
     * True from a startDrag that obtained a shadow until stopDrag; while set, touches are
     * intercepted and the shadow is drawn.
     */
    private boolean mDragging;
    private boolean mAbleEdit = true;
    private Bitmap mDragShadow;
    /**
     * Last touch point in this view's own coordinates, without the scroll; read again when a drag
     * starts and after each scroll.
     */
    private int[] mDragLocs = new int[2];
    /**
     * Shadow bounds in scrolled content coordinates, reused for every update and invalidation.
     */
    private Rect mDragRect = new Rect();
    /**
     * Pending initial scroll set by setScrollInit and applied once on the first pre-draw.
     */
    private boolean mDrawFirst;
    private int mScrollYInit;

    private OnClickListener mClickListener;
    private onLongClickCellListener mOnLongClickCellListener;

    //auto scroll
    private boolean mIsAutoScroll;//是否在滚动中
    /**
     * Set when auto-scroll stops at that end, so autoScrollStart will not restart toward it;
     * computeScroll clears them when scrolling the other way or when running with auto-scroll off.
     */
    private boolean mTopEdgeReached,mBottomEdgeReached;
    /**
     * Auto-scroll speed in pixels per second; negative scrolls up.
     */
    private int mVelocity;
    private long mLastScrollTime;
    /**
     * Speeds at the outer and inner edges of each scroll band, in pixels per second.
     */
    private int mMaxScrollVelocity = 500;
    private int mMinScrollVelocity = 100;
    private int mTopScrollStartPosition ;
    private int mBottomScrollStartPosition;
    /**
     * Height in pixels of the top and bottom bands that trigger auto-scroll.
     */
    private int mScrollOffset = 150;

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
        // Fill-viewport stretches the grid to at least the visible height; the grid is this
        // ScrollView's only child.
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

    public void setCellAspectRatio(int x, int y) {
        mSquareInternal.setCellAspectRatio(x, y);
    }

    public void setAbleEdit(boolean able) {
        mAbleEdit = able;
    }

    public void addCell(int cellIndex, View view) {
        final SquareCell cell = new SquareCell(getContext());
        cell.setContentView(view);
        mSquareInternal.addCell(cellIndex, cell);
    }

    public void addCell(View view) {
        final SquareCell cell = new SquareCell(getContext());
        cell.setContentView(view);
        mSquareInternal.addCell(cell);
    }

    /**
     * Views whose parent is not a SquareCell are ignored.
     */
    public void removeCell(View view) {
        final ViewParent parent = view.getParent();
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

    public int getCellIndex(View view) {
        final ViewParent parent = view.getParent();
        if (parent instanceof SquareCell) {
            return mSquareInternal.getCellIndex((SquareCell) parent);
        }
        return -1;
    }

    public View getCellAt(int cellIndex) {
        SquareCell cell = mSquareInternal.getCellAt(cellIndex);
        return cell == null ? null : cell.getContentView();
    }

    public View getFocusView() {
        SquareChildWrapper view = mSquareInternal.getFocusView();
        return (view != null) ? view.getContentView() : null;
    }

    public View[] getAllViewUnit() {
        return this.mSquareInternal.getAllViewUnit();
    }

    public void setOnLongClickCellListener(onLongClickCellListener listener){
    	mOnLongClickCellListener = listener;
    }

    public void setOnItemClickListener(OnClickListener listener) {
        mClickListener = listener;
    }

    public void setScrollInit(int y) {
        // A scroll before layout has no content height to move into, so it waits for the first
        // pre-draw with a nonzero width; the listener then removes itself, and returning true lets
        // that draw proceed.
        mDrawFirst = true;
        this.mScrollYInit = y;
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

    public void startDragExternal(int x, int y) {
        // The hit test needs content coordinates, so the scroll offset is added; the raw point is
        // stored for the first onDrag.
        View dragView = mSquareInternal.getPointToChildIndex(getScrollX() + x, getScrollY() + y);
        if (dragView != null && dragView instanceof Draggable) {
            mDragLocs[0] = x;
            mDragLocs[1] = y;
            mSquareInternal.startDrag((SquareChildWrapper) dragView);
        }
    }

    boolean startDrag(Draggable draggedView) {
        // Returns true only when editing is allowed, no drag is running and the draggable supplies
        // a non-null shadow; the immediate onDrag places the shadow under the stored touch point.
        if (mAbleEdit) {
            if(mOnLongClickCellListener!=null){//通知外部的显示
            	mOnLongClickCellListener.onLongClick();
            }
            if (!mDragging) {
                mDragShadow = draggedView.getDragShadow();
                if (mDragShadow != null) {
                    mDragging = true;
                    mSquareInternal.onDragStart(draggedView);
                    onDrag(mDragLocs[0], mDragLocs[1]);
                    return true;
                }
            }
        }
        return false;
    }

    private void onDrag(int x, int y) {
        // Invalidating the old rect and then the new one repaints both where the shadow was and
        // where it now is.
        invalidate(mDragRect);
        updateDragRect(x, y);
        invalidate(mDragRect);
        // The grid works in content coordinates, while the auto-scroll bands use view coordinates.
        mSquareInternal.onDrag(getScrollX() + x, getScrollY() + y);
        adjustScrollState(x,y);
    }

    private Rect updateDragRect(int x, int y) {
        // Center the dragged shadow on the touch point
        int width = mDragShadow.getWidth();
        int height = mDragShadow.getHeight();
        int l = x - width / 2;
        int t = y - height / 2;
        mDragRect.set(l, t, l + width, t + height);
        // shift into content coordinates of the scrolled view
        mDragRect.offset(getScrollX(), getScrollY());
        return mDragRect;
    }

    private void stopDrag() {
        // mDragging is cleared first so dispatchDraw skips the shadow in the repaint that the
        // final-rect invalidate triggers.
        mDragging = false;
        mSquareInternal.onDragStop();
        mDragShadow = null;
        invalidate(mDragRect);
        autoScrollStop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false; // true, the event goes to this view's onTouchEvent
        // When the ScrollView does not claim the event, its point is recorded; up or cancel ends a
        // drag, and an up with no drag reports the focus view's content to the click listener.
        if (!super.onInterceptTouchEvent(ev)) {
            mDragLocs[0] = (int) ev.getX();
            mDragLocs[1] = (int) ev.getY();
            if (mDragging) {
                switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopDrag();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                }
            } else if (mClickListener != null) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    View view = getFocusView();
                    if (view != null) {
                        mClickListener.onClick(view);
                    }
                }
            }
        } else {
            intercepted = true;
        }
        // While dragging, claim every event so moves reach onTouchEvent rather than the cells or
        // the scroll.
        return mDragging ? true : intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean response = true;
        // Without a drag the ScrollView scrolls as usual; during a drag a move counts only when
        // the point changed, and actions other than move, up and cancel are reported as unhandled.
        if (!mDragging) {
            response = super.onTouchEvent(ev);
        } else {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int x = (int) ev.getX();
                int y = (int) ev.getY();
                if(mDragLocs [0] != x || mDragLocs [1] != y){
                    mDragLocs[0] = x;
                    mDragLocs[1] = y;
                    onDrag(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
            default:
                response = false;
            }
        }
        return response;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the shadow sits on top; the canvas is already shifted by the
        // scroll, matching mDragRect's content coordinates.
        if (mDragging && mDragShadow != null) {
            int saveCount = canvas.save();
            canvas.drawBitmap(mDragShadow, null, mDragRect, mPaint);
            canvas.restoreToCount(saveCount);
        }
    }

/**
     * Call this to start a scroll.
     *
     * @param velocity Sets the Velocity of the scroll; positive implies scrolling down, negative implies scrolling up.
     */
    public void autoScrollStart(int velocity){
        // A nonzero velocity is stored even while running, so later drag moves can change the
        // speed mid-scroll.
        if(velocity==0){
            autoScrollStop();
        }else{
            mVelocity=velocity;
        }
        // Starts only when idle and the requested direction is not at a reached end; invalidate
        // leads to computeScroll on the next frame.
        if (mIsAutoScroll==false
                && ((!mTopEdgeReached && velocity<0)
                || (!mBottomEdgeReached && velocity>0))){
        	mIsAutoScroll=true;
        	mLastScrollTime = AnimationUtils.currentAnimationTimeMillis();
        	invalidate();
        }
    }
    /**
     * Call this to stop the autoscroll if one is in progress.
     */
    public void autoScrollStop(){
        mIsAutoScroll=false;
    }
    /**
     * Advances the autoscroll if one is in progress, otherwise defers to the default scrolling.
     */
    @Override
    public void computeScroll(){
        if(mIsAutoScroll){
            long now = AnimationUtils.currentAnimationTimeMillis();
            long t = now-mLastScrollTime;
            mLastScrollTime = now;
            // Distance comes from elapsed time: 300 px/s over 16 ms gives 300*16/1000 = 4 px,
            // truncated.
            int dy=(int)(mVelocity*t/1000);
            // Largest scroll that keeps the grid's bottom inside the viewport.
            final int maxScrollY = mSquareInternal.getHeight() - getHeight();
            // Hitting either end clamps the scroll, records that end and stops auto-scroll.
            if (getScrollY()+dy<0){
                scrollTo(getScrollX(),0);
                mTopEdgeReached=true;
                mIsAutoScroll=false;
            }else if(getScrollY()+dy>maxScrollY){
                scrollTo(getScrollX(),maxScrollY);
                mBottomEdgeReached=true;
                mIsAutoScroll=false;
            }else{
                scrollTo(getScrollX(), getScrollY()+dy);
                // Moving away from one end clears that end's flag; postInvalidate keeps
                // computeScroll running every frame.
                if(mVelocity<0){
                    mBottomEdgeReached=false;
                }else {
                    mTopEdgeReached=false;
                }
                postInvalidate();
            }
        }else{
            // With no auto-scroll, the edge flags reset and normal fling scrolling proceeds.
            mBottomEdgeReached=false;
            mTopEdgeReached=false;
            super.computeScroll();
        }
    }
    /**
     * Based on the y coordinate, determines when to start and stop the autoscroll.
     */
    private void adjustScrollState(float x, float y){
        // Speed grows linearly into the band: with start 150 and offset 150, y=75 gives
        // 400*(-75/150)-100 = -300, y=0 gives -500, and the band edge gives -100.
        if(y<mTopScrollStartPosition){
            float relative = y - mTopScrollStartPosition;
            autoScrollStart((int) ((mMaxScrollVelocity-mMinScrollVelocity)*(relative/mScrollOffset))-mMinScrollVelocity);
        } else if(y>mBottomScrollStartPosition){
            float relative = y - mBottomScrollStartPosition;
            autoScrollStart((int) ((mMaxScrollVelocity-mMinScrollVelocity)*(relative/mScrollOffset))+mMinScrollVelocity);
        } else{
            // Between the bands, auto-scroll stops.
            autoScrollStop();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    	// Scrolling moves content under a still finger, so the shadow rect and the hovered cell
    	// are recomputed from the last touch point.
    	if (mDragging) {
            onDrag(mDragLocs[0], mDragLocs[1]);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Views under twice the band height split at the middle, e.g. h=200 gives bands above 100
        // and below 101; otherwise h=800 gives 150 and 650.
        if (mScrollOffset * 2 > h) {
            mTopScrollStartPosition = h / 2;
            mBottomScrollStartPosition = mTopScrollStartPosition + 1;
        } else {
            mTopScrollStartPosition = mScrollOffset;
            mBottomScrollStartPosition = h - mScrollOffset;
        }
    }
}
