/*
 * Holds a user's profile, follow and fan counts, and serves it as a Loadable.
 */
package com.quatanix.model;

import com.quatanix.R;
import com.widget.image.Loadable;

public class UserInfo implements Loadable{

	public long id;
	public String nick_name;
	public String avatar_url;
	public String avatar;
	public String user;
	public String account;
	public int mobile_status;
	public String detail;
	public String bg_img_url;
	public int follow_count;
	public int fans_count;
	/**
	 * Returns account only when mobile_status is 1, otherwise null.
	 */
	public String getMobile() {
		if(mobile_status == 1) return account;
		else return null;
	}
	/**
	 * Uses the same key scheme as Us, so the same id and avatar_url give the same key in both.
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
}
