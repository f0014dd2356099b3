/*
 * Lists videos that can be submitted to one library, identified by the LibraryID extra, and
 * submits the tapped one. onCreate builds the title from the library name, sets up the header, the
 * autocomplete search box and the pull list, then starts the first LoadAsync. LoadAsync fills the
 * adapter with either search results or the library's uncommitted videos, depending on the shared
 * mSearched flag and the current keyword. Tapping a row's action button runs AsyncClick, which
 * commits the video through LibraryService. Non-public videos are refused before any request is
 * made.
 */
package com.bravatro.weibo.library;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.AutoCompletion;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class LibraryCommit2Act extends ListActivity implements View.OnClickListener {
	LibraryVideoAdapter mAdapter;
	AutoCompleteTextView mEditText;
	/**
	 * mContent is overwritten by every LoadAsync constructor with the trimmed text of the search
	 * box.
	 */
	String mLibraryName, mContent;
	/**
	 * mSearched is set by the search button and cleared after a non-search load. mPassStyleMan
	 * comes from the intent and decides what happens after a successful commit.
	 */
	boolean mSearched, mPassStyleMan;
	AutoCompletion mAutoCompletion;
	long mLibraryID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Defaults to -1 when the extra is missing.
		this.mLibraryID = intent.getLongExtra("LibraryID", -1);
		this.mLibraryName = intent.getStringExtra("LibraryName");
		this.mPassStyleMan = intent.getBooleanExtra("PassStyleMan", false);
		// Names over 8 characters keep only their first 8 before being wrapped into the title. A
		// missing name gives the generic title instead.
		if (mLibraryName != null && mLibraryName.length() > 8)
			mLibraryName = mLibraryName.substring(0, 8);
		mLibraryName = mLibraryName == null ? "投视频" : ("向'" + mLibraryName + "'投视频");

		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.library_commit2, BaseFrameUser.BAR_VISIBLE_BACK,
				mLibraryName);
		loadControls();
		new LoadAsync(0).execute();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Pull header and footer both reload the list, passing their own id as the task's view
		// source.
		case R.id.headview:
		case R.id.footview:
			new LoadAsync(v.getId()).execute();
			break;
		case R.id.imgActR:
			// The tapped view's tag is read as the item's position in mAdapter.
			int checkedId = (Integer) v.getTag();
			VBlog blog = mAdapter.getItem(checkedId);
			// Any non-public visibility is rejected locally with no request. The row is still marked
			// through tag and redrawn.
			if (blog.visibility != VBlog.VISIBILITY_ALL) {
				Toast.makeText(this, "非公开视频不可投！", Toast.LENGTH_SHORT).show();
				blog.tag = true;
				mAdapter.notifyDataSetChanged();
			}else{
				new AsyncClick(blog).execute();
			}
			break;
		case R.id.btn_search:
			// The flag is set even for an empty keyword. The next load still falls back to the
			// default list, because a search also needs non-empty content.
			mSearched = true;
			if (Helper.isNullEmpty(mEditText.getText().toString())) {
				Toast.makeText(this, "请输入搜索关键字", Toast.LENGTH_SHORT).show();
			} else {
				// Reloads with R.id.refresh as the view source, so the search results come in as a
				// fresh load.
				new LoadAsync(R.id.refresh).execute();
				AppHelper.hideSoftInput(this, mEditText.getWindowToken());
			}
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// ListView positions count the header rows. With one pull header, position 3 maps to
		// adapter item 2.
		AppHelper.detailBlog(mAdapter.getItem(position-l.getHeaderViewsCount()), mAdapter, this);
	}

	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(LibraryCommit2Act.this, viewSrc);
			mListAdapter = mAdapter;
			// The keyword is captured on the UI thread when the task is built, so doInBackground
			// uses this snapshot.
			mContent = mEditText.getText().toString().trim();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			boolean search = mSearched && mContent.length() > 0;
			if (search) {
				mListData = service
						.searchBlogs(mContent, getPageRowIndex());
				// The keyword goes into the autocomplete history even when the search finds
				// nothing.
				mAutoCompletion.save(mContent);
				if (mListData == null || mListData.size() == 0)
					mToastStr = "不好意思,没有找到相关视频";
			} else {
				mListData = service.loadUncommitBlogs(mLibraryID,
						getPageRowIndex());
				// Clearing the flag keeps later page loads on the default list until the search
				// button is pressed again.
				mSearched = false;
			}

			// Reports success even when the service returns no data.
			return true;
		}
	}

	/**
	 * Commits the chosen video (or its source video) to this library.
	 */
	private class AsyncClick extends LoaderAsyncTask {
		VBlog mItemBlog;

		public AsyncClick(VBlog blog) {
			super(LibraryCommit2Act.this);
			this.mItemBlog = blog;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			// Reposted videos submit their source video's vId; original videos submit their own.
			return service.commit(mLibraryID, mItemBlog.blogSrc == null ? mItemBlog.vId
					: mItemBlog.blogSrc.vId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				mAdapter.notifyDataSetChanged();
				mItemBlog.tag = true;
				// When the intent marks submissions as reviewed, the user is told the video awaits
				// the creator's approval. Otherwise the ListRefresh flag is set in CacheService.
				if(mPassStyleMan)
					mToastStr = "已投送，将会在创建者审核后采用";
				else
					CacheService.setBool("ListRefresh");
			}
			super.onPostExecute(result);
		}

	}
	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		mEditText = (AutoCompleteTextView) findViewById(R.id.edit_key);
		mAutoCompletion = AutoCompletion.getInstance(1);
		mAutoCompletion.initKeyContainer(mEditText);
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		mAdapter = new LibraryVideoAdapter(this, LibraryVideoAdapter.VIEW_VIDEO_COMMIT2);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}

}
