/*
 * Holds one shared set of server URL settings, created lazily by get(); the public URL fields
 * start with default hosts.
 */
package com.quatanix.model;

import com.quatanix.rmi.AppService;

public class Tutorial{

	private static Tutorial _Tutorial;
	
	/** 推送资源的URL */
	public String PUBLISH_URL = "http://service.app.example:8080/down/servlet/";
	public String PORTRAIT_URL = "http://service.app.example:8080/down/servlet/";

	private String URL_SALT;
	
	public String HOST_HP_WX_SHARE = "http://www.app.example";
	public String HOST_HP_SINA_SHARE = "http://www.app.example";
	
	
	public void setUrlSalt(String salt){
		URL_SALT = salt;
	}
	/**
	 * When no salt is set, asks AppService.loadServerConsts to fill this instance, then returns
	 * whatever URL_SALT holds after that call.
	 */
	public String getURL_SALT() {
		if(URL_SALT==null)
			new AppService().loadServerConsts(true, this);
		return URL_SALT;
	}
	
	public static Tutorial get(){
		if(_Tutorial == null)
			_Tutorial = new Tutorial();
		return _Tutorial;
	}
}
