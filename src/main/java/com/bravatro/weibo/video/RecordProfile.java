/*
 * Caches the recording settings of one camera. On construction it reads the camera's high-quality
 * CamcorderProfile into public fields. On Honeycomb and later it also asks the platform which of
 * the QCIF to 1080p quality levels the camera supports. Instances come from getRecordProfile,
 * which keeps one instance for camera 0 or a negative id and another for positive ids.
 */
package com.bravatro.weibo.video;

import android.media.CamcorderProfile;
import android.os.Build;

import com.bravatro.weibo.config.MyEnvironment;

import java.lang.reflect.Method;

public class RecordProfile{
	private static RecordProfile _recordProfile=null;
	private static RecordProfile _recordProfile1=null;
	
	public static final int QUALITY_LOW=0;
	public static final int QUALITY_HIGH=1;
	public static final int QUALITY_QCIF=2;
	public static final int QUALITY_CIF=3;
	public static final int QUALITY_480P=4;
	public static final int QUALITY_720P=5;
	public static final int QUALITY_1080P=6;
	/**
	 * Indexed by the quality constants: 1 means supported, 0 not supported and -1 not checked; low
	 * and high start as 1 without a check.
	 */
	int[] qulityAbles={1,1,-1,-1,-1,-1,-1};
	
	public int videoCodecH,audioCodecH;
	public int videoFrameWidthH,videoFrameHeightH;
	public int fileFormat=999;
	public int videoFrameRate=30;
	
	public int cameraid;
	
	public static RecordProfile getRecordProfile(int cameraid){
		// Every positive id returns the same cached instance, built with whichever positive id was
		// asked for first.
		if(cameraid>0){
			if(_recordProfile1==null){
				_recordProfile1=new RecordProfile(cameraid);
			}
			return _recordProfile1;
		}else{
			if(_recordProfile==null){
				_recordProfile=new RecordProfile(0);
			}
			return _recordProfile;
		}
	}
	
	private RecordProfile(int cameraid){		
		this.cameraid=cameraid;
		init();
	}
	
	public String toString(){
		StringBuilder sGet = new StringBuilder();
		sGet.append("V").append(videoCodecH).append(",");
		sGet.append("A").append(audioCodecH).append(",");
		sGet.append("W").append(videoFrameWidthH).append(",");
		sGet.append("H").append(videoFrameHeightH).append(",");
		sGet.append("fR").append("=").append(videoFrameRate).append(",");
		sGet.append("fF").append("=").append(fileFormat).append(",");
		sGet.append("480p").append("=").append(qulityAbles[QUALITY_480P]).append(",");	
		sGet.append("cif").append("=").append(qulityAbles[QUALITY_CIF]);	
		return sGet.toString();
	}


	/**
	 * qualityLevel must be 0 to 6, or the array lookup throws.
	 */
	public int hasProfile(int qualityLevel){
		return qulityAbles[qualityLevel];
	}
	
	public CamcorderProfile get(int qulityLevel){
		CamcorderProfile res=null;
		try{
			// The per-camera overload is looked up by reflection for older SDKs
			if(MyEnvironment.API_LEVEL > 8){
				Method meth = CamcorderProfile.class.getMethod("get", new Class[]{int.class,int.class});
				res = (CamcorderProfile)meth.invoke(null, cameraid,qulityLevel);
			}else
				res=CamcorderProfile.get(qulityLevel);
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	
	private void init(){
		try{
			// If no profile is returned, the codec and size fields stay 0, and fileFormat and
			// videoFrameRate keep their defaults of 999 and 30.
			CamcorderProfile profile = get(QUALITY_HIGH);
			if(profile!=null){
				videoCodecH=profile.videoCodec;
				audioCodecH=profile.audioCodec;
				videoFrameWidthH=profile.videoFrameWidth;
				videoFrameHeightH=profile.videoFrameHeight;
				fileFormat=profile.fileFormat;
				videoFrameRate=profile.videoFrameRate;
			}
			
			if(MyEnvironment.API_LEVEL>=Build.VERSION_CODES.HONEYCOMB){
				Method meth= CamcorderProfile.class.getMethod("hasProfile", new Class[]{int.class,int.class});
				Object res;
				// An exception stops the loop, and the levels not yet checked stay at -1.
				for(int i=QUALITY_QCIF;i<=QUALITY_1080P;i++){
					res = meth.invoke(null, cameraid,i);
					if ((Boolean)res)
						qulityAbles[i]=1;
					else
						qulityAbles[i]=0;
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
