/*
 * Holds one like notice: the liked video, count, time and liking users.
 */
package com.bravatro.weibo.model;

/**
 * 点赞对象
 * */
public class MsgLike{
	public int type;
	public int count;
	public VBlogTiny video;
	public long timeAt;
	public Base[] users;
}
