/*
 * Fetches URLs over HttpURLConnection and returns the body as text, or streams it into a file.
 * Each call to getClearConn resets the per-request state, opens the connection, adds headers and
 * the optional POST body, and records the status code, length and any redirect URL. The read loop
 * then fills a buffer or file while counting bytes for getProgress and honouring requestStop.
 * Responses tagged with the a-data or r-data content type are Base64-decoded and decrypted before
 * being returned. Settings such as post data, headers and redirect mode persist across calls on
 * one instance.
 */
package com.widget.http;

import android.util.Base64;

import com.widget.Jni;
import com.widget.LibApp;
import com.widget.Logger;
import com.widget.crypt.AESCryptPython;
import com.widget.crypt.CryptMeta;
import com.widget.crypt.RSAEncryptDecrypter;
import com.widget.util.FileIO;
import com.widget.util.Helper;
import com.widget.util.NetManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * 小型的http处理工具(只进不出处理)
 */

public class HttpUrlClient {
	
	/**
	 * Used as the connection timeout; TIME_OUT_WRITE is used as the read timeout.
	 */
	static final int TIME_OUT_CONNECT = 8 * 1000;
	static final int TIME_OUT_WRITE = 10 * 1000;
	/**
	 * Factory this class installed as the HTTPS default, kept so it can tell whether another one
	 * has replaced it since.
	 */
	private static SSLSocketFactory _socketFactory;
	
	/**
	 * Set to 0 by reset and then to the response code, so after a failed call it tells whether the
	 * server was reached.
	 */
	private int mStatusCode = -1;//1,2,3,4,5...
	
	/**
	 * Body sources; addPost sends the string first, then the bytes, then the stream, using only
	 * the first one that is non-null.
	 */
	private byte[] mBytePost;
	private String mStrPost;
	private InputStream iSteamPost;
	private boolean isExistPost;
	private boolean isJustGetRedirect;
	
	private int redirectCount;
	private String redirectFinalUrl;
	
	private int contentLength;
	private long dataReaded;
	private boolean requestStop;
	
	private String headerPair;
	
	static final int TRY_COUNT = 2;
	static final int TRY_COUNT_DOWN = 4;
	
	/**
	 * When true, every request carries a "t" header built by getUrlSign.
	 */
	private boolean isAddUrlSign = true;

	/**
	 * 这里的重试只针对服务器不可达的情况 如error在200-500之间 将不再请求 请加业务重试
	 */
	public String requestUrl(String url)  {
		// Tries at most TRY_COUNT times and returns the first non-null body.
		for(int i = 0; i < HttpUrlClient.TRY_COUNT ; i++){
			if(this.requestStop){
				break;
			}
			String re = execute(url);
			if(re != null){
				return re;
			}
			// A stream body is used up by the first attempt and cannot be sent again, so the loop
			// stops here.
			if( this.iSteamPost != null ){
				break;
			}
		}
		Logger.w("request err ,status=" + this.mStatusCode + ",isPost:"+isExistPost+" " + url);
		return null;
	}
	
	public String requestUrlOnce(String url)  {
		String re = execute(url);
		if(re != null){
			return re;
		}
		if(!this.requestStop){
			Logger.w("request err ,status=" + this.mStatusCode + " " + url);
		}
		return null;
	}
	
	public boolean downloadUrl(String url, String filePath,boolean tryMore) {
		
		// Up to TRY_COUNT_DOWN attempts; a 404 ends the loop at once because retrying will not
		// change it.
		for(int i = 0; i < TRY_COUNT_DOWN ; i++){
			if(this.requestStop){
				break;
			}
			boolean re = download(url,filePath);
			if(re){
				return true;
			}
			
			if(this.mStatusCode == 404){
				break;
			}
		}
		
		Logger.w("download err ,status=" + this.mStatusCode + " " + url);
		return false;
	}
	
