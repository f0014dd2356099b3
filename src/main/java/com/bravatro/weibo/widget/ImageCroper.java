/*
 * Shows a bitmap scaled to fit inside the view and lays a crop box over it. The user can drag the
 * box or stretch it by its corners, with several fingers at once. refreshImageRect and
 * initCropRect lay out both rectangles whenever the image or the view size changes. onTouchEvent
 * picks a mode and the pointer ids, then onTouchEventInternal turns finger positions into onMove
 * or onResize, which clamp the box to the image and invalidate. getCropedImage maps the on-screen
 * box back to bitmap pixels. With setRatio, the box keeps a fixed aspect ratio and the output is
 * exactly mRatioW by mRatioH.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;

/** 此控件注意一个重要的问题：这是一个mutli-touch控件，即支持操作时使用多个手指分别操作，如同时拖动裁剪框和拉伸裁剪框。
 */
public class ImageCroper extends View {
	
	/** 纵横比(宽:高)，若等于0表示随意裁剪 */	
	private int mRatioW = 0;
	private int mRatioH = 0;
	/** 图片尺寸 */
	private Rect mImageRect = new Rect();	
	/** 裁剪框尺寸 */
	private Rect mCropRect = new Rect();	
	private static Paint sPaintForImage = new Paint(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
	private static Paint sPaintForCropBox = new Paint();
	/** 图片 */
	private Bitmap mBitmap;
	private static final int MODE_NORMAL = 0;
	private static final int MODE_MOVE = 1;
	/** 暂未使用 */
	private static final int MODE_SCALE = 2;
	private static final int MODE_RESIZE = 3;
	private int mMode;
	/**
	 * This is the number of corners that may be held at once: 2 diagonal corners in free mode and
	 * 1 when a ratio is set.
	 */
	private int mMaxResizePointer = 2;
	
	/**
	 * This is the corner hit zone in pixels, measured inward from each edge of the crop box.
	 */
	private final int sResizeDelta = MyEnvironment.PxDip10*3;
	private int mMovePointer = -1;
	/** 拉伸时索引，0-左上，1-右上，2-右下，3-左下 */
	private int[] mResizePointers = new int[]{-1,-1,-1,-1};
	/**
	 * This is the last finger position that was handled. MIN_VALUE makes sure the first move event
	 * is always applied.
	 */
	private int[] mMoveLocation = new int[]{Integer.MIN_VALUE,Integer.MIN_VALUE};
	/**
	 * This is the finger's offset from the box's top-left corner at touch-down, so the box moves
	 * without jumping under the finger.
	 */
	private int[] mMoveStub = new int[]{Integer.MIN_VALUE,Integer.MIN_VALUE};
	/**
	 * These are the edge positions in finger space, that is, each box edge minus its offset.
	 * onTouchEventInternal edits a copy of this.
	 */
	private Rect mResizeLocations = new Rect();
	private Rect mResizeOffsets = new Rect();

	public ImageCroper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageCroper(Context context) {
		super(context);
	}
	
	/**
	 * Only the ratio fields change here. The crop box is rebuilt in imageChanged, so a call after
	 * setImage leaves the current box unratioed.
	 */
	public void setRatio(int width,int height){
		if(width > 0 && height > 0){
			mRatioW = width;
			mRatioH = height;
			mMaxResizePointer = 1;
			//这种情况下，为了使高宽和裁剪框一致，必须在setImage前调用setRatio()
			if(mBitmap != null){
				Logger.e("ImageCroper setRatio not before bmp");
			}
		}
	}
	
	public void setAutoRatio(){
		mRatioW = mRatioH = 0;
		mMaxResizePointer = 2;
	}
	
	public boolean hasRatio(){
		return mRatioW > 0 && mRatioH > 0;
	}
	
	public void setImage(Uri uri){
		try{
			// When opening or decoding the stream throws, the exception is swallowed and the
			// current image is kept. A null decode result clears the image and both rectangles.
			setImage(BitmapFactory.decodeStream(getContext().getContentResolver().openInputStream(uri)));
		}catch(Exception e){
			
		}
	}
	
	public void setImage(Bitmap bitmap){
		if(mBitmap != null)
			mBitmap.recycle();
		mBitmap = bitmap;
		imageChanged();
	}
	
	/**
	 * scaleX and scaleY are the displayed size divided by the bitmap size. For example, an 800 px
	 * bitmap shown 400 px wide gives scaleX 0.5, so a box edge 100 px right of the image becomes
	 * x=200. w and h are clamped so that x+w stays within the bitmap. The result is null when
	 * there is no bitmap or the box is empty.
	 */
	public Bitmap getCropedImage() {//crop Image and create scaled one, the orginal image won't be recycelld
		if(mBitmap != null && !mCropRect.isEmpty()){
			float scaleX = ((float)mImageRect.width()) / mBitmap.getWidth();
			float scaleY = ((float)mImageRect.height()) / mBitmap.getHeight();
			int x = Math.round((mCropRect.left - mImageRect.left) / scaleX);
			int y = Math.round((mCropRect.top - mImageRect.top) / scaleY);
			int w = Math.min(Math.round(mCropRect.width() / scaleX), mBitmap.getWidth() - x);
			int h = Math.min(Math.round(mCropRect.height() / scaleY), mBitmap.getHeight() - y);
			// For a ratio larger than the crop, the whole bitmap is scaled so the crop becomes
			// exactly mRatioW by mRatioH, then cut at the scaled offset. For example, a ratio of
			// 100x100, a 200x200 crop and an 800x600 bitmap give a 400x300 scaled bitmap, and
			// x=200 becomes 100.
			if(hasRatio() && w > mRatioW && h > mRatioH){
				Bitmap bmp = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth()*mRatioW/w,mBitmap.getHeight() * mRatioH/h, false);
				if(bmp != null){
					return Bitmap.createBitmap(bmp,bmp.getWidth() * x/ mBitmap.getWidth(),bmp.getHeight() * y/ mBitmap.getHeight(),mRatioW,mRatioH);
				}
			}else{
				return Bitmap.createBitmap(mBitmap, x, y, w, h);
			}

		}
		return null;
	}

