/*
 * Turns two-finger pinches on a SurfaceView into steps. Each time the distance between the first
 * two pointers grows or shrinks by more than 100 px since the last step, the listener gets 1 or
 * -1. With zoom enabled, every event is consumed.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class ZoomSurfaceView extends SurfaceView {

	boolean zoomEnable=true;
	private float oldDist;
	private boolean isZoom=false;
	ZoomListener mListener;

	public ZoomSurfaceView(Context context) {
		super(context);
	}
	
	public ZoomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public interface ZoomListener{
		void zoomChanged(int rate);
	}
	
	public void setZoomListener(ZoomListener listener){
        mListener=listener;
    }
	
	public void setZoomEnable(boolean b){
        zoomEnable=b;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    
	    if(!zoomEnable)
	       return super.onTouchEvent(event);
	    
	    // The mask drops the pointer index, so downs and ups of secondary pointers match.
	    switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN://当屏幕检测到第一个触点按下之后就会触发到这个事件。
		case MotionEvent.ACTION_UP://当屏幕上唯一的触点松开时触发
			break;
		case MotionEvent.ACTION_POINTER_DOWN://当屏幕上已经有一个触点被按住，此时再按下其他触点时触发。
			oldDist = spacing(event);
			isZoom = true;
			break;
		
		case MotionEvent.ACTION_POINTER_UP://当屏幕上有多个触点被按住，松开其中一个触点时触发（即非最后一个触点被放开时）。
			isZoom = false;
			break;
		
		case MotionEvent.ACTION_MOVE:
			if (isZoom) {//处理缩放
				float newDist = spacing(event);
				// The reference distance moves with each step, so a long pinch fires several
				// steps: 200 to 310 gives 1, then 310 to 205 gives -1.
				if (newDist > oldDist + 100) {
					oldDist = newDist;
					if(mListener!=null) mListener.zoomChanged(1);
				} else if (newDist + 100 < oldDist) {
					oldDist = newDist;
					if(mListener!=null) mListener.zoomChanged(-1);
				}
			}
			break;
		}
		return true;
	}
	
	// --------------------------------辅助函数---------------------------------	
	// 计算前两个触点之间的距离
	private float spacing(MotionEvent event) {
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return FloatMath.sqrt(x * x + y * y);
	}


}
