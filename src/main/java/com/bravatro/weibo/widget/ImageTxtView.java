/*
 * Custom view that draws a bitmap with one line of text to its right, both centered vertically.
 * Attributes or setters supply the text, paint and bitmap. onMeasure sizes the view from the
 * bitmap and text metrics and stores the text height that onDraw later uses to place the baseline.
 * Without a bitmap the view measures zero wide and draws nothing.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ImageTxtView extends View
{

	/**
	 * Null until setBitmap gets an id other than the current one; since mBitmapSrc starts at 0, an
	 * id of 0 leaves it null.
	 */
	Bitmap mBitmap;
	String mText="";
	Paint mTextPaint;
	
	/**
	 * Text height from ascent and descent, set in measureHeight and read by onDraw.
	 */
	int mTxtH=0;
	int mTxtW=0;
	int mEntityW;
	int mEntityH;
	/**
	 * Pixel gap between bitmap and text, used in both the width and the draw position.
	 */
	int mInterval = 2;
	int mBitmapSrc = 0;
	
	public ImageTxtView(Context context)
	{
		super(context);
		initView();
	}

	public ImageTxtView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		initView();
		
		String s  = attrs.getAttributeValue(ConstWidget.namesapce, "text");
		if(s!=null){
			mText = s;
		}
		
		mTextPaint.setColor(attrs.getAttributeIntValue(ConstWidget.namesapce, "textColor", 0XFF808080));
		
		int nSrcID = attrs.getAttributeResourceValue(ConstWidget.namesapce, "src", 0);
		setBitmap(nSrcID);
		
		// Only a resource reference is applied; otherwise the paint keeps its default size.
		int nRsId = attrs.getAttributeResourceValue(ConstWidget.namesapce, "textSize", 0);
		if(nRsId != 0){
			mTextPaint.setTextSize(getResources().getDimension(nRsId));
		}
	}

	
	private void initView(){
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
	}
	
	public void setText(String str){ 
		if(str==null) str="";
		
		if(!mText.equals(str))
		{
			mText = str;
			requestLayout();
		}
	}
	
	public void setBitmap(int nSrcID)
	{
		if(mBitmapSrc != nSrcID){
			mBitmap = BitmapCache.getBitmap(nSrcID, getResources());
			mBitmapSrc  = nSrcID;
			requestLayout();
			invalidate();
		}
	}
	
	public int getBitmapSrc(){return mBitmapSrc;};
	
	public void setInterval(int value){
		mInterval=value;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		setMeasuredDimension(measureWidth(widthMeasureSpec),measureHeight(heightMeasureSpec));
	}
	
	private int measureWidth(int measureSpec) 
	{
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        if(mBitmap==null){
        	result  = 0;
        }else{
        	mTxtW = (int)mTextPaint.measureText(mText);
    		// Example: text 40, bitmap 16 and interval 2 give 58; with padding 4 on each side, an
    		// AT_MOST limit of 50 yields 50.
    		mEntityW = mTxtW + mBitmap.getWidth()+mInterval;
    		
            if (specMode == MeasureSpec.EXACTLY) {
                result = specSize;
            } else {
                result = getPaddingLeft() + getPaddingRight()+mEntityW;
                if (specMode == MeasureSpec.AT_MOST) {
                    result = Math.min(result, specSize);
                }
            }
        }
        
        return result; 
	}
	
	private int measureHeight(int measureSpec) 
	{
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        mEntityH = 0;
        // Ascent is negative, so negating it and adding descent gives the full line height.
        mTxtH = (int)(-1*mTextPaint.ascent() + mTextPaint.descent());
        if(mBitmap!=null){
        	mEntityH = mBitmap.getHeight();
        }
        
        mEntityH = mEntityH>mTxtH ? mEntityH : mTxtH;
        
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = getPaddingTop() + getPaddingBottom()+mEntityH;
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        
        return result;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (mBitmap != null)
		{
			int nX = getPaddingLeft();
			int nY = (getHeight() - mBitmap.getHeight())/2;
			canvas.drawBitmap(mBitmap, nX, nY, null);
			
			nX += mInterval + mBitmap.getWidth();
			if (mTxtH > 0){
				// The baseline sits at the top of the centered text box minus ascent: height 30,
				// text 15 and ascent -12 give 7 + 12 = 19.
				canvas.drawText(mText, nX,(getHeight()-mTxtH)/2-mTextPaint.ascent(), mTextPaint);
			}
		}
	}
	
}
