/*
 * Holds one message with its type, text, timing, sender id, actions and condition string.
 */
package com.quatanix.model;

import java.util.ArrayList;
import java.util.List;

public class Message {
	public long id;
	public int type;
	public String title;
	public String body;
	public long create_time;
	public long expire_time;
	public long from_user_id;
	/**
	 * Starts as an empty list rather than null.
	 */
	public List<String> action_list = new ArrayList<String>();
	public String condition;
}
