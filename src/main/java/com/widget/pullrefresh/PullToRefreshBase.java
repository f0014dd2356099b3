/*
 * Wraps a scrolling view in a frame that also holds a header above it and a footer below it, and
 * shows them by scrolling the whole frame: negative scrollY reveals the header, positive the
 * footer. A drag starts only when the subclass reports the wrapped view at its start or end.
 * pullEvent maps the drag to a scroll offset and status, and onRelease either snaps back or holds
 * the header or footer open and calls the refresh listener. setStatus keeps the labels, progress
 * bars and arrow in line with the status. Subclasses supply the edge checks and the scroll
 * listener, and call onPinningChange to move a pinned header view between the list and the top of
 * the frame.
 */
package com.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.widget.R;

/**
 * Wraps a scrolling view: pulling down at its start shows the header (id refresh_pull_head),
 * pulling up at its end shows the footer (id refresh_pull_foot). Released past the header or
 * footer height, it refreshes: the refresh listener gets onClick(header or footer) and the view
 * stays open until onRefreshComplete. Also pins a view of the list's header at the top once it
 * scrolls out (see PullToRefreshRecyclerView).
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

    public enum AnimationStyle {
        /** the arrow turns with the pull distance */
        ROTATE,
        /** the arrow flips once the pull is far enough to refresh */
        FLIP
    }

    public enum Status {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    /**
     * The frame scrolls by half the finger travel: a 200 px pull scrolls 100 px.
     */
    static final float FRICTION = 2.0f;

    protected T mRefreshableView;
    /**
     * These flags are flipped by onHotViewChange and onPinningChange; the pin fields are set by
     * the constructor or addPinnedView.
     */
    protected boolean isHasHotView, isHotViewShowing;
    protected boolean isHasPinnHead, isPinning;
    protected View pinnedHeadView;
    protected int marginPinnedHead;

    private AnimationStyle animStyle = AnimationStyle.ROTATE;
    private Status status = Status.RESET;
    private FrameLayout contentLayout;
    private LinearLayout headerLayout, footerLayout;
    private ImageView headerArrow;
    private ProgressBar headerProgress, footerProgress;
    private TextView headerText, footerText;
    private OnClickListener refreshListener;
    /**
     * hasMoreData gates footer pulls; pullingStart records whether the current drag is at the
     * header (true) or the footer.
     */
    private boolean hasMoreData = true, pullingStart, isBeingDragged;
    private float initialMotionY;
    private int touchSlop;
    private Scroller scroller;
    private ViewGroup pinnedParent;
    private ViewGroup.LayoutParams pinnedLp;
    private View pinnedPlaceholder;

    public PullToRefreshBase(Context context, T refreshableView, View header) {
        super(context);
        init(context);
        // The pin fields are set before setRefreshableView because that call runs the subclass's
        // setScrollListener.
        if (header != null) {
            isHasPinnHead = true;
            pinnedHeadView = header;
        }
        setRefreshableView(refreshableView);
    }

    /** From a layout: the wrapped view is the single child given in the XML. */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init adds header, content and footer as children 0 to 2 before the XML children are
        // inflated, so the wrapped view arrives as child 3.
        init(context);
    }

    public PullToRefreshBase(Context context, AnimationStyle animStyle) {
        super(context);
        this.animStyle = animStyle;
        init(context);
    }

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    protected abstract void setScrollListener();

    /**
     * The child order is header, content, footer, and onFinishInflate relies on these three coming
     * first. The closing setStatus(RESET) fills the labels, since RESET is never skipped.
     */
    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scroller = new Scroller(context);
        headerLayout = createLoadingLayout(context, R.id.refresh_pull_head, true);
        footerLayout = createLoadingLayout(context, R.id.refresh_pull_foot, false);
        contentLayout = new FrameLayout(context);
        addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(footerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setStatus(Status.RESET);
    }

    private LinearLayout createLoadingLayout(Context context, int id, boolean isHeader) {
        LinearLayout layout = new LinearLayout(context);
        layout.setId(id);
        layout.setGravity(Gravity.CENTER);
        // 12 dp of padding, e.g. 36 px at density 3.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        TextView text = new TextView(context);
        text.setPadding(pad, 0, 0, 0);
        // Only the header gets an arrow; the footer shows just the progress bar and the label.
        if (isHeader) {
            headerArrow = new ImageView(context);
            headerArrow.setImageResource(R.drawable.pull_refresh_arrow);
            layout.addView(headerArrow);
            headerProgress = progress;
            headerText = text;
        } else {
            footerProgress = progress;
            footerText = text;
        }
        layout.addView(progress);
        layout.addView(text);
        return layout;
    }

    /** Puts this wrapper where the view sat in its parent (if any) and the view inside it. */
    private void setRefreshableView(T view) {
        mRefreshableView = view;
        ViewParent p = view.getParent();
        if (p instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) p;
            // The same index and layout params keep the wrapper in the view's old position in its
            // parent.
            int index = parent.indexOfChild(view);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            parent.removeViewAt(index);
            parent.addView(this, index, lp);
        }
        contentLayout.addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setScrollListener();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first extra child is taken, and only when no view was given to a constructor.
        if (mRefreshableView == null && getChildCount() > 3) {
            View child = getChildAt(3);
            removeView(child);
            setRefreshableView((T) child);
        }
    }

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnClickListener listener) {
        refreshListener = listener;
    }

    /** Without more data the footer can no longer be pulled. */
    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    public void onRefreshComplete() {
        // A header refresh leaves scrollY at minus the header height, a footer refresh at plus the
        // footer height.
        boolean header = getScrollY() < 0;
        setStatus(Status.RESET);
        if (header) {
            smoothScrollTo(0);
        } else {
            // The footer is hidden at once rather than animated.
            scroller.forceFinished(true);
            scrollTo(0, 0);
        }
    }

    /** The pinned view is the one whose leaving the top pins it; also turns pinning on. */
    public void addPinnedView(View view) {
        pinnedHeadView = view;
        isHasPinnHead = true;
    }

    protected void onHotViewChange() {
        isHotViewShowing = !isHotViewShowing;
    }

    /** Moves the pinned view out of the list to the top of this wrapper, or back into its place. */
    protected void onPinningChange() {
        // Each call flips the mode; pinning needs the view to sit in a ViewGroup other than
        // contentLayout, otherwise the method returns with nothing moved.
        isPinning = !isPinning;
        View v = pinnedHeadView;
        if (isPinning) {
            ViewParent p = v.getParent();
            if (!(p instanceof ViewGroup) || p == contentLayout) return;
            pinnedParent = (ViewGroup) p;
            int index = pinnedParent.indexOfChild(v);
            int w = v.getWidth(), h = v.getHeight();
            pinnedLp = v.getLayoutParams();
            pinnedPlaceholder = new View(getContext());
            pinnedParent.removeViewAt(index);
            // A blank view of the same size keeps the list's layout from shifting while the real
            // view is pinned.
            pinnedParent.addView(pinnedPlaceholder, index, new ViewGroup.LayoutParams(w, h));
            // Pinned at the top-left of the content frame, shifted right by marginPinnedHead.
            LayoutParams lp = new LayoutParams(w, h, Gravity.TOP | Gravity.LEFT);
            lp.leftMargin = marginPinnedHead;
            contentLayout.addView(v, lp);
        } else if (pinnedPlaceholder != null) {
            // Unpinning puts the view back at the placeholder's index with its saved layout
            // params.
            contentLayout.removeView(v);
            int index = pinnedParent.indexOfChild(pinnedPlaceholder);
            pinnedParent.removeView(pinnedPlaceholder);
            pinnedParent.addView(v, index, pinnedLp);
            pinnedPlaceholder = null;
            pinnedParent = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        // The header is laid out just above the top edge and the footer just below the bottom, so
        // both stay out of sight until the frame scrolls.
        if (headerLayout.getParent() == this) headerLayout.layout(0, -headerLayout.getMeasuredHeight(), w, 0);
        contentLayout.layout(0, 0, w, h);
        if (footerLayout.getParent() == this) footerLayout.layout(0, h, w, h + footerLayout.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // No new drag starts while refreshing or before a view is wrapped.
        if (mRefreshableView == null || status == Status.REFRESHING) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialMotionY = ev.getY();
                isBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - initialMotionY;
                // The direction decides the side. Moving down with the view at its start pulls the
                // header; moving up with more data and the view at its end pulls the footer. Any
                // other move passes through to the child.
                if (!isBeingDragged && Math.abs(dy) > touchSlop) {
                    if (dy > 0 && isReadyForPullStart()) {
                        pullingStart = true;
                        isBeingDragged = true;
                    } else if (dy < 0 && hasMoreData && isReadyForPullEnd()) {
                        pullingStart = false;
                        isBeingDragged = true;
                    }
                    // Resetting the origin at capture starts the pull from zero instead of jumping
                    // by the slop distance.
                    if (isBeingDragged) initialMotionY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                break;
        }
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialMotionY = ev.getY();
                // Claiming the down event keeps later moves coming here when no child takes them.
                return mRefreshableView != null;
            case MotionEvent.ACTION_MOVE:
                if (isBeingDragged) {
                    pullEvent(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    onRelease();
                    return true;
                }
                break;
        }
        return false;
    }

    private void pullEvent(float y) {
        float diff = initialMotionY - y;
        // Example: a touch starting at y 300 and now at 500 gives diff -200. A header pull keeps
        // min(-200, 0), and dividing by FRICTION gives scrollY -100. Clamping to one sign stops a
        // header pull from crossing into the footer.
        int value = Math.round((pullingStart ? Math.min(diff, 0) : Math.max(diff, 0)) / FRICTION);
        scrollTo(0, value);
        int size = pullingStart ? headerLayout.getHeight() : footerLayout.getHeight();
        // With a header 80 px high, 100 >= 80 gives RELEASE_TO_REFRESH; a value of 0 leaves the
        // status as it was.
        if (value != 0) setStatus(Math.abs(value) >= size ? Status.RELEASE_TO_REFRESH : Status.PULL_TO_REFRESH);
        if (pullingStart && animStyle == AnimationStyle.ROTATE && status != Status.REFRESHING && size > 0) {
            // ROTATE turns the arrow a full turn per header height, so 100 of 80 px gives 450
            // degrees.
            headerArrow.setRotation(360f * Math.abs(value) / size);
        }
    }

    private void onRelease() {
        if (status == Status.RELEASE_TO_REFRESH) {
            setStatus(Status.REFRESHING);
            // Scrolls to show the header or footer fully and holds it there; the listener gets
            // that layout, so it can tell which end was pulled.
            smoothScrollTo(pullingStart ? -headerLayout.getHeight() : footerLayout.getHeight());
            if (refreshListener != null) refreshListener.onClick(pullingStart ? headerLayout : footerLayout);
        } else {
            setStatus(Status.RESET);
            smoothScrollTo(0);
        }
    }

    private void setStatus(Status s) {
        // Repeated statuses are ignored, except RESET, which always reapplies the labels and
        // clears the arrow.
        if (s == status && s != Status.RESET) return;
        status = s;
        boolean refreshing = s == Status.REFRESHING;
        int label = refreshing ? R.string.pull_to_refresh_refreshing_label
                : s == Status.RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
                : R.string.pull_to_refresh_pull_label;
        headerText.setText(label);
        footerText.setText(label);
        headerProgress.setVisibility(refreshing ? VISIBLE : GONE);
        footerProgress.setVisibility(refreshing ? VISIBLE : GONE);
        headerArrow.setVisibility(refreshing ? GONE : VISIBLE);
        // FLIP animates the arrow to 180 degrees once release would refresh and back to 0
        // otherwise.
        if (s == Status.RESET) headerArrow.setRotation(0);
        else if (animStyle == AnimationStyle.FLIP && !refreshing)
            headerArrow.animate().rotation(s == Status.RELEASE_TO_REFRESH ? 180f : 0f).setDuration(150);
    }

    private void smoothScrollTo(int y) {
        scroller.forceFinished(true);
        // A 250 ms scroll from the current position to y; computeScroll applies each step.
        scroller.startScroll(0, getScrollY(), 0, y - getScrollY(), 250);
        postInvalidate();
    }

    @Override
    public void computeScroll() {
        // Keeps invalidating until the scroller finishes, which drives one scroll step per frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }
    }
}