	public void dispose() {
		if(mBitmap != null)
			mBitmap.recycle();
	}
	//图片改变后刷新范围并重绘
	private void imageChanged(){
		refreshImageRect();
		initCropRect();
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		refreshImageRect();
		initCropRect();
	}
	
	/** 刷新图片范围：图片缩放后一定要能完整地适应控件 */
	private void refreshImageRect(){
		int w,h,bw,bh;
		if(mBitmap != null && !mBitmap.isRecycled()){
			w = getWidth();
			h = getHeight();
			bw = mBitmap.getWidth();
			bh = mBitmap.getHeight();
			findFitRect(mImageRect, new Rect(0,0,w,h), bw, bh,-1, true);
		}else{
			mImageRect.setEmpty();
		}
	}
	/** 初始化裁剪框 */
	private void initCropRect(){
		// Without a ratio, the box is centred at half the image size. For example, an image rect
		// of (0,50,400,250) gives a box of (100,100,300,200).
		if(!mImageRect.isEmpty()){
			//设定了固定的裁剪框，则裁剪尽可能大
			if(hasRatio()){
				findFitRect(mCropRect,mImageRect,mRatioW,mRatioH, -1,true);
			}else{
				//初始为内容的占中间位置，长宽占content的1/2
				mCropRect.set(mImageRect.left + mImageRect.width()/4, 
						mImageRect.top + mImageRect.height()/4,
						mImageRect.right - mImageRect.width()/4,
						mImageRect.bottom - mImageRect.height()/4);
			}
		}else{
			mCropRect.setEmpty();
		}

	}
	/** 频繁调用，注意效率 */
	private void findFitRect(Rect dest,Rect parent,int width,int height,int anchor,boolean inner){
		int pw = parent.right - parent.left;
		int ph = parent.bottom - parent.top;
		float ratioP = (float)pw / ph; 
		float ratio = ((float)width) / height; 
		float scale;
		if(ratioP > ratio){
			if(!inner){
				//以宽度为准
				scale = ((float)pw) / width;
			}else{
				//以高度为准
				scale = ((float)ph) / height;
			}
		}else{
			if(!inner){
				//以高度为准
				scale = ((float)ph) / height;
			}else{
				//以宽度为准
				scale= ((float)pw) / width;
			}
		}
		int w = (int)(width * scale);
		int h = (int)(height * scale);
		//锚定：0 左上角，1 右上角，2 右下角，3 左下角，其他 居中
		switch(anchor){
		case 0:
			dest.set(parent.left, parent.top,    parent.left+w, parent.top+h);
			break;
		case 1:
			dest.set(parent.right-w, parent.top, parent.right,  parent.top+h);
			break;
		case 2:
			dest.set(parent.right-w,parent.bottom-h,parent.right,parent.bottom);
			break;
		case 3:
			dest.set(parent.left, parent.bottom-h, parent.left+w, parent.bottom);
			break;
		default:
			dest.set(parent.left+(pw-w)/2, parent.top+(ph-h)/2, parent.right-(pw-w)/2, parent.bottom-(ph-h)/2);
		}
	}
	private void changeMode(int mode){
		if(mMode != mode){
			mMode = mode;
			modeChanged(mMode);
		}
	}
	/**
	 * Going back to normal releases every pointer id and clears the saved offsets, so the next
	 * gesture starts from the current box.
	 */
	private void modeChanged(int mode){
		if(mode == MODE_NORMAL){
			mMovePointer = -1;
			mResizePointers[3] = mResizePointers[2] = mResizePointers[1] = mResizePointers[0] = -1;
			mMoveLocation[1] = mMoveLocation[0] = mMoveStub[1] = mMoveStub[0] = Integer.MIN_VALUE;
			mResizeOffsets.setEmpty();
			mResizeLocations.setEmpty();
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK removes the pointer index bits, so secondary fingers arrive as POINTER_DOWN
		// and POINTER_UP.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			changeMode(MODE_NORMAL);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
			int idx = event.getActionIndex();
			int pid = event.getPointerId(idx);
			int x=(int)event.getX(idx),y=(int)event.getY(idx);
			if(mCropRect.contains(x, y) && (mMode == MODE_NORMAL || mMode==MODE_RESIZE)){
				//只有按在角上才拉伸
				if((x < mCropRect.left+sResizeDelta || x > mCropRect.right-sResizeDelta) && (y < mCropRect.top+sResizeDelta || y > mCropRect.bottom-sResizeDelta)){
					if(x < mCropRect.left+sResizeDelta){
						if(y < mCropRect.top+sResizeDelta && addResizePointer(0, pid, false))
							saveResizeOffsets(0,x,y);
						else if(addResizePointer(3, pid, false))
							saveResizeOffsets(3,x,y);
					}else{
						if(y < mCropRect.top+sResizeDelta && addResizePointer(1, pid, false))
							saveResizeOffsets(1,x,y);
						else if(addResizePointer(2, pid, false))
							saveResizeOffsets(2,x,y);
					}
					changeMode(MODE_RESIZE);
				}else if(mMode == MODE_NORMAL){
					mMovePointer = pid;
					mMoveStub[0] = x-mCropRect.left;
					mMoveStub[1] = y-mCropRect.top;
					changeMode(MODE_MOVE);
				}
			}
			break;
			
		case MotionEvent.ACTION_POINTER_UP:
			pid = event.getPointerId(event.getActionIndex());
			if(mMode==MODE_MOVE && pid==mMovePointer){
				mMovePointer = -1;
				changeMode(MODE_NORMAL);
			}else if(mMode==MODE_RESIZE && removeResizePointer(pid)){
				changeMode(MODE_NORMAL);//如果没有手指按着了
			}
			break;
		}
		// Every event, including ACTION_MOVE, reaches onTouchEventInternal. In normal mode it
		// returns false, so a touch-down outside the box is not consumed.
		return onTouchEventInternal(event);
	}
	/**
	 * Stores the distance from the finger to the grabbed edges, so the corner keeps that distance
	 * as it follows the finger. For example, a box left of 100 and a finger at 110 give an offset
	 * of -10 and a location of 110. A finger at 150 later sets the box left to 140.
	 */
	private void saveResizeOffsets(int pos,int x,int y){
		switch(pos){
		case 0:
			mResizeOffsets.left = mCropRect.left-x;
			mResizeOffsets.top  = mCropRect.top-y;
			break;
		case 1:
			mResizeOffsets.right = mCropRect.right-x;
			mResizeOffsets.top  = mCropRect.top-y;
			break;
		case 2:
			mResizeOffsets.right  = mCropRect.right-x;
			mResizeOffsets.bottom = mCropRect.bottom-y;
			break;
		case 3:
			mResizeOffsets.left    = mCropRect.left-x;
			mResizeOffsets.bottom = mCropRect.bottom-y;
			break;
		}
		mResizeLocations.left   = mCropRect.left-mResizeOffsets.left;
		mResizeLocations.right  = mCropRect.right-mResizeOffsets.right;
		mResizeLocations.top    = mCropRect.top-mResizeOffsets.top;
		mResizeLocations.bottom = mCropRect.bottom-mResizeOffsets.bottom;
	}
	/** 考虑到内部是多手指有效动作，拉伸只能由对角发起 */
	private boolean addResizePointer(int pos,int pointerId,boolean replace){
		if(pos >= mResizePointers.length || pointerId < 0) return false;
		if(mResizePointers[(pos+1)%4] != -1 || mResizePointers[(pos+3)%4] != -1) return false;
		int tmp = mResizePointers[pos];
		mResizePointers[pos] = pointerId;
		int c = 0;
		for(int i : mResizePointers){
			if(i != -1) c++; 
		}
		if(c <=mMaxResizePointer)
			return true;
		else{
			mResizePointers[pos] = tmp;
			return false;
		}
	}
	/**
	 * Clears every slot that holds the id. Returns true only when no other corner is still held.
	 */
	private boolean removeResizePointer(int pointerId){
		boolean e = false;
		for(int i=0;i < mResizePointers.length;i++){
			if(mResizePointers[i] == pointerId)
				mResizePointers[i] = -1;
			else if(mResizePointers[i] != -1)
				e = true;
		}
		return !e;
	}
	private boolean onTouchEventInternal(MotionEvent event) {
		boolean result = true;
		switch(mMode){
		case MODE_MOVE:
			if(mMovePointer >= 0){
				// Pointer indices shift as fingers go up and down, so the index is looked up from
				// the stored id on each event.
				int mi = event.findPointerIndex(mMovePointer);
				if(mi < 0) break;
				int x = (int)event.getX(mi),y=(int)event.getY(mi);
				if(mMoveLocation[0] == x && mMoveLocation[1] == y)
					break;
				mMoveLocation[0] = x;
				mMoveLocation[1] = y;
				onMove(x,y);
			}
			break;
		case MODE_RESIZE:
			Rect r = new Rect(mResizeLocations);
			int i, c = 0;
			for(i=0;i<mResizePointers.length;i++){
				int p = mResizePointers[i];
				// Every held corner follows its finger. If none is held in this event, r
				// stays equal and nothing is resized.
				int pi = p < 0 ? -1 : event.findPointerIndex(p);
				if(pi < 0) continue;
				int x = (int)event.getX(pi);
				int y = (int)event.getY(pi);
				switch(i){
				case 0:
					// Each edge stays at least 100 px from the opposite edge in finger space,
					// which stops the box from collapsing or flipping.
					r.left = Math.min(x, r.right - 100);
					r.top  = Math.min(y, r.bottom - 100);
					break;
				case 1:
					r.right = Math.max(x, r.left + 100);
					r.top  = Math.min(y, r.bottom - 100);
					break;
				case 2:
					r.right  = Math.max(x, r.left + 100);
					r.bottom = Math.max(y, r.top + 100);
					break;
				case 3:
					r.left    = Math.min(x, r.right - 100);
					r.bottom = Math.max(y, r.top + 100);
					break;
				}
				// c ends as the highest-numbered held corner. That is the one the anchor is
				// computed from.
				c = i;
			}
			if(!mResizeLocations.equals(r)){
				mResizeLocations.set(r);
				// (c+2)%4 is the opposite corner, which stays fixed when the ratio refit shrinks
				// the box.
				onResize(r, (c+2)%4);
			}
			break;
		case MODE_SCALE:
			break;
		default:
			result = false;
		}
		return result;
	}
	private void onResize(Rect to,int anchor){
		Rect old = new Rect(mCropRect);
		// Adds back the grab offsets and clamps each edge to the image.
		mCropRect.left   = Math.max(to.left+mResizeOffsets.left, mImageRect.left);
		mCropRect.right  = Math.min(to.right+mResizeOffsets.right, mImageRect.right);
		mCropRect.top    = Math.max(to.top+mResizeOffsets.top, mImageRect.top);
		mCropRect.bottom = Math.min(to.bottom+mResizeOffsets.bottom, mImageRect.bottom);
		if(hasRatio())
			findFitRect(mCropRect, mCropRect, mRatioW, mRatioH, anchor, true);
		if(!old.equals(mCropRect)){
			// The old and the new box are each repainted, grown by 3 px on every side. Shading
			// outside both of them does not change.
			old.inset(-3, -3);
			invalidate(old);
			old.set(mCropRect);
			old.inset(-3, -3);
			invalidate(old);
		}
	}
	private void onMove(int x,int y){
		Rect old = new Rect(mCropRect);
		// Clamps the top-left corner so the whole box stays on the image. For example, an image
		// rect of (0,50,400,250) and a box 200 wide allow offX from 0 to 200.
		int offX = Math.min(Math.max(x-mMoveStub[0], mImageRect.left), mImageRect.left+mImageRect.width()-mCropRect.width());
		int offY = Math.min(Math.max(y-mMoveStub[1], mImageRect.top), mImageRect.top+mImageRect.height()-mCropRect.height());
		mCropRect.offsetTo(offX, offY);
		if(!old.equals(mCropRect)){
			old.inset(-3, -3);
			invalidate(old);
			old.set(mCropRect);
			old.inset(-3, -3);
			invalidate(old);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(mBitmap != null && !mBitmap.isRecycled()){
			int cornerW = MyEnvironment.PxDip10/3;
			if(!mImageRect.isEmpty()){
				canvas.drawBitmap(mBitmap, null, mImageRect, sPaintForImage);
				//画框框
				if(!mCropRect.isEmpty()){
					int saveCount = canvas.save();
					sPaintForCropBox.setStyle(Paint.Style.FILL);
					sPaintForCropBox.setARGB(150, 0, 0, 0);
					// Full-width bands above and below the box are dimmed with alpha 150. The side
					// bands are drawn only when the box does not span the full width.
					canvas.drawRect(mImageRect.left, mImageRect.top, mImageRect.right, mCropRect.top, sPaintForCropBox);
					canvas.drawRect(mImageRect.left, mCropRect.bottom, mImageRect.right, mImageRect.bottom, sPaintForCropBox);
					if(mCropRect.left != mImageRect.left || mCropRect.right != mImageRect.right){
						canvas.drawRect(mImageRect.left, mCropRect.top,mCropRect.left,mCropRect.bottom, sPaintForCropBox);
						canvas.drawRect(mCropRect.right, mCropRect.top,mImageRect.right,mCropRect.bottom, sPaintForCropBox);
					}
					sPaintForCropBox.setColor(Color.GREEN);
					// Green L-shaped marks are drawn at the top-left and bottom-right corners,
					// cornerW thick and 4*cornerW long.
					canvas.drawRect(mCropRect.left,mCropRect.top,mCropRect.left+cornerW, mCropRect.top+cornerW*4, sPaintForCropBox);
					canvas.drawRect(mCropRect.left,mCropRect.top,mCropRect.left+cornerW*4, mCropRect.top+cornerW, sPaintForCropBox);
					canvas.drawRect(mCropRect.right-cornerW*4,mCropRect.bottom-cornerW, mCropRect.right, mCropRect.bottom, sPaintForCropBox);
					canvas.drawRect(mCropRect.right-cornerW,mCropRect.bottom-cornerW*4, mCropRect.right, mCropRect.bottom, sPaintForCropBox);
					canvas.restoreToCount(saveCount);
				}
			}
		}
	}
}
