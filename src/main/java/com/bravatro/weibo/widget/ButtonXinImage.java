/*
 * Draws an optional background bitmap, an optional icon bitmap and a text label, either side by
 * side (icon, then text) or with the text under the icon. Measuring stores the text width and line
 * height in mTxtW and mTxtH, and onDraw reads those stored values, so drawing depends on a measure
 * pass having run after the text or paint changed. Touch handling sets m_bTouch on down and clears
 * it on up or cancel. While that flag is set, or while the view is selected, each focus bitmap
 * that is non-null replaces its normal one. Bitmaps come from BitmapCache, either through XML
 * attributes or through the setBitmap overloads.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

/*
 * 
 * 1) support relative position & align gravity
 * 
 */
public class ButtonXinImage extends View {
	private Paint mTextPaint;
	/**
	 * Normal and focus variants of the icon (Src) and the background (Ground); a focus variant is
	 * drawn only when it is non-null, otherwise the normal one is used.
	 */
	Bitmap mBitmapSrc, mBitmapSrcFocus, mBitmapGround, mBitmapGroundFocus;
	View.OnClickListener mListener;
	int mGravity;
	private String mText;
	/**
	 * Text width and full line height (descent minus ascent), set while measuring and read by
	 * onDraw; an mTxtH of 0 makes onDraw treat the view as having no text.
	 */
	int mTxtW, mTxtH;
	int mEntityH;
	/**
	 * Layout mode read by onDraw: 0 puts the icon left of the text, 1 puts the text under the
	 * icon, and any other value draws only the background.
	 */
	int mPosRelation;
	/**
	 * Pixel gap between icon and text, 3 by default, added both to the measured width and to the
	 * text's x offset.
	 */
	int mInterval;
	boolean m_bTouch;
	boolean mSelectAble;

	public ButtonXinImage(Context context) {
		super(context);
		mText = "";
		mTxtH = 0;
		mTxtW = 0;
		mInterval = 3;
		mGravity = Gravity.CENTER;
		mPosRelation = 0;
		m_bTouch = false;
		initView();
	}

	/**
	 * initView must run before textSize and textColor are applied, because it creates mTextPaint.
	 */
	public ButtonXinImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInterval = 3;
		mGravity = Gravity.CENTER;
		initView();
		String s;
		mText = "";
		s = attrs.getAttributeValue(ConstWidget.namesapce, "text");
		if (s != null)
			mText = s;

		// Resource attributes default to 0, so an id of 0 means the attribute was absent and the
		// bitmap stays null.
		int nSrcID = attrs.getAttributeResourceValue(ConstWidget.namesapce, "src", 0);
		if (nSrcID != 0)
			mBitmapSrc = BitmapCache.getBitmap(nSrcID, getResources());
		
		nSrcID = attrs.getAttributeResourceValue(ConstWidget.namesapce, "background", 0);
		if (nSrcID != 0)
			mBitmapGround = BitmapCache.getBitmap(nSrcID, getResources());
		
