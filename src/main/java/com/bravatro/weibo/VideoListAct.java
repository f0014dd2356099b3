/*
 * Shows a user's posts in pages through BlogListAdapter, with a title of "视频" or "我的视频" depending
 * on whether the uid is the cached user's own. Each load runs in LoadAsync, which fetches a page
 * from VBlogService.loadUserBlogs in the background and hands the data and adapter to the
 * LoaderAsyncTask base class. The refresh button reloads; the footer loads the next page while the
 * adapter has more, and otherwise opens WritePublishAct for the same uid. After a load with no
 * further pages but fewer items than VideoCount, the footer shows a note about non-public videos.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bravatro.weibo.adapters.BlogListAdapter;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class VideoListAct extends ListActivity implements View.OnClickListener {
	BlogListAdapter mAdapter;
	/**
	 * Defaults to 0 when the intent has no "Uid" extra.
	 */
	long mUid;
	/**
	 * Expected total count, compared with the adapter's count after each load.
	 */
	int mVideoCount;
	BaseFrame mBaseFrame;
	View mFootView;

	/**
	 * Registered with the shared LoaderService on every resume.
	 */
	LoadImgHandler mHandler = new LoadImgHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mUid = intent.getLongExtra("Uid", 0);
		mVideoCount = intent.getIntExtra("VideoCount", 0);
		// Without a cached token the visitor frame is used, otherwise the logged-in user frame.
		if (CacheService.getToken() == null)
			mBaseFrame = new BaseFrameVisitor(this, R.layout.video_list);
		else
			mBaseFrame = new BaseFrameUser(this, R.layout.video_list, 0);
		String text = CacheService.getUid() != mUid ? "视频" : "我的视频";
		mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, text);

		mAdapter = new BlogListAdapter(this);
		loadControls();
		// The first load uses R.id.refresh as its source view, the same as a press of the refresh
		// button.
		new LoadAsync(this, R.id.refresh).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LoaderService.getService().setHandler(mHandler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			new LoadAsync(this, v.getId()).execute();
			break;
		case R.id.footview:
			if (mAdapter.isHasMore())
				new LoadAsync(this, v.getId()).execute();
			else
				startActivity(new Intent(this, WritePublishAct.class).putExtra("UId", mUid).putExtra("Func", 1));
			break;
		}
	}

	private void loadControls() {
		mFootView = LayoutInflater.from(this).inflate(R.layout.list_foot, null);
		mFootView.findViewById(R.id.footview).setOnClickListener(this);
		mAdapter.setView(getListView());
		// The footer is added before setListAdapter, which older Android list views require.
		getListView().addFooterView(mFootView);
		setListAdapter(mAdapter);
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
	}

	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(Context context, int viewSrc) {
			super(context, viewSrc);
			// Given to the base class so it can fill the list with the loaded page.
			super.mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			super.mService = service;
			// The page index and refresh flag come from the base class; the task reports true
			// whenever the call returns.
			super.mListData = service.loadUserBlogs(mUid, getPageRowIndex(), isClickRefresh());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure before the base class handles it.
			if (result == null)
				result = false;
			super.onPostExecute(result);
			if (result && !mAdapter.isHasMore() && mAdapter.getCount() < mVideoCount) {
				TextView foot_des = (TextView) mFootView.findViewById(R.id.foot_des);
				foot_des.setVisibility(View.VISIBLE);
				getListView().setFooterDividersEnabled(true);
				foot_des.setText("更多非公开视频,申请好友观看");
			}
		}
	}
}
