/*
 * One aggregated activity item (like, comment, follow, library or frame activity, friend add) with
 * its time, main actor, count and icon list. tinys is transient and is serialized by writeObject
 * and readObject as one UTF string of id, type, img triplets separated by newlines.
 * ICON_TINY_TYPE_2_TYPE maps an activity type to the IconBody type of its icons, and the isRefer*
 * checks group the types by what they point to.
 */
package com.bravatro.weibo.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

//概要的聚合信息： 一条动态信息(好友：赞、评、关注频道、赞频道)
public class MsgDynamic implements Serializable{
	private static final long serialVersionUID = 6269595151347207732L;
	
	public static final int TYPE_LIKE = 1;
	public static final int TYPE_COMM = 2;
	public static final int TYPE_ATTEN_USER = 3;
	public static final int TYPE_ACCOUNT_FRIEND_EXIST = 4;
	public static final int TYPE_LIB_CREATED = 5;
	public static final int TYPE_ATTEN_FRAME = 6;
	public static final int TYPE_ADD_FRIEND = 7;
	public static final int TYPE_COUNT_MAX = 8;
	public int type;
	
	/**
	 * Dynamic type to IconBody type. Unset entries stay 0, IconBody.TYPE_VIDEO.
	 * Slots 8 and 9 have no named type here.
	 */
	public static final short[] ICON_TINY_TYPE_2_TYPE = new short[10];
	static{
		// User-type entries: follows, existing account friends, friend adds and slots 8 and 9.
		// Frame-type entries: library created and frame followed. Everything else stays video.
		ICON_TINY_TYPE_2_TYPE[TYPE_ATTEN_USER]=IconBody.TYPE_USER;
		ICON_TINY_TYPE_2_TYPE[TYPE_ACCOUNT_FRIEND_EXIST]=IconBody.TYPE_USER;
		ICON_TINY_TYPE_2_TYPE[TYPE_ADD_FRIEND]=IconBody.TYPE_USER;
		ICON_TINY_TYPE_2_TYPE[8]=IconBody.TYPE_USER;
		ICON_TINY_TYPE_2_TYPE[9]=IconBody.TYPE_USER;
		
		ICON_TINY_TYPE_2_TYPE[TYPE_LIB_CREATED]=IconBody.TYPE_FRAME;
		ICON_TINY_TYPE_2_TYPE[TYPE_ATTEN_FRAME]=IconBody.TYPE_FRAME;
				
	}
	
	public long timeAt;//发生时间
	/**
	 * 该动作的主执行者(去掉自己)
	 */
	public Base hostUser;
	//数量描述 里面的有评有赞
	public int count;

	/**
	 * 对应的用户头像，或者是视频缩略图urlid
	 */
	public transient IconBody[] tinys;
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
		if(tinys!=null){
			StringBuilder sb = new StringBuilder();
			for(IconBody body:tinys){
				if(body.img!=null&&body.img.length()>0){
					sb.append(body.id).append("\n").append(body.type)
					.append("\n").append(body.img).append("\n");
				}else{
					// An empty or null img is written as "0" so each body still takes three lines;
					// when read back, img becomes the string "0", not null.
					sb.append(body.id).append("\n").append(body.type)
					.append("\n0\n");
				}
			}
			// This drops the newline after the last triplet.
			if(sb.length()>0)sb.setLength(sb.length()-1);
			// writeUTF accepts at most 65535 encoded bytes and throws UTFDataFormatException
			// beyond that, which limits how many icons can be serialized.
			oos.writeUTF(sb.toString());
		}else{
			// When tinys is null an empty string is written, and readObject then leaves tinys
			// null.
			oos.writeUTF("");
		}
	}
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
		String value = ois.readUTF();
		if(value!=null&&value.length()>0){
			String[] arr = value.split("\n");
			// Only a whole number of triplets is accepted; otherwise tinys stays null. For
			// example, two bodies give six parts and produce two IconBody entries. A non-numeric
			// id or type throws NumberFormatException out of readObject.
			if(arr.length%3==0){
				IconBody[] bodys = new IconBody[arr.length/3];
				for(int i=0,N=arr.length;i<N;i+=3){
					IconBody body = new IconBody();
					body.id = Long.parseLong(arr[i]);
					body.type = Short.parseShort(arr[i+1]);
					body.img = arr[i+2];
					bodys[i/3] = body;
				}
				tinys = bodys;
			}
		}
	}
	
	public boolean isReferVideo(){
		return type == TYPE_LIKE || type== TYPE_COMM;
	}
	public boolean isReferUser(){
		return type == TYPE_ATTEN_USER || type== MsgDynamic.TYPE_ACCOUNT_FRIEND_EXIST || type == TYPE_ADD_FRIEND;
	}
	public boolean isReferFrame(){
		return type == TYPE_LIB_CREATED || type==TYPE_ATTEN_FRAME;
	}
}
