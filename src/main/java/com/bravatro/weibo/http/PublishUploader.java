/*
 * Uploads a stream by writing HTTP POSTs itself on a SocketChannel, either directly or through the
 * proxy configured in NetManager. upload splits the URL into host, path and port and connects. It
 * then sends one POST of dataLen bytes, or, after setEnableCRC32, sends blocks of up to 512192
 * bytes, each as its own POST carrying CRC32 query values. Writes and reads poll the non-blocking
 * channel, sleeping 200 ms after each empty attempt and failing after 10 s of such sleeps. A
 * failure makes upload return null, and the channel is closed in every case.
 */
package com.bravatro.weibo.http;

import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.common.ByteUtil;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.NetManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.zip.CRC32;

/**
 * Sends an upload as a raw HTTP POST over a non-blocking SocketChannel and parses the reply by
 * hand. Parsing state lives in fields that are reset to 0 for each reply.
 */
public class PublishUploader {
	SocketChannel socketChannel;
	/**
	 * Milliseconds slept since bytes last moved, summed in SLEEP_INTERVAL steps. It is shared by
	 * the read and write loops, and each of them resets it on entry.
	 */
	int timeLapse;
	/**
	 * responseDataStart is the offset just past the blank line that ends the reply head, and 0
	 * until that line is seen. responseContentLen is the Content-Length, or 0 for chunked.
	 * responseChunedLenNow is the size of the chunk still awaiting bytes. writeCount sums the
	 * bytes written, for the length checks.
	 */
	int writeCount,responseDataStart,responseContentLen,responseChunedLenNow;
	/**
	 * closed is set only by close(); upload returns null right after connecting when it is already
	 * set.
	 */
	boolean closed,withCRC32;
	String requestHost,requestPath;
	int hostPort;
	
	final int TIME_OUT_CONNECT=8000;
	final int TIME_OUT_WRITE=10000;
	final int SLEEP_INTERVAL=200;
	final byte[] CRLF_B={0x0d,0x0a};
	
	/**
	 * 启用分块上传，每块附带CRC32校验参数
	 */
	public void setEnableCRC32(){
		withCRC32=true;
	}
	
	public String upload(InputStream iStream,String urlUpload,int dataLen,int startIndex){
		String resultRet=null;

		try {
			URL url=new URL(urlUpload);
			
			requestHost=url.getHost();
			requestPath=url.getPath()+"?"+url.getQuery();
			hostPort=url.getPort();
			// URL.getPort gives -1 when the URL names no port, and 80 is used in that case.
			if(hostPort<0)hostPort=80;
			
			Logger.w("into upload..."+"start:"+startIndex+" "+url.getQuery()+" "+Thread.currentThread().getId());
			
			socketChannel=SocketChannel.open();
			connect();
			if(closed){return resultRet;}
			
			if(withCRC32){
				resultRet=uploadWithCRCBulk(iStream,startIndex);
			}else{
				writeHead(dataLen, startIndex,null);
				writeData(iStream,dataLen);
				resultRet=readResponse();
			}
		} catch (Exception e) {
			Logger.e(e);
		}finally{
			close();
			Logger.w("exit upload..."+Thread.currentThread().getId());
		}
		return resultRet;
	}

	/**
	 * The timed connect runs while the channel is still blocking. The channel is switched to
	 * non-blocking only afterwards, for the polling reads and writes.
	 */
	private void connect()throws Exception{
		if(NetManager.mNetType==Define.NET_PROXY && NetManager.mProxyHost!=null){
			socketChannel.socket().connect(new InetSocketAddress(NetManager.mProxyHost,NetManager.mProxyPort), TIME_OUT_CONNECT);
		}else{
			socketChannel.socket().connect(new InetSocketAddress(requestHost,hostPort), TIME_OUT_CONNECT);
		}
		socketChannel.configureBlocking(false);
		if(!socketChannel.isConnected()){
			throw new Exception("socket channel not connected....");
		}else{
			Logger.w("upload socket port:"+socketChannel.socket().getLocalPort()+" "+Thread.currentThread().getId());
		}
	}

