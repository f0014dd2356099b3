package com.bravatro.weibo;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.adapters.BlogListAdapter;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.widget.ListBaseAdapter;

/**
 * Base of the blog list screens: the list's blog adapter, the image handler for its rows, and a
 * row click that opens the blog. The subclass sets the content view before super.onCreate.
 */
public class BaseListBlogActivity extends BaseListActivity {
	protected ListBaseAdapter<VBlog> mAdapter;
	protected LoadImgHandler mImgHandler = new LoadImgHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new BlogListAdapter(this);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AppHelper.detailBlog(mAdapter.getItem(position - l.getHeaderViewsCount()), mAdapter, this);
	}
}
