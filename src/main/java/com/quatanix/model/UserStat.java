/*
 * Holds a user's activity counts, covering both what the user did and what was done to the user's
 * work.
 */
package com.quatanix.model;

public class UserStat {

	public long id;
	public int creation_count;
	public int comment_count;
	/** 获得的赞 */
	public int be_liked_count;
	public int like_count;
	/** 获得的播放 */
	public int be_play_count;
	public int play_count;
	public int be_comment_count;
	public int follow_count;
	public int fans_count;
	public int fav_count;
}
