/*
 * Picks a recording size and quality profile for a given camera and HD flag, then applies a
 * matching preview size, color effects and orientation to a Camera and MediaRecorder.
 * resetParamIndex has to run first, because it fills mVideoSize and mReferQulityProfile, which
 * setCamParameterInit and the getters read. setCameraDisplayOrientation stores the sensor angle in
 * mCameraOrientation, and setRecorderOrientationHint reads it for cameras other than 0, so the
 * display call must come before the hint. Calls that need API 9 are made through reflection and
 * only run when MyEnvironment.API_LEVEL is at least 9.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.Display;
import android.view.Surface;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class CameraHelper {

	public static final int CAMERA_ENCODE_DEFAULT = 1;
	public static final int CAMERA_ENCODE_FIT = 0;
	
	public static final int VIDEO_FRAME_RATE = 30;
 
	static final int AUDIO_ENCODE_AAC = 3;
	
	/**
	 * Effects, EffectDrawables and EffectName are parallel arrays that share the same effectIndex,
	 * so an entry added to one must be added to all three at the same position.
	 */
	public String Effects[] = { Parameters.EFFECT_NONE,
			Parameters.EFFECT_MONO, Parameters.EFFECT_BLACKBOARD,
			Parameters.EFFECT_WHITEBOARD, Parameters.EFFECT_AQUA,
			Parameters.EFFECT_SEPIA, Parameters.EFFECT_SOLARIZE,
			Parameters.EFFECT_NEGATIVE, Parameters.EFFECT_POSTERIZE };

	public int[] EffectDrawables = { R.drawable.filter_none,
			R.drawable.filter_mono, R.drawable.filter_black_board,
			R.drawable.filter_white_board, R.drawable.filter_aqua,
			R.drawable.filter_sepia, R.drawable.filter_solarize,
			R.drawable.filter_negative, R.drawable.filter_posterize };

	public String[] EffectName = { "原片", "黑白", "黑板", "白板", "水绿", "怀旧", "曝光",
			"底片", "油墨" };

	
	//                  hd mode,                 normal mode
	int[][] RecordEncoders = {{MediaRecorder.VideoEncoder.H264, MediaRecorder.AudioEncoder.AAC},{MediaRecorder.VideoEncoder.DEFAULT, MediaRecorder.AudioEncoder.DEFAULT}};    

	/**
	 * Width and height in that order; 320x240 holds only until resetRecordInfo replaces it.
	 */
	int[] mVideoSize= new int[] {320,240};
	 
	int mReferQulityProfile = CamcorderProfile.QUALITY_HIGH;

	
	//if device is small for UI
	public int resetParamIndex(boolean hd,int cameraIndex)
	{ 
		// Returns 1 for screens narrower than 480 pixels and 0 otherwise, and as a side effect
		// recomputes the recording size and profile for this camera.
		boolean narrowScreen = MyEnvironment.ScreenW < 480;//320x480
		
		int paramIndex = narrowScreen ? 1 : 0;
		
		resetRecordInfo(hd, cameraIndex);
		
		return paramIndex;
	}
	
	private void resetRecordInfo(boolean hd,int cameraIndex)
	{
		// set once a size has been chosen; otherwise a standard size is picked below
		boolean ProfileAccepted = false;
		
		// Reset on every call, so the branches below that take the device size directly, and the
		// table fallback, leave it at QUALITY_HIGH.
		mReferQulityProfile = CamcorderProfile.QUALITY_HIGH;
		
		RecordProfile profile = RecordProfile.getRecordProfile(cameraIndex);
		
		if(profile.videoCodecH > 1 || profile.audioCodecH > 1) 
		{			
			RecordEncoders[0][0] = profile.videoCodecH;
			RecordEncoders[0][1] = profile.audioCodecH;
		}
		 
		if(hd)
		{
			 
			// HD tries, in order: 480P at 720x480, or that profile's own width when it differs (a
			// 640x480 profile gives 640x480); then the device size if its width is between 353 and
			// 1023; then QUALITY_LOW if it is wider than 352.
			if(profile.hasProfile(CamcorderProfile.QUALITY_480P) == 1)//is 480p OK?
			{
				ProfileAccepted = true;
				
				//normal profile quality						 
				mVideoSize[0] = 720;mVideoSize[1] = 480;
				mReferQulityProfile = CamcorderProfile.QUALITY_480P;
				
				CamcorderProfile p = profile.get(CamcorderProfile.QUALITY_480P);
				if(p != null && p.videoFrameWidth > 0 && p.videoFrameWidth != 720)
				{				 
					mVideoSize[0] = p.videoFrameWidth;
					mVideoSize[1] = p.videoFrameHeight;
					Logger.w("qulity_480p is  "+mVideoSize[0]+","+mVideoSize[1]);
				}
				
			}		
			else if(profile.videoFrameWidthH<1024 && profile.videoFrameWidthH > 352)
			{
				//device best size.
				ProfileAccepted = true;
				mVideoSize[0] = profile.videoFrameWidthH;mVideoSize[1] = profile.videoFrameHeightH;
			}
			 
			else
			{
				CamcorderProfile p = profile.get(CamcorderProfile.QUALITY_LOW);//no 480p
				if(p != null && p.videoFrameWidth > 352)
				{
					ProfileAccepted = true;
					mVideoSize[0] = p.videoFrameWidth;
					mVideoSize[1] = p.videoFrameHeight;
					mReferQulityProfile = CamcorderProfile.QUALITY_LOW;
				}
			}
			
		}
		
		if(! hd)
		{
			// Normal mode tries, in order: CIF at 352x288; then QUALITY_LOW if it is wider than
			// 176; then the device size if its width is under 720.
			if(profile.hasProfile(CamcorderProfile.QUALITY_CIF) == 1)//is CIF OK?
			{
				ProfileAccepted = true;
				mVideoSize[0] = 352;mVideoSize[1] = 288;
				mReferQulityProfile = CamcorderProfile.QUALITY_CIF;
				 
			}		
			else 
			{
				CamcorderProfile p = profile.get(CamcorderProfile.QUALITY_LOW);
				if(p != null && p.videoFrameWidth > 176)
				{
					ProfileAccepted = true;
					mVideoSize[0] = p.videoFrameWidth;
					mVideoSize[1] = p.videoFrameHeight;
					mReferQulityProfile = CamcorderProfile.QUALITY_LOW;
				}
				else if(profile.videoFrameWidthH < 720)
				{
					ProfileAccepted = true;
					mVideoSize[0] = profile.videoFrameWidthH;
					mVideoSize[1] = profile.videoFrameHeightH;
				}
			}
		}
		if(!ProfileAccepted)				
		{
			//set some size for current device
			//sz index                    0          1            2            3           4             5            6            7             8               9             10
			int[][] setSize = new int[][]{ {320,240},{640,360},{640,480},{800,600},{1024,768},{1280,960},{1400,1050},{1600,1200},{1920,1080},{2048,1536}, {3200,2400}};
			
			boolean find = false;
			// The table is sorted by width, so the scan stops at the first entry wider than the
			// device. For example, a 1280x720 device matches no entry (1280x960 differs in height)
			// and stops at 1400, so HD falls back to 720x480.
			for(int i = 0, len = setSize.length; i<len; i++)
			{
				 
				if(setSize[i][0] == profile.videoFrameWidthH && setSize[i][1] == profile.videoFrameHeightH)
				{
					find = true;
					break;//is normal rate
				}
				if(profile.videoFrameWidthH < setSize[i][0])//greater than me
					break; //not normal size
			}
			// An exact standard size gives 640x480 for HD or 320x240 otherwise; any other size
			// gives 720x480 or 352x288.
			if(find)
			{
				mVideoSize[0] = hd ? 640 : 320;
				mVideoSize[1] = hd ? 480 : 240;
			}
			else
			{
				mVideoSize[0] = hd ? 720 : 352;
				mVideoSize[1]= hd ? 480 : 288; //ntsc/pal
			}
		}
	}
	
	public int getVideoW()
	{
		return mVideoSize[0];
	}
	public int getVideoH()
	{
		return mVideoSize[1];
	}
	public int getReferQulityProfile(){return mReferQulityProfile;}
	
	public void setCamParameterInit(Camera mCamera,boolean hd)
	{
		if(mCamera == null)
		{
			return;
		}
		int previewWith = mVideoSize[0];
		int previewHeigh = mVideoSize[1];
		
		try {

			// initialize params
			Camera.Parameters p = mCamera.getParameters();
			List<Camera.Size> ls = p.getSupportedPreviewSizes();

			// Walks the supported sizes in list order: an exact match wins at once; otherwise it
			// keeps the size whose width is closest to the target (a tie goes to the later size)
			// and stops at the first size that is further away. For a target of 720 and sizes
			// 1280, 800, 640, 480 the result is 640.
			if (ls != null && ls.size()>0) {
				
				int interval = Integer.MAX_VALUE;
				
				int standW = mVideoSize[0];
				
				for (Camera.Size s : ls) {				
										
					int intervalNow = Math.abs(s.width  - standW);
					
					if(mVideoSize[0] == s.width && mVideoSize[1] == s.height)
					{
						//devices comply
						previewWith = s.width;previewHeigh = s.height;
						break;
					}
					else if( intervalNow <= interval) //dumb devices
					{
						previewWith = s.width; previewHeigh = s.height;
						interval = intervalNow;
						
						continue;
					}
					else 
					{
						break;
					}
				}
			}
						
			if(previewWith != mVideoSize[0] || previewHeigh != mVideoSize[1])
			{
			  Logger.w("preview size != camera size,preiew="+previewWith+","+previewHeigh);
			}

			p.setPreviewSize(previewWith, previewHeigh);

			mCamera.setParameters(p);

		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(e.getMessage()+" setPreviewSize "+previewWith+","+previewHeigh);
		}
	}

	public void setCamEffect(Camera mCamera, int effectIndex) {
		try {
			Parameters p = mCamera.getParameters();
			// An index outside Effects, or a null camera, throws inside the try and is only
			// logged.
			p.setColorEffect(Effects[effectIndex]);
			mCamera.setParameters(p);
		} catch (Exception e) {

			e.printStackTrace();
			Logger.e(e.getMessage()+ " setcamEffect index="+effectIndex);
		}
	}
	
	/**
	 * Sensor angle of the last non-zero camera passed to setCameraDisplayOrientation; it stays 0
	 * until then.
	 */
	int mCameraOrientation;
	//for API 9
	public void setRecorderOrientationHint(MediaRecorder mMediaRecorder, int screenOrientation,int cameraIndex)
	{
		if(MyEnvironment.API_LEVEL >= 9)
		{
			int orientation = 0;
			// Only landscape, portrait and reverse landscape produce a hint. Camera 0 uses fixed
			// angles; other cameras offset their sensor angle, e.g. sensor 270 in reverse
			// landscape gives (270+270)%360 = 180.
			switch(screenOrientation)
			{
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				if(cameraIndex == 0)
					orientation = 0;
				else
					orientation = (mCameraOrientation+90)%360;
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				if(cameraIndex == 0)
					orientation = 90;
				else
					orientation = mCameraOrientation;
				break;
			case ViewOrientionListener.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				if(cameraIndex == 0)
					orientation = 180;
				else
					orientation =  (mCameraOrientation+270)%360;
				break;
			default: break;
			}
			
			// An angle of 0 sends no hint, and neither does any screen orientation not listed
			// above, because it leaves the angle at 0.
			if(orientation !=0)
			{
				try
				{
					// setOrientationHint is looked up by reflection
					Method m = MediaRecorder.class.getMethod("setOrientationHint", int.class);
					m.invoke(mMediaRecorder, orientation);
				}catch(Exception e)
				{
					e.printStackTrace();
					Logger.e(e);
				}
			}
		}
	}
	
	public void setCameraDisplayOrientation(int camera_Index,Camera myCam,Activity activity)
	{
		// Camera 0 is skipped entirely, so its display orientation is left unchanged and
		// mCameraOrientation is not updated for it.
		if(MyEnvironment.API_LEVEL >= 9 && camera_Index != 0)
		{
			int result;
			try
			{
				Class<?> cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
				Object cameraInfoObj = cameraInfoClass.newInstance();
				
				Method getCameraInfoMethod = Camera.class.getMethod("getCameraInfo", int.class,cameraInfoClass);
				getCameraInfoMethod.invoke(null, camera_Index, cameraInfoObj);
				
				Field orientationField = cameraInfoClass.getField("orientation");
				
				int deviceOrientation = 0;

				mCameraOrientation= orientationField.getInt(cameraInfoObj);
				
				Display display =activity.getWindowManager().getDefaultDisplay();
				Method rotationMethod = Display.class.getMethod("getRotation");
				int rotation = (Integer) rotationMethod.invoke(display);
				switch (rotation) {
				case Surface.ROTATION_0: deviceOrientation = 0;
					break;
				case Surface.ROTATION_90:
					deviceOrientation = 90;
					break;
				case Surface.ROTATION_180: deviceOrientation = 180;
					break;
				case Surface.ROTATION_270: deviceOrientation = 270;
					break;
				}

				// Adds the sensor angle to the display rotation and mirrors the sum. For example,
				// sensor 270 at ROTATION_0 gives 270, then (360-270)%360 = 90; sensor 270 at
				// ROTATION_90 gives 0, so no call is made.
				result = (mCameraOrientation + deviceOrientation) % 360;
				result = (360 - result) % 360;

				if (result != 0) {
					Method m = Camera.class.getMethod("setDisplayOrientation", int.class);					
					m.invoke(myCam, result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(e);
			}
		}
	}
	
	public int getNumberOfCamers()
	{
		if(MyEnvironment.API_LEVEL >= 9)
		{
			try
			{
				Method getNumCameraMethod = Camera.class.getMethod("getNumberOfCameras");
				return (Integer)getNumCameraMethod.invoke(null);
			}catch(Exception e){Logger.e(e);}
		}
		// One camera is assumed below API 9 or when the reflective call throws.
		return 1;
	}
}
