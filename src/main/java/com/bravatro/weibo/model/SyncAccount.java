/*
 * Describes one third-party account a user can bind and share to, identified by an ID_ constant.
 * It carries share and invite flags and the checkbox and unbound icon shown for its row.
 * getLoginActClass maps the id to a login screen class. For Sina it picks between client and web
 * authorization by reading the installed Sina app's version.
 */
package com.bravatro.weibo.model;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.content.pm.PackageInfo;

import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.user.LoginOathWebAct;
import com.bravatro.weibo.user.LoginQQAct;
import com.bravatro.weibo.user.LoginSinaAct;
import com.bravatro.weibo.user.LoginSyncAccountAct;
import com.bravatro.weibo.user.LoginTencentVbAct;
import com.bravatro.weibo.user.LoginWXAct;

/**
 * 同步账号
 * */
public class SyncAccount {
	public static final int
		ID_vlook = 0,ID_vlook_custom=1,
		ID_sina = 22,
		ID_renren = 23,
		ID_kaixin = 24,
		ID_qq = 25,
		ID_163 = 27,
		ID_sohu = 28,
		ID_qqwb = 29,
		ID_douban = 30,
		ID_weixin = 40,
		
		ID_MAX = 40;
	
	public int accoutId,friendCount;
	
	public static final int TARGET_FOR_NORMAL = 0,TARGET_FOR_RELATION = 1,TARGET_FOR_FOLLOW_ORG = 2;
	
	/**
	 * 平台名称
	 * */
	public String accountName;
	
	/**
	 * Numeric bind state, starting at 0.
	 */
	public int binded = 0;
	
	/**是否分享到该帐号*/
	public boolean toShare;
	/**是否邀请该帐号的好友*/
	public boolean inviteMe;
	
	public String flag = "";

	/** 发布、转发页上该帐号一行的勾选框与未绑定标志 */
	public CheckBox checkBox;
	public ImageView unbindImageView;
	
	/**
	 * Renren and Douban share the web OAuth screen; each unlisted id, including the two
	 * own-platform ids, gets the generic screen.
	 */
	public Class<?> getLoginActClass(){
		// Any other id uses the generic login.
		switch(accoutId){
		case ID_sina:
			return getSinaAuthClass();
		case ID_weixin:
			return LoginWXAct.class;
		case ID_renren:
		case ID_douban:
			return LoginOathWebAct.class;
		case ID_qq:
			return LoginQQAct.class;
		case ID_qqwb:
			return LoginTencentVbAct.class;
		default:
			return LoginSyncAccountAct.class;
		}
	}
	
	public boolean isSinaAcc(){
		return accoutId==ID_sina;
	}
	
	public boolean isWX(){
		return accoutId==ID_weixin;
	}
	
	/**
	 * True only for the WeChat and Kaixin ids.
	 */
	public boolean isHideInPublish(){
		return accoutId==ID_weixin||accoutId==ID_kaixin;
	}
	
	/**新浪客户端主版本号大于2时用客户端授权，否则用网页授权*/
	private Class<?> getSinaAuthClass(){
		try{
			// Throws when the package is absent or its version text can't be parsed; the empty
			// catch then falls through to web authorization.
			PackageInfo pkinfo = MyEnvironment.context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
			if(pkinfo!=null){				
				// Only the first character of versionName is read; e.g. "5.2" gives 5, which picks
				// client login.
				int majorVersion = Integer.parseInt(pkinfo.versionName.substring(0, 1));
				if(majorVersion > 2)return LoginSinaAct.class;
			}
		}catch(Exception e){
		}
	
		return LoginOathWebAct.class;
	}
}
