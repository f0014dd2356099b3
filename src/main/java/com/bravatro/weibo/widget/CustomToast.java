/*
 * Shows a centred toast with a spinner and a message, and keeps it visible by re-showing it every
 * 2 seconds from a Handler until it is cancelled or paused. One static instance is reused by
 * createToast and showText, but only within 5 seconds after its last cancel(), because mTimeAt is
 * set nowhere else. Otherwise createToast builds a new instance and showText falls back to a plain
 * system toast. show(String,int) turns the spinner toast into a text-only message and pauses the
 * repeat loop.
 */
package com.bravatro.weibo.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;

public class CustomToast implements ToastDisplay {
	Toast mToast;
	ProgressBar mProgressBar;
	TextView mTextView;
	long mTimeAt;
	Handler mHandler = null;
	boolean mPaused;
	boolean isCancelled;
	Context mContext;
	TimerRunnable mRunnable;
	static CustomToast _toast;
	
	public static CustomToast createToast(Context context, int resId){
		
		// mTimeAt stays 0 until cancel() runs, so a fresh instance is never reused. For example, a
		// cancel at t followed by a call at t+3000 reuses it, while a call at t+6000 builds a new
		// one.
		if(_toast != null && System.currentTimeMillis()-_toast.mTimeAt < 5000){
			// Re-inflates the layout with the previous mContext and replaces mTextView and
			// mProgressBar, so the text must be set after this call.
			_toast.resetProgressToast(_toast.mToast);
			_toast.mTextView.setText(resId);
			_toast.mContext = context;
			return _toast;
		}else{
			_toast = new CustomToast(context,resId);
			return _toast;
		}
	}
	public CustomToast(Context context,int resId){
		mHandler = new Handler();
		mRunnable = new TimerRunnable();
		// Must come before createProgressToast, which inflates the layout with mContext.
		mContext = context;
		mToast = createProgressToast(context);
		mTextView.setText(resId);
		// Starts in the cancelled state so that the first show() passes its guard and starts the
		// loop.
		isCancelled = true;
	}
	@Override
	public void cancel() {
		isCancelled = true;
		mToast.cancel();
		mTimeAt = System.currentTimeMillis();
	}

	@Override
	public void show() {
		if(isCancelled){
			isCancelled = false;
			mPaused = false;
			mToast.show();
			// The toast is shown again every 2 s because a single toast only lasts its LENGTH_LONG
			// duration.
			mHandler.postDelayed(mRunnable, 2000);
		}
	}

	@Override
	public void show(String txt,int duration) {
		mTextView.setText(txt);
		mToast.setDuration(duration);
		mProgressBar.setVisibility(View.GONE);
		mToast.show();
		// With mPaused set, the next timer tick neither re-shows nor re-posts, which ends the
		// loop.
		mPaused = true;
	}
	
	public static void showText(Context context,String txt,int duration){
		if(_toast != null && System.currentTimeMillis()-_toast.mTimeAt < 5000){
			_toast.show(txt,duration);
		}else{
			Toast.makeText(context, txt, duration).show();
		}
	}
	
	public void setGravity(int gravity, int xOffset, int yOffset){
		mToast.setGravity(gravity, xOffset, yOffset);
	}
	
	private Toast createProgressToast(Context context){
		Toast toast = new Toast(context);
		View layout = LayoutInflater.from(mContext).inflate(R.layout.toast, null);
		mTextView = (TextView) layout.findViewById(R.id.toast_title);
		mProgressBar = (ProgressBar) layout.findViewById(R.id.toast_progress);
		mProgressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.progress_interminate));
		mTextView.setTextColor(mContext.getResources().getColor(R.color.white));
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		return toast;
	}
	
	private void resetProgressToast(Toast toast){
		View layout = LayoutInflater.from(mContext).inflate(R.layout.toast, null);
		mTextView = (TextView) layout.findViewById(R.id.toast_title);
		mProgressBar = (ProgressBar) layout.findViewById(R.id.toast_progress);
		
		mProgressBar.setIndeterminateDrawable(mContext.getResources().getDrawable(R.drawable.progress_interminate));
		mTextView.setTextColor(mContext.getResources().getColor(R.color.white));
		toast.setView(layout);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}
	/**
	 * Runs on the Handler's looper. It stops the loop when the toast is cancelled, when it is
	 * paused, or when the hosting Activity is finishing. Otherwise it re-shows the toast and
	 * schedules itself again.
	 */
	private class TimerRunnable implements Runnable{

		@Override
		public void run() {
			if(isCancelled){
				mToast.cancel();
			}else if(!mPaused){
				if(mContext instanceof Activity && ((Activity)mContext).isFinishing()){
					cancel();
				}else{
					mToast.show();
					if(isCancelled){
						mToast.cancel();
					}
					mHandler.postDelayed(mRunnable, 2000);
				}
			}
		}
	}

}
