/*
 * Custom view that draws a track, two draggable bound handles, the selected region between them
 * and a play thumb, and turns touches into cut-region and seek events on a 0..MAX scale. Geometry
 * is built lazily on the first draw, and bound progress is derived from where the inner region's
 * edges sit on the track. When paused, a press grabs the nearer handle; when playing, it grabs the
 * thumb. Moves report live values through CutProgressChangeListener and the release reports the
 * final ones.
 */
package com.bravatro.weibo.player;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bravatro.weibo.R;

public class VideocutView extends ImageView implements View.OnTouchListener {

	public final static int MAX=1000;
	//资源句柄
	Bitmap mBmpLeftBound,mBmpRightBound,mBmpThumb,mBmpInnerBg,mBmpOriBg;
	//矩形区域
	Rect mRectLeftBoutnd,mRectRightBoutnd,mRectThumb,mRectInnerBg,mRectOriBg;
	//传入的当前播放进度
	int mProgress;
	/**
	 * Thumb position in progress units while the user drags it; it becomes mProgress on release.
	 */
	int mSeekProgress;//seek的目标进度
	//按下的区域
	int mMoveIndex=-1; //0、左边的界限点，1、右边的界限点，2拖动条
	//参数传入
	CutProgressChangeListener mListener;
	//是否正在播放
	boolean mPlaying;
	/**
	 * Set during a move and cleared on release; while mMoveIndex is 2 it stops playback updates
	 * from moving the thumb.
	 */
	boolean bTouchMoving;
	/**
	 * Makes onStartSeekingTouch fire once per press, on the first move rather than on the press
	 * itself.
	 */
	boolean bFirstPlayingMove;
	public VideocutView(Context context, AttributeSet attrs) {
		super(context,attrs);
		setOnTouchListener(this);
		loadBmpResource();
	}

	public void setProgressChangeListener(CutProgressChangeListener func) {
		mListener=func;
	}

	private void loadBmpResource() {
		Resources res=getContext().getResources();
		mBmpLeftBound=BitmapFactory.decodeResource(res, R.drawable.cut_left);
		mBmpRightBound=BitmapFactory.decodeResource(res, R.drawable.cut_right);
		mBmpThumb=BitmapFactory.decodeResource(res, R.drawable.cut_thumb);
		mBmpInnerBg=BitmapFactory.decodeResource(res, R.drawable.cut_inner);
		mBmpOriBg=BitmapFactory.decodeResource(res, R.drawable.cut_ori_bg);
	}

	// 设置播放时间
	public void setProgress(int nProgress) {
		if (mProgress != nProgress) {
			mProgress = nProgress;
			invalidate();
		}
	}
	//计算各元素的位置
	public void reset() {
		// On the first call the rects are being built inside onDraw, so invalidating and notifying
		// the listener are skipped; later calls put the handles back at both ends and report the
		// full range.
		boolean bInited=mRectOriBg!=null;
		int nViewWidth = getWidth();
		int nViewHeight = getHeight();
		int nTop=(nViewHeight-mBmpOriBg.getHeight())/2;
		// The track spans between the two handle widths and is vertically centred on the
		// background bitmap's height.
		mRectOriBg=new Rect(getPaddingLeft()+mBmpLeftBound.getWidth()
				,nTop
				,nViewWidth-getPaddingRight()-mBmpRightBound.getWidth()
				,nTop+mBmpOriBg.getHeight()
		);
		mRectLeftBoutnd=new Rect(getPaddingLeft()
				,getPaddingTop()
				,getPaddingLeft()+mBmpLeftBound.getWidth()
				,nViewHeight-getPaddingBottom());
		mRectRightBoutnd=new Rect(mRectLeftBoutnd);
		mRectRightBoutnd.left=nViewWidth-getPaddingRight()- mBmpRightBound.getWidth();
		mRectRightBoutnd.right=mRectRightBoutnd.left+mBmpRightBound.getWidth();

		mRectInnerBg=new Rect(mRectRightBoutnd);
		mRectInnerBg.left=mRectLeftBoutnd.right;
		mRectInnerBg.right=mRectRightBoutnd.left;

		mRectThumb=new Rect(mRectInnerBg);
		//首次计算位置时不刷新画布
		if(bInited){
			invalidate();
			if(mListener!=null)
				mListener.onChangeRegion(0, MAX);//触发刷新时间等操作
		}
	}

