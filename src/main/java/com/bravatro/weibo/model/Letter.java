/*
 * A private message with direction (DIRECTION_IN or DIRECTION_OUT), count, an optional video
 * attachment and its publishing agent, plus the sender fields from Base.
 */
package com.bravatro.weibo.model;

public class Letter extends Base {
	private static final long serialVersionUID = 4504739793911812226L;
	
	public static final int DIRECTION_IN = 0;
	public static final int DIRECTION_OUT = 1;
	
	public long id;
	public String txt;
	public long timeAt;
	
	public int direction;//in-0,out-1
	
	public int count;
	
	public String vprofile;
	public String videoUrl;
	public int videoLen;
	public PublishObject publishingAgent;
	public boolean onceVideo;
}