	private boolean download(String url, String filePath) {
		boolean re = false;
		HttpURLConnection cnn = null;
		try {
			cnn = getClearConn(url);
			if(cnn == null){
				return false;
			}
			File fLocal = new File(filePath);
			if(!fLocal.exists()){
				//avoid write err
				FileIO.createNewFiles(fLocal);
			}
			FileOutputStream fos = new FileOutputStream(fLocal);
			// read also succeeds on an error body, so the status check keeps a 4xx/5xx page from
			// counting as a downloaded file; such a file is deleted below.
			re = read(cnn,fos) && this.mStatusCode < 400;
			fos.close();
			if (!re) fLocal.delete();
		} catch (Exception e) {
			
			Logger.e(e);
			re = false;
		} finally{
			if(cnn != null){
				cnn.disconnect();
			}
		}
		return re;
	}

	private String execute(String url){
		HttpURLConnection cnn = null;
		String re = null;
		try {
			cnn = getClearConn(url);
			if(cnn == null){
				return null;
			}
			ByteArrayOutputStream sbuff = null;
			// Presizes the buffer from Content-Length; it is -1 when the server does not send one,
			// so the default size is used instead.
			if(this.contentLength > 0){
				sbuff = new ByteArrayOutputStream(this.contentLength + 10);
			}
			else{
				sbuff = new ByteArrayOutputStream();
			}
			
			if(read(cnn, sbuff)){
				
				String ctype = cnn.getHeaderField("Content-Type");
				if (ctype != null) {
					
					if (ctype.indexOf("application/a-data")!=-1) {
						// a-data body: Base64 text without line wraps, decrypted with AES.
						re = AESCryptPython.getInstance(null).decrypt(Base64.decode(sbuff.toByteArray(), Base64.NO_WRAP));
					} else if (ctype.indexOf("application/r-data")!=-1) {
						
						// r-data body: Base64, decrypted with the RSA private key that Jni
						// supplies.
						byte[] bytes = RSAEncryptDecrypter.decryptByPrivateKey(
								Base64.decode(sbuff.toByteArray(), Base64.DEFAULT), 
								Base64.decode(new Jni().getRsaPrivateKey(), Base64.DEFAULT));
						re = new String(bytes);
					}
				} else {
					re = null;
				}
				
				// If the content type is plain or decryption gave null, the raw bytes are decoded
				// as UTF-8.
				if(re == null){
					re = sbuff.toString("UTF-8");
				}
				if(Logger.isDebug()){Logger.d(re);}
			}
			else{
				re = null;
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			re = null;
		} finally{
			if(cnn != null){
				cnn.disconnect();
			}
		}	
		
		return re;
	}

	private boolean read(HttpURLConnection cnn,OutputStream buff){
		boolean re = false;
		try{
			InputStream is = null;
			// Reading getInputStream on a 4xx/5xx response throws, so the error stream is read
			// instead.
			if(this.mStatusCode >= 400){
				is = cnn.getErrorStream();
			}
			else{
				is = cnn.getInputStream();
			}
			byte[] data = new byte[10240];
			int readed = -1;
			// The loop also ends when requestStop is set, and the result is then false, so a
			// stopped transfer never counts as complete.
			while ((readed = is.read(data)) > -1 && !this.requestStop) {
				buff.write(data, 0, readed);
				this.dataReaded += readed;
			}
			is.close();
			re = !this.requestStop;
		}
		catch(IOException e){
			e.printStackTrace();
			re = false;
		}
		return re;
	}

	private HttpURLConnection getClearConn(String url) throws IOException {
		
		if(Logger.isDebug()){Logger.d(url);}
		// Clears the status, the stop flag and the byte count for each attempt; redirect settings
		// and post data are kept.
		this.reset();
		
		HttpURLConnection cnn = initUrlConnection(url);
		
		this.addHeader(cnn,url);
		
		// In redirect-only mode the 302/307 itself must be seen, so automatic following is turned
		// off.
		if(this.isJustGetRedirect){
			cnn.setInstanceFollowRedirects(false);
		}
		cnn.connect();
		// The body can only be written after connect and before the response code is read, which
		// triggers the request.
		if (this.isExistPost) {
			this.addPost(cnn);
		}
		
		String re = this.checkRedirect(cnn);
		if(re != null){
			Logger.d("HttpurlClient redirect - " + re);
			this.redirectFinalUrl = re;
		}
		
		this.mStatusCode = cnn.getResponseCode();
		this.contentLength = cnn.getContentLength();
		// A usable connection is returned only for a real status code when not in redirect-only
		// mode. Redirect-only mode always returns null and sets requestStop, so callers stop after
		// that single request.
		if (this.mStatusCode >= 100 && !this.isJustGetRedirect) {
			
		} else {
			if(this.isJustGetRedirect){
				this.requestStop = true;
			}
			
			cnn.disconnect();
			cnn = null;
		}
		return cnn;
	}
	
	private String checkRedirect(HttpURLConnection cnn) throws IOException {
		int rCode = cnn.getResponseCode();
		String nextUrl = null;
		switch (rCode) {
			case HttpURLConnection.HTTP_MOVED_TEMP : {
				nextUrl = cnn.getHeaderField("Location");
			}break;
			case 307 : {
				nextUrl = cnn.getHeaderField("Location");
			}break;
			default: {
			
			}break;
		}
		// Only 302 and 307 with a valid Location are taken, and at most Http.REDIRECT_MAX times in
		// a row; any other response resets the counter.
		if ((nextUrl != null) && (Helper.isValidUrl(nextUrl) && redirectCount < Http.REDIRECT_MAX)) {
			redirectCount++;
			return nextUrl;
		} else {
			if(redirectCount > 0){
				redirectCount = 0;
			}
			return null;
		}
	}
	
	public static HttpURLConnection initUrlConnection(String url) throws IOException {
		URL u = new URL(url);
		installDefaultSocketFactory();
		HttpURLConnection cnn = null;
		
		if(NetManager.get().hasProxy()){
			NetManager nm = NetManager.get();
			InetSocketAddress addr = new InetSocketAddress(nm.mProxyHost,nm.mProxyPort);
			Proxy proxy = new Proxy(Proxy.Type.HTTP,addr);
			cnn = (HttpURLConnection) u.openConnection(proxy);
		}
		else{
			cnn = (HttpURLConnection) u.openConnection();
		}
		cnn.setConnectTimeout(TIME_OUT_CONNECT);
		cnn.setReadTimeout(TIME_OUT_WRITE);
		// The verifier only delegates to the platform default.
		if(cnn instanceof HttpsURLConnection){
			((HttpsURLConnection)cnn).setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
		}
		return cnn;
	}
	
	private void addHeader(HttpURLConnection cnn,String url)
			throws IOException {
		
		cnn.setRequestProperty("Accept-Charset","utf-8");
		cnn.setRequestProperty("vlook-ua", LibApp.VLOOK_UA);
		
		// Content-Type: text/plain when only a string body is set, application/octet-stream for
		// bytes or a stream.
		if(this.mBytePost == null && this.iSteamPost == null){
			if(this.mStrPost != null){
				cnn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			}
		}
		else{
			
			int size = 0;
			if(this.mBytePost != null){
				size = this.mBytePost.length;
			}
			else if(this.iSteamPost != null){
				// For a stream the length is whatever available() reports now, and fixed-length
				// mode holds the upload to exactly that many bytes.
				size = this.iSteamPost.available();
			}
			
			cnn.setRequestProperty("Content-Type", "application/octet-stream");
			cnn.setRequestProperty("Content-Length", size + "");
			
			if(this.iSteamPost != null){
				cnn.setFixedLengthStreamingMode(size);
			}
		}
		
		if (this.isExistPost) {
			cnn.setRequestMethod("POST");
			cnn.setDoOutput(true);
		}
		
		if(this.headerPair != null && this.headerPair.length() > 0){
			// headerPair holds "Key: Value" lines joined by CRLF. For "A: 1\r\nbad\r\n: x" only
			// A=1 is set, because lines without a colon or with an empty key are skipped.
			String[] sec = headerPair.split("\r\n");
			for(String pair : sec){
				int index = pair.indexOf(":");
				if(index != -1){
					String key = pair.substring(0, index).trim();
					if(key.length() != 0){
						String value = pair.substring(index + 1).trim();
						cnn.setRequestProperty(key, value);
					}
				}
			}
		}
		
		 if (this.isAddUrlSign) {
			 cnn.setRequestProperty("t", getUrlSign(url));
		 }
		 
	}

	
	private void addPost(HttpURLConnection cnn) throws IOException {
		DataOutputStream dos = new DataOutputStream(cnn.getOutputStream());
		if(this.mStrPost != null){
			dos.write(this.mStrPost.getBytes());
		}
		else if(this.mBytePost != null){
			dos.write(this.mBytePost);
		}
		else if(this.iSteamPost != null){
			byte[] data = new byte[10240];
			int readed = -1;
			while ((readed = iSteamPost.read(data)) > -1 && !this.requestStop) {
				dos.write(data, 0, readed);
			}
		}
		dos.flush();
		dos.close();
	}

	/**
	 * Passing both as null does not clear an earlier isExistPost.
	 */
	public void setPostData(String post,byte[] post2){
		this.mStrPost = post;
		this.mBytePost = post2;
		if(this.mStrPost != null || this.mBytePost != null){
			this.isExistPost = true;
		}
	}
	public String getPostStr() {
		return mStrPost;
	}

	public byte[] getPostByte() {
		return mBytePost;
	}
	
	public void setPostInstream(InputStream is){
		this.iSteamPost = is;
		this.isExistPost = true;
	}

	public void setHeaderPair(String headerPair) {
		this.headerPair = headerPair;
	}
	
	/**
	 * Appends one more header line with a CRLF separator, in the format addHeader parses.
	 */
	public void addHeaderPair(String headerPair) {
		if(this.headerPair != null){
			this.headerPair += "\r\n" + headerPair;
		}
		else{
			this.headerPair = headerPair;
		}
	}

	public void setJustGetRedirect() {
		this.isJustGetRedirect = true;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getRedirectUrl(){
		return this.redirectFinalUrl;
	}
	
	public int getProgress(){
		
		if(this.contentLength > 0){
			// Example: 5120 bytes read of 10240 gives 5120*100/10240 = 50. The long multiply
			// avoids int overflow on large files; 0 when the length is unknown.
			return (int)(this.dataReaded * 100L / this.contentLength) ;
		}
		
		return 0;
	}

	public void requestStop(){
		this.requestStop = true;
	}

	public void addUrlSign(boolean isAddUrlSign) {
		this.isAddUrlSign = isAddUrlSign;
	}
	
	private void reset(){
		this.mStatusCode = 0;
		this.requestStop = false;
		this.dataReaded = 0;
	}

	static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier()
	{
		public boolean verify(String hostname, SSLSession session)
		{
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	private static void installDefaultSocketFactory()
	{
		// Installs again if some other code has since replaced the default HTTPS factory.
		if (_socketFactory != null)
		{
			if (HttpsURLConnection.getDefaultSSLSocketFactory() == _socketFactory)
				return;
		}

		try
		{
			SSLContext sc = SSLContext.getInstance("TLS");
			// null trust managers: use the platform's default certificate checks
			sc.init(null, null, new SecureRandom());
			_socketFactory = sc.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(_socketFactory);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds "RSA(time;meta.v) in Base64;md5(AES(url+time)+meta.v)" from the same millisecond
	 * time. Without a CryptMeta only a fixed marker is sent, and if no AES instance exists the
	 * value ends at the ';'.
	 */
	public static String getUrlSign(String url) {
		
		StringBuilder sBuilder = new StringBuilder();
		
		CryptMeta meta = CryptMeta.Using;
		if(meta == null){
			sBuilder.append("NotFoundMetaForSignature");
		}
		else{
				long nowMill = System.currentTimeMillis();
				String seed = nowMill + ";" + meta.v;
				sBuilder.append(new String(Base64.encode(RSAEncryptDecrypter.getInstance().encrypt(seed.getBytes()), Base64.NO_WRAP)));
				sBuilder.append(';');
				AESCryptPython cry = AESCryptPython.getInstance(meta.s);
				if(cry != null){
					sBuilder.append(Helper.md5Str(cry.encrypt(url + nowMill) + meta.v ));
				}
		}
		
		return sBuilder.toString();
	}

}
