/*
 * Opens the Tencent Weibo web share page in WebviewAct with an encoded title, link and optional
 * picture.
 */
package com.bravatro.weibo.sharesdk;

import android.app.Activity;

import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.http.HttpUrl;
import com.bravatro.weibo.model.VBlog;

/**
 * 分享到腾讯微博：打开腾讯微博的网页分享页
 */
public class Tencentvb {
	Activity mActivity;

	public Tencentvb(Activity activity) {
		mActivity = activity;
	}

	/** 转发的视频分享原视频 */
	public void share(VBlog blog) {
		// For a reposted blog, the source's description and vId are shared, but the image still
		// comes from the blog passed in.
		VBlog src = blog.blogSrc == null ? blog : blog.blogSrc;
		share(src.des, "http://" + ServerConst.HOST_WX_SHARE + "/show/weixin?bId=" + src.vId, blog.getImgUrl());
	}

	public void share(String title, String url, String imgUrl) {
		StringBuilder sb = new StringBuilder("http://share.v.t.qq.com/index.php?c=share&a=index");
		// A null title is sent as empty; a null imgUrl leaves out the pic parameter.
		sb.append("&title=").append(HttpUrl.encode(title == null ? "" : title)).append("&url=").append(HttpUrl.encode(url));
		if (imgUrl != null)
			sb.append("&pic=").append(HttpUrl.encode(imgUrl));
		WebviewAct.start(mActivity, sb.toString(), "腾讯微博");
	}
}
