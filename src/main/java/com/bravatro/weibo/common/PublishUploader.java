package com.bravatro.weibo.common;

import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.NetManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.zip.CRC32;

public class PublishUploader {
	final int TIME_OUT_CONNECT = 8000;
	final int TIME_OUT_WRITE = 5000;
	final int SLEEP_INTERVAL = 200;
	
	String requestHost;
	String requestPath;
	int hostPort;
	SocketChannel socketChannel;
	int responseDataStart;
	int responseContentLen;
	int timeLapse;
	int writeCount;
	
	boolean withCRC32;
	
	int responseChunedLenNow;//if the response is chuned mod,this record the read sub-data len
	
	final byte[] CRLF_B = new byte[]{'\r','\n'};
	
	final int CRC_UNIT_COUNT = 32;//each crc set cover 32 chars...
	
	public PublishUploader(){	
	}
	
	public void setEnableCRC32(){
		withCRC32 = true;
	}
	
	public String upload(InputStream iStream, String url, int length, int startIndex){
		String ret = null;
		try{
			URL aUrl = new URL(url);
			requestHost = aUrl.getHost();
			// The path keeps the query so writeHead can append startindex and the CRC params with
			// '&'.
			requestPath = aUrl.getPath() +'?' + aUrl.getQuery();
			hostPort = aUrl.getPort();
			// No port in the URL means the HTTP default, 80.
			if(hostPort < 0) hostPort = 80;
			socketChannel = SocketChannel.open();
			
			connect();
			
			if(withCRC32){
				ret = uploadWithCRCBulk(iStream, startIndex);
			}else{
				writeHead(length,startIndex, null);
				writeData(iStream, length);
				ret = readResponse();
			}
		}catch(Exception e){
			Logger.e(e);
		}finally{
			close();
		}
		return ret;
	}
	
	private void connect() throws Exception{
        // NET_PROXY with a proxy host set connects through the proxy; the request line is still the
        // plain path.
        if(NetManager.mNetType == Define.NET_PROXY && 
        		NetManager.mProxyHost != null) {
        	socketChannel.socket().connect(new InetSocketAddress(NetManager.mProxyHost,NetManager.mProxyPort),TIME_OUT_CONNECT);
        } else {
        	socketChannel.socket().connect(new InetSocketAddress(requestHost,hostPort),TIME_OUT_CONNECT);
        }
        // Connect blocks with its own timeout; after that every read and write polls, sleeping
        // between tries.
        socketChannel.configureBlocking ( false );//设置为非阻塞读
        //*socketChannel.read() must check while the channel is connected
        if ( !socketChannel.isConnected ( ) )
        	throw new Exception("socket channel not connected....");
	}
	
