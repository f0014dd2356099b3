/*
 * Friend request: the sender's Base user fields plus request id, message and time.
 */
package com.bravatro.weibo.model;

//好友请求
public class FriendRequest extends Base {
	private static final long serialVersionUID = 1L;
	public long requestId;
	public String requestDes;
	public long timeAt;
}
