/*
 * Downloads one HTTP GET resource over a raw SocketChannel and writes its body to an OutputStream,
 * resuming a file with a Range header when appending. A caller sets a receiver (a stream or a
 * file), may set a range, then calls download. download connects, writes the request and reads
 * into headBuf until the blank line that ends the headers. It follows 302 redirects up to a bound,
 * then copies the body either by Content-Length or as chunked data. reset clears the header state
 * (mHeadLen, mHeadBufLen, mStatus, contentLen) that readResponse, parseHead and the body readers
 * share; every wait polls in 200 ms steps and fails after 10 s without progress.
 */
package com.bravatro.weibo.http;

import com.bravatro.weibo.common.ByteUtil;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.NetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * 按http协议实现的下载接口，断点后发时用Range进行拼段
 *
 */
public class HttpDonwload {

    // 重定向次数
    int mRedirectCount;
    
    // url
    URL mUrl;
    
    // 端口
    int hostPort;
    
    // 连接超时时间
    final int TIME_OUT_CONNECT = 8 * 1000;
    
    // 写超时时间
    final int TIME_OUT_WRITE = 10 * 1000;
    
    // 读等待时间
    final int SLEEP_INTERVAL = 200;

    // 范围开始位置
    int mRangeStart;
    
    // 范围结束位置
    int mRangeEnd;

    // 连接socket
    SocketChannel socketChannel;
    
    // 是否关闭连接
    boolean closed;

    // 数据接收
    OutputStream dataOutputStream;
    /** The file stream opened by setReceiver(String, ...), if any. */
    FileOutputStream fileOutputStream;
    
    // 状态码
    int mStatus;

    // 内容长度
    int contentLen;
    
    // 头部长度
    int mHeadLen;
    
    // 缓冲头整个缓冲区的长度
    int mHeadBufLen;
    
    // 换行符
    final byte[] CRLF_B = { 13, 10 };
    
    // 头部缓冲数据
    byte[] headBuf = new byte[2048];

    // 关闭时是否需要关闭输出流
    private boolean toCloseOutStrem;

    // Set when setReceiver(String, ...) could not open the file.
    private boolean receiverFailed;

    /**
     * A receiver must be set before download; with none, dataOutputStream stays null and readData
     * skips the body.
     */
    public HttpDonwload() {
    }

    /**
     * 设置输出流
     * @param outStream
     */
    public void setReceiver(OutputStream outStream) {
        // receiverFailed is cleared here, so a later good receiver re-enables download after a
        // failed file open.
        this.dataOutputStream = outStream;
        this.receiverFailed = false;
    }

