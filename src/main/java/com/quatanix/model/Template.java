/*
 * Holds a template's metadata and serves it as a Loadable keyed "template_"+id; it also derives a
 * local cache directory and splits its tags.
 */
package com.quatanix.model;

import com.quatanix.R;
import com.widget.LibApp;
import com.widget.image.Loadable;

public class Template implements Loadable{
	
	public static final String SEP_TAG = ",";
	public String title;
	public String video_url;
	public String img_url;
	public int id;
	public String url;
	public String detail;
	public String tags;
	private String tpl_dir;
	
	public String getLogoKey() {
		return "template_"+id;
	}

	public String getImgUri() {
		return img_url;
	}

	public int getImgDefaultRes() {
		return R.drawable.profile_default;
	}

	/**
	 * Computed once and then cached. A url that is null or at most 10 chars gives
	 * CACHE_DIR/tpl/<id>/. A longer url appends the hashCode of its second half after the id, e.g.
	 * a 20-char url hashes from index 10.
	 */
	public String getTplDir() {
		if(tpl_dir == null)
			if(url == null || url.length() <= 10)
				tpl_dir = LibApp.CACHE_DIR+"/tpl/"+ id+"/";
			else
				tpl_dir = LibApp.CACHE_DIR+"/tpl/"+ id+ url.substring(url.length()/2).hashCode()+"/";
		return tpl_dir;
	}
	
	/**
	 * Splits on commas; returns null when tags is null.
	 */
	public String[] getTagItems(){
		if(tags != null)
			return tags.split(SEP_TAG);
		return null;
	}
}
