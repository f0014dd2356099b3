/*
 * Runs one HTTP request per invoke through a fresh HttpUrlClient, appends the session token or
 * device id to the URL, and reads the reply's code field. Code 0 means success; other codes may
 * trigger a recovery hook and a retry, and failures leave a user-facing message in errDes.
 * Subclasses supply the hooks for login, key refresh, upgrade and URL salt. The static helpers
 * build the paging parameters and the per-user cache file paths that AbstractService uses.
 */
package com.widget.service;

import com.widget.Const;
import com.widget.LibApp;
import com.widget.Logger;
import com.widget.Session;
import com.widget.crypt.CryptMeta;
import com.widget.http.HttpUrlClient;
import com.widget.util.Helper;
import com.widget.util.NetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

public abstract class GenericService {

	HttpUrlClient client;
	String xml;
	int errCode;
	String errDes;

	/**
	 * Counts recovery attempts across every call on this instance; checkErrRecover stops at three.
	 */
	private int nTryRecover = 0;
	private boolean isNoToken;

	public boolean invoke(String url, InputStream inStream) {
		return invoke(url, null, null, inStream);
	}

	public boolean invoke(String url, String postStr, byte[] postByte) {
		return invoke(url, postStr, postByte, null);
	}
	
	private boolean invoke(String url, String postStr, byte[] postByte, InputStream inStream){
		
		client = new HttpUrlClient();
		client.setPostData(postStr, postByte);
		if(inStream != null)
			client.setPostInstream(inStream);
		
	
		String requestUrl;
		// Parameters are appended with '&', so url must already carry a query part; after
		// setNoToken the device id is sent even when logged in.
		if (Session.logined() && !isNoToken) {
			requestUrl = url + "&token=" + Session.getToken();
		} else
			requestUrl = url + "&imei=" + LibApp.IMEI;
		
		checkCryptMeta(requestUrl);

		xml = client.requestUrl(requestUrl);
		if (xml != null) {
			// Both success and error replies are expected to be JSON with a numeric code field.
			errCode = Helper.parseInteger(Helper.getJsonValue(xml, "code", new int[]{0}));
			if (errCode == 0)
				return true;
			if(postStr != null){
				Logger.e("post content length = " + postStr.length());
				Logger.e(postStr);
			}
			if (!Logger.isDebug()) {
				// the url is logged without the session token
				Logger.e("request url=" + url);
				Logger.e("return data:" + xml);
			}
		}

		// Retries only when a recovery hook reports success; nTryRecover is never reset, so one
		// instance recovers at most three times. A stream body was read by the first try and can't
		// be sent again, so a stream request is not retried here; its caller sends a new stream.
		if (xml != null && errCode != 0 && checkErrRecover(errCode))
			return inStream == null && invoke(url, postStr, postByte, null);
		if (xml != null) {
			errDes = Helper.getJsonValue(xml, "msg", null);
			if (errDes != null)
				errDes = Helper.getFromUniCode(errDes);

			// A 990090 reply that reaches this point has failed or exhausted autoLogin, so the
			// login screen is opened. errDes then stays null when the reply has no msg, and isErr
			// reports false.
			if (990090 == errCode)
				forwardLoginActivity();
			else if (errDes == null)
				errDes = "服务器返回数据,格式错误！";
		} else {
			// No reply at all: the message depends on whether the device has a network connection.
			if (NetManager.get().checkNetWork())
				errDes = "连接服务出现错误 ！";
			else
				errDes = "当前网络不可用,请检查网络设置";
		}
		return false;
	}

	protected abstract void forwardLoginActivity();

	protected abstract boolean aotoRefreshAesKey();

	protected abstract boolean autoLogin();

	protected abstract void forceUpgrade();

	private boolean checkErrRecover(int code) {
		// Example: after three successful recoveries nTryRecover is 3, so every later error code
		// returns false without calling a hook. 990102 calls forceUpgrade but never retries.
		if(nTryRecover > 2)
			return false;
		switch (code) {
		case 990090:
			nTryRecover++;
			return autoLogin();
		case 990110:
			nTryRecover++;
			return aotoRefreshAesKey();
		case 990102:
			forceUpgrade();
			break;
		}
		return false;
	}
	

	private void checkCryptMeta(String url) {
		getUrlSalt();
	}

	protected abstract CryptMeta getUrlSalt();

