/*
 * Entry point for links that carry a blog ID in their path: it makes sure some user is cached,
 * extracts the ID, opens the blog detail screen and then closes itself.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;

/**
 * 微博访问入口: 路径中带有微博ID的链接
 */
public class ShareBlogDetailAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pathSelect();
	}
	
	
	protected void pathSelect() {
		
		//软件未启动, 缓存一个默认用户
		if( !CacheService.logined() )
	      CacheService.getService().cacheDefaultUser();

		//启动博客详细页面
		Uri uri = getIntent().getData();
		
		// For a link path such as "/12345" the leading slash is dropped and "12345" parsed; a
		// missing URI or a path of just "/" leaves 0, and no screen is opened.
		long blogId = 0;
		if( uri!=null )
		{
			String path = uri.getPath();
			if( path.length()>1 )
				blogId = Helper.parseLong(path.substring(1));
		}
		if( blogId>0 )
		{
		 Intent intent = new Intent(this, BlogDetailAct.class).putExtra("BlogId", blogId);
		 startActivity(intent);
		}
		finish();
	}
	

}
