/*
 * Turns the sensor's device angle into one of four screen orientations and calls the registered
 * listener only when the result differs from the last one reported. Unknown angles and angles in
 * the gaps between the 60-degree windows keep the previous result, so the answer does not flicker
 * near the borders. Events arrive only after the inherited enable() is called.
 */
package com.bravatro.weibo.video;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class ViewOrientionListener extends OrientationEventListener {

	/**
	 * These equal the platform's ActivityInfo values for reverse landscape and reverse portrait.
	 */
	public final static int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8;
	public final static int SCREEN_ORIENTATION_REVERSE_PORTRAIT = 9;
	
	int mOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	/**
	 * This starts as the default orientation, so an unknown angle or one between windows on
	 * the first event reports no change.
	 */
	int mChanging=mOrientation;
	OnOrientionChangeListener mChangeListener;
	
	public interface OnOrientionChangeListener{
		public void onOrientionChange(int newOrientation);
	}
	
	public void setOrientionChangeListener(OnOrientionChangeListener listener){
		mChangeListener=listener;
	}
	
	public int getOrientation(){
		return mOrientation;
	}
	
	public ViewOrientionListener(Context context,int defaultOrientation) {
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		mOrientation=defaultOrientation;
		mChanging=defaultOrientation;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		if(orientation != OrientationEventListener.ORIENTATION_UNKNOWN){
			// For example, 100 degrees gives reverse landscape and 270 gives landscape, while 45
			// falls in a gap and leaves mChanging unchanged.
			if(orientation>330 || orientation<30){
				mChanging=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}else if(orientation>240 && orientation<300){
				mChanging=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}else if(orientation>150 && orientation<210){
				mChanging=SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}else if(orientation>60 && orientation<120){
				mChanging=SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		}
		if(mChanging!=mOrientation){
			mOrientation=mChanging;
			if(mChangeListener!=null)
				mChangeListener.onOrientionChange(mOrientation);
		}
	}

}
