/*
 * Holds one shared set of camcorder settings, read through reflection from
 * android.media.CamcorderProfile for the high and low quality levels: video codec, audio codec and
 * frame size for each. getRecordProfile creates the single instance on its first call. The
 * constructor reads the profiles only on API level 8 or above; otherwise every field stays 0.
 * toString packs both sets into one compact string, high first and then low.
 */
package com.bravatro.weibo.common;

import com.bravatro.weibo.config.MyEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RecordProfile {
	/**
	 * These values match the platform's CamcorderProfile quality constants that are passed to
	 * get(int).
	 */
	private static final int QUALITY_LOW = 0;
	private static final int QUALITY_HIGH = 1;
	
	private static RecordProfile _recordProfile;
	public int videoCodecH, audioCodecH;
	public int videoFrameWidthH, videoFrameHeightH;
	public int videoCodecL, audioCodecL;
	public int videoFrameWidthL, videoFrameHeightL;
	
	public static RecordProfile getRecordProfile(){
		if(_recordProfile == null){
			_recordProfile = new RecordProfile();
		}
		return _recordProfile;
	}
	
	private RecordProfile(){	
		if(MyEnvironment.API_LEVEL >= 8)
			init();
	}
	
	/**
	 * For example, video codec 2 and audio codec 3 at 720x480 in both sets give
	 * V2:A3:W720:H480_V2:A3:W720:H480.
	 */
	public String toString(){
		return "V" + videoCodecH + ":A" + audioCodecH + ":W" + videoFrameWidthH + ":H" + videoFrameHeightH +
				"_V" + videoCodecL + ":A" + audioCodecL + ":W" + videoFrameWidthL + ":H" + videoFrameHeightL;
	}

	/**
	 * Reads the high profile first, then the low one. If any reflective step throws, the exception
	 * is printed and the fields not yet reached keep 0, so a half-filled profile is possible.
	 */
	private void init(){
        try {
            Class<?> CamcorderProfile_className = Class.forName("android.media.CamcorderProfile");
            Method method1 = CamcorderProfile_className.getMethod("get", int.class);
            Object CamcorderProfile_obj = method1.invoke(null, QUALITY_HIGH);
            Field field = CamcorderProfile_className.getField("videoCodec");
            videoCodecH = (Integer)field.get(CamcorderProfile_obj);
            field = CamcorderProfile_className.getField("audioCodec");
            audioCodecH = (Integer)field.get(CamcorderProfile_obj);
            field = CamcorderProfile_className.getField("videoFrameWidth");
            videoFrameWidthH = (Integer)field.get(CamcorderProfile_obj);
            field = CamcorderProfile_className.getField("videoFrameHeight");
            videoFrameHeightH = (Integer)field.get(CamcorderProfile_obj);
            
            CamcorderProfile_obj = method1.invoke(null, QUALITY_LOW);
            field = CamcorderProfile_className.getField("videoCodec");
            videoCodecL = (Integer)field.get(CamcorderProfile_obj);
            field = CamcorderProfile_className.getField("audioCodec");
            audioCodecL = (Integer)field.get(CamcorderProfile_obj);
            field = CamcorderProfile_className.getField("videoFrameWidth");
            videoFrameWidthL = (Integer)field.get(CamcorderProfile_obj);
            field = CamcorderProfile_className.getField("videoFrameHeight");
            videoFrameHeightL = (Integer)field.get(CamcorderProfile_obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
