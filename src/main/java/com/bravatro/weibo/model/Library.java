/*
 * A video library record: counts, splash image, the current user's relation, and pass and deliver
 * styles, along with string constants for scopes and actions. equals and hashCode use lid alone,
 * so two objects with the same lid are treated as one in sets and maps, whatever their other
 * fields. copy refreshes a listed set of fields from another instance. fillUserInfo copies user
 * fields from a LoginUser into the Base fields. getImgKey builds the image cache key.
 */
package com.bravatro.weibo.model;

import com.bravatro.weibo.store.LoginUser;

/**
 * 视频库实体
 */
public class Library extends Base {
	private static final long serialVersionUID = -3672939042144774716L;
	
	public long lid = -1;
	public int vCount;
	public String lname, ldes, lSplash;
	/**
	 * lSplash is null, we can know which default lp
	 * 0:手游;1:搞笑;2:游戏;3:视频写真;4:壁纸，背景皮肤;5:平面艺术展示;6:宠物;7:萌,小清晰;8:LOL,MC,stealth;9
	 */
	public int lSplashDefaultType = -1;
	public String admins;//all managers' uid
	public String profileImgID;
	public int hotCount;
	public String tag;//标签,拼音化，小写
	
	public short relation=-1;
	public boolean ableCommit = true;//是否可以投稿
	public boolean commited;
	
	/**
	 * can be modify:pass by auto/man
	 */
	public String passStyle;//how to pass publised videos
	public String deliverStyle;// :auto,man
	public String deliverTopic;
	public int eliteCount;
	public int fansCount;//粉丝个数
	
	public String gameApk;
	public static final short RELATION_UNKNOW = -1;
	public static final short RELATION_NO = 0;
	public static final short RELATION_FOLLOW = 1;
	public static final short RELATION_MANAGER = 2;
	
	public static final String SCOPE_FOLLOW = "follow";
	public static final String SCOPE_HOT = "hot";
	public static final String SCOPE_CREATE = "create";
	public static final String SCOPE_CREATE_FOLLOW = "createfollow";
	public static final String PASS_STYLE_AUTO = "auto";
	public static final String PASS_STYLE_MAN = "man";
	/**
	 * The deliver-style values are the same strings as PASS_STYLE_AUTO and PASS_STYLE_MAN, so a
	 * stored value alone cannot tell the two kinds apart.
	 */
	public static final String DELIVER_STYLE_TOPIC = "auto";
	public static final String DELIVER_STYLE_DIRECT = "man";
	
	public static final String ACTION_RESTART = "restart";
	public static final String ACTION_STOP = "stop";
	public static final String ACTION_DEL = "delete";
	public static final String SCOPE_GAME_HOT="game-hot";
	public static final String SCOPE_GAME_FOLLOW="game-follow";
	/**
	 * ACTION_BLOG_DEL and ACTION_DEL are both "delete".
	 */
	public static final String ACTION_BLOG_DEL="delete";
	public static final String ACTION_BLOG_TOP="top";
	public static final String ACTION_BLOG_UNTOP="untop";
	public static final String ACTION_BLOG_IGNORE="ignore";
	public static final String ACTION_BLOG_GENE="gene";
	public static final String ACTION_BLOG_UNGENE="ungene";
	public static final String ACTION_BLOG_PASS="pass";
	
	public void fillUserInfo(LoginUser user){
		// A null user leaves every field unchanged.
		if(user!=null){
			nickName = user.nickName;
			uid = user.uid;
			profile = user.profile;
			verifyType = user.verifyType;
		}
	}
	public String getImgKey() {
		StringBuilder sb = new StringBuilder()
			.append(lid).append("_lib_");//视频库key对应的logo
		int len;
		// For example, lid 12 with a null or short lSplash gives "12_lib_"; a longer one adds the
		// hash of its last 20 characters.
		if(lSplash!=null&&(len=lSplash.length()-20)>0){
			sb.append(lSplash.substring(len).hashCode());
		}
		return sb.toString();
	}

	public boolean isPassStyleMan() {
		// The constant comes first, so a null passStyle returns false instead of throwing.
		return PASS_STYLE_MAN.equals(passStyle);
	}

	/**
	 * 将用于更新模型的一些属性值拷贝过来
	 * @param ml 
	 */
	public void copy(Library ml) {
		// ml must be non-null. admins, eliteCount, fansCount, gameApk and the Base user fields are
		// not copied and keep this object's values.
		this.lid = ml.lid;
		this.lname=ml.lname;
		this.ldes=ml.ldes;
		this.lSplash=ml.lSplash;
		this.lSplashDefaultType=ml.lSplashDefaultType;
		this.vCount=ml.vCount;
		this.hotCount=ml.hotCount;
		this.relation = ml.relation;
		this.ableCommit = ml.ableCommit;
		this.commited = ml.commited;
		this.tag=ml.tag;
		this.passStyle=ml.passStyle;
		this.deliverStyle = ml.deliverStyle;
		this.deliverTopic = ml.deliverTopic;
		this.profileImgID = ml.profileImgID;
	}
	@Override
	public int hashCode() {
		// This folds the 64-bit lid the same way Long.hashCode does, which keeps it consistent
		// with equals on lid.
		return (int) (lid ^ (lid >>> 32));
	}
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Library) {
			// instanceof also accepts subclasses, and null gives false.
			return this.lid==((Library)obj).lid;
		}
		return false;
	}
	
}
