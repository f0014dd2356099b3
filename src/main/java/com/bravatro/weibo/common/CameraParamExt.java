/*
 * Wraps a camera's Parameters to record what the device supports and to apply zoom and focus
 * changes. setParams must run first, because it fills the zoom maximum, the preview-size list and
 * the support flags. setZoomValue and switchContinusFocusMode each fetch fresh parameters from the
 * Camera, change them and write them back.
 */
package com.bravatro.weibo.common;

import android.hardware.Camera;

import com.bravatro.weibo.config.MyEnvironment;

import java.lang.reflect.Method;
import java.util.List;

/** 摄像头参数扩展 */
public class CameraParamExt {
	Camera.Parameters mCameraParameters;
	List<Camera.Size>  lsPreviewSizeSupported;

	Method	mSetZoomMethod;
	String mZoomKey;
	/**
	 * Stays 0 until setParams runs, so any zoom set before then resolves to level 0.
	 */
	int	mZoomMax=0;
	
	public boolean	mSupportdZoom;
	public boolean 	mSupportFlash;
	public boolean 	mSupportAutoFocus;
	public boolean	mSupportContinuousFocus;
	
	public void setParams(Camera.Parameters p)
	{
		mCameraParameters = p;
		
		mSupportdZoom = mCameraParameters.isZoomSupported();
		mZoomMax = mCameraParameters.getMaxZoom();
		lsPreviewSizeSupported = mCameraParameters.getSupportedPreviewSizes();
		
		mSupportFlash = p.getSupportedFlashModes()!=null;
		List<String>	focusModes = p.getSupportedFocusModes();
		if(focusModes!=null) 
			for (String focusMode : focusModes) {
				// Each flag is set at most once; continuous-video focus is accepted only when the
				// API level is above 8.
				if(!mSupportAutoFocus && Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)) {
					mSupportAutoFocus = true;
				}
				else if(MyEnvironment.API_LEVEL>8 && !mSupportContinuousFocus && Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusMode))
				{
					mSupportContinuousFocus = true;
				}
			}
	}
	
	public void setZoomValue(Camera camera,int zoomPercent)//zoomPercent:0-100
	{
		Camera.Parameters p = camera.getParameters();
		if(MyEnvironment.API_LEVEL >= 8) {
            try {
            	// setZoom is looked up by reflection once and cached; a failure is only printed,
            	// and the parameters are still written back below.
            	if(mSetZoomMethod==null) mSetZoomMethod = Camera.Parameters.class.getMethod("setZoom", int.class);
                mSetZoomMethod.invoke(p, mZoomMax*zoomPercent/100);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
		} else {
			p.set(mZoomKey, mZoomMax * zoomPercent / 100);
		}
		
		camera.setParameters(p);
	}
	
	public void switchContinusFocusMode(Camera camera,boolean bOn)
	{
		try {
			// Without continuous-focus support the camera is left unchanged; turning it off falls
			// back to auto focus.
			if(!mSupportContinuousFocus) return;
			Camera.Parameters params = camera.getParameters();
			if(bOn) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			} else {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			camera.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public String toString()
	{
		// Produces text such as "ParamExt:,640*480,1280*720", one entry per supported preview
		// size.
		StringBuilder sBuilder = new StringBuilder("ParamExt:");
	
		if(lsPreviewSizeSupported!=null) {
			for(Camera.Size size : lsPreviewSizeSupported)
				sBuilder.append(",").append(size.width).append('*').append(size.height);
		}
		
		return sBuilder.toString();
	}
}
