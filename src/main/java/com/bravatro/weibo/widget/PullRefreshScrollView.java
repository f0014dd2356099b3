/*
 * Adds pull-to-refresh to a ScrollView whose child is a vertical LinearLayout, inserting an
 * inflated header at the top of that child on the first pull. onInterceptTouchEvent claims
 * downward drags when the content is too short to scroll. While the view sits at scroll 0,
 * onTouchEvent resizes the header through applyHeaderPull and moves mRefreshState through
 * resetHeader. A release past the threshold enters the refreshing state and calls the listener
 * from setOutterClickListener; the caller then calls onOutterTaskComplete, which collapses the
 * header step by step with AnimationRun.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;

/**
 * 原则上：存在checkbox或listview的布局，不需要使用PullRefresh控件，所以该控件只适合配置少量LinearLayout的布局
 * 注意：setOrientation(1);
 * <p/>
 * PullReresh和ScrollView的关系：
 * 1. 该控件屏蔽了内部子控件的触摸事件，只能通过onInterceptTouchEvent来进行消息共享
 * 2. 可以同时拦截ScrollView的滚动事件，根据调整向上或向下拉动限制
 */
public class PullRefreshScrollView extends ScrollView {

    /**
     * Header states kept in mRefreshState; every change goes through resetHeader except the move
     * to TO_RELEASE inside onTouchEvent.
     */
    private static final int REFRESH_TO_PULL = 2;
    private static final int REFRESH_TO_RELEASE = 3;
    private static final int REFRESH_ING = 4;
    private static final int REFRESH_HIDE = 5;
    /**
     * Ten dip rounded to whole pixels: density 3 gives 30.5, truncated to 30. It serves as both
     * the drag threshold and the height slack in onInterceptTouchEvent.
     */
    private final int PX_DIP10 = (int) (getResources().getDisplayMetrics().density * 10 + 0.5f);
    private RotateAnimation mFlipAnimation;
    private RotateAnimation mReverseFlipAnimation;
    private TextView mRefreshViewText;
    private ImageView mRefreshViewImage;
    private View mRefreshProgress;
    /**
     * Header height while refreshing, set to six times MyEnvironment.PxDip10; the release
     * threshold is a header bottom beyond this plus 5 px.
     */
    private int mRefreshViewHeight;
    private int mRefreshState;
    private View mRefreshView;
    private View.OnClickListener mOutterClickListener;
    /**
     * Set on the first move to TO_PULL even when the child is not a vertical LinearLayout, so the
     * header insert is tried only once.
     */
    boolean isHeadViewAdded;
    private int mLastMotionY;
    public PullRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

