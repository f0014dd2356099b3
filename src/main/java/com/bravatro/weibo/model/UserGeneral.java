/*
 * User summary built on Base with counters, sex, description and follow relation. The library role
 * type starts at -1, which matches none of the TYPE_ constants.
 */
package com.bravatro.weibo.model;

public class UserGeneral extends Base{
	private static final long serialVersionUID = -4543256884293315149L;
	public int type = -1;
	public static final int TYPE_LIB_MANAGER = 0,TYPE_LIB_CREATOR = 1,TYPE_LIB_NORMAL=2;
	public int sex,attention_count,fans_count,like_count,friend_count,play_count,video_count;
	public String des;
	public int relation;//0陌生，1已关注
}
