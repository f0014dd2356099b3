/*
 * Settings for playing a video in a web page; isValid requires videoUrlJs longer than five
 * characters.
 */
package com.bravatro.weibo.model;

public class VideoH5Attr{
	public String site;
	public String videoUrlJs;
	public String titleJs;
	public String logoJs;
	public boolean isH5Play; // 是否视频直接h5播放
	
	public boolean isValid(){
		return videoUrlJs != null && videoUrlJs.length() > 5;
	}
}
