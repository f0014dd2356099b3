/*
 * Downloads a URL with a GET request into a local file, overwriting it, and returns true only when
 * the whole response body has been copied.
 */
package com.bravatro.weibo.common;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlClient {
	//下载文件
	public boolean download(String path, String fileName) {
		HttpURLConnection conn = null;
		InputStream input = null;
		FileOutputStream fos = null;
		boolean bSuccess = false;
		try {
			URL uri = new URL(path);
			conn = (HttpURLConnection) uri.openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.connect();
			input = conn.getInputStream();

			int len = 0;
			byte[] buffer = new byte[5 * 1024];

			fos = new FileOutputStream(fileName, false);
			while ((len = input.read(buffer)) > -1) {
				fos.write(buffer, 0, len);
			}
			bSuccess = true;
		} catch (Exception e) {
			// Any failure, including a connect or read timeout after 30 seconds, is printed and
			// reported as false.
			e.printStackTrace();
		} finally {
			// The streams and the connection are released whether or not copying succeeded.
			Helper.closeInputStream(input);
			Helper.closeOutputStream(fos);
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bSuccess;
	}
}
