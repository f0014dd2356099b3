/*
 * Holds a movie's display data and owner; full defaults to true and changes only through
 * setIsFull.
 */
package com.quatanix.model;

import com.widget.User;

import java.util.Date;

public class Movie{
	public String title;
	public Date create_time;
	public String detail;
	public User user;
	public int count_play;
	public String video_url;
	public String img_url;
	public long id;
	public String nick;
	public int duration;
	private boolean full = true;
	
	public Movie() {
	}

	/**
	 * Sets only title and nick; every other field keeps its default.
	 */
	public Movie(String title, String nick) {
		this.title = title;
		this.nick = nick;
	}

	public void setIsFull(boolean f){
		full = f;
	}
	public boolean isFull(){
		return full;
	}
}
