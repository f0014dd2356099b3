/*
 * Streams an HTTP GET response body to the caller through an InputStream, copying what it returns
 * into a RandomAccessFile and recording the cached spans in a BoundArray. start connects, sends
 * the request with headers from addHeader and reads the headers into a growing headBuf. It parses
 * them with HeaderGroup and follows 3xx Location headers. readResponse leaves the body bytes read
 * with the headers in dataByteBuffer, flipped for reading, and sets remainDataLen;
 * HttpInputStream.read drains that buffer and calls readData to refill it. Timing counters add
 * whole seconds across calls for printRateInfo.
 */
package com.bravatro.weibo.http;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.NetManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * 按http协议定制返参处理
 *
 */
public class HttpFilterDownload {

    int mHeadLen;
    int mHeadBufLen;
    /**
     * Body bytes not yet read from the socket, derived from the Content-Length in HeaderGroup.
     */
    int remainDataLen;
    
    URL mUrl;
    RandomAccessFile mCacheFile;
    BoundArray mFileBoundArray;
    
    /**
     * File offset where the next returned byte is cached.
     */
    int mFilePos;
    /**
     * Set only for 200 or 206 responses when a cache file is open.
     */
    boolean mAbleCache;
    
    HeaderGroup mHeaderGroup;
    
    int mStatus;
    
    SocketChannel socketChannel;
    int hostPort;
    
    byte[] headBuf = new byte[2048];
    /**
     * dataByteBuffer wraps dataBuf, so positions in one index the other.
     */
    byte[] dataBuf = new byte[32768];
    ByteBuffer dataByteBuffer = ByteBuffer.wrap(dataBuf);
    
    /**
     * Holds "name: value\r\n" lines in the order addHeader was called.
     */
    StringBuilder mExtraHeaders;

    public HttpFilterDownload(){
        mHeaderGroup = new HeaderGroup();
    }
    
