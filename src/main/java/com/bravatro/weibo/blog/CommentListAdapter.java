/*
 * Binds blog comments into list rows and handles the actions a user can take on a comment. getView
 * fills a recycled row holder from each Comment and tags the avatar with that comment, so onClick
 * can open the author's home page. LoadAsync loads pages through VBlogService using the blogId
 * stored by set(). onItemClick builds a menu that depends on whether the signed-in user wrote the
 * comment or owns the blog, and RunAsync deletes or blacklists in the background, then drops the
 * row if that succeeds.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.ReportAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.MapArray;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.ViewHolderCollections;

public class CommentListAdapter extends ListBaseAdapter<Comment> implements View.OnClickListener {
	LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	long blogId;
	long blogUid;
	Activity activityCur;

	public CommentListAdapter(Activity act) {
		activityCur = act;
	}

	/**
	 * blogId drives loading and replies, while blogUid is compared with the signed-in user in
	 * onItemClick to decide who may delete and blacklist.
	 */
	public void set(long blogid, long blouUid) {
		this.blogId = blogid;
		this.blogUid = blouUid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderCollections.ViewHolderComment viewHolder;
		// A fresh row is inflated, bound to its holder and given the avatar click listener once;
		// recycled rows reuse the holder kept in their tag.
		if (convertView == null) {
			viewHolder = new ViewHolderCollections.ViewHolderComment();
			convertView = mInflater.inflate(R.layout.comment_style_item, null);
			viewHolder.init(convertView);
			viewHolder.profile.setOnClickListener(this);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderCollections.ViewHolderComment) convertView.getTag();
		}

		Comment item = getItem(position);
		TextFormater.formatOutput(viewHolder.infoMain, item.txt, false);
		LoaderService.getService().drawView(viewHolder.profile, item);
		AccountInfo.drawVerify(viewHolder.verify, item.verifyType);
		// onClick casts this tag to Base to read uid and nickName, so the tag must be refreshed on
		// every bind of a recycled row.
		viewHolder.profile.setTag(item);
		viewHolder.nickName.setText(item.nickName);
		viewHolder.timeAt.setText(Helper.getTimeDes(item.timeAt));

		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile:
			Base b = (Base) v.getTag();
			Intent intent = new Intent(activityCur, HomePageAct.class).putExtra("UId", b.uid);
			activityCur.startActivity(intent.putExtra("Nick", b.nickName));
			break;
		}
	}

	public class LoadAsync extends LoaderAsyncTask {
		int commentCount;

		public LoadAsync(Context act, int progressId, int commentCount) {
			super(act, progressId);
			this.mListAdapter = CommentListAdapter.this;
			this.commentCount = commentCount;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService s = new VBlogService();
			mService = s;

			// Later pages start at the adapter's current row index, so a first load or refresh
			// starts at 0.
			int startIndex = getPageRowIndex();
			if (activityCur instanceof BlogDetailAct) { // 只在BlogDetail的评论列表下，才使用同步数据
				if (startIndex == 0) { // 数据同步逻辑，优先显示最新5条
					CommentListAdapter.this.setCountIndiMore(4); // 设置去掉显示"加载更多"
					mListData = s.loadComments(commentCount, blogId, startIndex, 5, this.isClickRefresh());
				} else {
					// With fewer than 10 rows held, the request passes start 0, size 0 and a
					// forced true instead of continuing from startIndex with isClickRefresh().
					if (CommentListAdapter.this.getCount() < 10) {
						CommentListAdapter.this.setCountIndiMore(8); // 设置显示"加载更多"
						mListData = s.loadComments(commentCount, blogId, 0, 0, true);
					} else {
						CommentListAdapter.this.setCountIndiMore(8); // 设置显示"加载更多"
						mListData = s.loadComments(commentCount, blogId, startIndex, 0, this.isClickRefresh());
					}
				}
			} else
				mListData = s.loadComments(commentCount, blogId, startIndex, 0, this.isClickRefresh());
			return true;
		}
	}

	public void onItemClick(ListView l, View v, int position, long id) {
		MapArray mapArray = new MapArray(5);
		// The list position counts header rows, so they are subtracted to index adapter data; with
		// one header, position 3 maps to item 2.
		final int pos = position - getListView().getHeaderViewsCount();
		final Comment comm = getItem(pos);
		// Menu keys 0 to 4 are the numbers the listener below tests in which. A blog owner tapping
		// someone else's comment gets all five, while a comment author on another user's blog gets
		// only key 2.
		long userid = CacheService.getUid();
		if (userid != comm.uid) {
			mapArray.put(0, "回复评论");
			mapArray.put(1, "TA的主页");
		}
		if (userid == blogUid || userid == comm.uid)
			mapArray.put(2, "删除评论");
		if (userid == blogUid && blogUid != comm.uid)
			mapArray.put(3, "拉黑TA");
		if (userid != comm.uid)
			mapArray.put(4, "举报评论");

		new AlertDlg2(activityCur, mapArray.getArrStr(), mapArray.getArrInt(), v, false).setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					BlogCommentAct.start(blogId, comm, blogUid, CommentListAdapter.this, activityCur);
					return;
				}
				if (which == 1) {
					AppHelper.goHomePage(activityCur, comm.uid, comm.nickName);
					return;
				}
				if (which == 2) {
					new RunAsync(pos, "DelComment").execute(); // 删除评论
					return;
				}
				if (which == 3) {
					new RunAsync(pos, "AddBlack").execute(); // 拉黑TA
					return;
				}
				if (which == 4) { // 举报评论
					Intent itReport = new Intent(MyEnvironment.context, ReportAct.class).putExtra("CommentId", comm.commentId).putExtra("Title", "举报@" + comm.nickName + " 的评论")
							.putExtra("Content", "@" + comm.nickName + ": " + comm.txt);
					activityCur.startActivity(itReport);
					return;
				}
			}
		}).show();
	}

	private class RunAsync extends LoaderAsyncTask {
		Comment _comment;
		int _pos;
		String actionClick; // 操作类型

		public RunAsync(int vPos, String _action) {
			super(activityCur);
			_pos = vPos;
			// The comment is read when the task is built, before the background work runs.
			_comment = getItem(_pos);
			actionClick = _action;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if ("DelComment" == actionClick) {
				VBlogService s = new VBlogService();
				mService = s;
				return s.commentDel(_comment);
			} else if ("AddBlack" == actionClick) {
				UserService s = new UserService();
				mService = s;
				// Once blacklisting succeeds the task reports success, and the result of the
				// follow-up comment deletion is not checked.
				if (s.blackListAdd(_comment.uid)) {
					new VBlogService().commentDel(_comment); // 黑名单列表添加成功后，删除评论
					return true;
				} else
					return false;
			} else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				if ("DelComment" == actionClick) {
					// The row is removed at the position captured when the menu opened.
					removeItem(_pos);
					notifyDataSetChanged();
				} else if ("AddBlack" == actionClick) {
					mToastStr = "已将Ta加入黑名单";
					removeItem(_pos);
					notifyDataSetChanged();
				}
			}
			// The base handler runs last, after mToastStr has been set for the blacklist case.
			super.onPostExecute(result);
		}
	}
}
