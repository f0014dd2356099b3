/*
 * Single shared helper that asks the media scanner to scan one or more file paths, with no MIME
 * types and no completion callback.
 */
package com.bravatro.weibo.video;

import android.media.MediaScannerConnection;

import com.bravatro.weibo.config.MyEnvironment;

import java.util.List;

/** 通知系统媒体库扫描新增或改动的文件 */
public class MediaSannerClient {
	static MediaSannerClient _client = new MediaSannerClient();

	public static MediaSannerClient getClient() {
		return _client;
	}

	public void scan(String path) {
		MediaScannerConnection.scanFile(MyEnvironment.context, new String[] { path }, null, null);
	}

	public void scan(List<String> paths) {
		MediaScannerConnection.scanFile(MyEnvironment.context, paths.toArray(new String[paths.size()]), null, null);
	}
}