	public void close(){
		try {
			if(socketChannel != null)
				socketChannel.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads the stream block by block, each block with its CRC32 url params,
	 * as long as the server answers with the expected next start index.
	 * @param is
	 * @param startIndex
	 * @return 服务堆器返回的参数，如：<response><result>1</result><startindex>201020</startindex></response>
	 * @throws Exception
	 */
	private String uploadWithCRCBulk(InputStream is, int startIndex) throws Exception{
		String ret = null;
		int nextIndex = -1;//if the next index is the end,the next index will be startIndex+readCount
		// 500 KB of payload plus 192 bytes, the six 32-byte CRC samples taken by getCRC32UrlParam.
		byte[] buf = new byte[500*1024+192];
		ByteBuffer bb = ByteBuffer.wrap(buf);
		int readCount = 0;
		do{
			//read and buff up to the buff
			int n;
			readCount = 0;
			// Fill the block until it is full or the stream ends, so only the last block can be
			// short.
			do{
				n = is.read(buf, readCount, buf.length - readCount);
				if(n == -1) 
					break;
				if(n>0)
					readCount += n;
			}while(readCount != buf.length);
			
			// End of stream on a block boundary: return the previous block's response, or null if
			// nothing was sent.
			if(readCount == 0)
				return ret;
			//send the buff
			bb.position(0).limit(readCount);
			writeHead(readCount,startIndex,getCRC32UrlParam(buf, readCount));
			// writeHead also adds to writeCount, so it is reset here to count only body bytes.
			writeCount = 0;//a temp varible to count
			writeData(bb);
			if(writeCount != readCount) {
				AsyncRLogger.getLogger().put(AsyncRLogger.ACT_UPLOAD_LENGTH_ERR, "required send len=" + readCount + ",but " + writeCount);
				throw new Exception("really send data len != required send len");
			}
			ret = readResponse();
			nextIndex = -1;
			if(ret != null ){
				//the server return the next startindex,if the server push out ok. (not crc error for example)
				String ret2 = Helper.getXmlContent(ret, "startindex");
				if(ret2 != null && Helper.isInteger(ret2))
					nextIndex = Integer.parseInt(ret2);
			}
			startIndex += readCount;
		}while(nextIndex == startIndex);
		if(nextIndex != startIndex){
			Logger.w("return next index is not expected:" + startIndex + ",ret:" + nextIndex);
		}
		return ret;
	}
	
	private String readResponse() throws Exception{
		byte[] buf = new byte[10*1024];
		ByteBuffer bb = ByteBuffer.wrap(buf);
		ByteBuffer bbData = null;
		int posParsed = 0,n;
		//each response is parsed from scratch
		responseDataStart = 0;
		responseContentLen = 0;
		responseChunedLenNow = 0;
		timeLapse = 0;
		// Like writes, the read timeout restarts whenever bytes arrive.
		while(timeLapse < TIME_OUT_WRITE){
			n = socketChannel.read(bb);
			if(n > 0){
				timeLapse = 0;
				if(responseDataStart == 0){
					//head is not parsed,parse it,
					posParsed = parseRead(buf,posParsed, bb.position());
				}
				continue;
			}
			if(responseDataStart > 0){
				//an unchunked data response,all the data has been received
				if(responseContentLen > 0 && bb.position() >= responseDataStart + responseContentLen)
					break;
				// No Content-Length header: the body is taken as chunked and decoded into bbData.
				if(responseContentLen == 0){
					//chunked data response, the data is reponseContentLen=0
					if(bbData == null) 
						bbData = ByteBuffer.allocate(buf.length);
					posParsed = parseChunkedData(buf, posParsed, bb.position(), bbData);
					if(posParsed == -1)//means last chunk has parsed
						break;
				}
			}
			Thread.sleep(SLEEP_INTERVAL);
			timeLapse += SLEEP_INTERVAL;
		}
		if(timeLapse >= TIME_OUT_WRITE){
			throw new Exception("read time out ");
		}

		String content = null;
		if(responseDataStart > 0){
			if(bbData == null)//not chunked data response
				content = new String(buf, responseDataStart, bb.position()-responseDataStart,"utf-8");
			else //contains chunked data
				content = new String(bbData.array(),0,bbData.position(), "utf-8");
			Logger.d(content);
		}
		return content;
	}
	/*
	 * Looks for the end of the response head and reads its Content-Length.
	 * Returns the position to go on parsing from.
	 */
	private int parseRead(byte[] buf, int posParsed, int existLen) {
		int i;
		for(i=posParsed;i<existLen-4; i++){
			if(buf[i] == '\r' && buf[i+1] == '\n' &&
					buf[i+2] == '\r' && buf[i+3] == '\n'){
				// Body starts after the blank line. The returned i then points there, where chunk
				// parsing starts.
				responseDataStart = i+4;
				i += 4;
				break;
			}
		}
		if(responseDataStart > 0){
			// Searches the whole buffer and matches the header name with this exact case.
			String strLen = getHeadValue(buf, "Content-Length:");
			responseContentLen = strLen!=null?Integer.parseInt(strLen):0;
		}
		return i;
	}
	
	/**
	 * This function parse chunked data read from server into dest.
	 * @param buf
	 * @param posParsed
	 * @param existLen
	 * @return -1: last chunk has parsed. Otherwise the position to go on parsing from.
	 */
	private int parseChunkedData(byte[] buf, int posParsed, int existLen,ByteBuffer dest) {
		if(responseChunedLenNow==0){
			//extract the chuned len
			int indexCR = ByteUtil.indexof(buf, posParsed, existLen-1, CRLF_B); 
										//* posParsed can not > existLen
			if(indexCR > posParsed){
				try {
					// The chunk size line is hex. A zero size or an unparsable line ends the
					// response.
					responseChunedLenNow = Integer.parseInt(new String(buf,posParsed,indexCR-posParsed,"utf-8").trim(),16);
				} catch (Exception e) {e.printStackTrace();}
				//might fail,then responseChunedLenNow==0,and return -1
				if(responseChunedLenNow == 0) return -1;
				posParsed = indexCR+2;
			}
		}
		//data received enough
		if(responseChunedLenNow>0 && responseChunedLenNow+posParsed-1 < existLen){
			dest.put(buf, posParsed, responseChunedLenNow);
			posParsed += responseChunedLenNow + 2;
			responseChunedLenNow = 0;
		}
		return posParsed;
	}

	private void writeData(InputStream is,int length) throws Exception {
		// Counts body bytes only, since the head written before this call was also counted.
		writeCount = 0;
		byte[] buf = new byte[10*1024];
		ByteBuffer bb = ByteBuffer.wrap(buf);

		ByteBuffer bbTest = ByteBuffer.allocate(100);
		while(true){
			int n = is.read(buf, 0, buf.length);
			if(n == -1){
				if(writeCount != length){
					AsyncRLogger.getLogger().put(AsyncRLogger.ACT_UPLOAD_LENGTH_ERR, "required send len=" + length + ",but " + writeCount);
					throw new Exception("really send data len != required send len");
				}
				break;
			}
			if(n>0){
				//There is not response data yet,before the total data is received,if data read out from server,there must be error..
				if(socketChannel.read(bbTest) > 0)
					throw new Exception(" data response from server before write data over..");
				bb.position(0).limit(n);
				writeData(bb);
			}
		}	
	}
	
	private void writeHead(long length, int startindex,String urlParamExt) throws Exception {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("POST ").append(requestPath).append("&startindex=").append(startindex);
		if(urlParamExt != null)
			sBuilder.append("&").append(urlParamExt);
		sBuilder.append(" HTTP/1.1\r\n")
				.append("Host: ").append(requestHost).append(":").append(hostPort).append("\r\n")
				.append("User-Agent: vlook uploader\r\n")
				.append("Connection: keep-alive\r\n")
				.append("Content-Type: application/octet-stream\r\n")
				.append("Content-Length: ").append(length).append("\r\n")
				.append("\r\n");
		if(Logger.isDebug())
			Logger.d(sBuilder.toString());

		ByteBuffer byteBuffer = ByteBuffer.wrap(sBuilder.toString().getBytes("utf-8"));
		writeData(byteBuffer);
	}
	
	private void writeData(ByteBuffer byteBuffer) throws Exception {
		timeLapse = 0;
		// The timeout is for inactivity: each successful write resets it, so 5000 ms with no
		// progress, 25 sleeps of 200 ms, fails.
		while (byteBuffer.hasRemaining() && timeLapse < TIME_OUT_WRITE) {
			int n = socketChannel.write(byteBuffer);
			if(n>0){
				writeCount += n;
				timeLapse = 0;
				continue;
			}else{
				Thread.sleep(SLEEP_INTERVAL);
				timeLapse += SLEEP_INTERVAL;
			}
		}
		if(timeLapse >= TIME_OUT_WRITE){
			throw new Exception("write time out ");
		}
	}
	
	private String getHeadValue(byte[] buf, String header)  {
		try {
			byte[] dest = header.getBytes("utf-8");
			int index = ByteUtil.indexof(buf, 0, buf.length-1, dest);
			if(index > 0) {
				int indexT = ByteUtil.indexof(buf, index+dest.length, buf.length-1, CRLF_B);
				if(indexT > index)
					return new String(buf,  index+dest.length, indexT-index-dest.length).trim();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * crcs: means the length each crc is counted over
	 * crci: means the interval of each crc value
	 * crcv: crc values, concatenated as hex
	 */
	private String getCRC32UrlParam(byte[] buf,int count){
		StringBuilder sBuilder = new StringBuilder();
		CRC32 crc32 = new CRC32();
		// Sample spacing: for a full block of 500*1024+192 = 512192 bytes, interval is 102400, so
		// pieces start every 102432 bytes and the sixth, at 512160, ends exactly at count. Blocks
		// of 242 bytes or less fall to the single whole-block CRC.
		int interval = (count-192)/5;
		String zeros = "000000000";
		if(interval>10){
			//six pieces of 32 bytes, each padded to 8 upper case hex chars
			sBuilder.append("crcs=").append(CRC_UNIT_COUNT).append("&crci=").
						append(CRC_UNIT_COUNT+interval).append("&crcv=");
			// Six 32-byte pieces need the 192 bytes that count leaves out of the interval, so
			// every piece stays inside count.
			for(int i=0;i<6;i++){
				crc32.reset();
				crc32.update(buf, (CRC_UNIT_COUNT+interval)*i, CRC_UNIT_COUNT);
				String v = Long.toHexString(crc32.getValue()).toUpperCase();
				if(v.length()<8)
					sBuilder.append(zeros.substring(0,8-v.length()));
				sBuilder.append(v);
			}
		}else{
			// Short block: one CRC over all count bytes, with crcs and crci both equal to count.
			crc32.update(buf, 0, count);
			sBuilder.append("crcs=").append(count).append("&crci=").append(count)
				.append("&crcv=").append(Long.toHexString(crc32.getValue()));
		}

		return sBuilder.toString();
	}
}
