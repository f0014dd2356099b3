/*
 * Link entry with per-platform targets; copy overwrites every field of this instance from src, so
 * src must not be null.
 */
package com.bravatro.weibo.model;

public class VLink {
	public String title;
	public String webLink;
	public String androidLink;
	public String iosLink;
	public String iosBreakLink;
	public int id = -1;
	
	public void copy(VLink src){
		this.id = src.id;
		this.title = src.title;
		this.androidLink = src.androidLink;
		this.webLink = src.webLink;
		this.iosLink = src.iosLink;
		this.iosBreakLink = src.iosBreakLink;
	}
}
