/*
 * Shows a pull-to-refresh list of categories whose kind (ranking, video category or user category)
 * comes from the "Type" intent extra, and opens a matching screen when a row is tapped. onCreate
 * reads the extras, builds the frame head, wires the controls and adapter, then starts a
 * LoadAsync. The task fills the shared mAdapter with data from VBlogService or UserService, and
 * the refresh button or list header starts it again.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;

import com.bravatro.weibo.adapters.CategoryAdapter;
import com.bravatro.weibo.model.Category;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class CategoryAct extends ListActivity implements OnClickListener {
	public static final int CAT_TYPE_CAT = 0;
	public static final int CAT_TYPE_RANK = 1;
	public static final int CAT_TYPE_CAT_USE = 2;
	String mTitle = "排行榜";
	int mType;
	CategoryAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		// Without a "Type" extra, the screen behaves as the ranking list.
		mType = it.getIntExtra("Type", CAT_TYPE_RANK);
		mTitle = it.getStringExtra("Title");
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, mTitle);
		loadControls();
		// Passing 0 matches neither refresh nor header, so the first load runs with freshen false.
		new LoadAsync(0).execute();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back: finish();break;
		// Both ids start a new load, but only the refresh id makes doInBackground ask for fresh
		// data.
		case R.id.refresh:case R.id.headview:new LoadAsync(v.getId()).execute();break;
		}
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position,long id) {
		// The list position counts header rows, so they are subtracted to index the adapter; with
		// one header, position 1 maps to item 0.
		Category category = mAdapter.getItem(position-l.getHeaderViewsCount());
		Intent it;
		if ( mType == CAT_TYPE_CAT_USE) {
			it = new Intent(this, UserAttentionAct.class).putExtra("UserType", category.id)
				.putExtra("Title", category.name).putExtra("UserIndex", UserAttentionAct.USER_INDEX_USER_MAX);
		}else {
			it = new Intent(this, PublicVideosAct.class);
			// A ranking opens as VIDEO_TYPE_VIDEO.
			if ( mType == CAT_TYPE_CAT ) {
				it.putExtra("VideoType", PublicVideosAct.VIDEO_TYPE_CATEGORY);
			}else {
				it.putExtra("VideoType", PublicVideosAct.VIDEO_TYPE_VIDEO);
			}
			// The category id is passed as a String through concatenation, unlike the int
			// "UserType" used for user categories.
			it.putExtra("Param", category.id+"").putExtra("Title", category.name);
		}
		startActivity(it);
	}
	
	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		((PullRefreshListView)getListView())
			.setOutterClickListener(this);
		mAdapter = new CategoryAdapter(this, getListView());
		mAdapter.setView(getListView());
		mAdapter.setShouldMore(false);
		setListAdapter(mAdapter);
	}
	/**
	 * Runs the load off the UI thread through LoaderAsyncTask, with mAdapter as the list it fills.
	 */
	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(CategoryAct.this, viewSrc);
			mListAdapter = mAdapter;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// Only a tap on the refresh button asks the services for fresh data; the initial load
			// and a header pull pass false.
			boolean freshen = mViewClicked == R.id.refresh;
			VBlogService serv = new VBlogService();
			// mService ends up as whichever service loaded the data, so for user categories it is
			// replaced by the UserService below.
			mService = serv;
			if ( mType == CAT_TYPE_RANK ) {
				mListData = serv.loadRankCactory(freshen);
			}else {
				if ( mType == CAT_TYPE_CAT_USE ) {
					UserService user = new UserService();
					mService = user;
					mListData = user.loadUserCactory(freshen);
				}else {
					mListData = serv.loadVBCactory(freshen);
				}
			}
			// Returns true on every path, whatever the service produced.
			return true;
		}
	}
}
