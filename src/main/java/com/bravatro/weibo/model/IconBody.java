/*
 * A small icon reference (video, frame or user) whose getLogoKey builds an image cache key in a
 * different form for each type.
 */
package com.bravatro.weibo.model;

public class IconBody {
	public static final short TYPE_VIDEO = 0;
	public static final short TYPE_FRAME = 1;
	public static final short TYPE_USER = 2;
	
	public long id;
	public short type;//0-video,1-frame,2-user
	public String img;

	public String getLogoKey() {
		//视频，用户，边框，
		String key;
		// For id 7, a video gives "7_0". A frame gives "7_lib_" and any other type gives "7_",
		// each followed by the hash of img's last 20 characters when img is longer than 20. These
		// match the key forms of Library.getImgKey and Base.getLogoKey.
		if(type == TYPE_VIDEO){
			key = new StringBuilder(String.valueOf(id)).append("_0").toString();
		}else if (type == TYPE_FRAME){
			key =new StringBuilder(String.valueOf(id)).append("_lib_").toString();
			int len;
			if(img!=null&&(len=img.length()-20)>0){
				key +=new StringBuilder(String.valueOf(img.substring(len).hashCode())).toString();
			}
		}else {//头像的下载key
			key =new StringBuilder(String.valueOf(id)).append("_").toString();
			int len;
			if(img!=null&&(len=img.length()-20)>0){
				key +=new StringBuilder(String.valueOf(img.substring(len).hashCode())).toString();
			}
		} 
		return key;
	}

}
