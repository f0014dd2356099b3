/*
 * SeekBar whose start edge follows android:gravity. When vertical it swaps width and height for
 * measuring and sizing; it rotates or mirrors the canvas when drawing, and for any gravity other
 * than left it maps touches itself. It listens to itself and forwards the three SeekBar callbacks
 * to an OnGravitySeekBarChangeListener with this bar as the source, marking progress set from
 * touch as user-made.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 可按android:gravity指定起点方向的进度条：left(默认)从左往右，right从右往左，top从上往下，bottom从下往上；
 * 用于随视频旋转的控制条
 */
public class GravitySeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
	public interface OnGravitySeekBarChangeListener {
		void onProgressChanged(GravitySeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(GravitySeekBar seekBar);

		void onStopTrackingTouch(GravitySeekBar seekBar);
	}

	int mGravity;
	boolean mFromUser;
	OnGravitySeekBarChangeListener mListener;

	public GravitySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Read directly from the android namespace; a missing attribute defaults to LEFT.
		mGravity = attrs == null ? Gravity.LEFT
				: attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "gravity", Gravity.LEFT);
		// super is called so the bar's own listener slot stays bound to this class; callers
		// register through setOnGravitySeekBarChangeListener.
		super.setOnSeekBarChangeListener(this);
	}

	public void setOnGravitySeekBarChangeListener(OnGravitySeekBarChangeListener l) {
		mListener = l;
	}

	boolean isVertical() {
		return mGravity == Gravity.TOP || mGravity == Gravity.BOTTOM;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isVertical()) {
			// The specs are swapped for measuring and the result is swapped back, so a vertical
			// bar is measured as if it were horizontal.
			super.onMeasure(heightMeasureSpec, widthMeasureSpec);
			setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (isVertical())
			super.onSizeChanged(h, w, oldh, oldw);
		else
			super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		if (mGravity == Gravity.TOP) {
			// TOP: rotating and shifting the canvas places the horizontal drawing inside the view
			// with its start at the top.
			canvas.rotate(90);
			canvas.translate(0, -getWidth());
		} else if (mGravity == Gravity.BOTTOM) {
			canvas.rotate(-90);
			canvas.translate(-getHeight(), 0);
		} else if (mGravity == Gravity.RIGHT) {
			// RIGHT mirrors around the horizontal center so progress grows from the right.
			canvas.scale(-1, 1, getWidth() / 2f, 0);
		}
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Left gravity keeps the stock touch handling; other gravities compute progress in
		// trackTouch.
		if (mGravity == Gravity.LEFT)
			return super.onTouchEvent(event);
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			onStartTrackingTouch(this);
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(event);
		// ACTION_UP falls through, so a release applies the last position and then stops tracking.
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	private void trackTouch(MotionEvent event) {
		float pos, len;
		if (isVertical()) {
			len = getHeight() - getPaddingLeft() - getPaddingRight();
			// When vertical, the left and right paddings apply along the height because the bar is
			// drawn rotated; TOP measures from the top, BOTTOM from the bottom.
			pos = mGravity == Gravity.TOP ? event.getY() - getPaddingLeft() : getHeight() - getPaddingLeft() - event.getY();
		} else {
			len = getWidth() - getPaddingLeft() - getPaddingRight();
			// The horizontal case here serves only RIGHT: distance from the right edge. Example:
			// width 200 with paddings of 10 gives len 180; x 50 gives pos 140 and, for max 100,
			// progress round(140*100/180) = 78.
			pos = getWidth() - getPaddingLeft() - event.getX();
		}
		int progress = len <= 0 ? 0 : Math.round(pos * getMax() / len);
		mFromUser = true;
		// Clamped to 0..max; mFromUser is raised around the call because progress set this way
		// reaches onProgressChanged with fromUser false.
		setProgress(Math.max(0, Math.min(getMax(), progress)));
		mFromUser = false;
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		if (isVertical())
			onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (mListener != null)
			mListener.onProgressChanged(this, progress, fromUser || mFromUser);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mListener != null)
			mListener.onStartTrackingTouch(this);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mListener != null)
			mListener.onStopTrackingTouch(this);
	}
}
