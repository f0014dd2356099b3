/*
 * Performs one HTTP request per execute call, using a client from HttpClientFactory, and keeps the
 * outcome in instance fields that the getters read afterwards. Callers configure the request with
 * set, setPostData or setPostInstream, then call requestUrl, requestUrlOnce or downloadUrl, which
 * store the URL and destination and call execute, retrying some failures. execute builds a GET or
 * POST in getRequestBase and adds headers in addHead. It then either buffers the body in memory
 * for getStrContent and getByteContent, or writes it to a file, appending when a ranged resume is
 * accepted. In redirect mode the body is skipped and only the Location header is kept.
 */
package com.bravatro.weibo.http;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.HttpClientFactory;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.widget.util.vlk_code;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.NetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class HttpClientManager {

	/**
	 * Values stored in m_nErr; getErr reports the number, followed by the exception text when an
	 * IOException set mErrDes.
	 */
	public final static int ERR_OK = 0;
	public final static int ERR_SPACE = 1;
	public final static int ERR_CONTENT_TYPE = 2;
	public final static int ERR_RESPONSE = 3;
	public final static int ERR_RESPONSE_ENTITY = 4;
	public final static int ERR_STOPED = 5;
	public final static int ERR_UNKNOW = 10;
	
	/**
	 * Attempt limits: requestUrl calls execute at most TRY_COUNT times and downloadUrl at most
	 * TRY_COUNT_DOWN times.
	 */
	final int TRY_COUNT = 2;
	final int TRY_COUNT_DOWN = 4;
	
	String mUrl;
	String mStrPost;
	byte[] mBytePost;
	String mStorePath;
	String mErrDes;
	/**
	 * Result of the latest execute; getStrContent and getByteContent return content only while it
	 * is ERR_OK.
	 */
	int m_nErr = ERR_OK;
	/**
	 * Read by the retry loops and by the body read loops; reset sets it back to false at the start
	 * of every execute.
	 */
	boolean m_bRequestStop;
	String m_strHeads;
	boolean mResumeFromBreak;
	int mStatusCode;
	Header m_headerContentType;
	/**
	 * Holds the body only for requests without a store path; it is null after reset and for
	 * downloads, so getByteContent then returns null.
	 */
	ByteArrayOutputStream mByteArrayOutputStream;
	
	/**
	 * When set, a 3xx reply is not followed: MyRedirectHandler copies its Location into
	 * mRedirectUrl and execute never reads a body. No shown code clears it.
	 */
	boolean mJustGetRedirect;
	String mRedirectUrl;
	InputStream mInStream;
	
	long m_lConetnLen, m_lRecevLen; //响应数据的长度与已接收的长度
	Header[] m_responseHeaders;
	
	public HttpClientManager(){
	}
	
	public void setPostData(String strPostData, byte[] byteData) {
		mStrPost = strPostData;
		mBytePost = byteData;
	}
	
	public void setPostInstream(InputStream is){
	    mInStream = is;
	}
	
	public void set(String url, String strHeads) {
		mUrl = url;
		m_strHeads = strHeads;
	}
	
	public void setJustGetRedirect(){
	    mJustGetRedirect = true;
	}
	
	/**
	 * Clears mStorePath so the body is buffered in memory, and returns the text of the first
	 * successful attempt. It returns null if both attempts fail or a stop was requested.
	 */
	public String requestUrl(String url){
		String strInfo = null;
		mUrl = url;
		mStorePath = null;
		
		for(int i=0;i<TRY_COUNT&&!m_bRequestStop;i++) {
			if (execute()){
				strInfo = getStrContent();
				return strInfo;
			}
		}
		Logger.w("request err:"+getErr()+",stop="+m_bRequestStop+",status="+mStatusCode+" "+url);
		return strInfo;
	}
	
	public String requestUrlOnce(String url){
		String strInfo = null;
		mUrl = url;
		mStorePath = null;
		
		if (execute()){
            strInfo = getStrContent();
		}else{
		    Logger.w("request err:"+getErr()+",status="+mStatusCode+" "+url);
		}
		
		return strInfo;
	}
	
	/**
	 * With resumeFromBreak, a failed attempt leaves its partial bytes in the file, and the next
	 * attempt's addHead asks for the range after them. A 404 ends the retries at once.
	 */
	public boolean downloadUrl(String url, String storePath, boolean resumeFromBreak) {
		boolean bOk = false;
		mUrl = url;
		mStorePath = storePath;
		mResumeFromBreak = resumeFromBreak;
		
		for(int i=0;i<TRY_COUNT_DOWN&&!m_bRequestStop;i++) {
			if (execute()){
				bOk = true;
				break;
			}
			if (mStatusCode == HttpStatus.SC_NOT_FOUND){
                break;
            }
		}
		if (bOk == false){
			Logger.w("request err:"+getErr()+",stop="+m_bRequestStop+",status="+mStatusCode+" "+url);
		}
		
		return bOk;
	}

	/**
	 * Returns true on success; on false, m_nErr holds the reason. Statuses of 400 and above fail,
	 * except 416 while resuming, which is taken as an already complete file. Any status below 400
	 * is accepted, including an unfollowed 3xx.
	 */
	public boolean execute(){
	    HttpClient httpclient = HttpClientFactory.getInstance().getHttpClient();
		HttpResponse response = null;
		InputStream iStream = null;
		FileOutputStream oStream = null;
		long requestRange = 0;
		long [] responseRange = null;
		
		if (Logger.isDebug()){
			Logger.d(mUrl);
			if (mStrPost!=null){
				Logger.d("post data="+mStrPost);
			}
		}
		
		try {
			// Runs before anything else so that the getters never show values left by a previous
			// attempt.
			reset();
			HttpRequestBase httpRequestBase = getRequestBase();
			addHead(httpRequestBase);
			
			if (mJustGetRedirect && (httpclient instanceof DefaultHttpClient)){
			    ((DefaultHttpClient) httpclient).setRedirectHandler(new MyRedirectHandler());
			}
			response = httpclient.execute(httpRequestBase);

			if (response==null || response.getStatusLine()==null){
				m_nErr = ERR_RESPONSE;
				return false;
			}
			
			mStatusCode = response.getStatusLine().getStatusCode();
			if (mStatusCode >= HttpStatus.SC_BAD_REQUEST) {
				//当文件已经下载了完成时，服务器端对应的错误是416
				if (mStatusCode==HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE && mResumeFromBreak){
				    Logger.w("response status 416 exist for download...");
				    return true; //已经下载完成，不需提示
				}
				m_nErr = ERR_RESPONSE;
				return false;
			}
			// In redirect mode the 3xx reaches this point because the handler refused to follow
			// it; abort drops the connection without reading the body.
			if (mJustGetRedirect){
			    httpRequestBase.abort();
			    return true;
			}else {
			    m_responseHeaders = response.getAllHeaders();
	            
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    m_nErr = ERR_RESPONSE_ENTITY;
                    return false;
                } else {
                    m_headerContentType = entity.getContentType();
                    if (checkRespContentType() == false) {
                        m_nErr = ERR_CONTENT_TYPE;
                        return false;
                    }
                    
                    byte[] buffer = new byte[1024 * 10];
                    Header headerGzip = response.getLastHeader("Content-Encoding");
                    // The body is wrapped in a GZIPInputStream only when Content-Encoding mentions
                    // gzip; otherwise the raw entity stream is read.
                    if (headerGzip != null && headerGzip.getValue().toLowerCase().indexOf("gzip") != -1) {// 如果服务器有返回压缩数据
                        iStream = new GZIPInputStream(entity.getContent());
                    } else {
                        iStream = entity.getContent();
                    }
                    if (iStream == null) {
                        m_nErr = ERR_RESPONSE_ENTITY;
                        return false;
                    } else {
                        // getContentLength gives -1 when the length is unknown; nLen serves only
                        // as a buffer capacity hint when the length is positive, then holds each
                        // read count.
                        int nLen = (int) entity.getContentLength();
                        m_lConetnLen = entity.getContentLength();
                        //output
                        if (mStorePath != null) {
                            //如果返回成功
                            File destFile = new File(mStorePath);
                            // Creating the file first means length() below reads 0 for a fresh
                            // download.
                            if (!destFile.exists()) {
                                FileIO.createNewFiles(destFile);
                            }
                            // requestRange is the local length that addHead's Range header asked
                            // to start from; responseRange gets the Content-Range start, end and
                            // total, or stays all zeros without that header.
                            if (mResumeFromBreak) {//分段下载，判断本地文件大小
                                requestRange = destFile.length();
                                responseRange = new long[3];
                                initResponseRange(response, responseRange);
                                //服务器忽略Range返回完整内容时，从头写入
                                if (mStatusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                                    requestRange = 0;
                                }
                            }
                            // The second argument appends when the server resumed from the local
                            // length; otherwise an existing file is truncated.
                            oStream = new FileOutputStream(destFile, mResumeFromBreak && requestRange > 0);
                            
                            // m_lRecevLen counts only the bytes of this attempt, not earlier file
                            // content, so it can be compared with the ranged response's
                            // Content-Length.
                            while ((nLen = iStream.read(buffer)) > -1) {
                                // The stop flag is tested after a read returns, so the chunk just
                                // read is dropped, not written.
                                if (m_bRequestStop) {
                                    break;
                                }
                                oStream.write(buffer, 0, nLen);
                                m_lRecevLen += nLen;
                            }
                        } else {
                            if (m_lConetnLen > 0) {
                                mByteArrayOutputStream = new ByteArrayOutputStream(nLen + 10);
                            } else
                                mByteArrayOutputStream = new ByteArrayOutputStream();//outputStream
                            while ((nLen = iStream.read(buffer)) > -1) {
                                if (m_bRequestStop) {
                                    break;
                                }
                                mByteArrayOutputStream.write(buffer, 0, nLen);
                                m_lRecevLen += nLen;
                            }
                        }
                    }
                }
            }
		} catch (IOException e) {
			e.printStackTrace();
			mErrDes = e.toString();
			m_nErr = ERR_UNKNOW;
			return false;
		} catch(Exception ex){
			ex.printStackTrace();
			Logger.e(ex);
			m_nErr = ERR_UNKNOW;
			return false;
		} finally{
		    // Runs on every path, including the early returns, so the streams are closed and the
		    // entity is consumed even on failure.
		    Helper.closeInputStream(iStream);
		    Helper.closeOutputStream(oStream);
			closeResponse(response);//关闭httpclient流
		}
		// These checks run only after the read finished without an exception; a stop request turns
		// an otherwise good transfer into ERR_STOPED.
		if (m_bRequestStop == true) {
			Logger.d("httpclient request stop!");
			m_nErr = ERR_STOPED;
			return false;
		} else if (mResumeFromBreak) {
			//请求下载文件，当返回长度和实际的长度不一致的时候，请求出错
			if (m_lConetnLen > 0 && m_lRecevLen != m_lConetnLen){
				Logger.e(new StringBuilder("response contentLen ").append(m_lConetnLen).append(" != recvLen ").append(m_lRecevLen).toString());
				m_nErr = ERR_RESPONSE; //正常返回Content-Length,但与本次下载的大小不等
				return false;
			}
			else if (responseRange != null && (responseRange[0] != requestRange 
					|| (responseRange[1]+1 != responseRange[2] 
					 && responseRange[2]>0))){ //返回的文件总大小为0，表示未知
				// Fails when the Content-Range start differs from the local length, or when end+1
				// differs from a nonzero total. Local 61875672 bytes with "bytes
				// 61875672-2335457793/2335457794" passes. A 200 reply without Content-Range leaves
				// {0,0,0} with requestRange 0 and also passes.
				Logger.e(new StringBuilder("response range ").append(requestRange).append(",").append(responseRange[0]).append(",").append(responseRange[1]).append(",").append(responseRange[2]).toString());
				m_nErr = ERR_RESPONSE; 
				return false;
			}
		}
		return true;
	}

	/**
	 * consumeContent drains the entity so the connection can be released; its exceptions are
	 * ignored so that the finally block cannot throw.
	 */
	private void closeResponse(HttpResponse response){
	    if (response != null) {
            try {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    entity.consumeContent();
                }
            } catch (Exception e) {
            }
        }
	}
	
	private void initResponseRange(HttpResponse response,long []range){
	    Header h = response.getLastHeader("Content-Range");
	    if (h != null){
		    //bytes 61875672-2335457793/2335457794
		    //bytes */47022
	        String str = h.getValue();
	        if (str != null){
	            int k1 = str.lastIndexOf(' ');
	            int k2 = str.lastIndexOf('-');
	            int k3 = str.lastIndexOf('/');
	            // An inconsistent layout is only logged and parsing is still attempted. Only
	            // NumberFormatException is caught here, so an index error from substring reaches
	            // execute's generic catch and becomes ERR_UNKNOW.
	            if (k1 < 0 || k2 < k1 || k3 < k2){
	                Logger.e("response range err: "+str);
	            }
	            try{
	                range[0] = Long.parseLong(str.substring(k1+1, k2));
	                range[1] = Long.parseLong(str.substring(k2+1, k3));
	                range[2] = Long.parseLong(str.substring(k3+1));
	            }catch(NumberFormatException num){
	                Logger.e("response range err: "+str);
	            }
	        }
	    }
	}
	
	public String getStrContent(){
		String strInfo = null;
		if (m_nErr == ERR_OK && mByteArrayOutputStream != null){
			try {
				if (Logger.isDebug()){
					Logger.println();
					Logger.d(mByteArrayOutputStream.toString("UTF-8"));
				}
				String contentType = getContentType();
				// A body whose content type contains application/x-vdata is passed to
				// vlk_code.decode; every other body is decoded as UTF-8. A missing type falls back
				// to text/html through getContentType.
				if (contentType.indexOf("application/x-vdata") != -1) {
					vlk_code code = new vlk_code();
					strInfo = code.decode(mByteArrayOutputStream.toByteArray());
				} else{
					strInfo = mByteArrayOutputStream.toString("UTF-8");
				}
				return strInfo;
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		// In redirect mode no body was buffered, so an empty string rather than null marks
		// success; the target comes from getRedirectUrl.
		if (mJustGetRedirect){
		    strInfo = ""; //redirect
		}else{
		    Logger.w("response no content:"+getErr()+",status="+mStatusCode+" "+mUrl);
		}
		
		return strInfo;
	}
	
	public byte[] getByteContent(){
		if (m_nErr == ERR_OK && mByteArrayOutputStream != null){
			return mByteArrayOutputStream.toByteArray();
		}
		return null;
	}
	
	public String getRedirectUrl(){
	    return mRedirectUrl;
	}
	
	//下载时，取消当前请求
	public void requestStop(){
		m_bRequestStop = true;
	}
	
	/**
	 * An unknown length, which the entity reports as -1, is clamped to 0 here.
	 */
	public long getContentLenth(){
		if (m_lConetnLen < 0){
			m_lConetnLen = 0;
		}
		return m_lConetnLen;
	}
	
	public long getRevDataSize(){
		return m_lRecevLen;
	}
	
	public int getProgress(){
		// Integer percentage: 50 of 200 bytes gives 25. When the length is unknown or zero, it
		// returns 1.
		return (m_lConetnLen>0) ? (int)(100*m_lRecevLen/m_lConetnLen):1;
	}
	
	public int getStatusCode(){
		return mStatusCode;
	}
	
	public String getErr(){
		return mErrDes==null ? String.valueOf(m_nErr) : new StringBuilder(String.valueOf(m_nErr)).append(",").append(mErrDes).toString();
	}
	
	public String getContentType(){
		String contentType = null;
		if (m_headerContentType != null){
			contentType = m_headerContentType.getValue();
		}
		if (contentType == null){
			contentType = "text/html";
		}
		return contentType;
	}
	
	public String getResponseHeader(){
	    if (m_responseHeaders != null){
	        StringBuilder sBuilder = new StringBuilder();
	        
	        // The status line is fixed text and does not reflect mStatusCode.
	        sBuilder.append("HTTP/1.1 200 OK").append("\r\n");
	        int len = m_responseHeaders.length;
	        for(int i=0;i<len;i++){
	            sBuilder.append(m_responseHeaders[i].getName()).append(": ").append(m_responseHeaders[i].getValue()).append("\r\n");
	        }
	        // Removes the final CRLF; with no headers, this strips the status line's own CRLF.
	        sBuilder.setLength(sBuilder.length()-2); //最后一个\r\n
	        return sBuilder.toString();
	    }
	    return null;
	}
	
	private void reset(){
		mStatusCode = 0;
		m_nErr = ERR_OK;
		mErrDes = null;
		m_bRequestStop = false;
		m_lConetnLen = 0;
		m_lRecevLen = 0;
		mByteArrayOutputStream = null;
		m_headerContentType = null;
	}
	
	/**
	 * Precedence is string body, then byte array, then input stream; a GET is used only when all
	 * three are null. Setting several sources sends only the first one.
	 */
	private HttpRequestBase getRequestBase(){
	    HttpRequestBase httpRequestBase;
		if (mStrPost != null){ //post url
			HttpPost httpPost = new HttpPost(mUrl);
			try {
				StringEntity entity = new StringEntity(mStrPost, "UTF-8");
				entity.setContentType("text/plain; charset=UTF-8");
				httpPost.setEntity(entity);
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
			httpRequestBase = httpPost;
		} else if (mBytePost != null){
			HttpPost httpPost = new HttpPost(mUrl);
			ByteArrayEntity entity = new ByteArrayEntity(mBytePost);
			httpPost.setEntity(entity);
			httpRequestBase = httpPost;
		} else if (mInStream != null){
		    HttpPost httpPost = new HttpPost(mUrl);
            try {
                // The entity length is whatever available() reports at this moment.
                InputStreamEntity entity = new InputStreamEntity(mInStream,mInStream.available());
                httpPost.setEntity(entity);
            } catch (IOException e) {
                e.printStackTrace();
            }
            httpRequestBase = httpPost;
		} else{
			httpRequestBase = new HttpGet(mUrl);
		}
		return httpRequestBase;
	}
	
	private void addHead(HttpRequestBase httpRequest){
		httpRequest.addHeader("Accept", "*/*");
		httpRequest.addHeader("Accept-Language", "zh-ch, zh");
		httpRequest.addHeader("Accept-Charset", "iso-8859-1, us-ascii, utf-8");
		// Compression is requested only for plain GETs buffered in memory; downloads and POSTs get
		// the body as sent, so file appends and length checks count undecoded bytes.
		if (mStorePath==null && mStrPost==null && mBytePost==null && mInStream==null){
			httpRequest.addHeader("Accept-Encoding", "gzip,deflate"); //压缩数据
		}
		if (mBytePost != null || mInStream != null){
			httpRequest.addHeader("Content-Type", "application/octet-stream");
		}
		httpRequest.addHeader("User-Agent", "Mozilla/5.0 (Linux; U; Android "+SkinDef.ANDROID_VERSION+"; V5.0.0)");
		
		//属性头
		if (m_strHeads != null && m_strHeads.length() > 0){
			// m_strHeads holds "Name: value" lines separated by CRLF; lines without a colon or
			// with an empty name are skipped.
			String [] aHeads = m_strHeads.split("\r\n");
			for(int i=0,len=aHeads.length;i<len;i++){
				int nPos = aHeads[i].indexOf(":");
				if (nPos == -1){
					continue;
				}
				String headNam = aHeads[i].substring(0, nPos).trim();
				if (headNam.length() == 0){
					continue;
				}
				String headVal = aHeads[i].substring(nPos+1).trim();
				// setHeader replaces any earlier header of the same name, so for example a custom
				// User-Agent overrides the default added above.
				httpRequest.setHeader(headNam, headVal);
			}
		}
		//续传
		if (mResumeFromBreak){
			// Example: a 5000-byte local file sends "bytes=5000-". A missing or empty file sends
			// no Range, so the server returns the whole body and execute truncates the file.
			File destFile = new File(mStorePath);
			long lFrom = 0;
			if (destFile.exists()){
				lFrom = destFile.length();
			}
			if (lFrom > 0){
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("bytes=").append(lFrom).append("-");
				httpRequest.addHeader("Range", sBuilder.toString());
			}
		}
	}
	
	private boolean checkRespContentType(){
		// On NET_PROXY, a response whose content type contains "wap.wml" is rejected as
		// ERR_CONTENT_TYPE.
		if (m_headerContentType != null && NetManager.mNetType == Define.NET_PROXY){
			String contentType = m_headerContentType.getValue();
			if (!Helper.isNullEmpty(contentType) && contentType.indexOf("wap.wml")!=-1){
				return false;
			}
		}
		return true;
	}
	
	//阻止重定向
	private class MyRedirectHandler implements RedirectHandler{
        /**
         * In redirect mode it records the first Location header and returns false, so the client
         * hands the 3xx reply back to execute instead of following it.
         */
        @Override
        public boolean isRedirectRequested(HttpResponse response,
                HttpContext context) {
            boolean bRedirect = true;
            if (mJustGetRedirect && response != null){
                Header headerLocation = response.getFirstHeader("Location");
                if (headerLocation != null){
                    mRedirectUrl = headerLocation.getValue();
                }
                bRedirect = false;
            }
            return bRedirect;
        }

        @Override
        public URI getLocationURI(HttpResponse response, HttpContext context)
                throws ProtocolException {
            return null;
        }
	}
}
