/*
 * Two-state toggle that draws one of two background bitmaps, chosen by whether the left side is
 * checked, with one label centred in each half. On a tap's up event, a touch in the right half of
 * the width clears mCheckLeft and a touch in the left half sets it. getValue maps that state to
 * one of two values the caller supplies. Measuring stores the label widths and the text line
 * height that onDraw uses to place the labels; the checked side's label is painted in the selected
 * colour and the other in the normal colour.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/*
 * 
 *  two images (check-left or check-right)
 * 
 */
public class CheckImage extends View {
	private Paint mTextPaint;
	Bitmap mBitmapGroundLeft;
	Bitmap mBitmapGroundRight;
	/**
	 * mTxtH is set only when a left label exists; while it stays 0, onDraw draws no text.
	 */
	int mEntityH, mTxtH;
	boolean m_bTouch;
	String mLeftTxt, mRightTxt;
	int mLeftW, mRightW;
	int mSelectColor, mColor;
	boolean mCheckLeft;

	public CheckImage(Context context) {
		super(context);
		mTxtH = 0;
		m_bTouch = false;
		initView();
	}

	public CheckImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();

		int nRsId = attrs.getAttributeResourceValue(ConstWidget.namesapce, "textSize", 0);
		if (nRsId != 0) {
			mTextPaint.setTextSize(getResources().getDimension(nRsId));
		}
	}

	private void initView() {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
	}

	/**
	 * Only invalidates, requesting no layout, so onDraw keeps using label widths from the last
	 * measure pass.
	 */
	public void setText(String textLeft, String txtRight, int selectColor, int color) {
		mLeftTxt = textLeft;
		mRightTxt = txtRight;
		mSelectColor = selectColor;
		mColor = color;
		invalidate();
	}

	public void setBitmap(int leftId, int rightId) {
		if (leftId != 0)
			mBitmapGroundLeft = BitmapCache.getBitmap(leftId, getResources());
		if (rightId != 0)
			mBitmapGroundRight = BitmapCache.getBitmap(rightId, getResources());
	}
	
	/**
	 * Changes the state without a redraw; the new side shows at the next draw.
	 */
	public void setLeftCheck(boolean check) {
		mCheckLeft = check;
	}
	
	/**
	 * Example: getValue(1, 2) returns 1 when the left side is checked, otherwise 2.
	 */
	public int getValue(int left, int right) {
		return mCheckLeft ? left : right;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * The width is the left background's width plus padding; the right background is drawn at that
	 * same x offset.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (mBitmapGroundLeft == null && mBitmapGroundRight == null) {
			result = 0;
		} else {
			if (mLeftTxt != null) 
				mLeftW = (int)mTextPaint.measureText(mLeftTxt);
			if (mRightTxt != null) 
				mRightW = (int)mTextPaint.measureText(mRightTxt);

			result = mBitmapGroundLeft.getWidth();
			result += getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.EXACTLY) {
				result = specSize;
			} else if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		mEntityH = 0;

		if (mLeftTxt != null) {
			mTxtH = (int) (-1 * mTextPaint.ascent() + mTextPaint.descent());
		}
		result = mBitmapGroundLeft == null ? 0 : mBitmapGroundLeft.getHeight();
		result += getPaddingTop() + getPaddingBottom();

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	/**
	 * Always returns true, so the view receives the whole gesture. ACTION_UP picks the side by
	 * comparing x with half the width (x exactly at the middle counts as left), then falls through
	 * to the cancel branch, which clears the touch flag and redraws.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_bTouch = true;
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			if (event.getX() > getWidth()/2) {
				mCheckLeft = false;
			} else {
				mCheckLeft = true;
			}
			
		case MotionEvent.ACTION_CANCEL:
			m_bTouch = false;
			invalidate();
		    break;

		default: break;
		}

		super.onTouchEvent(event);
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		// Nothing is drawn until both backgrounds are set.
		if (mBitmapGroundLeft == null || mBitmapGroundRight == null)
			return;

		int nX, nY;
		
		// background
		nX = (getWidth() - mBitmapGroundLeft.getWidth()) / 2;
		if (mCheckLeft) {
			canvas.drawBitmap(mBitmapGroundLeft, nX, (getHeight() - mBitmapGroundLeft.getHeight()) / 2, null);
		} else {
			canvas.drawBitmap(mBitmapGroundRight, nX, (getHeight() - mBitmapGroundRight.getHeight()) / 2, null);
		}
		
		// text
		if (mTxtH > 0) {
			nY = (int) ((getHeight() - mTxtH) / 2 - mTextPaint.ascent());
			// nX is half the width, and each label is centred in its half: at width 200, a 40px
			// left label goes at (100 - 40) / 2 = 30 and a 60px right label at 100 + (100 - 60) /
			// 2 = 120.
			nX = getWidth()/2;
			if (mLeftTxt != null) {
				// The shared paint's colour is changed per label, so it keeps whichever colour was
				// set last.
				if (mCheckLeft) 
					mTextPaint.setColor(mSelectColor);
				else
					mTextPaint.setColor(mColor);
				canvas.drawText(mLeftTxt, (nX - mLeftW) / 2, nY, mTextPaint);
			}
			if (mRightTxt != null) {
				if (mCheckLeft) 
					mTextPaint.setColor(mColor);
				else
					mTextPaint.setColor(mSelectColor);
				canvas.drawText(mRightTxt, nX + (nX - mRightW) / 2, nY, mTextPaint);
			}
		}
	}
}
