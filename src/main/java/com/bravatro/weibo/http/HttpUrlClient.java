/*
 * Fetches a URL with a plain GET through HttpURLConnection and returns the whole response body as
 * one string. It logs the URL and the body when debug logging is on, and any exception is printed
 * and gives a null result.
 */
package com.bravatro.weibo.http;

import com.bravatro.weibo.common.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlClient {
    public String requestUrl(String url)
    {
    	if(Logger.isDebug())
    		Logger.d(url);
    	URL reqUrl;
    	try {
			reqUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) reqUrl.openConnection();
			connection.connect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));// 读取服务器端返回的内容
			StringBuilder sBuilder=new StringBuilder();
			String line = null;
			// readLine drops line terminators, so a multi-line body comes back joined with no
			// separators.
			while ((line = reader.readLine()) != null)
			{
				sBuilder.append(line);
			}
			reader.close();
			connection.disconnect();
			if(Logger.isDebug())
				Logger.d(sBuilder.toString());
			return sBuilder.toString();    		
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return null;
    }
}
