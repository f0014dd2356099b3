/*
 * Holds one like notice: who liked which creation, with ids, display fields and the like time.
 */
package com.quatanix.model;

public class LikeMsg {
	public long like_user_id;
	public String like_user_nickname;
	public String like_user_avatar;
	public long creation_id;
	public String creation_img_url;
	public String creation_title;
	public long like_time;
	public long like_id;
}
