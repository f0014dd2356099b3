/*
 * Flattened notice about a comment on a creation, carrying the creation's title and image plus the
 * commenter's id, nickname, avatar and text.
 */
package com.quatanix.model;

/**评论消息 */
public class CommentMsg {
	
	public long creation_id;
	public String creation_title;
    public String creation_img_url;
	public long comment_id;
	public long comment_time;
	public long comment_user_id;
	public String comment_user_nickname;
	public String comment_user_avatar;
	public String comment_content;
	
	
}