        AppHelper.closeOverScrollMode(this);
        this.init(context);
    }

    /**
     * 1. 初始化HeaderView
     * 2. 动画
     */
    private void init(Context context) {
        // Turns the arrow 180 degrees about its centre in 250 ms and keeps the end angle through
        // fillAfter; the reverse animation turns it back.
        mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);
        mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with attachToRoot false, so nothing is attached yet; the inner headview is
        // kept, and resetHeader later inserts its parent, the inflated root.
        mRefreshView = inflater.inflate(R.layout.pull_refresh_head, this, false).findViewById(R.id.headview);
        mRefreshView.setClickable(true);

        mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
        mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
        mRefreshProgress = mRefreshView.findViewById(R.id.layout_head_progress);
        mRefreshState = REFRESH_HIDE;
        mRefreshViewHeight = 6 * MyEnvironment.PxDip10;
    }


    //---------------------------------InterceptClickStart---------------------------------
    boolean mActionDown;
    /**
     * Marks a gesture whose moves resized the header; on ACTION_UP it turns the event into
     * ACTION_CANCEL before the ScrollView sees it.
     */
    boolean mActionPullMove;
    private boolean mInInterceptDragging;
    /**
     * Set on ACTION_DOWN only for short content. mInterceptDownY is zeroed once a drag starts, and
     * a down at exactly y 0 never starts one because of the > 0 check.
     */
    private boolean mIsNeedInterceptConsider;
    private float mInterceptDownY;

    /**
     * 拖动源头 ： mInInterceptDragging
     * <p/>
     * 内容高度不足以滚动时，按下后向下拖动超过10dip即拦截后续的移动事件，用于下拉刷新
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean intercepted = super.onInterceptTouchEvent(ev);
        if (intercepted) return true;

        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_MOVE && mInInterceptDragging) {
            return true;
        }
        // With a 30 px threshold, a down at y 200 followed by a move to 231 starts intercepting; a
        // move to 230 does not. Later moves are caught by the mInInterceptDragging check above.
        if (mIsNeedInterceptConsider && action == MotionEvent.ACTION_MOVE && (ev.getY()-mInterceptDownY)> PX_DIP10 && mInterceptDownY > 0) {
            mInInterceptDragging = true;
            intercepted = true;
            mInterceptDownY=0;
        } else if (action == MotionEvent.ACTION_DOWN) {
            mIsNeedInterceptConsider = false;
            mInInterceptDragging = false;
            // The content must be shorter than the view plus the slack: for a 1000 px view and 30
            // px slack, content of 1020 qualifies and content of 1030 does not.
            if (getHeight() + PX_DIP10 > getChildAt(0).getHeight()) {
                mIsNeedInterceptConsider = true;
                mInterceptDownY = ev.getY();
            }
        }

        return intercepted;
    }


    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // mLastMotionY必须要在ACTION_DOWN时进行初始化
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = (int) event.getY();
                mActionDown = true;
                mActionPullMove = false;
                break;
            case MotionEvent.ACTION_UP:

                mLastMotionY = 0;
                mActionDown = false;
                // A refresh in progress is left alone. A header pulled past the threshold starts a
                // refresh and passes the header view to the listener; a shorter one collapses.
                if(mRefreshState!=REFRESH_ING){
                    if(mRefreshState==REFRESH_TO_RELEASE){
                        resetHeader(REFRESH_ING);
                        mOutterClickListener.onClick(mRefreshView);
                    }else{
                        resetHeader(REFRESH_HIDE);
                    }
                }
                if (mActionPullMove) {
                    mActionPullMove = false;
                    // The super call at the end then handles this as a cancel and not as a normal
                    // release.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mLastMotionY == 0) {
                    mLastMotionY = (int) event.getY();
                }

                if (this.getScrollY() != 0) {
                    if (mActionPullMove) {
                        mActionPullMove = false;
                    }
                    break;
                }
                boolean rv = false;
                // From HIDE or ING the header is not resized here. From HIDE the checks below may
                // still move the state to TO_PULL, which adds the header on first use.
                if (mRefreshState == REFRESH_TO_PULL || mRefreshState == REFRESH_TO_RELEASE) {
                    rv = applyHeaderPull(event);
                }
                if (mRefreshState == REFRESH_ING) {
                    // The refreshing state is kept until the task completes.
                } else if (mRefreshView.getBottom() > mRefreshViewHeight+5) {
                    // The state check keeps the flip animation from restarting on every move past
                    // the threshold.
                    if (mRefreshState != REFRESH_TO_RELEASE) {
                        mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
                        mRefreshViewImage.clearAnimation();
                        mRefreshViewImage.startAnimation(mFlipAnimation);
                        mRefreshViewImage.setVisibility(View.VISIBLE);
                        mRefreshProgress.setVisibility(View.GONE);
                        mRefreshState = REFRESH_TO_RELEASE;
                    }
                } else {
                    // Below the threshold, or before the header is added, the state returns to
                    // TO_PULL, which reverses the arrow if it was flipped.
                    if (mRefreshState != REFRESH_TO_PULL) {
                        resetHeader(REFRESH_TO_PULL);
                    }
                }
                // While the header is being resized the event is consumed. The first move whose y
                // differs from the anchor still reaches the ScrollView once.
                if (rv) {
                    if(mActionDown&&event.getY()!=mLastMotionY){
                        mActionDown = false;
                        super.onTouchEvent(event);
                    }
                    if(!mActionPullMove){
                        mActionPullMove = true;
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /** 根据下拉距离调整头部高度，高度为负时返回false */
    private boolean applyHeaderPull(MotionEvent ev) {
        if (mLastMotionY == 0) {
            mLastMotionY = (int) ev.getY();
        }
        // Damped pull with d = y - anchor: height is (d - 10)/2 - d/8, cast toward zero. d = 100
        // gives 45 - 12.5 = 32. d = 10 gives -1.25, cast to -1, and is rejected. d = 11 gives 0
        // and is accepted.
        int pullHeight = (int) ((ev.getY() - mLastMotionY - 10) / 2.0f - (ev.getY() - mLastMotionY) / 8.0f);
        if (pullHeight < 0) {
            return false;
        }
        ViewGroup.LayoutParams lp = mRefreshView.getLayoutParams();
        lp.height = pullHeight;
        mRefreshView.setLayoutParams(lp);
        return true;
    }



    /**
     * Shrinks the header every 40 ms by a fifth of its height at creation, or by 20 px if that
     * height is 0. A 100 px header goes 80, 60, 40, 20, 0 and then stops.
     */
    private class AnimationRun implements Runnable {
        int oriInterval = mRefreshView.getHeight()/5;

        public AnimationRun(){
            if (oriInterval == 0) {
                oriInterval = 20;
            }
        }

        @Override
        public void run() {
            ViewGroup.LayoutParams lp = mRefreshView.getLayoutParams();
            if(lp.height<=0) return;

            lp.height = lp.height > oriInterval ? lp.height - oriInterval : 0;
            mRefreshView.setLayoutParams(lp);
            if(lp.height>0){
                mRefreshView.postDelayed(this, 40);
            }
        }
    }

    private void resetHeader(int resetState) {
        // A request for the current state does nothing, so repeated moves or a second
        // onOutterTaskComplete have no effect.
        if(mRefreshState==resetState) return;

        if (resetState==REFRESH_HIDE) {
            mRefreshViewText.setText(null);
            mRefreshViewImage.setImageResource(R.drawable.pull_refresh_arrow);
            mRefreshViewImage.clearAnimation();
            mRefreshProgress.setVisibility(View.GONE);
            mRefreshView.post(new AnimationRun());
            mRefreshState = resetState;
        } else if (resetState==REFRESH_ING) {
            // Holds the header at the refreshing height whatever the pull reached, and shows the
            // progress view in place of the arrow.
            ViewGroup.LayoutParams lp = mRefreshView.getLayoutParams();
            mRefreshViewImage.clearAnimation();
            mRefreshViewImage.setVisibility(View.GONE);
            mRefreshProgress.setVisibility(View.VISIBLE);
            mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
            lp.height = mRefreshViewHeight;
            mRefreshView.setLayoutParams(lp);
            mRefreshState = resetState;
        } else if(resetState == REFRESH_TO_PULL){
            if (!isHeadViewAdded) {
                //ADD headview
                View container = this.getChildAt(0);
                if (container instanceof LinearLayout) {
                    LinearLayout linearLayout = (LinearLayout) container;
                    if (linearLayout.getOrientation() == LinearLayout.VERTICAL) {
                        linearLayout.addView((View) mRefreshView.getParent(), 0);
                    }
                }
                isHeadViewAdded = true;
            }
            // The arrow is reversed only when coming from a pulled or releasing state; going to
            // HIDE already cleared its animation.
            if ((mRefreshState != REFRESH_HIDE)) {
                mRefreshViewImage.clearAnimation();
                mRefreshViewImage.startAnimation(mReverseFlipAnimation);
            }
            mRefreshViewImage.setVisibility(View.VISIBLE);
            mRefreshProgress.setVisibility(View.GONE);
            mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
            mRefreshState = resetState;
        }
    }

    /**
     * 下拉刷新的任务完成后调用，收起头部
     */
    public void onOutterTaskComplete() {
        resetHeader(REFRESH_HIDE);
    }

    /**
     * Gets onClick with the header view when a release starts a refresh. It is called without a
     * null check, so it must be set before the user can pull.
     */
    public void setOutterClickListener(View.OnClickListener onClickListener) {
        mOutterClickListener = onClickListener;
    }
}
