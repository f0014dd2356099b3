/*
 * Serializable description of one playable item: a title, a URL, link and blog fields, a duration
 * and a flag for whether it has ever played successfully; it is passed between components inside a
 * Bundle.
 */
package com.bravatro.weibo.player;

import android.os.Bundle;

import java.io.Serializable;

public class PlayItemInfo implements Serializable{
	private static final long serialVersionUID = -9161753227334835786L;

	public int duration=300000;//已知播放时长
	String mTitle;			//标题
	String mUrl;			//地址
	public long blogId;
	public String blogCarrier;
	public String linkTxt;
	public String linkUrl;
	public boolean playOk;//代表该项播放是否成功过
	
	public PlayItemInfo(String title,String url)
	{
		// A null title becomes a fixed placeholder; any other title is trimmed.
		mTitle=(title==null)?"未知":title.trim();
		mUrl=url;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	public void setUrl(String url)
	{
		mUrl=url;
	}
	public void setDuration(int dur){
		duration=dur;
	}
	public String getUrl()
	{
		return mUrl;
	}
	public boolean isValid(){
		return mUrl!=null && mUrl.length()>5;
	}
	public Bundle getBundle() {
		Bundle args=new Bundle();
		args.putSerializable("PlayItemInfo", this);
		return args;
	}
	
}
