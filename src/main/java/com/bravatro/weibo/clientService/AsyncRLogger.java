/*
 * Writes remote log entries off the caller's thread. Every put variant ends in a Runnable
 * submitted to SoloThreadExecutor that calls AppService.putLog with an action code and a
 * description. The String[] and int-only variants first build that description, but only for the
 * one code each handles; any other code is ignored. The constants name the action codes that
 * callers pass in.
 */
package com.bravatro.weibo.clientService;

import com.bravatro.weibo.common.CipherPBEMd5Des;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.MediaHelper;
import com.bravatro.weibo.component.SoloThreadExecutor;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.service.AppService;

import java.util.concurrent.Callable;

/**
 * 异步写远程日志。
 *
 */
public class AsyncRLogger {
	
	public static final int ACT_VIDEO_CUT=2;
	public static final int ACT_SMS_SHARE=3;
	public static final int ACT_INVITE_FRIEND = 4;
	public static final int ACT_LIVE_PLAY=6;
	public static final int ACT_VIDEO_EFFECT_MUSIC=7;
	public static final int ACT_VIDEO_EFFECT_SOUND=8; 
	public static final int ACT_SQUARE_PIN=11;
	public static final int ACT_WX_FRIENDS_SHARE = 12;
	public static final int ACT_WX_SHARE = 13;
	public static final int ACT_LINK_CLICK=17;
	public static final int ACT_SINA_CLIENT_SHARE = 18;
	public static final int ACT_QQ_CLIENT_SHARE = 20;
	public static final int ACT_AD_SHOWED=22;
	public static final int ACT_AD_IMG_CLICK = 23;
	public static final int ACT_APP_RATE = 24;

	public static final int ACT_VIDEO_PLAYED = 25;
	public static final int ACT_VIDEO_DOWNLOAD = 26;
	public static final int ACT_GAME_DOWNLOAD = 27;

	public static final int ACT_WEB_JS_AUTHOR=995;
	
	public static final int ACT_LOGIN_OTHER_ACCOUNT_ERR = 997;
	
	/**
	 * <p>这个错误记录，有如下字符：<br>
	 * 1 本地文件的md5<br>
	 * 2 postid<br>
	 * 3 网络状态<br>
	 * 4 代理<br>
	 * 
	 */
	public static final int ACT_UPLOAD_FINISH_ERR = 999;
	
	public static final int ACT_UPLOAD_LENGTH_ERR = 998;
	
	public static final int ACT_PLAY_ERR = 1000;
	public static final int ACT_ACTIVE_FIRST=996;
	
	

	private static AsyncRLogger logger;
	
	public static AsyncRLogger getLogger(){
		if(logger==null)
			logger=new AsyncRLogger();
		
		
		return logger;
	}

	private AsyncRLogger(){
		
	}
	
	public void put(final int act,final String des){
		Runnable cmd = new Runnable() {
			public void run() {
				new AppService().putLog(act, des);
			}
		};
		
		SoloThreadExecutor.submit(cmd);
	}
	
	/**
	 * The Callable runs on the executor thread, so building the description costs the caller
	 * nothing; if it or putLog throws, the stack trace is printed and the entry is dropped.
	 */
	public void put(final int act, final Callable<String> callable){
		Runnable cmd = new Runnable() {
			public void run() {
				try {
					final String des=callable.call();
					new AppService().putLog(act, des);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		SoloThreadExecutor.submit(cmd);
	}
	public void put(int act,final String[] p){
		// Only ACT_UPLOAD_FINISH_ERR with exactly two entries, a file path and a post id, is
		// logged; Helper.md5File runs on the calling thread before submission.
		if(act==ACT_UPLOAD_FINISH_ERR&&p.length==2){
			put(act, "md5:"+Helper.md5File(p[0])+" postid:"+p[1]+" net7:"+NetManager.mNetType+" "+NetManager.mProxyHost);
		}
	}
	/**
	 * Only ACT_ACTIVE_FIRST produces an entry; any other code does nothing.
	 */
	public void put(int act){
		 switch(act){
		 case ACT_ACTIVE_FIRST:{
			 Callable<String> cb=new Callable<String>(){
				@Override
				public String call() throws Exception {
					CipherPBEMd5Des cpbemd5des=new CipherPBEMd5Des();
					String uid=CacheService.getUid()+"";
					String pwd=new MediaHelper().getPresidentCode(MyEnvironment.context);
					// The uid is encrypted with the getPresidentCode value as the password, and
					// the salt string is put in front with a space between, giving "salt
					// encrypted".
					String uidEncry=cpbemd5des.encrypt(uid, pwd);
					String saltStr=cpbemd5des.getSaltStr();
					return saltStr+" "+uidEncry;
				}
			 };
			 put(act,cb);
			 break;
			 }
		 }
	}
	

}
