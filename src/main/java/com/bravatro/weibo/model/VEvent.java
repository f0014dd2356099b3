/*
 * Event notice record whose type holds one of the four TYPE_ codes.
 */
package com.bravatro.weibo.model;

public class VEvent {
	public static final int TYPE_ACCOUNT_BIND_EXPIRE = 1;
	public static final int TYPE_PROFILE_AUDIT_FAIL = 2;
	public static final int TYPE_FRAME_PROFILE_AUDIT_FAIL = 3;
	public static final int TYPE_TASK_FINISH = 4;
	public long id;
	public long createAt;
	public String content;
	public int type;
	public String relatedId;
	public String redirectUrl;
	
	/**
	 * Links events into a singly linked chain.
	 */
	public VEvent next;
}
