/*
 * A SurfaceView that tracks whether its surface exists and reports surface creation and size
 * changes to an OnViewChangeListener. When a GlideListener is set, it also turns horizontal drags
 * into step events: each time the finger has moved more than 30 pixels from the last reported
 * point, glideChange gets the signed distance, and lifting after at least one step calls
 * glideOver. Without a GlideListener, touches go straight to the superclass.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bravatro.weibo.player.OnViewChangeListener;

public class PlayerSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder mHolder;
	OnViewChangeListener listener;
	GlideListener glideListener;
	boolean existGlide;
	float oldX, oldY;
	public PlayerSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = this.getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	boolean mCreated = false;
	
	public boolean isCreated() {
		return mCreated;
	}
	
	public void setViewChangeListener(OnViewChangeListener l) {
		listener = l;
	}
	public void setGlideListener(GlideListener l) {
		glideListener = l;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null) {
			listener.onChange(w, h, oldw, oldh);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCreated = true;
		if (listener != null) {
			listener.onCreated();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCreated = false;
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (null==glideListener) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			oldX = event.getX();
			existGlide = false;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Example: down at x=100 and a move to x=135 gives glideChange(35) and resets oldX to
			// 135, so the next step is measured from there.
			if (Math.abs(event.getX() - oldX) > 30) {
				this.glideListener.glideChange((int) (event.getX()-oldX)); //向右滑为正
				oldX = event.getX();
				existGlide = true;
			}
			// Once a glide has started, later moves and the final up are consumed instead of
			// passed to the superclass.
			if (existGlide) {
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if (existGlide) {
				glideListener.glideOver();
				return true;
			}
			break;
		}
		return super.onTouchEvent(event);
	}
	
	public static interface GlideListener{
		/**
		 * 向右滑为正
		 * @param dir
		 */
		public void glideChange(int dir);
		public void glideOver();
	}
}
