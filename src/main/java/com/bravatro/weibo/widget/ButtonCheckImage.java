/*
 * Draws a background bitmap centered in the view with a smaller source bitmap pinned near its
 * lower-left corner, both taken from BitmapCache. isCheck reports whether the last source ID set
 * equals R.drawable.checked. The measured size follows the background plus padding unless the
 * parent's measure spec sets or caps it.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bravatro.weibo.R;

/**
 * note: 默认用背景图的大小为控件的大小,+/-
 */
public class ButtonCheckImage extends View{
	 Bitmap mBitmapSrc;
	 Bitmap mBitmapGround;
	 /**
	  * Holds the last source ID passed in, even 0, and is what isCheck compares.
	  */
	 int mSrcId = R.drawable.uncheck;
	/**
	 * Both bitmaps start null here, and both measure methods size the view from mBitmapGround,
	 * so it measures empty until a background is set.
	 */
	public ButtonCheckImage(Context context) {
		super(context);
	}
	/**
	 * Built from XML, the view starts with the uncheck mark over the profile image.
	 */
	public ButtonCheckImage(Context context,AttributeSet attrs) {
		super(context,attrs);
		mBitmapSrc = BitmapCache.getBitmap(R.drawable.uncheck,getResources());
		mBitmapGround = BitmapCache.getBitmap(R.drawable.profile,getResources());
		
	}
	
	/**
	 * Neither bitmap is replaced for an ID of 0, but mSrcId still records it, so isCheck then
	 * returns false; no redraw is requested here.
	 */
	public void setBitmap(int srcId,int bgId){
		if (srcId!=0)
		    mBitmapSrc = BitmapCache.getBitmap(srcId, getResources());
		if (bgId!=0) mBitmapGround = BitmapCache.getBitmap(bgId, getResources());
		mSrcId = srcId;
	}
	public void setBitmapGround(Bitmap ground){
		if (ground!=null) {
			mBitmapGround = ground;
			invalidate();
		}
		
	}
	/**
	 * Unlike the Bitmap overload, this one does not call invalidate.
	 */
	public void setBitmapGround(int id){
		if (id!=0) mBitmapGround = BitmapCache.getBitmap(id, getResources());
		
	}
	public void setBitmapSrc(int srcId){
		if (srcId!=0)
		    mBitmapSrc = BitmapCache.getBitmap(srcId, getResources());
		mSrcId = srcId;
		invalidate();
	}
	public boolean isCheck(){
		return mSrcId==R.drawable.checked?true:false;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
		
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// Width is 0 when the background is null; otherwise it comes from the background
		// alone.
		if (mBitmapGround==null) { // 背景为空时为0
			result =0;
		} else {
			result = mBitmapGround.getWidth();
			result += getPaddingLeft() + getPaddingRight();
			// Example: a 40-pixel background with padding 4 and 4 gives 48; AT_MOST 30 caps it to
			// 30, and EXACTLY 60 gives 60.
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
		
		// Unlike the width, padding is added here even without a background.
		if (mBitmapGround!=null) result = mBitmapGround.getHeight();
		result += getPaddingTop() + getPaddingBottom() ;
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		
		return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int nX=0,nY=0;
		if(mBitmapGround!=null){
			nX = (getWidth()-mBitmapGround.getWidth())/2;
			nY = (getHeight()-mBitmapGround.getHeight())/2;
            canvas.drawBitmap(mBitmapGround, nX, nY, null);
        }
		if(mBitmapSrc!=null){
			// Puts the source's bottom one pixel above the background's bottom and one pixel right
			// of its left edge: a 40-high background at nY 5 and a 12-high source give nY
			// 5+40-12-1 = 32; it reads mBitmapGround, so a background must be set.
			nY += mBitmapGround.getHeight() - mBitmapSrc.getHeight()-1;
			nX += 1;
			canvas.drawBitmap(mBitmapSrc, nX, nY, null);
		}
	}
	
}
