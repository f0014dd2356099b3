/*
 * Holds a light user record for image loading, built from a User or from the session's user.
 */
package com.quatanix.model;

import com.quatanix.R;
import com.widget.Session;
import com.widget.User;
import com.widget.image.Loadable;

public class Us implements Loadable{
	
	public String nick_name;
	public long id;
	public String avatar_url;
	public String detail;
	
	/**
	 * Appends the hashCode of the last third of avatar_url, e.g. a 30-char url hashes from index
	 * 20, so the key changes with the avatar.
	 */
	public String getLogoKey() {
		return "user"+id+(avatar_url!=null ? avatar_url.substring(avatar_url.length()*2/3).hashCode() : "");
	}
	public String getImgUri() {
		return avatar_url;
	}
	public int getImgDefaultRes() {
		return R.drawable.portrait_default;
	}
	
	/**
	 * Copies id, nick_name and avatar_url; detail stays null.
	 */
	public static Us getUser(User user){
		Us us = new Us();
		us.id = user.id;
		us.nick_name = user.nick_name;
		us.avatar_url = user.avatar_url;
		return us;
	}
	public static Us getSelf(){
		new Us();
		return getUser(Session.get().user);
	}
}
