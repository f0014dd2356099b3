/*
 * Shows the videos of one user in a paged list and opens a video's detail screen when a row is
 * tapped. The user id, video type and title come from the launching intent. LoadAsync fetches a
 * page through VBlogService on creation and again from the refresh button, the list header or the
 * list footer.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.adapters.BlogListAdapterSquare;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

/**
 * @see 显示某用户的视频
 */
public class UserVideosAct extends ListActivity implements View.OnClickListener {
	ListBaseAdapter<VBlog> mAdapter;
	long uid;
	int videoType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Missing extras give a video type of -1 and a uid of 0, and both are passed unchanged to
		// the loader.
		videoType = intent.getIntExtra("VideoType", -1);
		uid = intent.getLongExtra("Uid", 0);
		// The title comes from the "Title" extra.
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK,
				intent.getStringExtra("Title"));
		super.onCreate(savedInstanceState);
		loadControls();
		new LoadAsync(this, 0).execute();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.headview:
		// The footer is handled too because this adapter leaves its "more" option on, so a footer
		// tap loads the next page.
		case R.id.footview:
		case R.id.refresh:
			new LoadAsync(this, v.getId()).execute();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Removes the header rows before indexing into the adapter.
		int index = position - getListView().getHeaderViewsCount();
		VBlog blog = mAdapter.getItem(index);
		// Sends the video's vId as "BlogId".
		startActivity(new Intent(this, BlogDetailAct.class).putExtra("BlogId", blog.vId));
	}

	private void loadControls() {
		// 刷新按钮
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		PullRefreshListView prlv = (PullRefreshListView) getListView();
		prlv.setOutterClickListener(this);
		prlv.setEmptyStr("没有查询到相关的视频");

		// Uses the shared square-style blog adapter for the rows.
		mAdapter = new BlogListAdapterSquare(this);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}

	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(Context context, int viewSrc) {
			super(context, viewSrc);
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			// The page row index from the base task drives paging, along with the uid and video
			// type from the intent.
			mListData = service.loadUserBlogs(getPageRowIndex(), uid, videoType);
			return true;
		}

	}

}
