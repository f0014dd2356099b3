/*
 * Static helpers for an Android client: string and URL parsing, host and date normalization,
 * display text for counts, sizes and times, storage-space queries, SMS sending, MD5 hex digests,
 * bitmap saving, thread waiting and quiet stream closing. Most methods stand alone. md5File and
 * both bmpOutput overloads release their streams through closeInputStream and closeOutputStream in
 * finally blocks. readAsset needs MyEnvironment.context to be set before it is called.
 * getTimeDesPoint shares MyEnvironment.TIME_COUNT and TIME_YEAR with other code. Several parsers
 * return null, "" or 0 on bad input instead of throwing.
 */
package com.bravatro.weibo.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.SmsManager;

import com.bravatro.weibo.config.MyEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

public class Helper {
	/**
	 * Maps each of five separators (space, ASCII and full-width comma and semicolon) to
	 * separatorNormal, then collapses runs; with ',' the input "a, b;;c" becomes "a,,b,,c" and
	 * then "a,b,c". Leading and trailing separators are kept.
	 */
	public static String strKeywordNorm(String src,char separatorNormal){
		char[] potentialSeps=new char[]{' ', ',','，', ';','；'};
		for(char ps: potentialSeps){
			if(separatorNormal != ps)
				src=src.replace(ps, separatorNormal);
		}
		while(true) {
			// Each pass turns pairs into one separator, so a run of four needs two passes; the
			// loop stops once a pass leaves the length unchanged.
			String tmp=src.replace(""+separatorNormal+separatorNormal,""+separatorNormal);
			if(tmp.length()==src.length())
				break;
			src=tmp;
		}
		return src;
	}
	public static String formatDate(String date){
		// Input must have at least three dash-separated parts or indexing throws; a one-digit
		// month such as 3 becomes 03, and the same applies to the day.
		String[] arr=date.split("-");
		return new StringBuilder(arr[0]).append("-").append(arr[1].length()==2?arr[1]:"0"+arr[1]).append("-").append(
					arr[2].length()==2?arr[2]:"0"+arr[2]
				).toString();
	}
	public static String formatHost(String strHost) {
	    if(strHost==null) {
	        return null;
	    }
        String strHost1 = strHost.replaceAll(" ", "");
        String[] block = strHost1.split("\\.");
        if(block.length == 4) {
            try{
                StringBuilder sBuffer = new StringBuilder();
                int nNumber = 0;
                int nSize = block.length;
                for(int i = 0; i < nSize; ++i) {
                    nNumber = Integer.parseInt(block[i]);
                    sBuffer.append(nNumber).append(".");
                }
                // Drops the trailing dot left by the loop. If any part fails to parse, the empty
                // catch leaves strHost1 as the space-stripped input.
                sBuffer.setLength(sBuffer.length() - 1);
                strHost1 = sBuffer.toString();
           } catch(NumberFormatException e) {
           }
        }
        return strHost1;
    }
	public static void sendSms(Activity activity,String dest, String txt) {
		Intent intent;
        // With a recipient the SMS app opens addressed to it; without one, the empty sms: URI lets
        // the user choose. sms_body pre-fills the text in both cases.
        if (dest != null) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + dest));
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("sms:"));
        }
	    intent.putExtra("sms_body", txt);
	    activity.startActivity(intent);
	}
	public static void sendSms(String dest, String txt) {
		// Sends directly with no UI and with null sent and delivery intents, so no result is
		// reported back. Text over 60 characters is split by divideMessage and sent as a multipart
		// message.
		SmsManager smsManager = SmsManager.getDefault();
		Logger.d("send sms:"+dest);
		if(txt.length()>60) {
			smsManager.sendMultipartTextMessage(dest, null, smsManager.divideMessage(txt), null,null);
		}else {
			smsManager.sendTextMessage(dest, null, txt, null, null);
		}
	}
	
	public static String readAsset(String name) {
		InputStream iStream;
		try {
		// The asset is decoded as UTF-8 and each line gets "\n" appended, so the result always
		// ends with a newline when non-empty; an IOException yields null.
		iStream = MyEnvironment.context.getAssets().open(name);
		BufferedReader reader=new BufferedReader(new InputStreamReader(iStream,"utf-8"));
		StringBuilder buffer=new StringBuilder();
		String line;
		while((line=reader.readLine())!=null)
			buffer.append(line).append("\n");
		reader.close();
		iStream.close();
		return buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 检查外部存储（如SD卡）是否可用
	 */
	public static boolean externalMemoryAvailable() {
		// Only MEDIA_MOUNTED counts, so read-only media report false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取外部存储（如SD卡）上的可用空间
	 */ 
	public static long getAvailableExternalMemorySize() {
		// Free bytes are available blocks times block size, both held as long; 0 is returned when
		// external storage is not mounted.
		if (externalMemoryAvailable()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			return availableBlocks * blockSize;
		} else {
			return 0;
		}
	}

    /**
     * 获取设备内部存储中的可用空间
     */
	public static long getAvailableInternalMemorySize() {
		// Same block arithmetic as the external variant, applied to the data directory.
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize;
	}

	/**
	 * 是否是网络文件(http:或rtsp:开头)
	 * @param strUrl
	 * @return
	 */
    public static boolean isNetFile(String strUrl) {
    	if(strUrl == null || strUrl.length() < 7) {
    		return false;
    	}
    	String str = strUrl.substring(0, 5);
    	if(str.equalsIgnoreCase("http:") || str.equalsIgnoreCase("rtsp:")) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    
    /**
     * 是否是有效的网络链接
     * @param url
     * @return
     */
    public static boolean isValidUrl(String url){
    	if(url==null||url.length()<10)
    		return false;
    	String st=url.substring(0, 9).toLowerCase().trim();
    	if(st.startsWith("http://")||st.startsWith("https://"))
    		return true;
    	return false;
		
	}
    /**
     * 获取网络地址协议头(取前5个字符并转小写)
     * @param str
     * @return
     */
    public static String getUrlProtocol(String str) {
    	if(str == null || str.length() < 7) {
    		return "";
    	} else {
    		return str.substring(0, 5).toLowerCase();
    	}
    }
    
    public static boolean checkEndsWithInStringArray(String checkItsEnd,String[] fileEndings){
        // Case-sensitive match that stops at the first ending found; an empty array gives false.
        for(String aEnd : fileEndings){
              if(checkItsEnd.endsWith(aEnd))
                    return true;
        }
        return false;
     }
    /**
     * 取字符串起始len个字符
     * @param len
     * @param src
     * @return
     */
    public static String getStartSub(int len,String src) {
    	// Strings of len characters or fewer are returned unchanged.
    	if(src==null)
    		return null;
    	if(src.length()>len)
    		return src.substring(0, len);
    	return src;
    }
  //************已知地址，提取标题或文件名*****************
    public static String getUrlTitle(String url, boolean includeSuffix) {
    	if(url == null) {
    		return null;
    	}
        // 去除 转义字符.
        String tmp = url.replaceAll("\\\\", "/");
        int index = tmp.indexOf("?");
        if(index != -1) {
            tmp = tmp.substring(0, index);
        }
        // With no slash, index is -1 and the whole remaining string is kept.
        index = tmp.lastIndexOf("/");
        if((index + 1) == tmp.length()) {
            // 文件名非法.
        	return null;
        }
        tmp = tmp.substring(index + 1);
        if(!includeSuffix) {
        	index = tmp.lastIndexOf(".");
        	if(index != -1) {
        		tmp = tmp.substring(0, index);
        	}
        }
        return tmp;
    }
    /**
     * 从url中提取文件后缀
     * @param url
     * @return
     */
    public static String getUrlSuffix(String url) {
    	if(url == null || url.length() == 0) {
    		return null;
    	}
    	// The query is removed before backslashes are converted. The last dot must come after the
    	// last slash and not be the final character: "x/f.tar.gz?v=2" gives "gz", while "a/b.c/d"
    	// gives null.
    	int index = url.indexOf('?');
    	if(index != -1) {
    		url = url.substring(0, index);
    	}
    	url = url.replaceAll("\\\\", "/");
    	int iPathPos = url.lastIndexOf('/');
    	int iPointPos = url.lastIndexOf('.');
    	if(iPointPos != -1 && iPointPos != url.length() - 1 && iPointPos >= iPathPos) {
    		return url.substring(iPointPos + 1);
    	} else {
    		return null;
    	}
    }
    
    /**
     * 获取url传值参数
     * @param url
     * @param key
     * @return
     */
   public static String getUrlParam(String url,String key){
	   
	   // Accepts a "key=" match only at index 0 or right after '?' or '&'. For "a?xkey=1&key=2"
	   // with key "key", the hit at 3 follows 'x' and is skipped, the hit at 9 follows '&' and is
	   // used, and the result is "2".
	   int index=url.indexOf(key+"=");
	   while(index>0 && url.charAt(index-1)!='?' && url.charAt(index-1)!='&')
		   index=url.indexOf(key+"=", index+1);
	   if(index==-1)
		   return null;
	   
	   // Searching from index+key.length() starts at the '=' sign; the value runs to the next '&'
	   // or to the end.
	   int index2=url.indexOf('&', index+key.length());
	   if(index2==-1)
		   return url.substring(index+key.length()+1);
	   return url.substring(index+key.length()+1, index2);
   }
   //------Url哈希生成本地文件名-----------------------
	public static String getUrlHashFileName(String url) {
		// A null URL gives "0". The name is "url" followed by h2_h1_h0 as absolute values. h0 is
		// the 31-multiplier hash of the first half; h1 continues it over the rest, matching
		// String.hashCode. h2 hashes the last segment read backwards from the end. For "a/b":
		// h0=97, h1=94772, h2=98, giving "url98_94772_97".
		if(url == null) {
			return "0";
		}
		int h0 = 0;
        int h1 = 0;
        int len = url.length();
        char[] value = url.toCharArray();
        int h2 = 0;
        StringBuilder builder = new StringBuilder("url");
        for(int i = 0; i < len/2; ++i) {
        	h0 = 31 * h0 + value[i];
        }
        // 继续前半段的哈希，得到整串的哈希.
        h1 = h0;
        for(int i = len/2; i < len; ++i) {
        	h1 = 31 * h1 + value[i];
        }
        // 获得最后一段.
        for(int i = len-1; i > 0; i--) {
            if(value[i] != '/') {
                h2 = 31 * h2 + value[i];
            } else {
                break;
            }
        }
        builder.append(Math.abs(h2)).append('_').append(Math.abs(h1)).append('_').append(Math.abs(h0));
        return builder.toString();
	}
	 /**
	  * 取文件后缀
	  * @param str
	  * @return
	  */
	 public static String getSuffixOfFile(String str){
		 // Unlike getUrlSuffix, the result keeps the dot: "a.txt" gives ".txt", while "a." and
		 // null give "".
		 if(str==null)
			 return "";
		 int index=str.lastIndexOf(".");
		 if(index!=-1&&index!=str.length()-1){
			 return str.substring(index);
		 }else{
			 return "";
		 }
		 
	 }
	 
	 	public static String getString(byte[] byteData, String strEncode) {
			if(byteData == null) {
				return null;
			}
			try {
				// A null encoding defaults to UTF-8; an unsupported name prints the error and
				// returns null.
				if(strEncode == null) {
					strEncode = "utf-8";
				}
				return new String(byteData, strEncode);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}

		public static long parseLong(String x){
			try{
				// Any failure, including null or out-of-range input, gives 0, which cannot be told
				// apart from a parsed "0".
				return Long.parseLong(x);
			}catch(Exception e){
				e.printStackTrace();
				return 0;
			}
		}
		public static int parseInteger(String x){
			try{
				return Integer.parseInt(x);
			}catch(Exception e){
				e.printStackTrace();
				return 0;
			}
		}
		public static boolean isInteger(String x){
			// Accepts an optional leading '-' followed by one or more ASCII digits, so "-" and ""
			// give false, and so does "+5". There is no range check: "99999999999" gives true even
			// though parseInteger would return 0 for it.
			int i=0,len=x.length();
			if(x.startsWith("-"))
				i++;
			if(len-i<1)
				return false;
			
			for(;i<len;i++)
				if(x.charAt(i)<'0'||x.charAt(i)>'9')
					return false;
			return true;
		}
		public static boolean isNullEmpty(String x){
			// Whitespace-only strings count as empty.
			return (x==null||x.trim().length()==0);
		}
		public static boolean isNullList(List<?> ls){
			return (ls==null||ls.size()==0);
		}
		/**
	 	* 保证集合不超过n项
	 	* 
	 	*/
		public static void setListMax(int n,List<?> ls){
			if(ls.size()>n){
				// Removes from the tail down to index n so lower indices stay valid; an int index
				// selects remove(int). An n of 0 or below empties the list.
				for(int i=ls.size()-1;i>=n;i--)
					ls.remove(i);
			}
		}
		//获取xml格式
	public static String getXmlFormatArr(String node,List<String> ls){
	    // Each item is appended verbatim between node tags under <root>; ["a","b"] with node "i"
	    // gives the declaration plus "<root><i>a</i><i>b</i></root>".
	    StringBuilder sBuilder = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	    sBuilder.append("<root>");
	    for(String str: ls) {
	        sBuilder.append("<").append(node).append(">").append(str).append("</").append(node).append(">");
	    }
	    sBuilder.append("</root>");
	    return sBuilder.toString();
    }
	public static String getXmlContent(String xml, String tag) {
	    if(xml == null || tag == null) {
	        return null;
	    }
	    String strContent = null;
	    StringBuilder sBuild1 = new StringBuilder();
	    StringBuilder sBuilder2 = new StringBuilder();
	    sBuild1.append("<").append(tag).append(">");
	    sBuilder2.append("</").append(tag).append(">");
        // Matches only the exact "<tag>" form, with no attributes, using the first opening and
        // first closing tag. "<r><id>7</id></r>" with tag "id" gives "7"; a missing tag gives
        // null.
        int iIndex1 = xml.indexOf(sBuild1.toString());
        int iIndex2 = xml.indexOf(sBuilder2.toString());
        if(iIndex1 > -1 && iIndex2 > iIndex1) {
            strContent = xml.substring(iIndex1 + sBuild1.length(), iIndex2);
        }
	    return strContent;
	}
		//获取json某项值
		public static String getJsonValue(String json,String key) {
			int index,indexE,i,j;
			char c;
			String value = null;
			// Expects the key quoted and followed directly by a colon; the +3 skips the two quotes
			// and the colon. The value is the raw text up to the next ',' or '}', so
			// {"id":12,"n":"x"} gives "12" for id and "\"x\"" with quotes for n.
			if((index=json.indexOf("\"" + key + "\":")) != -1) {
				index += key.length()+3;
				indexE=-1;
				j=json.length();
				for(i=index;i<j;i++){
					c=json.charAt(i);
					if(c==','||c=='}'){
						indexE=i;
						break;
					}
				}
				if(indexE != -1) {
					value=json.substring(index, indexE);
				}
			}
			return value;
		}
		//评论、赞等个数统计
		public static String getCount(int count){
			// Counts of 10000 or more are shown in units of 10000. 12345 has remainder 2345 >
			// 1000, giving "1.2万". 20500 gives "2万+". 11000 has remainder exactly 1000, which is
			// not above 1000, so it also takes the "万+" form.
			if(count<10000){
				return String.valueOf(count);
			}else{
				return (count%10000>1000)?(
						new StringBuilder(String.valueOf(count/10000)).append(".").append((count%10000)/1000).append("万").toString()
						):(
						new StringBuilder(String.valueOf(count/10000)).append("万+").toString()
						);
			}
		}
	public static String getSize(long nSize) {
		// MB keeps one decimal via round(n*10/2^20)/10, so 1572864 gives "1.5MB"; KB is truncated,
		// so 2048 gives "2KB". Both bounds are strict, so 1024 gives "1024B".
		return nSize > 1024 * 1024 ? new StringBuilder(String.valueOf(Math.round(nSize * 10d/(1024 * 1024))/10d)).append("MB").toString()
                : (nSize > 1024 ? new StringBuilder(String.valueOf(nSize/(1024))).append("KB").toString() : new StringBuilder(String.valueOf(nSize)).append("B").toString());
    }
	
	public static boolean isUntilTime(long time, long maxInterval) {
		long cur = System.currentTimeMillis();
		// True when time has already passed or lies more than maxInterval ahead: with now at 1000,
		// time 5000 and max 3000, the gap 4000 exceeds 3000.
		return cur > time || (time - cur) > maxInterval;
	}
	
	/**
	 * 将秒数换算成x天x小时x分输出
	 * @param time
	 * @return
	 */
	public static String getTimeSpan(int time){
		StringBuilder sBuilder=new StringBuilder();
		// Days appear only above 86400 seconds, so exactly 86400 gives "24小时0分" and 90061 gives
		// "1天1小时1分"; leftover seconds are dropped.
		if(time>60*60*24){
			sBuilder.append(time/(60*60*24)).append("天");
			time=time%(60*60*24);
		}
		sBuilder.append(time/(60*60)).append("小时").append((time%(60*60))/60).append("分");
		return sBuilder.toString();
	}
	public static String getDurationDes(int seconds){
		// Zero is labelled as live. Above 60 seconds the output is minutes and seconds, so 125
		// gives "2分5秒"; exactly 60 gives "60秒".
		return seconds==0?
				"直播"
				:
				(seconds>60?
				String.format("%d分%d秒", seconds/60,seconds%60)
				:
				new StringBuilder(String.valueOf(seconds)).append("秒").toString());
	}
	/**
	 * 将整型秒数时间换算成mm:ss输出
	 * @param seconds
	 * @return
	 */
	public static String getDurationFormat(int seconds){
		// Minutes are not capped at 59, so 3725 gives "62:05".
		return seconds==0?
				"00:00"
				:
				String.format("%02d:%02d", seconds/60,(seconds%60));
	}
	
	public static String getTimeDesPoint(long time){
		if(time==0L)
			time=System.currentTimeMillis();
		// Shared static counter; past 200 calls MyEnvironment.refreshTime is invoked.
		MyEnvironment.TIME_COUNT++;
		if(MyEnvironment.TIME_COUNT>200){//过200次 刷新一次显示 避免过时
			MyEnvironment.refreshTime();
		}
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int day=calendar.get(Calendar.DAY_OF_MONTH);
		// Within an hour the minutes are floored and then increased by 1, so 0 to 59 seconds shows
		// "1分钟前". Future times skip both relative branches and fall through to the date output
		// below.
		long interval=System.currentTimeMillis()-time;
		if(interval>0){
			if(interval<60*60*1000)//一小时内
				return new StringBuilder().append((int)interval/(60*1000)+1).append("分钟前").toString();
			else if(interval<60*60*24*1000)//24小时内
				return new StringBuilder().append((int)interval/(60*60*1000)).append("小时前").toString();
		}
		//非今年且大于90天显示年-月，否则显示月日
		return calendar.get(Calendar.YEAR)!=MyEnvironment.TIME_YEAR&&interval>60*60*24*1000L*90
				?new StringBuilder().append(calendar.get(Calendar.YEAR)).append("-").append(calendar.get(Calendar.MONTH)+1).toString()
				:new StringBuilder().append(calendar.get(Calendar.MONTH)+1).append("月").append(day).toString();
	}


	public static String getTimeDes(long time){
		//如果输入为0 则获得系统时间
		if(time==0L)
			time=System.currentTimeMillis();
		//与当前时间比较
		long interval=System.currentTimeMillis()-time;
		// A time of 0 means now; with an interval of 0, or up to 10 minutes in the future, the
		// result is "刚刚".
		if(interval>0){
			if(interval<60*60*1000)//一小时内
			{
				int ret=(int)interval/(60*1000);
				// Under a minute, floor division gives 0, which is shown as 1 minute.
				if(ret==0) ret=1;
				return new StringBuilder().append(ret).append("分钟前").toString();
			}
				
			else if(interval<60*60*24*1000)//24小时内
			{
				int ret=(int)interval/(60*60*1000);
				return new StringBuilder().append(ret).append("小时前").toString();
			}
			else if(interval<60*60*24*180*1000L)//180天内
			{
				// The 180-day bound needs its long suffix: 15,552,000,000 ms exceeds int range.
				// Times within that bound show month-day and a padded hour:minute.
				Calendar calendar=Calendar.getInstance();
				calendar.setTimeInMillis(time);
				return String.format("%d-%d %02d:%02d", calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH),calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));
			}
		}else if(interval>=-10*60*1000){//10分钟内
				// Up to 10 minutes ahead is treated as now; farther-future times and times older
				// than 180 days fall through to year-month-day.
				return "刚刚";
		}
		//大于180天或更晚于当前时间
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return String.format("%d-%d-%d", calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 格式化时间显示
	 * @param time
	 * @return
	 */
	public static String getTimeYMD(long time){
		//如果输入为0 则获得系统时间
		if(time==0L)
			time=System.currentTimeMillis();
		   {
			   Calendar calendar=Calendar.getInstance();
			   calendar.setTimeInMillis(time);
			   // The year is zero-padded to four digits; month and day are unpadded and separated
			   // by dots.
			   return String.format("%1$04d.%2$d.%3$d", calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
		}
	}
	public static String getTimeYMDL(long time){
		//如果输入为0 则获得系统时间
		if(time==0L)
			time=System.currentTimeMillis();
		   {
			   Calendar calendar=Calendar.getInstance();
			   calendar.setTimeInMillis(time);
			   return String.format("%1$04d-%2$02d-%3$02d", calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH));
		}
	}
	
	public static String getDate(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// The output ends with five trailing spaces after the seconds.
		return String.format("%1$04d-%2$02d-%3$02d %4$02d:%5$02d:%6$02d     ",
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
	}
	
	public static String getFileNameTimeStamp() {
		long time = System.currentTimeMillis();
		   {
			   Calendar calendar=Calendar.getInstance();
			   calendar.setTimeInMillis(time);
			   // All fields are zero-padded, so names built from these stamps sort in time order.
			   return String.format("%1$04d%2$02d%3$02d_%4$02d%5$02d%6$02d", calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH)+1,calendar.get(Calendar.DAY_OF_MONTH),
					   calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND));
		}
	}
	
	/**
	 * Reads the file through an 8192-byte buffer. Any exception, such as a missing file, leaves
	 * digest null and the method returns null. Otherwise the result is 32 lowercase hex
	 * characters.
	 */
	public static String md5File(String path) {
		FileInputStream fStream = null;
		byte[] digest = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			fStream = new FileInputStream(path);
			FileChannel fChannel = fStream.getChannel();
			ByteBuffer buffer = ByteBuffer.allocate(8192);
			int length = fChannel.read(buffer);
			while (length != -1) {
				// flip exposes the bytes just read; update consumes them, so the buffer is cleared
				// before the next read refills it.
				buffer.flip();
				md5.update(buffer);
				if (!buffer.hasRemaining()) {
					buffer.clear();
				}
				length = fChannel.read(buffer);
			}
			digest = md5.digest();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeInputStream(fStream);
		}
		if(digest != null) {
		    char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	        // 生成结果.
	        StringBuilder sb = new StringBuilder(digest.length * 2);
	        for (int i = 0, count = digest.length; i < count; i++) {
	            // The high nibble is emitted first, so byte 0xAB becomes "ab"; masking before the
	            // shift keeps negative bytes in the 0 to 15 index range.
	            sb.append(hexChar[(digest[i] & 0xf0) >>> 4]);
	            sb.append(hexChar[digest[i] & 0x0f]);
	        }
	        return sb.toString();
		} else {
			return null;
		}
	}
	
	/**
	 * md5加密字符串
	 * @param str 待加密字符串
	 * @return String md5加密后的字符串
	 */
	public static String md5Str(String str) {
	    byte[] digest = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // A null str throws inside the try and is caught, so the method returns null.
            digest = md5.digest(str.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(digest != null) {
            char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            // 生成结果.
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for(int i = 0, count = digest.length; i < count; ++i) {
                sb.append(hexChar[(digest[i] & 0xf0) >>> 4]);
                sb.append(hexChar[digest[i] & 0x0f]);
            }   
            return sb.toString();
        } else {
            return null;
        }
	}
	
	
	public static boolean bmpOutput(Bitmap bmp,File file) {
		FileOutputStream fos = null;
		try {
			// Saves as JPEG at quality 80 and returns compress's result. An IOException, for
			// example from createNewFile when the parent folder is missing, gives false; the
			// stream is closed in finally either way.
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			return bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeOutputStream(fos);
		}
		return false;
	}

	/**
	 * 图片写入文件中
	 * @param bmp
	 * @param file
	 * @param format
	 * @param qulity
	 * @return
	 */
	public static boolean bmpOutput(Bitmap bmp,File file,Bitmap.CompressFormat format,int qulity) {
		FileOutputStream fos = null;
		try {
			// Same flow as the JPEG overload, with the caller choosing format and quality.
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			return bmp.compress(format, qulity, fos);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeOutputStream(fos);
		}
		return false;
	}
	
	//等待线程结束
	public static void waitThread(Thread thread){
		// A null or never-started thread returns at once. Otherwise the thread state is polled
		// every 50 ms until TERMINATED; an interrupt ends the wait early and is only printed.
		if(thread!=null&&thread.getState()!=Thread.State.NEW){
			try {
				while(thread.getState()!=Thread.State.TERMINATED){
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public static void threadSleep(int ms){
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public static void threadWait(Object object){
		try {
			// The caller must hold object's monitor, otherwise wait throws
			// IllegalMonitorStateException, which is not caught here.
			object.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**新建或未结束的线程*/
	public static boolean isActive(Thread thread) {
		// A NEW, not-yet-started thread also counts as active.
		return (thread!=null&&thread.getState()!=Thread.State.TERMINATED);
	}
	
	public static void closeInputStream(InputStream iStream) {
		// Null streams are ignored and close failures are only printed; the other close helpers
		// below follow the same pattern.
		if(iStream != null) {
			try {
				iStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public static void closeOutputStream(OutputStream oStream) {
		if(oStream != null) {
			try {
				oStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public static void closeReader(Reader reader) {
		if(reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	public static void closeWriter(Writer writer) {
	    if(writer != null) {
	        try {
	            writer.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	
}
