/*
 * Lets the user check several of their own videos that are not yet in a basket and submit them all
 * to that basket at once. The basket id, name and review flag come from the Intent. Tapping a row
 * toggles its check in BlogListAdapterChoice, while a long-press opens the video's detail view.
 * Submit sends the checked ids in one call and closes the screen on success; on failure the screen
 * stays open.
 */
package com.bravatro.weibo.library;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.BaseListActivity;
import com.bravatro.weibo.R;
import com.bravatro.weibo.adapters.BlogListAdapterChoice;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.Iterator;
import java.util.Set;

public class LibraryCommitMyVideosAct extends BaseListActivity implements View.OnClickListener {
	BlogListAdapterChoice	mAdapter;
	long					mLibraryID;
	String					mLibraryName;
	boolean					mPassStyleMan;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = this.getIntent();
		mLibraryID = intent.getLongExtra("LibraryID", -1);
		mLibraryName = intent.getStringExtra("LibraryName");
		mPassStyleMan = intent.getBooleanExtra("PassStyleMan", false);
		// Names longer than 8 characters are cut to their first 8, then wrapped as "向'…'投视频"; a
		// missing name gives the plain title "投视频".
		if (mLibraryName != null && mLibraryName.length() > 8)
			mLibraryName = mLibraryName.substring(0, 8);
		if (mLibraryName == null)
			mLibraryName = "投视频";
		else
			mLibraryName = "向'" + mLibraryName + "'投视频";

		super.onCreate(savedInstanceState);

		new BaseFrameHead(this, R.layout.library_commit_my_videos, BaseFrameUser.BAR_VISIBLE_BACK, mLibraryName);
		
		// onCreateContextMenu adds no menu items; a long-press is used only to open the video's
		// detail view.
		this.getListView().setOnCreateContextMenuListener(this);  
		loadControls();
		new LoadAsync(0).execute();
	}

	// 处理控件事件
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.submit: {
			Set<VBlog> set = mAdapter.getBlogsCheck();
			// An empty selection only shows a toast, and no request is sent.
			if (set.size() == 0) {
				Toast.makeText(this, "还没有选择的视频", Toast.LENGTH_SHORT).show();
				return;
			}
			new AsyncClick(this, set).execute();
		}
			break;
		case R.id.headview:
		case R.id.footview: {
			new LoadAsync(id).execute();
		}
			break;
		}
	}

	// 处理ListView Item点击事件
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Subtracts the header rows before looking up the item, as in the context menu.
		VBlog blog = mAdapter.getItem(position - l.getHeaderViewsCount());
		mAdapter.toggleCheck(blog);
	}

    @Override  
    public void onCreateContextMenu(ContextMenu menu, View v,  ContextMenu.ContextMenuInfo menuInfo) {  
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;  
        int pos=info.position-getListView().getHeaderViewsCount();
        AppHelper.detailBlog(mAdapter.getItem(pos), mAdapter, this);
    } 
	
	private void loadControls() {
		this.findViewById(R.id.back).setOnClickListener(this);
		this.setNavigatorNext("确定", this);

		mAdapter = new BlogListAdapterChoice(this);
		mAdapter.setView(getListView());
		this.setListAdapter(mAdapter);

		((PullRefreshListView) getListView()).setOutterClickListener(this);
		((PullRefreshListView) getListView()).setEmptyStr("还没有可投视频...");
	}

	// 向视频筐投稿
	private class AsyncClick extends LoaderAsyncTask {
		long[]	blogIds;

		public AsyncClick(Context context, Set<VBlog> setCheck) {
			super(context);

			// The array has the set's size, so the index stops exactly at the last slot; id order
			// follows the set's iterator.
			blogIds = new long[setCheck.size()];
			int ii = 0;
			Iterator<VBlog> it = setCheck.iterator();
			while (it.hasNext()) {
				blogIds[ii++] = it.next().vId;
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			return service.commit(mLibraryID, blogIds);
		}

		// 出现小提示
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Baskets that need approval show a pending message. For others, the "ListRefresh"
				// flag is set in CacheService and a success toast is queued.
				if (mPassStyleMan)
					mToastStr = "已投送，将会在创建者审核后采用";
				else {
					CacheService.setBool("ListRefresh");
					mToastStr = "已成果投送选择的视频";
				}
				// Finishing only on success lets the user retry after a failed submit.
				LibraryCommitMyVideosAct.this.finish();
			}
			super.onPostExecute(result);
		}
	}

	// 加载内容
	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(LibraryCommitMyVideosAct.this, viewSrc);

			// The adapter is set in the constructor, so the base task has it before any background
			// work runs.
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			mService = service;
			// Loads one page of this user's videos not yet submitted to the basket; null means
			// failure.
			mListData = service.loadUncommitBlogs(mLibraryID, getPageRowIndex());

			if (mListData != null)
				return true;
			else
				return false;
		}
	}
}
