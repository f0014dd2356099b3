/*
 * Draws a background bitmap centered in the view, swapped for a focus bitmap while touched or
 * selected, with two centered lines of text over it, the first in fake bold. Text size and color
 * can come from resource-ID attributes in the ConstWidget.namesapce namespace. Measuring the
 * height also computes mEntityH, the two-line text block height onDraw uses, while the view's size
 * comes from the background and padding only.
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

public class ButtonTxtinImage extends View{
	Bitmap mBitmapGround;
	Bitmap mBitmapGroundFocus;
	String mText1 = "";
	String mText2 = "";
	private Paint mTextPaint;
	int mInterval = 3;
	int mGravity = Gravity.CENTER;
	/**
	 * Height of both text lines plus mInterval; it stays 0 until measureHeight runs, and onDraw
	 * draws no text while it is 0.
	 */
	int mEntityH;
	boolean m_bTouch = false;
	public ButtonTxtinImage(Context context) {
		super(context);
		initView();
	}
	public ButtonTxtinImage(Context context,AttributeSet attrs) {
		super(context,attrs);
		initView();
		// A result of 0 means no resource ID was given, leaving the Paint's default size or color.
		int nRsId = attrs.getAttributeResourceValue(ConstWidget.namesapce, "textSize", 0);
		if (nRsId!=0) {
		    mTextPaint.setTextSize(getResources().getDimension(nRsId));
		}
		nRsId = attrs.getAttributeResourceValue(ConstWidget.namesapce, "textColor", 0);
		if (nRsId!=0) {
		    mTextPaint.setColor(getResources().getColor(nRsId));
		}
	}
	private void initView(){
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
	}
	
	/**
	 * Neither requests a redraw nor a new layout.
	 */
	public void setText(String text,String txt2){
		mText1 = text;
		mText2 = txt2;
	}
	
	public void setGravity(int gravity){
		mGravity = gravity;
	}
	
	public void setBitmap(int srcId,int srcFocusId){
		if (srcId!=0) mBitmapGround = BitmapCache.getBitmap(srcId,getResources());
		if (srcFocusId!=0) mBitmapGroundFocus = BitmapCache.getBitmap(srcFocusId,getResources());
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),measureHeight(heightMeasureSpec));
	}
	
	
	private int measureWidth(int measureSpec){
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if(mBitmapGround!=null)
		    result = mBitmapGround.getWidth();
		result += getPaddingLeft() + getPaddingRight();
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		
		return result;
		
	}
	private int measureHeight(int measureSpec){
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		
		// Example: ascent -12 and descent 3 give a 15-pixel line, so 15*2+3 = 33; the int cast
		// applies to one line before doubling.
		mEntityH = (int) ((-1)*mTextPaint.ascent()+mTextPaint.descent())*2+mInterval;
		result = (mBitmapGround==null)?0:mBitmapGround.getHeight();
		result += getPaddingTop() + getPaddingBottom();
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		
		return result;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	m_bTouch = true;
	        	invalidate();
	        	break;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
	        	m_bTouch = false;
	        	invalidate();
	        	break;
	    }
	    // Returning true keeps the following move and up events coming after a down, and super
	    // still runs click handling.
	    super.onTouchEvent(event);
	    return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int nX,nY;
		Bitmap bitmap = mBitmapGround;
		if (m_bTouch||isSelected()) {
			if (mBitmapGroundFocus!=null) bitmap=mBitmapGroundFocus;
		}

		if (bitmap!=null) {
			nX = (getWidth()-bitmap.getWidth())/2;
			nY = (getHeight()-bitmap.getHeight())/2;
			canvas.drawBitmap(bitmap,nX,nY,null);
		}

		if (mEntityH>0) {
			// First baseline is the top of the centered text block minus the ascent: height 60
			// with block 33 gives 27/2 = 13, plus 12 is 25.
			nY = (int) ((getHeight()-mEntityH)/2-mTextPaint.ascent());
			nX = (int) (width-mTextPaint.measureText(mText1))/2;
			mTextPaint.setFakeBoldText(true);
			canvas.drawText(mText1, nX, nY, mTextPaint);
			// Moves down half the interval plus half the block: 3/2 + 33/2 = 1 + 16 = 17 in int
			// division, so 25 becomes 42.
			nY+=mInterval/2+mEntityH/2;
			nX = (int) (width-mTextPaint.measureText(mText2))/2;
			mTextPaint.setFakeBoldText(false);
			canvas.drawText(mText2, nX, nY, mTextPaint);
		}

	}
}