    /**
     * 设置缓存文件和 bound数组
     * @param boundArray
     * @param file
     */
    public void setCacheStore(BoundArray boundArray, File file){
        try {
            // If the file cannot be opened, mCacheFile stays null and no caching happens.
            mCacheFile = new RandomAccessFile(file, "rw");
            mFileBoundArray = boundArray;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始联接
     * @param url
     * @return
     */
    public boolean start(String url){
        try {
            while(true){
                URL aUrl = new URL(url);
                long t1 = System.currentTimeMillis();
                connect(aUrl);
                long t2 = System.currentTimeMillis();
                String hstr = writeHead();
                long t3 = System.currentTimeMillis();
                readResponse();
                long t4 = System.currentTimeMillis();
                // Durations are truncated to whole seconds, e.g. 1999 ms adds 1.
                timeConn += (t2-t1)/1000;
                timeWrite += (t3-t2)/1000;
                timeReadResponse += (t4-t3)/1000;
                
                // 3xx 重定向
                if(mStatus >= 300 && mStatus < 400){
                    String location = mHeaderGroup.getHeader("Location");
                    if(location != null){
                        url = new URL(mUrl, location.trim()).toString();
                        // Drops the redirect response's buffered body, headers and connection;
                        // mFilePos and extra headers are kept.
                        resetForRedirect();
                    } else {
                        // A 3xx without Location ends the loop and start still returns true.
                        break;
                    }
                } else {
                    // Statuses of 400 and above are logged but start returns true, so callers
                    // check getStatus.
                    if (mStatus >= 400) {
                        Logger.e("HttpFilter read response status = " + mStatus);
                        Logger.e(hstr);
                    }
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            Logger.e(e);
        }
        return false;
    }
    
    private void connect(URL url) throws Exception {
        // The socket is reused when host and port match; resetForRedirect clears mUrl to force a
        // new one.
        if (mUrl == null || mUrl.getPort() != url.getPort()
                || !mUrl.getHost().equals(url.getHost())) {
            hostPort = url.getPort();

            hostPort = hostPort < 0 ? 80 : hostPort;
            mUrl = null;
            if (socketChannel != null) {
                socketChannel.close();
            }
            socketChannel = SocketChannel.open();
            if(NetManager.mNetType == Define.NET_PROXY && NetManager.mProxyHost != null){
            	socketChannel.socket().connect(new InetSocketAddress(NetManager.mProxyHost, NetManager.mProxyPort), TIME_OUT_CONNECT);
            }else{
            	socketChannel.socket().connect(new InetSocketAddress(url.getHost(), hostPort), TIME_OUT_CONNECT);
            }
            socketChannel.configureBlocking(false);
            if (!socketChannel.isConnected()) {
                throw new Exception("socket channel not connected....");
            }
        }
        // mUrl is updated even when the socket is reused, so writeHead sends the current path.
        mUrl = url;
    }
    
    private void resetForRedirect() {
        remainDataLen = mHeadBufLen = mHeadLen = mStatus = 0;
        mUrl = null;
        dataByteBuffer.clear();
        mHeaderGroup.clear();
    }

    public void close() {
        try {
			if (socketChannel != null) {
			    socketChannel.close();
			}
			if(mCacheFile != null){
			    mCacheFile.close();
			}
			if(mFileBoundArray != null){
			    // The bound array is told to export its spans after the file is closed.
			    mFileBoundArray.exportBound();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    private void readResponse() throws Exception {
        byte[] buf = headBuf;
        ByteBuffer bb = ByteBuffer.wrap(buf);
        int timeLapse = 0;
        int parseIndex = 0;
        while (timeLapse < TIME_OUT_WRITE) {
            if (!bb.hasRemaining()) {
                // A full headBuf grows by 2048 bytes, and the new ByteBuffer continues at the old
                // position so nothing read is lost.
                buf = headBuf = Arrays.copyOf(headBuf, headBuf.length + 2048);
                bb = ByteBuffer.wrap(buf, bb.position(), buf.length - bb.position());
            }
            int n = socketChannel.read(bb);
            if (n <= 0) {
                Thread.sleep(SLEEP_INTERVAL);
                timeLapse += SLEEP_INTERVAL;
            } else {
                timeLapse = 0;
                if (mHeadLen == 0) {
                    parseIndex = parseHead(buf, parseIndex, bb.position());
                }
                if (mHeadLen > 0) {
                    mHeadBufLen = bb.position();
                    break;
                }
            }
        }
        if (timeLapse >= TIME_OUT_WRITE) {
            throw new Exception("read time out ");
        }
        // 处理已读的数据
        if(mHeadBufLen > mHeadLen){
            // Body bytes that arrived with the headers become the first data returned.
            dataByteBuffer.put(headBuf, mHeadLen, mHeadBufLen - mHeadLen);
        }
        dataByteBuffer.flip();
        // Example: Content-Length 10000 with 500 body bytes already read gives 9500.
        remainDataLen = mHeaderGroup.getContentLegth() - (mHeadBufLen - mHeadLen);
        if(mCacheFile != null){
        	// 全新文件
        	if(mStatus == 200){
        		// A 200 response sizes the cache file to the full content length.
        		mCacheFile.setLength(mHeaderGroup.getContentLegth());
        		mAbleCache = true;
        	}
        	// bound
        	else if(mStatus == 206){
        		// For 206 the start of the Content-Range becomes the write offset, e.g. "bytes
        		// 4096-8191/..." seeks to 4096; with no range the previous mFilePos is kept.
        		int[] rang = mHeaderGroup.getRange();
        		if(rang != null)
        			mFilePos = rang[0];
        		if(mFilePos < 0)
        			throw new Exception("invalid range start " + mFilePos);
                if(mFilePos > 0) mCacheFile.seek(mFilePos);
                mAbleCache = true;
        	}
        }
    }
    
    /**
     * 解析头部
     * 
     * @param buf
     * @param parseIndex
     * @param bufLen
     * @return
     */
    private int parseHead(byte[] buf, int parseIndex, int bufLen) {
        int i = parseIndex;
        for (int j = bufLen - 3; i < j; i++) {
            if (buf[i] == 13 && buf[(i + 1)] == 10 && buf[(i + 2)] == 13
                    && buf[(i + 3)] == 10) {
                i += 4;
                mHeadLen = i;
                break;
            }
        }

        if (mHeadLen > 0) {
        	// HeaderGroup parses the whole header block, from the status line to the blank line.
        	mHeaderGroup.parseHead(headBuf, 0, mHeadLen);
            mStatus  = mHeaderGroup.getStatus();
        }
        return i;
    }
    
    HttpInputStream mHttpInputStream;
    
    /**
     * 返回输入流
     */
    public InputStream getInputStream() {
        // The stream exists only after headers are parsed, and one instance is kept per download.
        if(mHttpInputStream == null && mHeadLen > 0){
            mHttpInputStream = new HttpInputStream();
        }
        return mHttpInputStream;
    }

    public HeaderGroup getHeaders() {
        return mHeaderGroup;
    }

    /**
     * 流实现
     *
     */
    public class HttpInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            return 0;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            // The buffer is refilled only once it is drained and body bytes remain.
            if (remainDataLen > 0 && !dataByteBuffer.hasRemaining()) {
                readData();
            }
            if (dataByteBuffer.hasRemaining()) {
                // Returns at most count bytes, fewer if the buffer holds less.
                int n = dataByteBuffer.remaining() > count ? count : dataByteBuffer.remaining();
                System.arraycopy(dataBuf, dataByteBuffer.position(), buffer, offset, n);
                if(mAbleCache)
                {
                	mCacheFile.write(dataBuf, dataByteBuffer.position(), n);
                	// Spans are inclusive, e.g. mFilePos 4096 and n 100 record 4096..4195.
                	mFileBoundArray.insert(mFilePos, mFilePos + n - 1);
                	mFilePos += n;
                }
                dataByteBuffer.position(dataByteBuffer.position() + n);
                return n;
            } else {
                // -1 signals end of stream once the buffer and socket body are exhausted.
                return -1;
            }
        }
        
        @Override
        public int available() throws IOException {
            // Counts buffered bytes plus those still expected from the socket.
            return dataByteBuffer.remaining() + remainDataLen;
        }
        
        @Override
        public void close() throws IOException {
            HttpFilterDownload.this.close();
        }
        
        public void printRateInfo(){
            Logger.w("HttpFilter time con=" + timeConn + ",resp=" + timeReadResponse
                    + ",data=" + timeReadData + ",write=" + timeWrite + ",readLen=" + readLen);
        }
    }

    int timeConn, timeReadResponse, timeReadData, timeWrite, readLen;
    /**
     * Fills dataBuf until it is full or a read brings nothing after some data arrived; it sleeps
     * only while nothing has been read.
     */
    private void readData() throws IOException {
        int timeLapse = 0;
        long timeStart = System.currentTimeMillis();
        dataByteBuffer.clear();
        while (timeLapse < TIME_OUT_WRITE) {
            int n = socketChannel.read(dataByteBuffer);
            if(n > 0){
                timeLapse = 0;
                remainDataLen -= n;
                if(dataByteBuffer.hasRemaining())
                    continue;
            } else if(dataByteBuffer.position() <= 0) {
                Helper.threadSleep(SLEEP_INTERVAL);
                timeLapse += SLEEP_INTERVAL;
                continue;
            }
            break;
        }
        dataByteBuffer.flip();
        // readLen adds the bytes made available by each refill.
        readLen += dataByteBuffer.limit();
        timeReadData += (System.currentTimeMillis() - timeStart)/1000;
        if (timeLapse >= TIME_OUT_WRITE) {
            throw new IOException("httpFilter read data time out ");
        }
    }
    
    /**
     * Headers must be added before start, since writeHead sends them in each request.
     */
    public void addHeader(String name, String value){
        if(mExtraHeaders == null){
            mExtraHeaders = new StringBuilder();
        }
        mExtraHeaders.append(name).append(": ").append(value).append("\r\n");
    }
    
    public int getStatus(){
        return mStatus;
    }
    
    /**
     * Returns the request text so start can log it for error statuses.
     */
    private String writeHead() throws Exception {
        StringBuilder sBuilder = new StringBuilder("GET ");
        if(NetManager.mNetType == Define.NET_PROXY && NetManager.mProxyHost != null){
            sBuilder.append(mUrl.getProtocol()).append("://").append(mUrl.getHost()).append(":").append(hostPort);
        }
        sBuilder.append(mUrl.getPath());
        
        if (mUrl.getQuery() != null) {
            sBuilder.append("?").append(mUrl.getQuery());
        }
        sBuilder.append(" HTTP/1.1\r\n").append("Host: ").append(mUrl.getHost()).append(":")
        .append(hostPort).append("\r\n")
                .append("User-Agent: vlook player\r\n")
                .append("Connection: keep-alive\r\n");

        if (mExtraHeaders != null) {
            sBuilder.append(mExtraHeaders);
        }
        sBuilder.append("\r\n");

        String out = sBuilder.toString();
        ByteBuffer byteBuffer = ByteBuffer.wrap(out.getBytes("utf-8"));
        writeData(byteBuffer);
        return out;
    }
    
    /**
     * Loops until the whole request is written, failing after 10 s without progress.
     */
    private void writeData(ByteBuffer byteBuffer) throws Exception {
        int timeLapse = 0;
        while (byteBuffer.hasRemaining() && timeLapse < TIME_OUT_WRITE) {
            int n = socketChannel.write(byteBuffer);
            if (n > 0) {
                timeLapse = 0;
            }
            else {
                Thread.sleep(SLEEP_INTERVAL);
                timeLapse += SLEEP_INTERVAL;
            }
        }
        if (timeLapse >= TIME_OUT_WRITE) {
            throw new Exception("write time out ");
        }
    }
    
    /**
     * Timeouts and the poll interval are in milliseconds.
     */
    final int TIME_OUT_CONNECT = 8 * 1000;
    final int TIME_OUT_WRITE = 10 * 1000;
    final int SLEEP_INTERVAL = 200;
}
