/*
 * Frame source for a video: set the source, open, fetch frames from a position, close.
 */
package com.bravatro.weibo.video.util;

public interface IMediaExtractor {
	//set paramter
	public void setSource(String videoPath,OnFrameListener listener,int frameCount);
	public void open();
	public void close();

	//start retrive frame
	public void startOnce(int pos);
	public boolean checkSupport();
}
