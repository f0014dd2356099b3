/*
 * Holds a topic and serves it as a Loadable keyed "topic"+id, with thumbnail as its image and the
 * profile drawable as default.
 */
package com.quatanix.model;

import com.quatanix.R;
import com.widget.image.Loadable;

public class Topic implements Loadable{

	public int id;
	public String name;
	public String detail;
	public String words;
	public String thumbnail;
	
	public String getLogoKey() {
		return "topic"+id;
	}

	public String getImgUri() {
		return thumbnail;
	}

	public int getImgDefaultRes() {
		return R.drawable.profile_default;
	}
}
