/*
 * Records that owner follows target, with an id and creation time.
 */
package com.quatanix.model;

import com.widget.User;

import java.util.Date;

public class Follow {
	
	
	public String id;
	
	public User owner;
	
	public User target;
	
	public Date create_time;
	
	
}
