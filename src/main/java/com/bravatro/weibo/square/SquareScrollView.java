/*
 * Hosts a single Square child in a vertical scroll view, forwards every scroll change to it, and
 * can scroll it automatically at a fixed step and rate. A hierarchy listener pairs the child with
 * a fresh AutoScroller when it is added and clears both when it is removed, so autoScrollStart and
 * autoScrollStop do nothing while no child is present. setScrollInit holds back an initial scroll
 * offset until the view has been laid out.
 */
package com.bravatro.weibo.square;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import java.util.Timer;
import java.util.TimerTask;

public class SquareScrollView extends ScrollView {
	
	private AutoScroller mAutoScroller;
	private Square mChildSquare;
	int mScrollYInit;
	private boolean mDrawFirst;

	public SquareScrollView (Context context) {
		super(context);
		initialize();
	}
	
	public SquareScrollView (Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
	
	public SquareScrollView (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}
	
	private void initialize () {
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		
		this.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded (View parent, View child) {
				// Rejecting other view types keeps mChildSquare set whenever a child exists;
				// ScrollView itself accepts only one child.
				if (!(child instanceof Square))
					throw new IllegalArgumentException("only Square can be added to a SquareScrollView");
				
				mChildSquare = (Square)child;
				mAutoScroller = new AutoScroller(mChildSquare);
			}
			
			@Override
			public void onChildViewRemoved (View parent, View child) {
				mChildSquare = null;
				mAutoScroller = null;
			}
		});
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		
		//trigger as soon as scroll changes
		if (mChildSquare != null)
			mChildSquare.onParentScrolled(l, t, oldl, oldt);
	}
	
	public void autoScrollStart (boolean upOrDown) {
		if (mAutoScroller != null)
			mAutoScroller.startAutoScroll(upOrDown);
	}
	
	public void autoScrollStop () {
		if (mAutoScroller != null)
			mAutoScroller.stopAutoScroll();
	}
	
	public void setScrollInit (int scrollYInit) {
		mDrawFirst = true;
		mScrollYInit = scrollYInit;
		this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Pre-draw can fire before layout, so waiting for a non-zero width lets scrollTo
				// clamp against real sizes. The listener then removes itself so the offset is
				// applied once, and returning true lets the frame draw.
				if (mDrawFirst && getWidth() > 0) {
					SquareScrollView.this.scrollTo(0, mScrollYInit);
					mDrawFirst = false;
					SquareScrollView.this.getViewTreeObserver().removeOnPreDrawListener(this);
				}
				return true;
			}
		});
	}
	
	/**
	 * Drives scrolling from a java.util.Timer thread: every mPeriod ms it moves mStep pixels
	 * toward the top when upOrDown is true, otherwise toward the bottom, and posts each scrollTo
	 * through the child's Handler so the view is touched on the UI thread.
	 */
	public class AutoScroller {
		private View mView;
		private ScrollView mParent;
		private boolean mScrolling;
		private boolean mUpOrDown;
		private TimerTask mTask;
		private Timer mTimer;
		private int mStep = 2;
		private long mPeriod = 10;
		
		private int mMaxScrollY;
		
		public AutoScroller (View view) {
			mView = view;
			mParent = SquareScrollView.this;
		}
		
		public void startAutoScroll (boolean upOrDown) {
			mUpOrDown = upOrDown;
			// A second call while running only switches direction. mMaxScrollY is fixed at start:
			// a 1200 px child in an 800 px viewport gives 400, so from 399 a downward tick gives
			// min(400, 401) = 400 and the next tick stops.
			if (!mScrolling && mParent != null) {
				mMaxScrollY = mView.getHeight() - mParent.getHeight();
				mTimer = new Timer();
				mTask = new TimerTask() {
					@Override
					public void run() {
						int scrollY;
						if (mUpOrDown && mParent.getScrollY() > 0) {
							scrollY = Math.max(mParent.getScrollY()-mStep, 0);
						}
						else if (!mUpOrDown && mParent.getScrollY() < mMaxScrollY) {
							scrollY = Math.min(mMaxScrollY, mParent.getScrollY()+mStep);
						}
						else {
							stopAutoScroll();
							return;
						}
						// A null Handler means the view is not attached, so that tick's move is
						// dropped.
						Handler h = mView.getHandler();
						if (h != null)
							h.post(new Runnable() {
								@Override
								public void run() {
									mParent.scrollTo(mView.getScrollX(), scrollY);
								}
							});
					}
				};
				// mPeriod is read only here, so setPeriod takes effect on the next start, while
				// mStep is read on every tick.
				mTimer.scheduleAtFixedRate(mTask, 0, mPeriod);
				mScrolling = true;
			}
		}
		
		public void stopAutoScroll () {
			if (mScrolling) {
				mTimer.cancel();
				mTimer = null;
				mTask = null;
				mScrolling = false;
			}
		}
		
		public void setStep (int step) {
			mStep = step;
		}
		
		public void setPeriod (long period) {
			mPeriod = period;
		}
	}
}
