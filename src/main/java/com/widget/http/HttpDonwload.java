/*
 * Downloads one URL with a hand-built HTTP/1.1 GET over a SocketChannel that connects in blocking
 * mode and is then polled in non-blocking mode, sleeping SLEEP_INTERVAL ms whenever a read or
 * write makes no progress. download drives each attempt through connect, writeHead, readResponse
 * and readData, follows 302 redirects and closes everything in its finally block. Response bytes
 * land first in headBuf; whatever follows the blank line ending the head goes to readData, which
 * streams the body by Content-Length or as chunked data to the receiver. The receiver and range
 * must be set before download; setReceiver with a path opens the file and, with append, resumes
 * from its length.
 */
package com.widget.http;

import com.widget.Logger;
import com.widget.util.ByteUtil;
import com.widget.util.Helper;
import com.widget.util.NetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class HttpDonwload {

    final int TIME_OUT_CONNECT = 8000;
    final int TIME_OUT_WRITE = 10000;
    final int SLEEP_INTERVAL = 200;
    final byte[] CRLF_B = new byte[]{'\r', '\n'};

    /**
     * Counts redirects followed; a 302 is followed only while this is at most Http.REDIRECT_MAX.
     */
    int mRedirectCount;
    /**
     * Range sent in the request; an end of 0 or less leaves the range open-ended.
     */
    int mRangeStart, mRangeEnd;
    int mStatus;
    /**
     * Content-Length of the current response, 0 when the header is missing.
     */
    int contentLen;
    /**
     * mHeadLen is the head's length including the blank line, 0 until it is found; mHeadBufLen is
     * how much of headBuf was filled by then, so bytes between the two already belong to the body.
     */
    int mHeadLen, mHeadBufLen;

    byte[] headBuf = new byte[2048];
    OutputStream dataOutputStream;
    /** The file stream opened by setReceiver(String, ...), if any. */
    FileOutputStream fileOutputStream;
    SocketChannel socketChannel;
    /**
     * True when this class opened the output stream, so close() also closes it; a stream passed to
     * setReceiver(OutputStream) is left open.
     */
    private boolean toCloseOutStrem;
    /**
     * Set when the target file could not be opened; download then returns false without
     * connecting.
     */
    private boolean receiverFailed;

    URL mUrl;

    int hostPort;

    boolean closed;

    public void setReceiver(OutputStream os) {
        dataOutputStream = os;
        receiverFailed = false;
    }

    public void setReceiver(String filepath, boolean append, Transport.TransportListener ls) {
        File file = new File(filepath);
        try {
            if (!file.exists())
                file.createNewFile();
            if (append) {
                // Resuming asks for bytes from the file's current length on; a 5000-byte file
                // gives "Range:bytes=5000-".
                setRangeIndex((int) file.length(), -1);
            }

            FileOutputStream fos = fileOutputStream = new FileOutputStream(file, append);
            OutputStream os = fos;
            if (ls != null) {
                // With a listener, every write to the file is also reported to it as a byte count.
                os = new WrapOuputStream(fos, ls);
            }
            toCloseOutStrem = true;
            setReceiver(os);
        } catch (IOException e) {
            receiverFailed = true;
            e.printStackTrace();
        }

    }

    public void setRangeIndex(int start, int end) {
        mRangeStart = start;
        mRangeEnd = end;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Any status other than partial content counts as the full resource.
     */
    public boolean isAllData() {
        return mStatus != HttpURLConnection.HTTP_PARTIAL;
    }

    public boolean download(String url) {
        if (receiverFailed)
            return false;
        reset();
        try {

            URL u = new URL(url);
            do {
                connect(u);
                writeHead();
                readResponse();
                if (mStatus == HttpURLConnection.HTTP_OK || mStatus == HttpURLConnection.HTTP_PARTIAL) {
                    // A server that ignores the Range sends the whole resource with 200, so a
                    // file being resumed is started again.
                    if (mStatus == HttpURLConnection.HTTP_OK && mRangeStart > 0 && fileOutputStream != null) {
                        fileOutputStream.getChannel().truncate(0);
                        // Zeroing the start also makes getContentLenth report the plain
                        // Content-Length.
                        mRangeStart = 0;
                    }
                    readData();
                    return true;
                } else if (mStatus == HttpURLConnection.HTTP_MOVED_TEMP && mRedirectCount <= Http.REDIRECT_MAX) {
                    ++mRedirectCount;
                    // The redirect target comes from the Location header of the 302 response.
                    u = new URL(Http.getHeadValue(headBuf, mHeadLen, "Location:"));
                    // open a new connection so no unread part of this response is left on it
                    mUrl = null;
                    // Clears the 302's head and status before the next attempt.
                    reset();
                } else if (mStatus == 416) {
                    // requested range not satisfiable: the data is already complete
                    return true;
                } else {
                    break;
                }
            } while (true);
        } catch (Exception e) {
            // Any failure, including timeouts and unparsable numbers, is logged and ends with
            // false.
            Logger.e("Http download url = " + url);
            Logger.e(e);
        } finally {
            // The socket, and an output stream this object opened, are closed whether or not the
            // download succeeded.
            close();
        }

        return false;
    }

    public int getContentLenth() {
        // Total size when resuming: a range start of 5000 and Content-Length 3000 give 8000.
        return contentLen + mRangeStart;
    }

    /**
     * Clears per-response state only; range, redirect count and receiver are kept.
     */
    private void reset() {
        mHeadLen = 0;
        mHeadBufLen = 0;
        mStatus = 0;
        contentLen = 0;
    }

    /**
     * The channel is reused while it is open and host and port match the previous URL.
     */
    private void connect(URL url) throws Exception {
        if (mUrl != null && socketChannel != null && socketChannel.isOpen() && mUrl.getPort() == url.getPort() && mUrl.getHost().equals(url.getHost())) {
            return;
        }

        // A URL without an explicit port uses 80.
        hostPort = url.getPort();
        if (hostPort < 0)
            hostPort = 80;
        mUrl = url;
        if (socketChannel != null)
            socketChannel.close();
        socketChannel = SocketChannel.open();
        // With a proxy the socket goes to the proxy, and writeHead puts the absolute URL in the
        // request line.
        if (NetManager.get().hasProxy()) {
            socketChannel.socket().connect(new InetSocketAddress(NetManager.get().mProxyHost, NetManager.get().mProxyPort), TIME_OUT_CONNECT);
        } else {
            socketChannel.socket().connect(new InetSocketAddress(url.getHost(), hostPort), TIME_OUT_CONNECT);
        }
        // The connect above blocks up to TIME_OUT_CONNECT ms; from here on reads and writes return
        // at once and are polled.
        socketChannel.configureBlocking(false);
        if (!socketChannel.isConnected()) {
            throw new Exception("socket channel not connected....");
        }
    }

    public void close() {
        try {
            closed = true;
            if (socketChannel != null)
                socketChannel.close();
            if (toCloseOutStrem)
                Helper.closeOutputStream(dataOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void readResponse() throws Exception {
        final byte[] buf = headBuf;
        ByteBuffer headBB = ByteBuffer.wrap(buf);
        int readCount;
        int waitTime = 0;
        int cupointer = 0;
        // waitTime resets on every read that returns data, so the limit is TIME_OUT_WRITE ms of
        // silence, 50 polls of 200 ms; a read of -1 at stream end counts as silence, so a closed
        // connection ends in the timeout exception.
        while (waitTime < TIME_OUT_WRITE) {
            readCount = socketChannel.read(headBB);

            if (readCount > 0) {
                waitTime = 0;
            } else {
                Thread.sleep(SLEEP_INTERVAL);
                waitTime += SLEEP_INTERVAL;
                continue;
            }

            // parseHead
            if (mHeadLen == 0) {
                // cupointer carries the scan position across reads, so bytes already checked for
                // the blank line are not checked again.
                cupointer = parseHead(buf, cupointer, headBB.position());
            }

            if (mHeadLen > 0) {
                mHeadBufLen = headBB.position();
                break;
            }
        }

        if (waitTime >= TIME_OUT_WRITE) {
            throw new Exception("read time out ");
        }
    }

    private void readData() throws Exception {
        if (dataOutputStream == null)
            return;
        // A response without Content-Length is read as chunked.
        if (Http.getHeadValue(headBuf, mHeadLen, "Content-Length:") == null) {
            readChunkedData();
        } else {
            if (mHeadBufLen > mHeadLen) {
                // Body bytes that came with the head are written first; 800 bytes read with a
                // 300-byte head gives 500 here.
                dataOutputStream.write(headBuf, mHeadLen, mHeadBufLen - mHeadLen);
            }
            // More is read from the socket only when Content-Length exceeds those bytes; with
            // 3000, readLengthData fetches the remaining 2500.
            if (contentLen > mHeadBufLen - mHeadLen) {
                readLengthData();
            }
        }
    }

    private int parseHead(byte[] buf, int cupointer, int len) {
        // scan for the blank line ending the header; resume from here on the next call
        for (int s = len - 3; cupointer < s; cupointer++) {
            if (buf[cupointer] == '\r' && buf[cupointer + 1] == '\n' && buf[cupointer + 2] == '\r' && buf[cupointer + 3] == '\n') {
                cupointer += 4;
                // mHeadLen points just past the blank line, so a 120-byte head ending in CRLFCRLF
                // gives 120.
                mHeadLen = cupointer;
                break;
            }
        }

        if (mHeadLen > 0) {
            String length = Http.getHeadValue(headBuf, mHeadLen, "Content-Length:");
            contentLen = (length != null) ? Integer.parseInt(length) : 0;
            // Status code from the three characters after "HTTP/1.1 ".
            mStatus = Integer.parseInt(new String(buf, 9, 3));

            if (Logger.isDebug()) {
                Logger.d(new String(headBuf, 0, mHeadLen));
            }
        }

        return cupointer;
    }

    private void readLengthData() throws Exception {
        byte[] buf = new byte[10 * 1024];
        ByteBuffer b = ByteBuffer.wrap(buf);

        // Body bytes still expected after those taken from headBuf.
        int dataLeft = contentLen - (mHeadBufLen - mHeadLen);
        int readCount;
        int waitTime = 0;
        while (waitTime < TIME_OUT_WRITE) {
            readCount = socketChannel.read(b);
            if (readCount > 0) {
                waitTime = 0;
            } else {
                Thread.sleep(SLEEP_INTERVAL);
                waitTime += SLEEP_INTERVAL;
                continue;
            }
            dataLeft -= readCount;

            // The 10 KiB buffer is written out once more than half full or when the last byte has
            // arrived, then reused from the start.
            if (b.remaining() < b.capacity() / 2 || dataLeft == 0) {
                dataOutputStream.write(buf, 0, b.position());
                b.clear();
                if (dataLeft == 0)
                    break;
            }
        }

        if (waitTime >= TIME_OUT_WRITE) {
            throw new Exception("read data time out ");
        }
    }

    /**
     * pos is how many data bytes of the current chunk remain to be written (0 while a size line is
     * expected), chunkedEndIndex is where unparsed text starts in buf, and currentWrite is how
     * many bytes at the end of b's filled part are not yet consumed; the socket is read only when
     * currentWrite is 0.
     */
    private void readChunkedData() throws Exception {
        byte[] buf = new byte[10 * 1024];
        ByteBuffer b = ByteBuffer.wrap(buf);

        int currentWrite;
        int waitTime = 0;
        int pos = 0, chunkedEndIndex = 0;
        // Body bytes read along with the head are parsed first.
        if (mHeadBufLen > mHeadLen) {
            currentWrite = mHeadBufLen - mHeadLen;
            b.put(headBuf, mHeadLen, currentWrite);
        } else {
            currentWrite = 0;
        }
        while (waitTime < TIME_OUT_WRITE) {
            if (currentWrite == 0)
                currentWrite = socketChannel.read(b);
            if (currentWrite <= 0) {
                Thread.sleep(SLEEP_INTERVAL);
                waitTime += SLEEP_INTERVAL;
                continue;
            } else {
                waitTime = 0;
            }

            // Inside a chunk's data: if the chunk ends within the unconsumed bytes, only its rest
            // is written and the bytes after it are parsed next without another read.
            if (pos > 0) {
                if (pos < currentWrite) {
                    dataOutputStream.write(buf, b.position() - currentWrite, pos);
                    currentWrite -= pos;
                    chunkedEndIndex = b.position() - currentWrite;
                    pos = 0;
                    continue;
                } else {
                    pos = pos - currentWrite;
                    dataOutputStream.write(buf, b.position() - currentWrite, currentWrite);
                    // Everything in the buffer is consumed, so it is reused from the start.
                    b.clear();
                    chunkedEndIndex = 0;
                }
            } else {
                // Looks for the CRLF ending the size line that starts at chunkedEndIndex.
                int s = ByteUtil.indexof(buf, chunkedEndIndex, b.position() - 1, CRLF_B);
                if (s >= 0) {
                    String size = new String(buf, chunkedEndIndex, s - chunkedEndIndex, "utf-8").trim();
                    if (size.length() == 0) {
                        // The CRLF closing the previous chunk's data.
                        chunkedEndIndex = s + 2;
                        currentWrite = b.position() - chunkedEndIndex;
                        if (currentWrite == 0) {
                            b.clear();
                            chunkedEndIndex = 0;
                        }
                        continue;
                    }
                    // The size is hexadecimal, so "1a" means 26 bytes. With
                    // "5\r\nhello\r\n0\r\n\r\n" (15 bytes) in buf, size 5 leaves 12 bytes, "hello"
                    // is written from offset 3, the empty line at 8 is skipped, and size 0 at
                    // offset 10 ends the loop.
                    pos = Integer.parseInt(size, 16);
                    if (pos < 0)
                        throw new Exception("invalid chunk size " + pos);
                    // A zero size marks the last chunk; any trailer after it is not read.
                    if (pos == 0)
                        break;
                    s += 2;
                    if (b.position() > s) {
                        currentWrite = b.position() - s;
                        continue;
                    }
                    // No data follows the size line yet, so the buffer is reused from the start.
                    b.clear();
                    chunkedEndIndex = 0;
                } else {
                    // An incomplete line in a full buffer is moved to the start to make room;
                    // otherwise the next read appends after it.
                    if (!b.hasRemaining()) {
                        currentWrite = b.position() - chunkedEndIndex;
                        System.arraycopy(buf, chunkedEndIndex, buf, 0, currentWrite);
                        b.position(currentWrite);
                        chunkedEndIndex = 0;
                    }
                }
            }

            // Forces a socket read on the next pass.
            currentWrite = 0;
        }

        if (waitTime >= TIME_OUT_WRITE) {
            throw new Exception("read data time out ");
        }
    }

    private void writeHead() throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("GET ");
        if (NetManager.get().hasProxy()) {
            sb.append(mUrl.getProtocol()).append("://").append(mUrl.getHost()).append(":").append(hostPort);
        }
        sb.append(mUrl.getPath());
        if (mUrl.getQuery() != null) {
            sb.append("?");
            sb.append(mUrl.getQuery());
        }
        sb.append(" HTTP/1.1\r\n");
        sb.append("Host: ");
        sb.append(mUrl.getHost());
        sb.append(":");
        // The Host header always carries the port, 80 when the URL has none.
        sb.append(hostPort);
        sb.append("\r\n");
        sb.append("User-Agent: vlook downloader\r\n");
        sb.append("Connection: keep-alive\r\n");
        // No Range is sent for the defaults 0 and 0 or for append onto an empty file (0 and -1);
        // setRangeIndex(0, 99) gives "Range:bytes=0-99" and (5000, -1) gives "Range:bytes=5000-".
        if (mRangeStart + mRangeEnd > 0) {
            sb.append("Range:bytes=");
            sb.append(mRangeStart);
            sb.append("-");
            if (mRangeEnd > 0) {
                sb.append(mRangeEnd);
            }
            sb.append("\r\n");
        }

        sb.append("\r\n");

        if (Logger.isDebug()) {
            Logger.d(sb.toString());
        }

        writeData(ByteBuffer.wrap(sb.toString().getBytes("utf-8")));
    }

    private void writeData(ByteBuffer bb) throws Exception {
        int waitTime = 0;
        // Writes until the buffer is drained; the limit counts only time without progress.
        while (bb.hasRemaining() && waitTime < TIME_OUT_WRITE) {
            if (socketChannel.write(bb) > 0) {
                waitTime = 0;
            } else {
                Thread.sleep(SLEEP_INTERVAL);
                waitTime += SLEEP_INTERVAL;
            }
        }
        if (waitTime >= TIME_OUT_WRITE) {
            throw new Exception("write time out ");
        }
    }

    /**
     * Passes each write to the wrapped stream and, once that succeeds, reports the written byte
     * count to the listener.
     */
    private class WrapOuputStream extends OutputStream {

        OutputStream outputStreamImp;
        Transport.TransportListener transportListener;

        public WrapOuputStream(OutputStream os, Transport.TransportListener ls) {
            outputStreamImp = os;
            transportListener = ls;
        }

        @Override
        public void write(int oneByte) throws IOException {
            outputStreamImp.write(oneByte);
            transportListener.onChange(1);
        }

        @Override
        public void write(byte[] buffer) throws IOException {
            outputStreamImp.write(buffer);
            transportListener.onChange(buffer.length);
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            outputStreamImp.write(buffer, offset, count);
            transportListener.onChange(count);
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
}
