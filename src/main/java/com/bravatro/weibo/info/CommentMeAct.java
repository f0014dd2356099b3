/*
 * Shows a pull-to-refresh list of comments on the user's videos and replies to the user's
 * comments. onCreate builds the header, binds the adapter and starts a LoadAsync. The refresh
 * button, header view and footer view start further loads through onClick, each passing its own
 * view id as the source. A tapped row opens a five-option dialog whose choices open other screens
 * or run LoadAsyncClick on the same adapter position. The cached MsgGroup read in onCreate is
 * shared with the background load, which zeroes its count after a successful refresh.
 */
package com.bravatro.weibo.info;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.blog.BlogCommentAct;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;

//属于微博动态的一种
public class CommentMeAct extends ListActivity implements View.OnClickListener {
	CommentUserAdapter adapterComment;
	/**
	 * Cached unread-count group, which may be null; each use checks for that.
	 */
	MsgGroup msgGroupSrc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull,  BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, "评论");

		adapterComment = new CommentUserAdapter(this, this);
		loadControls();

		msgGroupSrc = (MsgGroup) CacheService.get("MsgGroup", true);
		// A positive unread count starts the first load with R.id.refresh, the same id the refresh
		// button sends, so that load counts as a refresh; otherwise 0 is passed.
		int id = (msgGroupSrc != null && msgGroupSrc.count > 0) ? R.id.refresh
				: 0;
		new LoadAsync(id).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.profile: {
			Comment com = adapterComment.getItem((Integer) v.getTag());
			AppHelper.goHomePage(CommentMeAct.this, com.uid, com.nickName);
			break;
		}
		case R.id.back: {
			finish();
			break;
		}
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview: {
			new LoadAsync(v.getId()).execute();
			break;
		}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// ListView positions include header views, so with a header a tap on position 3 maps to
		// adapter item 2; position 0 is left unchanged.
		if (getListView().getHeaderViewsCount() > 0 && position > 0) {
			position--;
		}
		final Comment comment = adapterComment.getItem(position);
		// Copied into a final local so the dialog's anonymous listener can still use it after this
		// method returns.
		final int pos = position;
		new AlertDlg2(
				this,
				new String[] { "回复评论", "删除评论", "Ta的主页", "拉黑Ta", "查看原视频" },
				v, false).setClickListener(
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into the label array above, so reordering the labels
						// means reordering these branches.
						if (which == 0) {
							BlogCommentAct.start(comment.vid, comment, -1L, null,
									CommentMeAct.this);
						} else if (which == 1) {
							new LoadAsyncClick(CommentMeAct.this, pos, LoadAsyncClick.CLICK_SRC_COMMENT_DEL,
									adapterComment).execute();
						} else if (which == 2) {
							Intent it = new Intent(CommentMeAct.this,
									HomePageAct.class).putExtra("UId",
									comment.uid);
							startActivity(it.putExtra("Nick",
									comment.nickName));
						} else if (which == 3) {
							new LoadAsyncClick(CommentMeAct.this, pos, LoadAsyncClick.CLICK_SRC_COMMENT_BLACK_ADD,
									adapterComment).execute();
						} else if (which == 4) {
							startActivity(new Intent(CommentMeAct.this,
									BlogDetailAct.class).putExtra("BlogId",
									comment.vid));
						}
					}
				}).show();
	}

	private void loadControls() {
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		((PullRefreshListView) getListView()).setOutterClickListener(this);
		((PullRefreshListView) getListView()).setEmptyStr("暂无有关视频的评论...");

		adapterComment.setView(getListView());
		setListAdapter(adapterComment);
	}

	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(CommentMeAct.this, viewSrc);
			mListAdapter = adapterComment;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			// Stored in mService so the error check below, through isErr(), reflects this call.
			mService = service;
			List<Comment> data = service.loadCommentsMe(getPageRowIndex(),
					isClickRefresh());
			mListData = data;
			// The cached unread count and the comment notice are cleared only after a refresh that
			// succeeded, so a failed refresh keeps the badge.
			if (isClickRefresh() && !mService.isErr()) {
				if (msgGroupSrc != null)
					msgGroupSrc.count = 0;
				CheckService.getThis().mDynamicProcessor.cancelNotice(DynamicInfo.NOTICE_COMMENT);
			}
			if (data != null) {
				for (Comment c : data) {
					if (c.typeTo == Comment.TYPE_TO_COMMENT) {// 回复类评论，去掉“回复@昵称:”前缀
						if (c.txt != null) {
							// Removes only the first prefix, from "回复@" through the next ASCII ':'
							// inclusive. For "hi 回复@bob:thanks", start is 3 and end is 9, which
							// leaves "hi thanks"; when no ':' follows, the text is kept.
							int start = c.txt.indexOf("回复@");
							if (start != -1) {
								int end = c.txt.indexOf(":", start);
								if (end > start)
									c.txt = c.txt.substring(0, start)
											+ c.txt.substring(end + 1);
							}
						}
					}
				}
			}
			// Returns true whatever the service outcome.
			return true;
		}
	}
}
