/*
 * Grabs a series of evenly spaced frames from a local video file and passes them to a listener.
 * Call setSource first, then open() to build the retriever and read the duration, then startOnce()
 * to fetch frames on a new thread, and close() to release the retriever.
 */
package com.bravatro.weibo.video.util;

import android.graphics.Bitmap;

import com.bravatro.weibo.config.MyEnvironment;

import java.io.ByteArrayOutputStream;

/**
 * 
 * 可以获取本机视频文件的帧
 */
public class MediaExtractor implements IMediaExtractor{
	OnFrameListener mFrameListener;

	MediaMetadataRetrieverWraper mMediaMetadataRetriever;

	String mVideoPath;
	
	int mDuration;
	int mFrameCount=10;
	public void setSource(String videoPath,OnFrameListener listener,int frameCount)
	{
		mVideoPath = videoPath;
		mFrameListener = listener;
		mFrameCount = frameCount;
	}
	
	public void open()
	{
		if(mMediaMetadataRetriever!=null)
			mMediaMetadataRetriever.release();
		mMediaMetadataRetriever = new MediaMetadataRetrieverWraper();
		mMediaMetadataRetriever.setDataSource(mVideoPath);
		mDuration = mMediaMetadataRetriever.getDuration();
	}
	
	public void close()
	{
		if(mMediaMetadataRetriever!=null)
			mMediaMetadataRetriever.release();
		mMediaMetadataRetriever = null;
	}
	
	/**
	 * start get frames at one time,listener receive them .
	 */
	public void startOnce(final int pos)
	{
		new Thread(){
			@Override
			public void run(){
				if(MyEnvironment.API_LEVEL>=10)
				doMediaRetriver(pos);
			}
		}.start();
	}

	protected void doMediaRetriver(int seekTime) {
			// Splits the rest of the video into mFrameCount steps in milliseconds, so frameCount
			// must not be zero; e.g. 10000 ms from position 0 with 10 frames gives times 0, 1000 …
			// 9000, sent as microseconds through the multiplication by 1000L.
			int interval = (mDuration-seekTime)/mFrameCount;
		// Any failure ends the loop silently, so later frames are not delivered.
		try {
			// A span too short for one step per frame falls back to 2000 ms steps.
			if (interval==0)interval = 2000;
			for(int i=0;i<mFrameCount;i++)
			{
				Bitmap bmp = mMediaMetadataRetriever.getFrameAtTime((seekTime+i*interval)*1000L);
				if(bmp!=null){
					//here it can change Bitmap size.
					float scale=0f;
					// Width over 1024 is checked first: a 2048×1536 frame gives scale 2 and
					// becomes 1024×768.
					if(bmp.getWidth()>1024)
						scale = bmp.getWidth()/1024f;
					else if(bmp.getHeight()>1024)
						scale = bmp.getHeight()/1024f;
					if(scale>1f){
						Bitmap bmpNew = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth()/scale), (int)(bmp.getHeight()/scale), false);
						bmp.recycle();
						bmp = bmpNew;
					}
					if(mFrameListener!=null)
						mFrameListener.onFrameAvailable(bmp,i);
				}
			}
		} catch(Exception e) {
		}
	}
	@Override
	public boolean checkSupport() {
		return true;
	}
	public class ByteArrayOS extends ByteArrayOutputStream
	{
		@Override
		public synchronized byte[] toByteArray() {
			return buf;
		}
	}
}