	public void close(){
		try {
			closed=true;
			if(socketChannel!=null){socketChannel.close();}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Size in bytes of each sampled CRC slice, sent as crcs.
	 */
	final int CRC_UNIT_COUNT=32;
	/**
	 * Each round fills buf unless the stream ends and sends it as one POST. The loop continues
	 * only when the startindex that Helper.getXmlContent finds in the reply equals the old index
	 * plus the bytes sent. For example, start 0 and a full block need 512192 back.
	 */
	private String uploadWithCRCBulk(InputStream isSrc,int startIndex)throws Exception{
		
		String resultRet=null;
		
		byte[] buf=new byte[512192];
		ByteBuffer byteBuf=ByteBuffer.wrap(buf);
		int n;
		
		do{
			int nRead=0,leftLen;//最后实际读出的字节数
			
			while(true){
				// A read returning 0 keeps looping; only -1 or a full buffer ends the fill.
				n=isSrc.read(buf, nRead, buf.length-nRead);
				if(n==-1)break;
				if(n>0){
					nRead+=n;
					if(nRead==buf.length)break;
				}
			}

			// An empty stream returns null without sending anything. A stream ending exactly on a
			// block boundary returns the previous block's reply here.
			if(nRead==0){
				return resultRet;
			}else{
				byteBuf.position(0).limit(nRead);
				leftLen=nRead;
			}
			
			writeHead(nRead, startIndex,getCRC32UrlParam(buf,nRead));
			// writeHead already added the head bytes to writeCount, so it is reset here to count
			// only the body.
			writeCount=0;
			writeData(byteBuf);
			if(writeCount!=leftLen){
				String errInfo="required send len="+leftLen+",but "+writeCount;
				AsyncRLogger.getLogger().put(AsyncRLogger.ACT_UPLOAD_LENGTH_ERR, errInfo);
				throw new Exception("really send data len != required send len");
			}
				
			resultRet=readResponse();
			// Preset to -1 so that a missing or non-numeric startindex ends the loop.
			n=-1;
			if(resultRet!=null){
				String sTmp=Helper.getXmlContent(resultRet,"startindex");
				if(sTmp!=null && Helper.isInteger(sTmp)){
					n=Integer.parseInt(sTmp);
				}
			}
			startIndex+=nRead;
		}while(n==startIndex);//服务器返回的下一位置与预期一致时继续上传下一块

		if(n!=startIndex){Logger.w("return next index is not expected:"+startIndex+",ret:"+n);}
		return resultRet;
		
	}

	/**
	 * While bytes keep arriving, only the end of the head is searched for. Completion is checked
	 * after a read that returns nothing: with Content-Length, once the buffer holds the head plus
	 * that many bytes, and when chunked, once the zero-size chunk is reached. All of this fits
	 * within the 10240-byte buffer.
	 */
	private String readResponse()throws Exception{
		byte[] bufRead=new byte[1024*10];
		ByteBuffer byteBuf=ByteBuffer.wrap(bufRead);
		ByteBuffer byteBufContent=null;
		int n;
		timeLapse=0;
		responseDataStart=0;
		responseContentLen=0;
		responseChunedLenNow=0;
		int indexHead=0;
		String result=null;
		
		while(timeLapse<TIME_OUT_WRITE){
			n=socketChannel.read(byteBuf);
			if(n>0){
				timeLapse=0;
				if(responseDataStart==0){//readhead,多读一点或许可以包含部分数据
					indexHead=parseRead(bufRead, indexHead,byteBuf.position());
				}
				continue;
			}
			
			if(responseDataStart>0){
				if(responseContentLen>0){//有content-lenth
					if(byteBuf.position()>=responseDataStart+responseContentLen)break;
				}else if(responseContentLen==0){//chunk
					if(byteBufContent==null){byteBufContent=ByteBuffer.allocate(bufRead.length);}
					// One chunk at most is handled per pass, so a reply of several chunks takes
					// several 200 ms rounds; -1 marks the final zero-size chunk.
					indexHead=parseChunkedData(bufRead, indexHead,byteBuf.position(),byteBufContent);
					if(indexHead==-1)break;
				}
			}
			
			Thread.sleep(SLEEP_INTERVAL);
			timeLapse+=SLEEP_INTERVAL;
		}
		
		if(timeLapse>=TIME_OUT_WRITE){
			throw new Exception("read time out ");
		}else{
			if(responseDataStart>0){
				if(byteBufContent==null){
					result=new String(bufRead,responseDataStart, byteBuf.position()-responseDataStart,"utf-8");
				}else{
					result=new String(byteBufContent.array(), 0, byteBufContent.position(),"utf-8");
				}					
				Logger.d(result);
			}
		}
		
		return result;
	}
	
	/**
	 * Scans from indexHead for CRLFCRLF. On a match it returns responseDataStart, where chunked
	 * parsing begins. Otherwise it returns rPos-3, so a separator split across reads still matches
	 * next time. A missing Content-Length header leaves the length at 0, which means chunked.
	 */
	private int parseRead(byte[] bufRead,int indexHead,int rPos){
		int i;
		for(i=indexHead;i<rPos-3;i++){
			if(bufRead[i]=='\r' && bufRead[i+1]=='\n' && bufRead[i+2]=='\r' && bufRead[i+3]=='\n'){
				responseDataStart=i+4;
				i+=4;
				break;
			}
		}
		if(responseDataStart>0){
			String sLen=Http.getHeadValue(bufRead,responseDataStart, "Content-Length:");
			responseContentLen=sLen!=null?Integer.parseInt(sLen):0;
		}

		return i;
	}
	
	/**
	 * When no chunk is pending, the hex size line ending at CRLF is parsed ("1a" gives 26) and
	 * indexHead moves past it. A size of 0 or an unparsable line returns -1. Once the pending
	 * chunk is fully buffered, it is copied to destBB and its trailing CRLF is skipped. Otherwise
	 * indexHead comes back unchanged and the call waits for more bytes.
	 */
	private int parseChunkedData(byte[] bufRead,int indexHead,int rPos,ByteBuffer destBB){

		int crlf;
		if(responseChunedLenNow==0){//find number
			crlf=ByteUtil.indexof(bufRead, indexHead, rPos-1, CRLF_B);
			if(crlf>indexHead){
				try {
					responseChunedLenNow=Integer.parseInt(new String(bufRead,indexHead,crlf-indexHead,"utf-8").trim(), 16);
				} catch (Exception e) {//number parse error:maybe html sended by server
					e.printStackTrace();
				}
				if(responseChunedLenNow==0){//end
					indexHead=-1;
				}else{
					indexHead=crlf+2;
				}
			}
		}
		
		if(responseChunedLenNow>0){
			if(indexHead+responseChunedLenNow-1<rPos){//-1:the last data in readbuf
				destBB.put(bufRead,indexHead,responseChunedLenNow);
				indexHead+=responseChunedLenNow+2;
				responseChunedLenNow=0;
			}
		}
		
		return indexHead;
	}


	/**
	 * Before each piece is written, a non-blocking read checks whether the server has already
	 * replied. An early reply, or a total different from dataLen, is logged to AsyncRLogger and
	 * thrown.
	 */
	private void writeData(InputStream isSrc,int dataLen)throws Exception{
		writeCount=0;
		byte[] buf=new byte[1024*10];
		ByteBuffer byteBuf=ByteBuffer.wrap(buf);
		ByteBuffer byteBufTest=ByteBuffer.allocate(100);
		int readCount=0;
		int n;
		while(true){
			n=isSrc.read(buf, 0, buf.length);
			if(n==-1)break;
			if(n>0){
				
				//数据未写完服务器就已返回内容，视为出错
				if(socketChannel.read(byteBufTest)>0){
					String err=" data response from server before write data over..sended:"+writeCount+",read:"+readCount+",len:"+dataLen;
					AsyncRLogger.getLogger().put(AsyncRLogger.ACT_UPLOAD_LENGTH_ERR, err);
					throw new Exception(err);
				}
				
				readCount+=n;
				byteBuf.position(0).limit(n);
				writeData(byteBuf);
			}
		}
		if(writeCount!=dataLen){
			String errInfo="required send len="+dataLen+",but "+writeCount+",read:"+readCount;
			AsyncRLogger.getLogger().put(AsyncRLogger.ACT_UPLOAD_LENGTH_ERR, errInfo);
			throw new Exception("really send data len != required send len");
		}
	}
		

	private void writeHead(long dataLen,int startIndex,String crcUrlParam)throws Exception{
		StringBuilder sHttpHead=new StringBuilder();
		// requestPath already holds "?query", so startindex follows with "&". Through a proxy the
		// request line carries the absolute URL.
		sHttpHead.append("POST ");
		if(NetManager.mNetType==Define.NET_PROXY && NetManager.mProxyHost!=null){sHttpHead.append("http://").append(requestHost).append(":").append(hostPort);}
		sHttpHead.append(requestPath).append("&startindex=").append(startIndex);
		if(crcUrlParam!=null){sHttpHead.append("&").append(crcUrlParam);}
		// The head asks for keep-alive; in CRC mode further POSTs go out on this same channel.
		sHttpHead.append(" HTTP/1.1\r\n")
				.append("Host: ").append(requestHost).append(":").append(hostPort).append("\r\n")
		        .append("User-Agent: vlook uploader\r\n")
		        .append("Connection: keep-alive\r\n")
		        .append("Content-Type: application/octet-stream\r\n")
		        .append("Content-Length: ").append(dataLen).append("\r\n")
		        .append("\r\n");
		if(Logger.isDebug()){
			Logger.d(sHttpHead.toString());
		}
		ByteBuffer byteBuf=ByteBuffer.wrap(sHttpHead.toString().getBytes("utf-8"));
		writeData(byteBuf);
	}
	
	/**
	 * A zero-byte write sleeps 200 ms. If sleeps reach 10 s without a byte written, the method
	 * throws even when bytes remain.
	 */
	private void writeData(ByteBuffer byteBuf)throws Exception{
		timeLapse=0;
		while(byteBuf.hasRemaining() && timeLapse<TIME_OUT_WRITE){
			int n=socketChannel.write(byteBuf);
			if(n>0){
				writeCount+=n;
				timeLapse=0;
			}else{//写不出数据时等待，超时后报错
				Thread.sleep(SLEEP_INTERVAL);
				timeLapse+=SLEEP_INTERVAL;
			}
		}
		if(timeLapse>=TIME_OUT_WRITE){
			throw new Exception("write time out ");
		}
	}
	
	//数据足够大时取6段等间隔的32字节分别求crc32，否则对整个数据求crc32
	private String getCRC32UrlParam(byte[] buf,int len){
		StringBuilder qStr=new StringBuilder();
		CRC32 crc32=new CRC32();
		// spar is the gap between six 32-byte samples. For len 1000, spar = (1000-192)/5 = 161, so
		// the samples start at 0, 193, 386, 579, 772 and 965, and the last ends at 997.
		int spar = (len-192)/5;
		String zeros="000000000";
		
		// Sampling needs len of at least 247, because (247-192)/5 = 11. Shorter data is
		// checksummed whole, with crcs and crci both set to len.
		if(spar>10){
			qStr.append("crcs=").append(CRC_UNIT_COUNT).append("&crci=").append(32+spar).append("&crcv=");;

			for(int i=0;i<6;i++){
				crc32.reset();
				crc32.update(buf, i*(32+spar),32);
				String sCrc=Long.toHexString(crc32.getValue()).toUpperCase();
				// Each sample is left-padded to 8 uppercase hex digits, so crcv has 48 characters.
				// The whole-data value in the else branch is neither padded nor uppercased.
				if(sCrc.length()<8){
					qStr.append(zeros.substring(0, 8-sCrc.length()));
				}
				qStr.append(sCrc);
			}
		}else{
			crc32.update(buf, 0,len);
			qStr.append("crcs=").append(len).append("&crci=").append(len).append("&crcv=").append(Long.toHexString(crc32.getValue()));
		}

		return qStr.toString();
	}

	
}
