/*
 * Guest home screen that lists the day's ranked hot videos in a pull-to-refresh list, wrapped in a
 * visitor frame that owns the title bar and the Back key. Loads run through LoadAsync. The view id
 * that started a load (0 for the first load, refresh, head or foot) tells the base loader whether
 * to replace the list or append a page. Each incoming intent may open a redirect screen on top,
 * and it may close this screen once the user is logged in.
 */
package com.bravatro.weibo;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.adapters.BlogListAdapterBig;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

/**
 * 游客热门视频, 游客界面的底层。
 * "RedirectIntent"为要打开的子界面; "IsFinish"=true时(已登录)关闭本界面。
 */
public class HotAct extends BaseListActivity implements View.OnClickListener {
	BaseFrame mBaseFrame;
	ListBaseAdapter<VBlog> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The frame inflates the pull list layout, so findViewById and getListView below only work
		// after this line.
		mBaseFrame = new BaseFrameVisitor(this, R.layout.list_view_pull);
		mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_REFRESH, "热门");
		findViewById(R.id.refresh).setOnClickListener(this);
		PullRefreshListView listView = (PullRefreshListView) getListView();
		// Pulling the head or tapping the foot of the list is reported to onClick with the id
		// headview or footview, which starts a reload or the next page.
		listView.setOutterClickListener(this);
		mAdapter = new BlogListAdapterBig(this);
		mAdapter.setView(listView);
		setListAdapter(mAdapter);
		// 0 marks the first load, as distinct from the refresh, head and foot ids.
		new LoadAsync(0).execute();
		onComeIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onComeIntent(intent);
	}

	private void onComeIntent(Intent intent) {
		// The redirect starts before the IsFinish check, so a screen can be opened and this one
		// closed by the same intent.
		Intent redirect = (Intent) intent.getParcelableExtra("RedirectIntent");
		if (redirect != null)
			startActivity(redirect);
		if (intent.getBooleanExtra("IsFinish", false))
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBaseFrame.resume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is always consumed here, and the frame decides whether to leave or exit.
			mBaseFrame.onKeyBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows shift the positions, so they are subtracted to index the adapter; with one
		// pull header, position 1 is item 0.
		AppHelper.detailBlog(mAdapter.getItem(position - l.getHeaderViewsCount()), mAdapter, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh:
		case R.id.headview:
		case R.id.footview:
			new LoadAsync(v.getId()).execute();
			break;
		}
	}

	private class LoadAsync extends LoaderAsyncTask {
		/**
		 * -1 asks for the newest page. A foot load sets the id of the last loaded blog so the next
		 * page starts after it.
		 */
		long max_id = -1;

		public LoadAsync(int viewSrc) {
			super(HotAct.this, viewSrc);
			mListAdapter = mAdapter;
			// Only a foot load on a non-empty list pages onward. For example, with 20 items,
			// max_id becomes the vId of item 19.
			if (viewSrc == R.id.footview && mAdapter.getDataSize() > 0)
				max_id = mAdapter.getItem(mAdapter.getDataSize() - 1).vId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			// Handed to the base task, which can reach the running service through mService.
			mService = service;
			mListData = service.loadRankBlogs(PublicVideosAct.RANK_TYPE_DAY, getPageRowIndex(), max_id, isClickRefresh());
			return mListData != null;
		}
	}
}