    /**
     * 下载文件， 提供输出流
     * @param fileName
     * @param append
     * @param listener
     */
    public void setReceiver(String fileName, boolean append, Transport.TransportListener listener) {
        File destFile = new File(fileName);
        try {
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            if (append) {
                // Resuming starts the range at the current file length, e.g. a 5000-byte file asks
                // for bytes=5000-; the end of -1 leaves the range open.
                setRangeIndex((int) destFile.length(), -1);
            }
            // The raw file stream is kept so download can truncate it when the server answers a
            // ranged request with 200.
            OutputStream fos = fileOutputStream = new FileOutputStream(destFile, append);
            if (listener != null) {
                // The wrapper reports each written byte count to the listener.
                fos = new WrapOuputStream(fos, listener);
            }
            // Marks the receiver as owned here, so close() closes it.
            toCloseOutStrem = true;
            setReceiver(fos);
        } catch (IOException e) {
            // If opening fails, download() returns false without a request.
            receiverFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * 输出流包装
     *
     */
    private class WrapOuputStream extends OutputStream {
        /**
         * Forwards every write to the wrapped stream and then reports the count; a write that
         * throws reports nothing.
         */
        OutputStream outputStreamImp;
        Transport.TransportListener transportListener;

        public WrapOuputStream(OutputStream outputStream, Transport.TransportListener listener) {
            this.outputStreamImp = outputStream;
            this.transportListener = listener;
        }

        @Override
        public void write(int oneByte) throws IOException {
            outputStreamImp.write(oneByte);
            this.transportListener.onChange(1);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            outputStreamImp.write(buffer);
            this.transportListener.onChange(buffer.length);
        }

        @Override
        public void write(byte[] buffer, int offset, int count)
                throws IOException {
            outputStreamImp.write(buffer, offset, count);
            this.transportListener.onChange(count);
        }

        @Override
        public void flush() throws IOException {
            outputStreamImp.flush();
        }

        @Override
        public void close() throws IOException {
            outputStreamImp.close();
        }
    }

    /**
     * 设置url的偏移量区间
     * @param start
     * @param end
     */
    public void setRangeIndex(int start, int end) {
        // writeHead sends a Range header only when start + end > 0, so (0, -1) sends none, and an
        // end of 0 or less leaves the range open.
        mRangeStart = start;
        mRangeEnd = end;
    }
    
    
    /**
     * 结果状态码
     * @return
     */
    public int getStatus(){
        return mStatus;
    }
    
    /**
     * 是否完整下载
     * @return
     */
    public boolean isAllData(){
        // Any status other than 206 counts as complete, including 416 and failures.
        return mStatus != 206;
    }

    /**
     * 下载url
     * @param url
     * @return
     */
    public boolean download(String url) {
        // Returns before any connection, and close() is not reached on this path.
        if (receiverFailed)
            return false;
        reset();
        try {
            URL dstUrl = new URL(url);
            boolean redirect = false;
            do {
                // connect reuses the previous socket when it is open and host and port match.
                connect(dstUrl);
                writeHead();
                readResponse();
                // Only 302 is followed; other 3xx codes reach the status check below and return
                // false.
                if ((redirect = mStatus == HttpURLConnection.HTTP_MOVED_TEMP && mRedirectCount <= Http.REDIRECT_MAX)) {
                    mRedirectCount++;
                    // A new socket is opened, so no unread part of this response is left on it.
                    dstUrl = new URL(Http.getHeadValue(headBuf, mHeadLen,
                            "Location:"));
                    // Clearing mUrl forces connect to open a fresh socket even for the same host.
                    mUrl = null;
                    reset();
                }
            } while (redirect);
            if (mStatus == 200 || mStatus == 206) {
                // A server that ignores the Range sends the whole resource with 200, so a file
                // being resumed is started again.
                if (mStatus == 200 && mRangeStart > 0 && fileOutputStream != null) {
                    fileOutputStream.getChannel().truncate(0);
                    mRangeStart = 0;
                }
                readData();
                return true;
            } 
            // 已经可用
            else if(mStatus == 416){
                // 416 means the requested start lies at or past the resource end, as with an
                // already complete resumed file, so no body is read.
                return true;
            }else{
                return false;
            }
        } catch (Exception e) {
            Logger.e("Http download url = " + url);
            Logger.e(e);
        }finally{
            // Runs on every path after the receiver check, so the socket (and an owned stream) is
            // closed after each download.
            close();
        }
        return false;
    }

    /**
     * 重置状态值
     */
    private void reset() {
        // Only per-response header state is cleared; the range and redirect count are kept.
        mHeadLen = mHeadBufLen = mStatus = contentLen = 0;
    }

    /**
     * 获取内容长度，Chunk数据例外，他的内容长度为0
     * @return
     */
    public int getContentLenth(){
    	// The full size is the body length plus the resume offset, e.g. Content-Length 3000
    	// resumed at 5000 gives 8000; for chunked data contentLen is 0, so only the offset is
    	// returned.
    	return contentLen + mRangeStart;
    }

    /**
     * 连接
     * @param url
     * @throws Exception
     */
    private void connect(URL url) throws Exception {
        // A new socket is opened only when the last socket is closed or host or port differ from
        // the last URL. Ports compare as given, so -1 and an explicit 80 count as different.
        if (mUrl == null || !socketChannel.isOpen() || mUrl.getPort() != url.getPort()
                || !mUrl.getHost().equals(url.getHost())) {
            hostPort = url.getPort();

            // A URL without an explicit port has port -1 and connects to 80.
            hostPort = hostPort < 0 ? 80 : hostPort;
            mUrl = url;
            if (socketChannel != null) {
                socketChannel.close();
            }
            socketChannel = SocketChannel.open();
            // With NET_PROXY and a proxy host set, the socket goes to the proxy, and the
            // request line carries the absolute URL.
            if(NetManager.mNetType == Define.NET_PROXY && NetManager.mProxyHost != null){
            	socketChannel.socket().connect(new InetSocketAddress(NetManager.mProxyHost, NetManager.mProxyPort), TIME_OUT_CONNECT);
            }else{
            	socketChannel.socket().connect(new InetSocketAddress(url.getHost(), hostPort), TIME_OUT_CONNECT);
            }
            // The connect above blocks with its timeout; switching to non-blocking afterwards lets
            // reads and writes poll with sleeps.
            socketChannel.configureBlocking(false);
            if (!socketChannel.isConnected()) {
                throw new Exception("socket channel not connected....");
            }
        }
    }

    /**
     * 关闭连接
     */
    public void close() {
        try {
            closed = true;
			if (socketChannel != null) {
			    socketChannel.close();
			}
			// Only streams opened by setReceiver(String, ...) are closed here.
			if(toCloseOutStrem){
			    Helper.closeOutputStream(dataOutputStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * 读响应数据
     * @throws Exception
     */
    private void readResponse() throws Exception {
        // Headers must fit in the 2048-byte headBuf; once it is full, read returns 0 and the loop
        // ends with the timeout exception.
        byte[] buf = headBuf;
        ByteBuffer bb = ByteBuffer.wrap(buf);
        int timeLapse = 0;
        int parseIndex = 0;
        while (timeLapse < TIME_OUT_WRITE) {
            int n = socketChannel.read(bb);
            if (n <= 0) {
                Thread.sleep(SLEEP_INTERVAL);
                timeLapse += SLEEP_INTERVAL;
            } else {
                // The timeout counts idle time only, so any received data restarts it.
                timeLapse = 0;
                if (mHeadLen == 0) {
                    // parseHead returns where its scan stopped, short of the last three bytes, so
                    // a CRLF CRLF split across two reads is still found.
                    parseIndex = parseHead(buf, parseIndex, bb.position());
                }
                if (mHeadLen > 0) {
                    // Bytes between mHeadLen and mHeadBufLen are body data already read with the
                    // headers.
                    mHeadBufLen = bb.position();
                    break;
                }
            }
        }
        if (timeLapse >= TIME_OUT_WRITE) {
            throw new Exception("read time out ");
        }
    }

    /**
     * 读数据
     * @throws Exception
     */
    private void readData() throws Exception {
        if (dataOutputStream != null) {
            // A missing Content-Length is taken as chunked encoding.
            if (Http.getHeadValue(headBuf, mHeadLen, "Content-Length:") == null) {
                readChunkedData();
            } else {
                // Body bytes that arrived with the headers are written first.
                if(mHeadBufLen > mHeadLen){
                    dataOutputStream.write(headBuf, mHeadLen, mHeadBufLen
                            - mHeadLen);
                }
                // Example: Content-Length 1000 with 300 body bytes in headBuf leaves 700 for
                // readLengthData.
                if(contentLen > mHeadBufLen - mHeadLen){
                    readLengthData();
                }
            }
        }
    }

    /**
     * 解析头部
     * @param buf
     * @param parseIndex
     * @param bufLen
     * @return
     */
    private int parseHead(byte[] buf, int parseIndex, int bufLen) {
        // The loop stops three bytes short of bufLen so buf[i + 3] stays within the read data.
        int i = parseIndex;
        for (int j = bufLen - 3; i < j; i++) {
            if (buf[i] == 13 && buf[(i + 1)] == 10 && buf[(i + 2)] == 13
                    && buf[(i + 3)] == 10) {
                // mHeadLen is the offset just past the blank line, e.g. headers whose CR LF CR LF
                // sits at 116..119 give 120.
                i += 4;
                mHeadLen = i;
                break;
            }
        }

        if (mHeadLen > 0) {
            String strLen = Http.getHeadValue(headBuf, mHeadLen,
                    "Content-Length:");
            // A missing Content-Length gives 0, which readData treats as chunked.
            contentLen = strLen != null ? Integer.parseInt(strLen.trim()) : 0;
            if (contentLen < 0) {
                throw new NumberFormatException("invalid Content-Length: " + strLen);
            }
            // Reads the three status digits after the nine-byte "HTTP/x.y " prefix, e.g. "HTTP/1.1
            // 206 Partial Content" gives 206.
            mStatus = Integer.parseInt(new String(buf, 9, 3));
        }
        return i;
    }

    /**
     * 读取指定长度的内容
     * @throws Exception
     */
    private void readLengthData() throws Exception {
        byte[] buf = new byte[10240];
        ByteBuffer bb = ByteBuffer.wrap(buf);
        int timeLapse = 0;
        // Only the part of the body not already taken from headBuf is read here.
        int remainLen = contentLen - (mHeadBufLen - mHeadLen);
        while (timeLapse < TIME_OUT_WRITE) {
            int n = socketChannel.read(bb);
            if (n <= 0) {
                Thread.sleep(SLEEP_INTERVAL);
                timeLapse += SLEEP_INTERVAL;
            } else {
                timeLapse = 0;
                remainLen -= n;
                // The buffer is flushed once less than half (5120 bytes) is free, or when the body
                // is complete, so output writes are batched.
                if (bb.remaining() < (buf.length>>1) || remainLen == 0) {
                    dataOutputStream.write(buf, 0, bb.position());
                    bb.clear();
                    if(remainLen == 0){
                        break;
                    }
                }
            }
        }
        if (timeLapse >= TIME_OUT_WRITE) {
            throw new Exception("read data time out ");
        }

    }

    /**
     * 读Chunked数据
     * @throws Exception
     */
    private void readChunkedData() throws Exception {
        // Parses "size CRLF data CRLF ... 0 CRLF": n counts unprocessed bytes ending at
        // bb.position(), chunkIndex marks the start of an unparsed size line, and remainChunkLen
        // counts data bytes still owed by the current chunk.
        byte[] buf = new byte[10240];
        ByteBuffer bb = ByteBuffer.wrap(buf);
        int timeLapse = 0;
        int chunkIndex = 0;
        int remainChunkLen = 0;
        int n = 0;
        // Body bytes read with the headers are copied in, and n is set so the first pass processes
        // them without a socket read.
        if (mHeadBufLen > mHeadLen) {
            n = mHeadBufLen - mHeadLen;
            bb.put(headBuf, mHeadLen, n);
        }
        while (timeLapse < TIME_OUT_WRITE) {
            // The socket is read only when no pending bytes are left to process.
            if(n == 0){
                n = socketChannel.read(bb);
            }
            if (n > 0) {
                timeLapse = 0;
                if (remainChunkLen > 0) {
                    // The chunk ends inside these bytes, e.g. remainChunkLen 10 and n 25 writes 10
                    // and leaves 15 bytes, starting at the closing CRLF, to parse as the next size
                    // line.
                    if (remainChunkLen < n) {
                        dataOutputStream.write(buf, bb.position()
                                - n, remainChunkLen);
                        n -= remainChunkLen;
                        remainChunkLen = 0;
                        chunkIndex = bb.position() - n;
                        continue;
                    } else {
                        // Every pending byte belongs to the chunk, so all are written and the
                        // buffer is reused from the start.
                        remainChunkLen -= n;
                        dataOutputStream.write(buf, bb.position() - n, n);
                        bb.clear();
                        chunkIndex = 0;
                    }
                } else {
                    // Searches the unparsed bytes from chunkIndex for the CRLF that ends a size
                    // line.
                    int index = ByteUtil.indexof(buf, chunkIndex,
                            bb.position() - 1, CRLF_B);
                    if (index >= 0) {
                        String lenStr = new String(buf, chunkIndex, index - chunkIndex, "utf-8")
                                .trim();
                        // The CRLF that closes the previous chunk's data gives an empty line.
                        if (lenStr.length() == 0) {
                            chunkIndex = index + CRLF_B.length;
                            n = bb.position() - chunkIndex;
                            // With nothing left after the empty line, the buffer is reset for the
                            // next read.
                            if (n == 0) {
                                bb.clear();
                                chunkIndex = 0;
                            }
                            continue;
                        }
                        // Chunk sizes are hexadecimal, e.g. "1a3" is 419 bytes.
                        remainChunkLen = Integer.parseInt(lenStr, 16);
                        if (remainChunkLen < 0) {
                            throw new Exception("invalid chunk size " + lenStr);
                        }
                        // A zero-size chunk ends the body; anything after it is not read.
                        if (remainChunkLen == 0) {
                            break;
                        }
                        // 本段chunk数据的起始位置
                        index += CRLF_B.length;
                        // Data following the size line in the buffer is handed to the
                        // remainChunkLen branch on the next pass.
                        if (bb.position() > index) {
                            n = bb.position() - index;
                            continue;
                        }
                        bb.clear();
                        chunkIndex = 0;
                    } else {
                        // 读满缓冲区，还没找到CRLF，调整缓冲区
                        if (!bb.hasRemaining()) {
                            // A full buffer without a CRLF has its partial size line moved to the
                            // front, making room for more bytes.
                            n = bb.position() - chunkIndex;
                            System.arraycopy(buf, chunkIndex, buf, 0, n);
                            bb.position(n);
                            chunkIndex = 0;
                        }
                    }
                }
                // All pending bytes are handled, so the next pass reads from the socket.
                n = 0;
            } else {
                Thread.sleep(SLEEP_INTERVAL);
                timeLapse += SLEEP_INTERVAL;
            }
        }
        if (timeLapse >= TIME_OUT_WRITE) {
            throw new Exception("read data time out ");
        }
    }

    /**
     * 写请求头
     * @throws Exception
     */
    private void writeHead() throws Exception {
        StringBuilder sBuilder = new StringBuilder("GET ");
        // Through a proxy the request line carries the absolute URL with scheme, host and port.
        if(NetManager.mNetType == Define.NET_PROXY && NetManager.mProxyHost != null){
            sBuilder.append(mUrl.getProtocol()).append("://").append(mUrl.getHost()).append(":").append(hostPort);
        }
        sBuilder.append(mUrl.getPath());
        
        if (mUrl.getQuery() != null) {
            sBuilder.append("?").append(mUrl.getQuery());
        }
        // The Host header always names the port, 80 when the URL gave none.
        sBuilder.append(" HTTP/1.1\r\n").append("Host: ").append(mUrl.getHost()).append(":")
        .append(hostPort).append("\r\n")
                .append("User-Agent: vlook downloader\r\n")
                .append("Connection: keep-alive\r\n");

        // Example: range (5000, -1) sends "Range:bytes=5000-", and (0, 999) sends
        // "Range:bytes=0-999".
        if (mRangeStart + mRangeEnd > 0) {
            sBuilder.append("Range:bytes=").append(mRangeStart).append("-");
            if(mRangeEnd > 0) {
            	sBuilder.append(mRangeEnd);
            }
            sBuilder.append("\r\n");
        }
        sBuilder.append("\r\n");
        if(Logger.isDebug()){
            Logger.d(sBuilder.toString());
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(sBuilder.toString().getBytes("utf-8"));
        writeData(byteBuffer);
    }

    /**
     * 写数据
     * @param byteBuffer
     * @throws Exception
     */
    private void writeData(ByteBuffer byteBuffer) throws Exception {
        // A non-blocking write may send only part of the buffer, so the loop repeats until none
        // remains, failing after 10 s without progress.
        int timeLapse = 0;
        while (byteBuffer.hasRemaining() && timeLapse < TIME_OUT_WRITE) {
            int n = socketChannel.write(byteBuffer);
            if (n > 0) {
                timeLapse = 0;
                continue;
            }
            Thread.sleep(SLEEP_INTERVAL);
            timeLapse += SLEEP_INTERVAL;
        }
        if (timeLapse >= TIME_OUT_WRITE) {
            throw new Exception("write time out ");
        }
    }
}
