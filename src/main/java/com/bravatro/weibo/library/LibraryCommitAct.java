/*
 * Lists the video baskets that one video, given by the "BlogID" extra, can be submitted to, and
 * submits it to a basket when that row's action button is tapped. Loads and submits run as
 * LoaderAsyncTask subclasses; each one puts its service, list data, adapter or toast text into the
 * task's inherited fields before the base class's onPostExecute runs. Each row's button carries
 * its Library as a tag, which onClick reads back. After a successful submit, the item is flagged
 * so the adapter redraws the row as already submitted. The list reloads when CacheService reports
 * changed Library data on resume.
 */
package com.bravatro.weibo.library;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

// 视频投稿管理页面
public class LibraryCommitAct extends ListActivity implements View.OnClickListener {
	AdapterCommit	mAdapter;
	long			mBlogID;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_BACK, "投入视频筐");
		// Without the extra, -1 is used and is passed on unchanged to every load and submit.
		mBlogID = getIntent().getLongExtra("BlogID", -1);
		loadControls();
		// A viewSrc of 0 marks the first load; later loads pass the id of the view that triggered
		// them.
		new LoadAsync(0).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (CacheService.getService().isDataChanged(Library.class, true))
			new LoadAsync(R.id.refresh).execute();
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);

		((PullRefreshListView) getListView()).setOutterClickListener(this);
		((PullRefreshListView) getListView()).setFootFuncStr("更多关注 ,去视频筐专区看看");

		mAdapter = new AdapterCommit();
		mAdapter.setView(getListView());
		this.setListAdapter(mAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// ListView positions count the pull-refresh header rows, so with one header, position 1
		// becomes adapter item 0.
		position = position - l.getHeaderViewsCount();
		Library library = mAdapter.getItem(position);
		LibraryHomeAct.startAct(library, mAdapter, this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.headview:
		case R.id.footview:
			new LoadAsync(v.getId()).execute();
			break;
		case R.id.img_action:
			// The tag is the Library that getView stored on the button, which only happens for
			// rows not yet submitted.
			new AsyncClick((Library) v.getTag()).execute();
			break;
		case R.id.foot_func_other:
			this.startActivity(new Intent(this, LibrarySquareAct.class).putExtra("ForAttention", true));
			break;
		default:
			break;
		}
	}

	private class LoadAsync extends LoaderAsyncTask {

		public LoadAsync(int viewSrc) {
			super(LibraryCommitAct.this, viewSrc);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mListAdapter = mAdapter;
			LibraryService service = new LibraryService();
			mService = service;
			// getPageRowIndex comes from the base task and selects which page is loaded for head
			// or foot refreshes; a null result makes the task report failure.
			mListData = service.loadList("createfollow", mBlogID, -1, getPageRowIndex());

			if (mListData != null)
				return true;
			else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
		}
	}

	private class AsyncClick extends LoaderAsyncTask {
		Library	library;

		public AsyncClick(Library _library) {
			super(LibraryCommitAct.this);
			library = _library;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			// Submits this activity's video to the tapped basket.
			return service.commit(library.lid, mBlogID);
		}

		// 出现小提示
		@Override
		protected void onPostExecute(Boolean result) {
			// Setting commited before notifyDataSetChanged makes getView show "已投" and hide the
			// button, so the same basket can't be submitted twice from this list.
			if (result) {
				library.commited = true;
				mAdapter.notifyDataSetChanged();
				// A basket whose isPassStyleMan is set and that belongs to another user gets a
				// toast saying the creator must approve it first. This must happen before
				// super.onPostExecute so the base class shows the new text.
				if(library.isPassStyleMan()&&CacheService.getUid()!=library.uid)//需要等待板主处理
					mToastStr="已投送，将会在创建者审核后采用";	
				// Drops the cached blog list for that basket so it is fetched again later.
				new LibraryService().delCacheBlogs(library.lid);
			}
			super.onPostExecute(result);
		}
	}

	private class AdapterCommit extends ListBaseAdapter<Library> {
		private LayoutInflater	mInflater;

		AdapterCommit() {
			// Rows are inflated with the app's theme context, not this activity.
			mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Recycled rows reuse their ViewHolder, so findViewById and listener wiring happen
			// once per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.library_commit, null);
				holder.profile = (ImageView) convertView.findViewById(R.id.profile);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.des = (TextView) convertView.findViewById(R.id.des);
				holder.status = (TextView) convertView.findViewById(R.id.status);
				holder.btnAction = (ImageView) convertView.findViewById(R.id.img_action);
				// Button taps go to the activity's onClick, case R.id.img_action.
				holder.btnAction.setOnClickListener(LibraryCommitAct.this);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Library item = mAdapter.getItem(position);
			holder.des.setText(item.ldes);
			holder.title.setText(item.lname);

			if (item.commited) {
				holder.status.setText("已投");
				holder.status.setBackgroundResource( R.drawable.bg_unit_red_dull);
				// A recycled row may keep an old tag, but an INVISIBLE button gets no clicks, so
				// that tag is never read.
				holder.btnAction.setVisibility(View.INVISIBLE);
			} else {
				holder.status.setText("未投");
				holder.status.setBackgroundResource(R.drawable.bg_unit_status_shallow);
					
				holder.btnAction.setVisibility(View.VISIBLE);
				holder.btnAction.setTag(item);
			}

			LoaderService.getService().drawViewLibrary(holder.profile, "Commit", item);
			return convertView;
		}

		private class ViewHolder {
			public ImageView	profile;
			public TextView		title, des;
			public TextView		status;
			public ImageView	btnAction;
		}
	}
}
