package com.bravatro.weibo.service;

import android.app.Activity;
import android.content.Intent;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.DlgAlertAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.widget.util.vlk_code;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.http.HttpClientManager;
import com.bravatro.weibo.http.HttpUrl;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.sharesdk.WXEntryActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;

/**
 * 封装本地接口的请求,发送请求,判断返回数据是否为正确数据
 * 如果返回数据是空或失败将alert message
 * used for need local service do something action
 */
public class GenericService {
	HttpClientManager client;
	boolean encry; //is encry url params
	boolean isCheckUrl=true;
	String	xml;
	private boolean isNoToken; //Server need not token 
	public boolean processAutoLogin=true;
	
	/*
	 * get data from client with user token. send blob data to server
	 * @param action server action "" notes: add ?
	 * @param content to send utf-8 string
	 * @param blob to send blob
	 * @return true if succeed      false if error
	 */
	public boolean invoke(String action,String content,byte[] blob) {
		client = new HttpClientManager();
		client.setPostData(content, blob);
		String url = action;
		//add user_token
		if(CacheService.logined() && !isNoToken) {
			// The token is appended before encryption and checksum, so it ends up inside the
			// encrypted data and is covered by the sum.
			url += "&user_tocken="+CacheService.getToken();
		} 
		if(encry) { //encry
			url = encry(url);
		}
		if(isCheckUrl) {
			// The checksum is taken last, so it covers the final query string, encrypted or not.
			url = checkSum(url);
		}
		xml = client.requestUrl( url);
		if( xml==null)
			;
		else {
			// Only the first 90 characters are searched when the reply is over 100 long. A missing
			// return value counts as success, not failure.
			String r=Helper.getXmlContent(xml.length()>100? xml.substring(0, 90) :xml,ConstService.ELE_RET_VALUE);
			if(r==null || "ok".equals(r))  
				return true;
			Logger.e("request url="+action);
			if(content!=null) {
				Logger.e("post content length = "+content.length());
				Logger.e(content);
			}
			if(xml.length()==0) {
				Logger.e("return xml length = 0 ");
			}
			Logger.e(xml);
		}
		//login when login tocken expire
		if( xml!=null && "40024".equals(Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE))
			&& processAutoLogin) {
			// Cleared before retrying, so the recursive invoke cannot try to log in again. It is
			// never set back to true, so this instance gets at most one auto-login.
			processAutoLogin = false;
			if(isNoToken) {
				errDes = "token not need validate.";
				return false;
			}
			if(login())
				return invoke(action, content,blob);
		}
		if(xml!=null)  {
			errDes=Helper.getXmlContent(xml, ConstService.ELE_RET_DES);
			errCode=Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE);
			if("40024".equals(errCode)) { //login fail
				errDes=null;
				alertConfirmLogin();
			} else if(errDes==null) //服务器返回错误
				errDes="服务器返回数据,格式错误！";
		} else { //服务器生了错误
			if(!NetManager.checkNetWork())
				errDes="当前网络不可用,请检查网络设置";
			else errDes="连接服务出现错误 ！";
		} 
		return false;
	}
	/** set is encry
	 * 
	 */
	public void setEncry() {
		encry = true;
	}
	/** enable adding a check sum to the url
	 * 
	 */
	public void setCheckUrl() {
		isCheckUrl = true;
	}
	/** set whether a check sum is added to the url
	 * 
	 */
	public void setCheckUrl(boolean is) {
		isCheckUrl = is;
	}
	private String encry(String url) {
		int i = url.indexOf('?');
		// The leading character varies with the clock, from code 0 to 124.
		String data = (char)( System.currentTimeMillis() %125) + "vlk&"+url.substring(i+1)+"&vlk";
		try {
			vlk_code en = new vlk_code();
			url = url.substring(0,i) + "?vdata=" +HttpUrl.encode(en.encode(data.getBytes("utf-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/*
	 * add check sum tocken
	 * @param url
	 * @return
	 */
	private String checkSum(String url) {
		// With no salt the url is returned unchanged.
		String salt = ServerConst.getUrlSalt();
		if(salt!=null) {
			StringBuilder sb = new StringBuilder();
			int i = url.indexOf('?');
			// The sum is the MD5 of everything after '?' followed by the salt, appended as "&sn=".
			sb.append(url.substring( i+1)).append(salt);
			String sn = Helper.md5Str(sb.toString());
			sb.setLength(0);
			sb.append(url).append("&sn=").append(sn);
			url = sb.toString();
		}
		return url;
	}
	/**
	 * get data from client with user token. send utf-8 content:  Content-Type=x-www-form-urlencoded
	 *
	 * @param action server action "" notes: add ?
	 * @param content to send utf-8 string
	 * @return true if succeed      false if error
	 */
	public boolean invoke(String action,String content) {
		// Unlike the blob variant, this one always sends the token, never encrypts, and treats a
		// missing return value as failure.
		boolean ok = false;
		client = new HttpClientManager();
		client.set(null, "Content-Type:application/x-www-form-urlencoded");
		client.setPostData(content, null);
		String url = action;
		if(CacheService.logined()) {
			url += "&user_tocken="+CacheService.getToken();
		}
		if(isCheckUrl) {
			url = checkSum(url);
		}
		xml = client.requestUrl( url); 
		if("ok".equals(Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE))) 
			ok=true;
		else {
			if(xml!=null) {
				Logger.e("request url="+action);
				if(content!=null)
					Logger.e(content);
				Logger.e(xml);
			}
			//login when login tocken expire
			if( xml!=null && "40024".equals(Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE))
				&& processAutoLogin ) {
				processAutoLogin = false;
				if(login())
					return invoke(action, content);
			}
			if(xml!=null)  {
				// errDes stays null when the server gives a code but no description, so isErr() is
				// false here.
				errDes=Helper.getXmlContent(xml, ConstService.ELE_RET_DES);
				errCode=Helper.getXmlContent(xml, ConstService.ELE_RET_VALUE);
				if("40024".equals(errCode)) { //login fail
					errDes=null;
					alertConfirmLogin();
				}
			}
			else if(!NetManager.checkNetWork())
				errDes="当前网络不可用,请检查网络设置";
			else errDes="连接服务出现错误 ！";
		}
		return ok;
	}
	
	private boolean login() {
		Prefers pre = Prefers.getPrefers();
		String str[] = pre.getLoginAccount();
		if(str[0]!=null && str[1]!=null) {
			UserService us = new UserService();
			LoginUser user = us.login(str);
			if(user!=null) {
				CacheService.getService().cacheUser(user);
				return true;
			}
			// retry login with a refreshed token
			if(str[2]!=null && String.valueOf(SyncAccount.ID_weixin).equals(str[2])) {
				String tocken = WXEntryActivity.refershToken();
				if(tocken!=null) {
					str[1] = tocken;
					pre.setValue("Pass", str[1]);
					user = us.login(str);
					if(user!=null) {
						CacheService.getService().cacheUser(user);
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Static, so all instances share one throttle: at most one login dialog every 3 seconds.
	 */
	private static long timeAlertLogin;
	private void alertConfirmLogin() {
		Activity act = BaseFrameUser.instance.getTopActivity();
		if(act!=null && System.currentTimeMillis()-timeAlertLogin >3000) {
			timeAlertLogin = System.currentTimeMillis();
			act.startActivity(new Intent(act,DlgAlertAct.class)
									.putExtra("Type",1));
		}
	}
	public String getXml() {
		return xml;
	}
	
	/**
	 * Server need not token 
	 */
	public void setNoToken() {
		isNoToken = true;
	}
	
	public void requestStop() {
		if(client!=null) client.requestStop();
	}
	
	//------------------- err code----------------------
	String errDes;
	String errCode;
	/**
	 * 
	 * @return the error content
	 */
	public String getErrDes() {
		return errDes;
	}
	/**
	 * @return the error code
	 */
	public String getErrCode() {
		return errCode;
	}
	public boolean isErr() {
		return errDes!=null;
	}
	/**
	 * compare whether the err code is this
	 * @param code
	 * @return is this err code
	 */
	public boolean isErr(String code) {
		// code must not be null; a null errCode simply gives false.
		return code.equals(errCode);
	}
	
	/**
	 * A negative index is clamped to 0 and adds no parameters. Multiples of 16 map to pages of 16,
	 * e.g. 32 gives page=3&count=16. Any other index gives page=2&count=index, e.g. 20 gives
	 * page=2&count=20.
	 */
	public static int addPagination(StringBuilder sBuilder,int index) {
		if(index<0) {
			index=0;
		}  else if (index % 16==0) {
			sBuilder.append("&page=").append(index/16 +1)
			.append("&count=").append(16);
		} else {
			sBuilder.append("&page=").append(2).append("&count=").append(index);
		}
		return index;
	 }
	public static void expireCache(String type,boolean isUserRelate) {
		File f;
		if(isUserRelate) {
			// User-specific cache files carry the uid before ".xml".
			f = new File(MyEnvironment.PATH_XML+type+CacheService.getUid()+".xml");
		}else
			f=new File(MyEnvironment.PATH_XML+type+".xml");
		f.delete();
	}
	public static void expireCacheDir(String type,boolean isUserRelate) {
		File f;
		if(isUserRelate) {
			f = new File(MyEnvironment.PATH_XML+type+CacheService.getUid());
		}else
			f=new File(MyEnvironment.PATH_XML+type);
		FileIO.deleteFile(f);
	}
	
}
