/*
 * Reviews the videos waiting in one library, identified by the LibraryID extra. LoadAsync loads
 * pending blogs page by page into a LibraryVideoAdapter. The pass and ignore buttons on each row
 * send their view id and the row position in their tag to AsyncClick. AsyncClick calls
 * LibraryService.doVideoAction with "pass" or "ignore" and, on success, removes that row from the
 * adapter.
 */
package com.bravatro.weibo.library;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class LibraryVideoPendingAct extends ListActivity implements
		View.OnClickListener {
	LibraryVideoAdapter mAdapter;
	long mLibraryID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		this.mLibraryID = intent.getLongExtra("LibraryID", -1);

		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK,
				"视频采用");
		super.onCreate(savedInstanceState);
		loadControls();
		new LoadAsync(0).execute();

	}

	public void onClick(View v) {
		int itemPos;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.headview:
		// The refresh button, pull header and footer all reload the list, passing their id as the
		// view source.
		case R.id.refresh:
		case R.id.footview:
			new LoadAsync(v.getId()).execute();
			break;
		// Both buttons carry the row position in their tag; the view id alone chooses between pass
		// and ignore.
		case R.id.imgActR: // 采用
		case R.id.imgActM:// 忽略
			itemPos = (Integer) v.getTag();
			new AsyncClick(v.getId(), itemPos).execute();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Subtracts header rows so the list position matches the adapter index.
		AppHelper.detailBlog(mAdapter.getItem(position-l.getHeaderViewsCount()), mAdapter, this);
	}

	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(LibraryVideoPendingAct.this, viewSrc);
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			// mDoFreshen is handed to the service together with the page index.
			mListData = service.loadPendingBlogs(mLibraryID,
					getPageRowIndex(), mDoFreshen);
			// A null list is reported as failure, while an empty list still counts as success.
			return (mListData != null);
		}
	}

	/**
	 * Passes or ignores a pending video and removes it from the list on success.
	 */
	private class AsyncClick extends LoaderAsyncTask {
		int itemPos;
		VBlog itemBlog;

		public AsyncClick(int viewSrc, int pos) {
			super(LibraryVideoPendingAct.this);
			this.mViewClicked = viewSrc;
			itemPos = pos;
			// The item is looked up at click time on the UI thread, before the background request
			// starts.
			itemBlog = mAdapter.getItem(itemPos);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			switch (mViewClicked) {
			case R.id.imgActM:
				return service.doVideoAction(mLibraryID, itemBlog.vId,
						"ignore", null);
			case R.id.imgActR:
				return service
						.doVideoAction(mLibraryID, itemBlog.vId, "pass", null);
			// Only reached for view ids other than the two action buttons, which onClick never
			// passes.
			default:
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Removes the row by the position captured when the button was clicked.
				mAdapter.removeItem(itemPos);
				mAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	private void loadControls() {
		// Only back and refresh are wired here; list clicks come through setOutterClickListener.
		int resId[] = { R.id.back, R.id.refresh };
		for (int id : resId) {
			findViewById(id).setOnClickListener(this);
		}
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		mAdapter = new LibraryVideoAdapter(this, LibraryVideoAdapter.VIEW_VIDEO_PENDING);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}

}
