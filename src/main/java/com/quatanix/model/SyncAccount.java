/*
 * Describes one linked account used for sharing and sync: its kind by numeric id, its name,
 * binding state, friend count and invite flag.
 */
package com.quatanix.model;

public class SyncAccount {
	
	/** 绑定了vLook账号 */
	public static final int ID_vlook = 0;
	/** 用户定义账号（无密码） */
	public static final int ID_vlook_custom = 1;
	public static final int ID_weixin = 40;
	/**
	 * Equals ID_weixin; 40 is the largest id declared here.
	 */
	public static final int ID_MAX = 40;
	
	public static final int ID_sina = 22;
	public static final int ID_renren = 23;
	public static final int ID_kaixin = 24;
	public static final int ID_qq = 25;

	public static final int ID_qqwb = 29;
	public static final int ID_douban = 30;
	public static final int ID_sohu = 28;
	public static final int ID_163 = 27;
	
	
	public static final int TARGET_FOR_NORMAL = 0;
	/** 无-0； 好友-1；关注-2；*/
	public static final int TARGET_FOR_RELATION = 1;
	/** 无-0； 机构-1；follow所有机构-2；*/
	public static final int TARGET_FOR_FOLLOW_ORG = 2;
	
	
	public boolean toShare;
	public String accountName;                    //关联的账号名称
	/** 和accountName互斥，同步要过滤的账号名 */
	public String flag = "";
	public int accoutId;                              //账号id
	/**  没有绑定-0； 绑定，未同步关注-1；已同步关注-2； */
	public int binded;                                   //是否绑定
	public int friendCount;                                //第三方社交网络好友数量
	/** 是否邀请 */
	public boolean inviteMe;
	
	public boolean isSinaAcc(){
		return accoutId == ID_sina; 
	}
	public boolean isWX(){
		return accoutId == ID_weixin; 
	}
	/**
	 * True for ID_weixin and ID_kaixin only.
	 */
	public boolean isHideInPublish(){
		return accoutId == ID_weixin 
				|| accoutId == ID_kaixin;
	}
}
