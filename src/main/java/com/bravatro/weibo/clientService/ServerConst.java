/*
 * Holds server endpoints and limits as static fields, plus a URL salt that is filled in through
 * setUrlSalt. checkConst asks AppService.loadServerConsts to load the values. INIT_ED becomes true
 * only after a successful load leaves a non-null salt. While it is false, getUrlSalt forces a
 * fresh load first. checkConst and getUrlSalt are synchronized on the class.
 */
package com.bravatro.weibo.clientService;

import com.bravatro.weibo.service.AppService;

/**
 * 服务器端常量值
 */
public class ServerConst {
	public static String PUBLISH_URL = "http://service.videoapp.example:8080/down/servlet/";
	public static String PORTRAIT_URL = "http://service.videoapp.example:8080/down/servlet/";
	public static int FRIEND_MAX = 50;
	/**
	 * Null until setUrlSalt runs. getUrlSalt returns null if loading never sets it.
	 */
	private static String URL_SALT = null;
	public static String HOST_WX_SHARE = "www.videoapp.example";
	public static String HOST_SINA_SHARE = "www.videoapp.example";
	public static final String SMS_SHARE_HOST = "http://mo.videoapp.example/vs/w";
	//商城有统一的域名
	public static final String MALL_DOMAIN = "http://mall.videoapp.example";
	public static final String MALL_URL = "http://mall.videoapp.example/";
	public static final String MALL_VDOU_URL = "http://mall.videoapp.example/vdou" ;
	public static final String MALL_FUND_URL = "http://mall.videoapp.example/fund";
	public static final String MALL_SIGN_URL = MALL_URL+"sign";
	public static final String USER_LEVEL_INTRO_URL = MALL_URL+"static/expAsk";
	public static final String MALL_HOW_GET_BADGE_URL = MALL_URL+"static/mediaAsk";
	/**Vdou流水*/
	public static final String MALL_VDOU_BILL_URL= MALL_VDOU_URL+"/log" ;
	/**基金收益明细*/
	public static final String MALL_FUND_PROFIT_DETAIL_URL= MALL_FUND_URL+ "/profitDetail";
	private static boolean INIT_ED = false;
	/**
	 * 加载服务器相关常量
	 */
	public static synchronized void checkConst(boolean freshen){
		AppService service =new AppService();
		if(service.loadServerConsts(freshen)){//更新成功数值，不提示
			// A successful load that still leaves the salt null keeps INIT_ED false, so the next
			// getUrlSalt retries with freshen true.
			INIT_ED = URL_SALT!=null;
		}
	}
	public static synchronized String getUrlSalt(){
		if(!INIT_ED){
			checkConst(true);
		}
		return URL_SALT;
	}
	public static void setUrlSalt(String salt){
		URL_SALT = salt;
	}
	/**加上token url参数*/
	public static String wrapTokenUrl(String url){
		// Example: "a/b" becomes "a/b?&user_tocken=" followed by the cached token.
		url +="?&user_tocken="+CacheService.getToken();
		return url;
	}
}