	public boolean invokeMultipartForm(String url, List<String> list, String fileName, byte[] postByte) {
		client = new HttpUrlClient();
		// Extra capacity for the part headers, so the buffer usually holds the whole body without
		// growing.
		int headerReserve = 256;

		String boundary = "pxyabcedZnGpDtePMx0KrHh_G0X";
		client.setHeaderPair("Content-Type:multipart/form-data; boundary=" + boundary);
		ByteArrayOutputStream out = new ByteArrayOutputStream(postByte.length + headerReserve);
		StringBuilder input = new StringBuilder();

		// list holds name/value pairs in consecutive entries
		if (list != null) {
			// An odd-sized list makes list.get(i + 1) throw on the last name.
			int size = list.size();
			for (int i = 0; i < size; i += 2) {
				input.append("--").append(boundary).append("\r\n");
				input.append("Content-Disposition: form-data;name=\"").append(list.get(i)).append("\"\r\n");
				input.append("\r\n").append(list.get(i + 1)).append("\r\n");
			}
		}
		input.append("--").append(boundary).append("\r\n");
		// The file part always carries the fixed filename img.jpg; fileName is the form field
		// name.
		input.append("Content-Disposition: form-data;name=\"" + fileName + "\"; filename=\"img.jpg\"").append("\r\n");
		input.append("Content-Type: application/octet-stream").append("\r\n");
		input.append("Content-Transfer-Encoding: binary").append("\r\n");
		input.append("\r\n");
		try {
			// Headers are encoded with the platform default charset; the closing boundary ends
			// with '--' as multipart requires.
			out.write(input.toString().getBytes());
			out.write(postByte);
			String endStr = "\r\n--" + boundary + "--";
			out.write(endStr.getBytes());
			client.setPostData(null, out.toByteArray());
			out.close();
			return invoke(url, client);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	public boolean invoke(String url, String body) {
		client = new HttpUrlClient();
		client.setHeaderPair("Content-Type:application/x-www-form-urlencoded");
		
		client.setPostData(body, null);
		
		return invoke(url, client);
	}


	/**
	 * Shared by the form and multipart paths. Unlike the stream path, it appends the token
	 * whenever logged in, ignoring setNoToken. A retry resends the same client with its prepared
	 * body.
	 */
	private boolean invoke(String url, HttpUrlClient httpClient) {
		String requestUrl;
		if (Session.logined()) {
			requestUrl = url + "&token=" + Session.getToken();
		} else
			requestUrl = url + "&imei=" + LibApp.IMEI;
		
		checkCryptMeta(requestUrl);
		xml = httpClient.requestUrl(requestUrl);
		if (xml != null) {
			errCode = Helper.parseInteger(Helper.getJsonValue(xml, "code", new int[]{0}));
			if (errCode == 0)
				return true;
			else {
				// the url is logged without the session token
				Logger.e("request url=" + url);
				Logger.e("postStr: " + httpClient.getPostStr());
				Logger.e("postByte: " + httpClient.getPostByte());
				Logger.e(xml);
			}
		}
		if (xml != null && errCode != 0 && checkErrRecover(errCode))
			return invoke(url, httpClient);
		if (xml != null) {
			errDes = Helper.getJsonValue(xml, "msg", null);
			if (errDes != null)
				errDes = Helper.getFromUniCode(errDes);

			if (990090 == errCode)
				forwardLoginActivity();
			else if (errDes == null)
				errDes = "服务器返回数据,格式错误！";
		} else {
			if (NetManager.get().checkNetWork())
				errDes = "连接服务出现错误 ！";
			else
				errDes = "当前网络不可用,请检查网络设置";
		}
		return false;
	}

	public String getXml() {
		return xml;
	}

	public void setNoToken() {
		this.isNoToken = true;
	}

	public void requestStop() {
		if (client != null)
			client.requestStop();
	}

	public String getErrDes() {
		return errDes;
	}

	public int getErrCode() {
		return errCode;
	}

	public boolean isErr() {
		return errDes != null;
	}
	
	public boolean isErr(String errCode) {
		return errCode.equals(String.valueOf(this.errCode));
	}


	public static int addPagination(StringBuilder url, int offset) {
		if (offset < 0)
			return 0;
		// Example: offset 20 appends "&offset=20&size=" plus Const.PAGE_SIZE and returns 20.
		url.append("&offset=").append(offset).append("&size=").append(Const.PAGE_SIZE);
		return offset;
	}

	public static String getCachePath(String xmlName) {
		// The user id in the file name keeps each user's cache separate.
		return new StringBuilder(LibApp.CACHE_DIR).append(Const.PATH_XML_TAG).append(xmlName).append(Session.getUid()).append(".xml").toString();
	}

	public static String getCacheTag(Class clazz, long refenceId, String filterTag) {
		// Example: String.class, id 12 and filter "new" give "String12new"; an id of 0 or less and
		// a null filter are left out.
		StringBuilder sb = new StringBuilder(clazz.getSimpleName());
		if (refenceId > 0)
			sb.append(refenceId);
		if (filterTag != null)
			sb.append(filterTag);
		return sb.toString();
	}

	public static void expireCache(Class clazz, long refenceId, String filterTag) {
		new File(getCachePath(getCacheTag(clazz, refenceId, filterTag))).delete();
	}

	public static void expireCache(String cacheTag) {
		new File(getCachePath(cacheTag)).delete();
	}

}