		int nRsId = attrs.getAttributeResourceValue(ConstWidget.namesapce, "textSize", 0);
		if (nRsId != 0) {
			mTextPaint.setTextSize(getResources().getDimension(nRsId));
		}
		nRsId = attrs.getAttributeResourceValue(ConstWidget.namesapce, "textColor", 0);
		if (nRsId != 0) {
			mTextPaint.setColor(getResources().getColor(nRsId));
		}
	}

	private void initView() {
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
	}

	/**
	 * requestLayout is needed so the new text is measured again, because onDraw positions it with
	 * the stored mTxtW and mTxtH.
	 */
	public void setText(String text) {
		mText = text;
		requestLayout();
		invalidate();
	}

	/**
	 * Neither this setter nor setPosRelation requests a redraw, so the change shows only at the
	 * next draw.
	 */
	public void setGravity(int gravity) {
		mGravity = gravity;
	}

	public void setPosRelation(int value) {
		mPosRelation = value;
	}
	
	/**
	 * An id of 0 is skipped, so one bitmap can be replaced without clearing the other; no layout
	 * or redraw is requested.
	 */
	public void setBitmap(int srcId, int groundId) {
		if (srcId != 0)
			mBitmapSrc = BitmapCache.getBitmap(srcId, getResources());
		if (groundId != 0)
			mBitmapGround = BitmapCache.getBitmap(groundId, getResources());
	}
	
	public void setBitmap(Bitmap ground) {
		if (ground != null) {
			mBitmapGround = ground;
			invalidate();
		}
	}

	public void setBitmap(int rid) {
		if (rid != 0) {
			mBitmapGround = BitmapCache.getBitmap(rid, getResources());
			invalidate();
		}
	}

	public void setBitmapFocus(int srcID, int groundID) {
		if (srcID != 0)
			mBitmapSrcFocus = BitmapCache.getBitmap(srcID, getResources());
		if (groundID != 0)
			mBitmapGroundFocus = BitmapCache.getBitmap(groundID, getResources());
	}

	public Paint getPaint() {
		return mTextPaint;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * With neither bitmap the width is 0, whatever the spec or text. Otherwise the background
	 * width wins outright. Without a background the width is text plus icon, plus mInterval only
	 * when an icon actually made it wider. Example: text 40, icon 24, padding 0 gives 40 + 24 + 3
	 * = 67 when unspecified, and AT_MOST 50 caps that at 50.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (mBitmapSrc == null && mBitmapGround == null) {
			result = 0;
		} else {
			if (mText != null) {
				mTxtW = (int) (mTextPaint.measureText(mText));
			}
			if (mBitmapGround != null) {
				result = mBitmapGround.getWidth();
			} else {
				result = mTxtW;
				if (mBitmapSrc != null) {
					result += mBitmapSrc.getWidth();
				}

				if (result > mTxtW) {
					result += mInterval;
				}
			}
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

		// The height comes from font metrics rather than from the string, so mTxtH is non-zero
		// even for an empty string once this runs.
		if (mText != null) {
			mTxtH = (int) (-1 * mTextPaint.ascent() + mTextPaint.descent());
		}
		if (mBitmapGround != null) {
			result = mBitmapGround.getHeight();
		} else {
			if (mBitmapSrc != null)
				result = mBitmapSrc.getHeight();

			// Without a background, the height is the taller of the icon and the text line.
			if (result <= mTxtH) {
				result = mTxtH;
			}
		}
		result += getPaddingTop() + getPaddingBottom();

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	/**
	 * A disabled view consumes every event without changing state. The listener fires on any
	 * ACTION_UP, wherever the finger was lifted, and super still runs its own handling afterwards.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return true;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_bTouch = true;
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			m_bTouch = false;
			invalidate();
		    break;

		default: break;
		}

		if (mListener != null && event.getAction() == MotionEvent.ACTION_UP) {
			mListener.onClick(this);
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {

		Bitmap bitmapGround = mBitmapGround;
		Bitmap bitmapSrc = mBitmapSrc;
		if (m_bTouch || isSelected()) {
			if (mBitmapGroundFocus != null)
				bitmapGround = mBitmapGroundFocus;
			if (mBitmapSrcFocus != null)
				bitmapSrc = mBitmapSrcFocus;
		}

		int nX=0, nY;
		if (bitmapGround != null) {
			// The background is centred on both axes; nX is reused and overwritten for the icon
			// below.
			nX = (getWidth() - bitmapGround.getWidth()) / 2;
			canvas.drawBitmap(bitmapGround, nX, (getHeight() - bitmapGround.getHeight()) / 2, null);
		}
		
		if (mPosRelation == 0) {
			// horizon --> image + txt
			if (bitmapSrc != null) {
				nY = (getHeight() - bitmapSrc.getHeight()) / 2;

				// draw image
				if (mTxtH == 0) {
					canvas.drawBitmap(bitmapSrc, (getWidth() - bitmapSrc.getWidth())/2, nY, null);
				} else {
					// Icon, gap and text are centred as one group: width 100, text 40, icon 24 and
					// gap 3 give nX = (100 - 40 - 24 - 3) / 2 = 16, and the text then starts at 16
					// + 3 + 24 = 43.
					nX = (getWidth() - mTxtW - bitmapSrc.getWidth() - mInterval ) / 2;
					canvas.drawBitmap(bitmapSrc, nX, nY, null);
				}
			}

			// draw text
			if (mTxtH > 0) {
				// Baseline = top of a vertically centred text box minus the negative ascent.
				nY = (int) ((getHeight() - mTxtH) / 2 - mTextPaint.ascent());
				if (bitmapSrc == null) {
					// Gravity matters only when there is no icon: RIGHT sets the text flush right
					// with a 1px margin, and any other value centres it.
					if (mGravity == Gravity.RIGHT)
						canvas.drawText(mText, getWidth() - mTxtW - 1, nY, mTextPaint);
					else
						canvas.drawText(mText, (getWidth() - mTxtW) / 2, nY, mTextPaint);
				} else {
					nX += mInterval + bitmapSrc.getWidth();
					canvas.drawText(mText, nX, nY, mTextPaint);
				}
			}
		
		// draw text under image
		} else if (mPosRelation == 1 && bitmapSrc != null && mTxtH != 0) {
			// Icon, a 1px gap and the text line are centred vertically as one block.
			nY = (getHeight() - bitmapSrc.getHeight() - mTxtH - 1) / 2;
			canvas.drawBitmap(bitmapSrc, (getWidth() - bitmapSrc.getWidth())/2, nY, null);
			nY += bitmapSrc.getHeight() + 1;
			nY = (int) ( nY - mTextPaint.ascent() );
			nX = (getWidth() - mTxtW) / 2;
			canvas.drawText(mText, nX, nY, mTextPaint);
		}

	}
}
