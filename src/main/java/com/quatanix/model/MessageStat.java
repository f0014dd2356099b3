/*
 * Holds three message counts.
 */
package com.quatanix.model;

public class MessageStat {
	public int notice_count;
	public int liked_count;
	public int commented_count;
	
	public MessageStat() {
	}

	public MessageStat(int notice_count, int liked_count, int commented_count) {
		this.notice_count = notice_count;
		this.liked_count = liked_count;
		this.commented_count = commented_count;
	}
	
	/**
	 * Adds the three counts, e.g. 2 notices, 5 likes and 1 comment give 8.
	 */
	public int totalSum(){
		return notice_count + liked_count + commented_count;
	}
}
