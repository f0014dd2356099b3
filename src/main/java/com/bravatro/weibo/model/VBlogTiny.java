/*
 * Minimal pairing of a video id with a profile string.
 */
package com.bravatro.weibo.model;

public class VBlogTiny {
	public long vId;
	public String vProfile;
}
