/*
 * Shows the user's favorite blog posts in a pull-to-refresh list, lets a long press or the context
 * menu remove one, and opens a post on tap. LoadAsync fetches a page through
 * VBlogService.getFavorites into mAdapter, first on create and then whenever the head, foot or
 * refresh view is clicked. AsyncClick deletes one favorite on the server and drops its row locally
 * only when that succeeds.
 */
package com.bravatro.weibo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravatro.weibo.adapters.BlogListAdapterSquare;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;

/**
 * 我的收藏
 * 
 */
public class FavoritesAct extends BaseListActivity implements
		View.OnClickListener, AdapterView.OnItemLongClickListener {
	ListBaseAdapter<VBlog> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull,
				BaseFrameUser.BAR_VISIBLE_BACK, "我的收藏");
		this.loadControls();
		new LoadAsync(this, 0).execute(); //加载数据
	}

	@Override
	protected void onResume() {
		// Points the shared LoaderService at LoadImgHandler's handler each time this screen comes
		// back to the front, before super.onResume.
		LoaderService.getService().setHandler(LoadImgHandler.get());
		super.onResume();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo acmInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// List positions count header views, so they are subtracted to index the adapter; with one
		// header, position 1 maps to item 0.
		final int pos = acmInfo.position - this.getListView().getHeaderViewsCount();
		final VBlog blog = mAdapter.getItem(pos);
		// A one-option dialog whose index 0 removes the favorite through AsyncClick.
		AlertDlg2 adlg = new AlertDlg2(this, new String[] { "取消收藏" }, acmInfo.targetView);
		adlg.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 取消收藏
					new AsyncClick(pos, blog).execute();
					break;
				default:
					break;
				}
			}
		});
		adlg.show();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final int pos = position - this.getListView().getHeaderViewsCount();
		final VBlog blog = mAdapter.getItem(pos);
		AlertDlg2 adlg = new AlertDlg2(this, new String[] { "取消收藏" }, view);
		adlg.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 取消收藏
					new AsyncClick(pos, blog).execute();
					break;
				default:
					break;
				}
			}
		});
		adlg.show();
		// Returning true consumes the long press here.
		return true;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final int pos = position - this.getListView().getHeaderViewsCount();
		final VBlog blog = mAdapter.getItem(pos);
		// Passes the adapter along with the post to AppHelper.detailBlog.
		AppHelper.detailBlog(blog , mAdapter , this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.headview:
		case R.id.footview:
		case R.id.refresh:
			// Head, foot and refresh clicks all reload, passing the clicked view's id as viewSrc
			// to LoaderAsyncTask; onCreate passes 0.
			new LoadAsync(this, v.getId()).execute();
			break;
		}
	}

	private void loadControls() {
		PullRefreshListView prlv = (PullRefreshListView) this.getListView();
		prlv.setOutterClickListener(this);
		prlv.setEmptyStr(DefineRes.STR_LIST_EMPTY_TIP);
		this.getListView().setOnItemLongClickListener(this);
		this.findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		mAdapter = new BlogListAdapterSquare(this);
		// The adapter is given the list view before it becomes the list's adapter.
		mAdapter.setView(getListView());
		this.setListAdapter(mAdapter);
	}

	private class AsyncClick extends LoaderAsyncTask {
		int mPos;
		long mId;

		public AsyncClick(int pos, VBlog blog) {
			super(FavoritesAct.this);
			mPos = pos;
			// Only the post's id and row index are kept, and the row is later removed by this
			// saved index.
			mId = blog.vId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService vs = new VBlogService();
			mService = vs;
			return vs.favoriteDel(this.mId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The row leaves the list only when favoriteDel returned true.
				mAdapter.removeItem(mPos);
				mAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}

	private class LoadAsync extends LoaderAsyncTask {

		public LoadAsync(Context context, int viewSrc) {
			super(context, viewSrc);
			// Hands mAdapter to the base task through mListAdapter.
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService vs = new VBlogService();
			mService = vs;
			// The page position comes from getPageRowIndex and the refresh flag from
			// isClickRefresh, both on the base task; the result is stored in mListData.
			List<VBlog> blogs = vs.getFavorites(getPageRowIndex(), isClickRefresh());
			mListData = blogs;
			if (!Helper.isNullList(mListData)) {// 删除无效收藏.
				for (VBlog b : blogs) {
					// Each loaded favorite that is deleted and has a positive id triggers its own
					// delete request, made on this background thread.
					if (b.visibility == VBlog.VISIBILITY_DEL && b.vId > 0)
						vs.favoriteDel(b.vId);
				}
			}
			// Returns true whatever came back, and deleted favorites stay in mListData as loaded.
			return true;
		}
	};
}
