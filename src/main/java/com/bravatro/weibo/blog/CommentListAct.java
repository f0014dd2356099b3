/*
 * Shows the comments on one video blog in a pull-to-refresh list and lets a logged-in user open
 * BlogCommentAct to write one. The blog id and owner uid come from intent extras and are handed to
 * CommentListAdapter. Its LoadAsync task does the first load and runs again on refresh, header and
 * footer clicks.
 */
package com.bravatro.weibo.blog;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.widget.PullRefreshListView;

public class CommentListAct extends ListActivity implements View.OnClickListener {

	CommentListAdapter mAdapter;
	long mBlogId, mBlogUID;
	LoaderService loaderService = LoaderService.getService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT, "");
		Intent it = getIntent();
		mBlogId = it.getLongExtra("VBlogId", 0);
		// Defaults are 0 for the blog id and -2 for the uid when the extras are absent.
		mBlogUID = it.getLongExtra("VBlogUID", -2);
		// Must run before the first load, since it creates mAdapter.
		loadControls();
		mAdapter.new LoadAsync(this, R.id.refresh, 0).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.refresh:
			case R.id.headview:
			case R.id.footview:
				// The clicked view's id goes to LoadAsync, so one task type serves refresh, header
				// and footer.
				mAdapter.new LoadAsync(this, v.getId(), 0).execute();
				break;
			case R.id.submit:
				if (!CacheService.logined()) {
					Toast.makeText(this, "登录后马上可以评论", Toast.LENGTH_SHORT).show();
				} else {
					Intent it = new Intent(this, BlogCommentAct.class).putExtra("VBlogId", mBlogId).putExtra("VBlogUid", mBlogUID);
					// The adapter is shared through CacheService under "CommentAdapter" before the
					// comment screen starts.
					CacheService.set("CommentAdapter", mAdapter);
					startActivity(it);
				}
				break;
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		mAdapter.onItemClick(l, v, position, id);
	}

	private void loadControls() {
		((PullRefreshListView) getListView()).setOutterClickListener(this);
		((PullRefreshListView) getListView()).setEmptyStr("本视频暂无评论");

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		TextView tvComment = (TextView) findViewById(R.id.submit);
		tvComment.setText("发表评论");
		tvComment.setOnClickListener(this);

		mAdapter = new CommentListAdapter(this);
		mAdapter.set(mBlogId, mBlogUID);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}
}
