/*
 * Button view that stacks an icon bitmap above an optional text label. It has separate bitmaps for
 * the pressed/selected and disabled states, a focus background, and an optional strip behind the
 * text. Measuring fills mValidWidth, mAscent and mEntityH; onDraw uses mEntityH and mAscent to
 * place icon and text, either centred vertically or pinned to the bottom padding. Touch tracking
 * sets m_bTouch on down and clears it on up or cancel; up can also mark the view selected before
 * the click listener is called. setBitmap, setBitmapFocus and setBitmapDisable decode with
 * BitmapFactory and scale by MyEnvironment.Density under one API-level and density condition.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;

public class ImageButtonView extends View {
	/**
	 * Attributes come from the standard Android namespace, so text, src, textSize, textColor and
	 * gravity are the usual android: attributes.
	 */
	private static final String namesapce = "http://schemas.android.com/apk/res/android";
	/**
	 * Static, so the first instance's initView decodes it once and every later instance shares it.
	 */
	private static Bitmap mBitmapPress;
	private Paint mTextPaint;
	Bitmap mBitmap, mBitmapFocus, mBitmapDisable, mBmBackgroundFocus, mBmTxtbg;
	View.OnClickListener mListener;
	int mSrcId;
	int mTextColor;
	int mGravity;
	/**
	 * A caller payload carried with the button through setValue and getValue.
	 */
	public Object mValue;
	private final int COLOR_GRAY = 0xFF808080;
	private final int COLOR_WHITE = 0xFFFFFFFF;
	private String mText;
	private int mAscent;
	private int mEntityH;
	/**
	 * Content width (the wider of text and icon) plus horizontal padding, recomputed on each width
	 * measure.
	 */
	private int mValidWidth;
	boolean m_bTouch;
	boolean mSelectAble;

	public ImageButtonView(Context context) {
		super(context);
		mText = "";
		mValidWidth = 0;
		mTextColor = COLOR_WHITE;
		mGravity = Gravity.CENTER;
		m_bTouch = false;
		initView();
	}

	public ImageButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mText = "";
		mValidWidth = 0;
		mTextColor = COLOR_WHITE;
		mGravity = Gravity.CENTER;
		m_bTouch = false;
		initView();

		String s;
		mText = "";
		s = attrs.getAttributeValue(namesapce, "text");
		if (s != null)
			mText = s;
		// textColor is read as a raw integer, white by default.
		setTextColor(attrs.getAttributeIntValue(namesapce, "textColor", COLOR_WHITE));

		int nSrcID = attrs.getAttributeResourceValue(namesapce, "src", 0);
		// setBitmap ignores 0, so without src mBitmap stays null and the view measures 0 wide.
		setBitmap(nSrcID);

		int nRsId = attrs.getAttributeResourceValue(namesapce, "textSize", 0);
		if (nRsId != 0) {
			mTextPaint.setTextSize(getResources().getDimension(nRsId));
		}
		// gravity defaults to CENTER; any other value makes onDraw bottom-align the content.
		mGravity = attrs.getAttributeIntValue(namesapce, "gravity", Gravity.CENTER);
	}

	private void initView() {
		if (mBitmapPress == null)
			mBitmapPress = BitmapFactory.decodeResource(getResources(), R.drawable.menu_itembg_pressed);
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		int paddL = getPaddingLeft();
		int paddT = getPaddingTop();
		int paddR = getPaddingRight();
		int paddB = getPaddingBottom();
		// Zero padding on any side becomes 3px and non-zero padding is kept; for example (0, 8, 0,
		// 0) becomes (3, 8, 3, 3).
		setPadding(paddL==0?3:paddL, paddT==0?3:paddT, paddR==0?3:paddR, paddB==0?3:paddB);
	}

	public void setText(String text) {
		mText = text;
		invalidate();
	}

	public void setTextColor(int color) {
		mTextColor = color;
		invalidate();
	}

	public void setValue(Object value) {
		mValue = value;
	}

	public Object getValue() {
		return mValue;
	}
	

	/**
	 * Also records the id for getSrc. When MyEnvironment reports API level 3 and a density of at
	 * least 1.2, the decoded bitmap is scaled by that density, so a 32px icon at density 1.5
	 * becomes 48px.
	 */
	public void setBitmap(int nSrcID) {
		if (nSrcID != 0) {
			mSrcId = nSrcID;
			mBitmap = BitmapFactory.decodeResource(getResources(), nSrcID);
			if (MyEnvironment.API_LEVEL == 3 && MyEnvironment.Density >= 1.2) {
				Matrix matrix = new Matrix();
				matrix.postScale(MyEnvironment.Density, MyEnvironment.Density);
				mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, 
						mBitmap.getWidth(), mBitmap.getHeight(), matrix, true);
			}
			invalidate();
		}
	}
	
	public void setBackgroundFocus(int srcId) {
		if (srcId != 0)
			mBmBackgroundFocus = BitmapCache.getBitmap(srcId, getResources());
	}

	public int getSrc() {
		return mSrcId;
	}

	/**
	 * Unlike setBitmap, an id of 0 is not filtered out here and no redraw is requested.
	 */
	public void setBitmapFocus(int nResID) {
		mBitmapFocus = BitmapFactory.decodeResource(getResources(), nResID);
		if (MyEnvironment.API_LEVEL == 3 && MyEnvironment.Density >= 1.2) {
			Matrix matrix = new Matrix();
			matrix.postScale(MyEnvironment.Density, MyEnvironment.Density);
			mBitmapFocus = Bitmap.createBitmap(mBitmapFocus, 0, 0,
					mBitmapFocus.getWidth(), mBitmapFocus.getHeight(), matrix,true);
		}
	}

	public void setBitmapDisable(int nSrcID) {
		mBitmapDisable = BitmapFactory.decodeResource(getResources(), nSrcID);
		if (MyEnvironment.API_LEVEL == 3 && MyEnvironment.Density >= 1.2) {
			Matrix matrix = new Matrix();
			matrix.postScale(MyEnvironment.Density, MyEnvironment.Density);
			mBitmapDisable = Bitmap.createBitmap(mBitmapDisable, 0, 0, 
					mBitmapDisable.getWidth(), mBitmapDisable.getHeight(), matrix, true);
		}
		invalidate();
	}

	public void setClickListener(View.OnClickListener listener) {
		mListener = listener;
	}

	public void setSelectAble(boolean able) {
		mSelectAble = able;
	}
	
	public void setTxtBgAble(boolean able) {
		mBmTxtbg = BitmapFactory.decodeResource(getResources(), R.drawable.txt_bg);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}

	/**
	 * The width is the larger of text width and icon width, plus padding; with no icon it is 0
	 * whatever the spec or text. EXACTLY takes the spec size, AT_MOST caps the result, and
	 * UNSPECIFIED uses mValidWidth.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (mBitmap == null) {
			result = 0;
		} else {
			mValidWidth = (int) (mTextPaint.measureText(mText));
			if (mBitmap.getWidth() > mValidWidth) {
				mValidWidth = mBitmap.getWidth();
			}
			mValidWidth += getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.EXACTLY) {
				result = specSize;
			} else if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(mValidWidth, specSize);
			} else {
				result = mValidWidth;
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		mEntityH = 0;
		// Ascent is negative, so -mAscent + descent is the line height; the extra 1 matches the
		// 1px gap onDraw leaves between icon and text.
		mAscent = (int) mTextPaint.ascent();

		if (mText != null && mText.length()>0) {
			mEntityH += (int) (-mAscent + mTextPaint.descent()) + 1;
		} 
		if (mBitmap != null) {
			mEntityH += mBitmap.getHeight();
		}

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result += getPaddingTop() + getPaddingBottom() + mEntityH;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * Always returns true, so the gesture keeps arriving. After super runs, the listener fires on
	 * every ACTION_UP, wherever the finger was lifted; the selected state set on up is never
	 * cleared in this method.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_bTouch = true;
			invalidate();
			break;

		case MotionEvent.ACTION_CANCEL:
			m_bTouch = false;
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			m_bTouch = false;
			if (mSelectAble)
				setSelected(true);
			invalidate();
		default: 
			break;
		}

		super.onTouchEvent(event);
		if (mListener != null && event.getAction() == MotionEvent.ACTION_UP) {
			mListener.onClick(this);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The focus background also requires the view to be enabled, whereas the focus icon below
		// checks only pressed or selected.
		boolean bFocus = (m_bTouch || isSelected()) && isEnabled();
		if (mBmBackgroundFocus != null && bFocus) {
			canvas.drawBitmap(mBmBackgroundFocus, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
		
		int nY,nX;
		// CENTER centres the content block; any other gravity puts the block's bottom on the
		// bottom padding.
		if (mGravity == Gravity.CENTER)
			nY = (getHeight() - mEntityH) / 2;
		else 
			nY = getHeight() - mEntityH - getPaddingBottom();

		if (mBitmap != null) {
			nX = (getWidth() - mBitmap.getWidth()) / 2;
			// Icon priority: the disabled bitmap when disabled, then the focus bitmap when pressed
			// or selected, then the normal one.
			if (!isEnabled() && mBitmapDisable != null) {
				canvas.drawBitmap(mBitmapDisable, nX, nY, null);
			} else {
				if ((m_bTouch || isSelected()) && mBitmapFocus != null) {
					canvas.drawBitmap(mBitmapFocus, nX, nY, null);
				} else {
					canvas.drawBitmap(mBitmap, nX, nY, null);
				}
			}
			// The text starts 1px below the icon, matching the +1 in measureHeight.
			nY = nY + mBitmap.getHeight() + 1;
		}

		if (mText != null && mText.length()>0) {
			int txtW = (int)mTextPaint.measureText(mText);
			if (mBmTxtbg != null) {
				// The strip behind the text reaches 3px past each side of it and spans one text
				// line.
				nX = (getWidth() - txtW) / 2 - 3;
				canvas.drawBitmap(mBmTxtbg, null, new Rect(nX, nY, nX+txtW+6, (int) (nY - mAscent + mTextPaint.descent())), null);
			}
			nX = (getWidth() - txtW) / 2;
			if (!isEnabled())
				mTextPaint.setColor(COLOR_GRAY);
			else
				mTextPaint.setColor(mTextColor);
			// nY is the top of the text, so subtracting the negative ascent gives the baseline.
			canvas.drawText(mText, nX, nY - mAscent, mTextPaint);
		}

		// When the view is disabled and has no dedicated disabled bitmap, the alpha drawable is
		// stretched over the whole view, on top of everything already drawn.
		if (!isEnabled() && mBitmapDisable == null && mBitmap != null) {
			Bitmap bmA = BitmapFactory.decodeResource(getResources(), R.drawable.alpha);
			canvas.drawBitmap(bmA,null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