	public void setPlaying(boolean b) {
		this.mPlaying = b;
		this.mMoveIndex=-1;
	}
	public int getLeftBoundProgress(){
		// Example: track left 40 and width 800 with the inner region starting at 240 gives
		// (240-40)*1000/800 = 250.
		return mRectOriBg==null?0:(mRectInnerBg.left-mRectOriBg.left)*MAX/mRectOriBg.width();
	}
	public int getRightBoundProgress(){
		// Before layout this returns MAX.
		return mRectOriBg==null?MAX:(mRectInnerBg.right-mRectOriBg.left)*MAX/mRectOriBg.width();
	}
	Rect rectSrc=new Rect();
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mRectOriBg == null) {
			reset();
		}
		rectSrc.set(0,0,mBmpOriBg.getWidth(),mBmpOriBg.getHeight());
		canvas.drawBitmap(mBmpOriBg, rectSrc, mRectOriBg, null);
		rectSrc.right=mBmpLeftBound.getWidth();
		rectSrc.bottom=mBmpLeftBound.getHeight();
		canvas.drawBitmap(mBmpLeftBound, rectSrc, mRectLeftBoutnd, null);
		//Dst宽高和Src不同则自动缩放处理
		canvas.drawBitmap(mBmpRightBound, rectSrc, mRectRightBoutnd, null);
		rectSrc.right=mBmpInnerBg.getWidth();
		rectSrc.bottom=mBmpInnerBg.getHeight();
		canvas.drawBitmap(mBmpInnerBg, rectSrc, mRectInnerBg, null);
		rectSrc.right=mBmpThumb.getWidth();
		rectSrc.bottom=mBmpThumb.getHeight();
		
		//拖动播放条的过程中不按播放进度更新拖动条位置
		if(!bTouchMoving || mMoveIndex!=2)
		{
			// Centres the thumb on the progress point; progress 500 on a track at 40 of width 800
			// puts its centre at about 440.
			mRectThumb.left=mRectOriBg.left
					+mRectOriBg.width()*mProgress/MAX-mBmpThumb.getWidth()/2 ;
			mRectThumb.right=mRectThumb.left+mBmpThumb.getWidth();
		}
		canvas.drawBitmap(mBmpThumb, rectSrc, mRectThumb, null);
	}
	//只处理了本画布部分的触发动作
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action=event.getAction();
		float xPos=event.getX();
		if(action==MotionEvent.ACTION_DOWN){
			//拖动条在播放的时候永远可拖动
			if(mPlaying){
				mMoveIndex = 2;
				bFirstPlayingMove=true;
			}else{
				// Example: left handle right edge 100, right handle left edge 700, press at 450
				// gives 350 > 250, so the right handle is taken; an exact midpoint goes to the
				// left.
				if(xPos<mRectLeftBoutnd.right){
					mMoveIndex = 0;
				}else{
					if(xPos>mRectRightBoutnd.left){
						mMoveIndex = 1;
					}else{
						if(xPos-mRectLeftBoutnd.right>mRectRightBoutnd.left-xPos){
							//更靠近右边，按拖动右边界处理
							mMoveIndex = 1;
						}
						else
							mMoveIndex = 0;
					}
				}
			}
		}else if(action==MotionEvent.ACTION_MOVE){
			bTouchMoving=true;
			if(mMoveIndex==0){
				// The left handle's right edge follows the finger, kept between the track start
				// and the right handle so the region never has negative width.
				if(xPos<mRectOriBg.left)
					xPos=mRectOriBg.left;
				else if(xPos>mRectRightBoutnd.left)
					xPos=mRectRightBoutnd.left;
				mRectLeftBoutnd.offset((int)(xPos-mRectLeftBoutnd.right), 0);
				mRectInnerBg.left=mRectLeftBoutnd.right;
				mRectInnerBg.right=mRectRightBoutnd.left;
				// mListener is used without a null check throughout touch handling, so a listener
				// must be set before the view receives touches.
				mListener.onChangeRegion(getLeftBoundProgress(), getRightBoundProgress());
			}else if(mMoveIndex==1){
				if(xPos>mRectOriBg.right)
					xPos=mRectOriBg.right;
				else if(xPos<mRectLeftBoutnd.right)
					xPos=mRectLeftBoutnd.right;

				mRectRightBoutnd.offset((int)(xPos-mRectRightBoutnd.left),0);
				//要考虑左边边界
				mRectInnerBg.left=mRectLeftBoutnd.right;
				mRectInnerBg.right=mRectRightBoutnd.left;

				mListener.onChangeRegion(getLeftBoundProgress(), getRightBoundProgress());
			}else if(mMoveIndex==2){
				if(xPos<mRectLeftBoutnd.right)
					xPos=mRectLeftBoutnd.right;
				else if(xPos>mRectRightBoutnd.left)
					xPos=mRectRightBoutnd.left;
				
				mRectThumb.left=(int)(xPos-mBmpThumb.getWidth()/2) ;
				mRectThumb.right=mRectThumb.left+mBmpThumb.getWidth();
				// Progress is taken from the thumb centre: a centre of 440 on a track at 40 of
				// width 800 gives 500.
				mSeekProgress=(mRectThumb.right-mRectThumb.width()/2-mRectOriBg.left)*MAX/mRectOriBg.width();
				if(bFirstPlayingMove)
				{
					mListener.onStartSeekingTouch();
					bFirstPlayingMove=false;
				}
				mListener.onChangePlayProgress(mSeekProgress);
			}
			invalidate();
		}else if(action==MotionEvent.ACTION_UP){
			bTouchMoving=false;
			if(mMoveIndex==0){
				mListener.onChangeRegion(
						getLeftBoundProgress(), getRightBoundProgress());
				mListener.onStopChangeRegion();
			}else if(mMoveIndex==1){
				mListener.onChangeRegion(
						getLeftBoundProgress(), getRightBoundProgress());
				mListener.onStopChangeRegion();
			}else if(mMoveIndex==2){
				mListener.onChangePlayProgress(mSeekProgress);
				mListener.onStopSeekingTouch(mSeekProgress);
				// Lets the next draw keep the thumb at the released spot instead of the last
				// playback position, until setProgress arrives.
				mProgress=mSeekProgress;
			}
		}
		// Consuming every event is what keeps MOVE and UP arriving after DOWN.
		return true;
	}

	/**
	 * 裁剪条监听，进度取值范围为0到MAX
	 */
	public interface CutProgressChangeListener {
		// 裁剪时间点发生变化
		void onChangeRegion(float progressLeft, float progressRight);
		// 裁剪区域拖动结束
		void onStopChangeRegion();
		
		//拖动播放条时同步更改播放显示
		void onChangePlayProgress(int progress);
		//开始拖动更改播放时间
		void onStartSeekingTouch();
		//结束拖动
		void onStopSeekingTouch(int progress);
		
	}
}
