/*
 * Caches an HTTP download in a local file while a reader streams it back from that file. Callers
 * set the cache file and its range record with setCacheStore, and optionally a start offset and
 * headers, before calling start. start serves bytes that are already cached when the record covers
 * the offset; otherwise it requests the missing tail and follows redirects. A 200 or 206 response
 * launches a CacheThread that copies the body into the file and records each written range. The
 * HttpInputStream from getInputStream reads only recorded ranges and waits while a download thread
 * is active, and close stops the writer and calls exportBound.
 */
package com.widget.http;

import com.widget.Logger;
import com.widget.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class HttpFilterDownload {

	private int mRangeStart;
	private String donwUrl;

	private HttpInputStream mHttpInputStream;

	private boolean isClosed = false;
	private boolean isCaching = false;
	private boolean isStarting = false;

	private RandomAccessFile mCacheFile;
	private File fileRead;
	/**
	 * Range record of cached bytes; the code treats exist(offset) as the length of the cached run
	 * beginning at offset, with zero or less meaning nothing is cached there.
	 */
	private BoundArray mFileBoundArray;

	private HttpURLConnection urlConnection;
	
	private int mStatus;
	private int contentLen;
	/**
	 * Total resource length: the cache file's length at setCacheStore, replaced by Content-Length
	 * on a 200 response.
	 */
	private int contentLenAll;

	private boolean mAbleCache;
	private int requestRangeStart;

	/**
	 * Must run before start and getInputStream, which use the record and the file; if the file
	 * cannot be opened, only fileRead is set and the record stays null.
	 */
	public void setCacheStore(BoundArray boundArreay, File file){

		this.fileRead = file;
		try {
			mCacheFile = new RandomAccessFile(file,"rw");
			this.mFileBoundArray = boundArreay;
			this.contentLenAll = (int) file.length();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}


	public void setRangeStart(int start){
		this.requestRangeStart = start;
	}

	/**
	 * Example: requestRangeStart 1000, cached run 500 and contentLenAll 10000 return true at once
	 * and fetch from 1500 on a background thread; a cached run of 9000 reaches the end, so no
	 * request is made.
	 */
	public boolean start(String url){
		this.donwUrl = url;
		int bound = mFileBoundArray.exist(requestRangeStart);
		if(bound > 0){

			if(bound + requestRangeStart < contentLenAll){
				startRequestAsync(url);
			}
			return true;
		}

		return startReqeust(url);
	}
	
	public int getContentLenAll(){
		return this.contentLenAll;
	}

	private void startRequestAsync(final String url){

		new Thread(){
			@Override
			public void run() {
				// Keeps readers polling while the request is still connecting, before a
				// CacheThread sets isCaching.
				isStarting = true;
				startReqeust(url);
				isStarting = false;
			}
		}.start();
	}


	/**
	 * Each 3xx opens a new connection: the sixth redirect is still followed, and a seventh 3xx
	 * returns false. Returns true only for a cacheable response; when called from a CacheThread it
	 * reuses that thread instead of starting another.
	 */
	private boolean startReqeust(String url){
		try {
			for(int i=0;;i++){

				connect(url);

				String str = writeHead();
				readResponse();

				if(mStatus >= 300 && mStatus < 400){

					if(i > 5){
						return false;
					}

					String newUrl = urlConnection.getHeaderField("Location");
					if(newUrl == null){
						return false;
					}

					url = newUrl.trim();

					resetForRedirect();
				}else{

					if(mStatus >= 400){
						Logger.e("HttpFilter read response status = "+mStatus);
						Logger.e(str);
						return false;
					}

					if(mAbleCache){
						if(!(Thread.currentThread() instanceof CacheThread)){
							new CacheThread().start();
						}
						return true;
					}

					break;
				}
			}
		} catch (Exception e) {
			Logger.e(e);
		}

		return false;
	}

	/**
	 * True when the cached run from requestRangeStart reaches exactly to contentLenAll.
	 */
	private boolean isAllCached(){

		int bound = mFileBoundArray.exist(requestRangeStart);
		if(bound > 0 && (contentLenAll - requestRangeStart) == bound){
			return true;
		}

		return false;
	}

	private void connect(String url) throws Exception {

		// 300内跳转的301、302需要重新创建连接

		HttpURLConnection urlc = HttpUrlClient.initUrlConnection(url);
		if (this.urlConnection != null) {
			this.urlConnection.disconnect();
			this.urlConnection = null;
		}

		this.urlConnection = urlc;
	}

	// 重定向重置属性
	private void resetForRedirect() {
		mStatus = 0;
		contentLen =0;
	}

	public void close(){
		try {
			// Set first so that a CacheThread whose stream fails once the file or connection below
			// is closed neither logs the error nor restarts the request.
			isClosed = true;
			if(mCacheFile != null){
				mCacheFile.close();
			}

			if(mFileBoundArray != null){
				mFileBoundArray.exportBound();
			}

			if(urlConnection != null){
				urlConnection.disconnect();
			}
		} catch (IOException e) {
			Logger.e(e);
		}
	}
	
	/**
	 * A 200 means the whole body follows, so the file is resized to it and writing restarts at 0;
	 * a 206 writes from its Content-Range start.
	 */
	private void readResponse() throws Exception{

		this.mStatus = urlConnection.getResponseCode();
		this.contentLen = urlConnection.getContentLength();

		if(this.mCacheFile != null){
			if(mStatus == 200){
				//1.请求了所有内容，缓存之
				mCacheFile.setLength(contentLen);
				mRangeStart = 0;
				mCacheFile.seek(0);
				contentLenAll = contentLen;
				mAbleCache = true;
			}else if(mStatus == 206){
				//2.请求了部分内容
				int[] range = Http.getContentRange(urlConnection.getHeaderField("Content-Range"));
				if(range != null){
					mRangeStart = range[0];
				}

				if(mRangeStart > 0){
					mCacheFile.seek(mRangeStart);
				}

				mAbleCache = true;
			}
		}
	}


	public String getHeader(String k){
		return urlConnection.getHeaderField(k);
	}

	private List<String> headers;

	/**
	 * Stored as a flat key, value list that writeHead reads in pairs, so the headers are reapplied
	 * on each redirect connection.
	 */
	public void addHeader(String k,String v){
		if(headers == null){
			headers = new ArrayList<String>(4);
		}
		headers.add(k);
		headers.add(v);
	}

	public int getStatus(){
		return this.mStatus;
	}

	private String writeHead() throws Exception {

		urlConnection.setRequestMethod("GET"); 

		if(headers != null){
			for(int i=0;i<headers.size();i+=2){
				urlConnection.setRequestProperty(headers.get(i), headers.get(i+1));
			}
		}

		// Example: requestRangeStart 1000, cached run 500 and contentLenAll 10000 send
		// "bytes=1500-". An empty cache file requests from requestRangeStart, and when the cached
		// run already reaches the end no Range is sent, so the full body is fetched.
		int offset = 0;
		if(contentLenAll == 0){
			offset = requestRangeStart;
		}else{
			int size = mFileBoundArray.exist(requestRangeStart);
			if(this.requestRangeStart + size < contentLenAll){
				offset = this.requestRangeStart + size;
			}
		}

		if(offset > 0){
			urlConnection.setRequestProperty("Range", "bytes=" + offset + "-");
		}

		if(Logger.isDebug()){
			Logger.d("player filter download start.."+offset);
		}

		urlConnection.connect();
		return "not implement";
	}

	public InputStream getInputStream() throws IOException{

		if(this.mHttpInputStream == null){
			this.mHttpInputStream = new HttpInputStream();
		}
		return this.mHttpInputStream;
	}

	public class HttpInputStream extends InputStream {

		/**
		 * Fixed when the stream is created, so setRangeStart must be called first.
		 */
		private int readIndex = requestRangeStart;
		private FileInputStream fisRead;

		public HttpInputStream(){
			try {
				fisRead = new FileInputStream(fileRead);
				if(requestRangeStart > 0){
					fisRead.skip(requestRangeStart);
				}
			} catch (Exception e) {
				Logger.e(e);
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {

			// A read never goes past the cached run at readIndex. While a download is active it
			// polls every 100 ms. Otherwise it returns -1.
			int bount = mFileBoundArray.exist(readIndex);
			if(bount > 0){
				int read_ = (bount > len) ? len : bount;
				int readed = fisRead.read(b, off, read_);
				readIndex+=readed;
				return readed;
			}

			if(isCaching || isStarting){
				Helper.threadSleep(100);
				return read(b, off, len);
			}

			return -1;
		}

		@Override
		public int read() throws IOException {
			return 0;
		}
		
		@Override
		public int available() throws IOException {
			// Counts the bytes between the read position and the known total, whether they are
			// cached or not.
			return contentLenAll - readIndex;
		}
		
		@Override
		public void close() throws IOException {
			Helper.closeInputStream(fisRead);
			// Closing the stream also closes the whole download.
			HttpFilterDownload.this.close();
		}
		
	}


	private class CacheThread extends Thread{

		/**
		 * Captured when the thread is built, right after readResponse has set mRangeStart.
		 */
		int writeIndex = mRangeStart;
		public CacheThread(){
			// Set on the constructing thread, so isCaching is already true when startReqeust
			// returns.
			isCaching = true;
		}
		@Override
		public void run() {

			for(int i=0;;){

				try {
					cache();
				} catch (Exception e) {
					if(!isClosed){
						Logger.e(e);
					}
				}

				// i counts successful restarts, so this allows at most five. Each restart
				// continues in this CacheThread.
				if(isClosed || i > 4){
					break;
				}
				
				if(isAllCached()){
					break;
				}

				if(startReqeust(donwUrl)){
					// A 206 resumes at its Content-Range start, and a 200 restarts at 0.
					writeIndex = mRangeStart;
					i++;
				}else{
					break;
				}
			}

			isCaching = false;
		}

		private void cache() throws IOException{

			InputStream is = urlConnection.getInputStream();
			byte[] b = new byte[10240];
			int read = 0;

			while(read != -1){
				read = is.read(b, 0, 10240);
				if(read > 0){
					mCacheFile.write(b, 0, read);
					// Ranges are inclusive: writeIndex 1500 with 10240 bytes read records 1500 to
					// 11739.
					mFileBoundArray.insert(writeIndex, writeIndex + read - 1);
					writeIndex+=read;
				}
			}

			Helper.closeInputStream(is);
		}
	}
}
