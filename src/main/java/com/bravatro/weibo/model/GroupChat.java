/*
 * A group chat message with its own id, time and text, plus the sender fields from Base.
 */
package com.bravatro.weibo.model;

public class GroupChat extends Base {
	private static final long serialVersionUID = -4324555734884466496L;
	
	public long id, timeAt;
	public String txt;
}
