/*
 * Holds a video opus and serves it as a Loadable keyed "Opus"+id.
 */
package com.quatanix.model;

import com.quatanix.R;
import com.widget.User;
import com.widget.image.Loadable;

public class VOpus implements Loadable{

	public int id;
	public String title;
	public String detail;
	public String video_url;
	public String img_url;
	public User user;
	public int like_count;
	public int play_count;
	public String getLogoKey() {
		return "Opus"+id;
	}
	public String getImgUri() {
		return img_url;
	}
	public int getImgDefaultRes() {
		return R.drawable.profile_default;
	}
	/**
	 * Equality uses id alone, matching hashCode, so two copies with the same id act as one set
	 * entry or map key.
	 */
	@Override
	public boolean equals(Object o1) {
		if(!(o1 instanceof VOpus)) return false;
		return ((VOpus)o1).id == id;
	}
	@Override
	public int hashCode() {
		return id;
	}
	
}
