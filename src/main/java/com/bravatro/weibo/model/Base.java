/*
 * Serializable base for user-linked models that carries uid, nickname, profile URL and verifyType,
 * and builds an image cache key from them.
 */
package com.bravatro.weibo.model;

import java.io.Serializable;

public class Base implements Serializable{
	private static final long serialVersionUID = -7308549463427834147L;
	
	public static String PIC_UPLOAD_TYPE_HOME_BANNER = "userframe";
	public static String PIC_UPLOAD_TYPE_LIB = "videoframe";
	
	public long uid;
	public String nickName; 
	public String profile;
	public int verifyType = AccountInfo.ID_VERIFY_NO;
		
	public Base(){}
	public Base(long id,String name,String pro){
		uid = id;profile = pro;nickName = name;
	}
	public String getLogoKey() {
		StringBuilder sb = new StringBuilder()
			.append(uid).append("_");
		int len;
		// The key is uid plus "_", followed by the hashCode of the last 20 characters of profile
		// when profile is longer than 20. For example, uid 42 with a null profile gives "42_".
		if(profile!=null&&(len=profile.length()-20)>0){
			sb.append(profile.substring(len).hashCode());
		}
		return sb.toString();
	}
}
