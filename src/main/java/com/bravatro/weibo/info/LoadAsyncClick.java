/*
 * Runs the server call behind a tap on a list row, then updates that list or opens a screen. The
 * constructor keeps the activity, the adapter, the tapped position and the item at that position.
 * doInBackground chooses a service call by the click-source code in mViewClicked and stores that
 * service in mService. onPostExecute switches on the same code to remove rows, set the toast text
 * or start an activity, then passes the result, which the friend-request error case may override,
 * to the superclass.
 */
package com.bravatro.weibo.info;

import android.app.Activity;
import android.content.Intent;

import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.mall.BuyCounterDlg;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.FriendRequest;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.sharesdk.RequestWxAct;
import com.bravatro.weibo.sharesdk.WXEntryActivity;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.List;

public class LoadAsyncClick extends LoaderAsyncTask {
	/**
	 * Click-source codes passed in as viewSrc, each selecting a branch in doInBackground,
	 * onPostExecute or both; 12, 15, 16, 19 and 20 have no branch in either, so they finish with a
	 * true result and no action here.
	 */
	public final static int
			CLICK_SRC_COMMENT_BLACK_ADD   = 7,		//将评论者加入黑名单
			CLICK_SRC_COMMENT_DEL         = 8,		//删除评论
			CLICK_SRC_COLLECT_VIDEO       = 9,		
			CLICK_SRC_HOME_PAGE           = 10,		//点击用户头像，进入用户主页
			CLICK_SRC_NOTICE_DEL          = 11,		//通知列表，删除一个通知
			CLICK_SRC_AD_DETAIL           = 12,
			CLICK_SRC_FRIEND_REQ_ADD      = 13,
			CLICK_SRC_FRIEND_REQ_IGNORE   = 14,
			CLICK_SRC_LIBRARY_VIDEO_PENGDING = 15,			//我的视频库 审核通知
			CLICK_SRC_LIBRARY_VIDEOS      = 16,			//我的视频库 视频列表中，单个视频数据
			CLICK_SRC_LIBRARY_VIDEO       = 17,			//视频入库成功/失败通知
			CLICK_SRC_LIBRARY_VIDEO_HOME  = 18,
			CLICK_SRC_BADGE_VIEW          = 19,
			CLICK_SRC_VIDEO_TOP_BY_CARD   = 20,			//点击视频置顶卡
			CLICK_SRC_NOTICE_DEL_ALL      = 21,
			CLICK_SRC_SHARE_WX_FRIEND     = 22,
			CLICK_SRC_SHARE_WX            = 23;

	Activity      mActivity;
	/**
	 * Cast per branch to Comment, Notice, FriendRequest or Base, so the code passed in must match
	 * the adapter's item type.
	 */
	Object item;
	int mPos;
	ListBaseAdapter<?> curAdapter;
	/**
	 * Loaded by the share branches in the background and put in the cache for the share screen in
	 * onPostExecute.
	 */
	VBlog mBlog;

	public LoadAsyncClick(Activity act, int pos, int viewSrc, ListBaseAdapter<?> adapter) {
		super(act);
		mActivity = act;
		mViewClicked = viewSrc;
		mPos = pos;
		curAdapter = adapter;
		// The item is read here, before the task runs, but later removals use mPos again, so they
		// rely on the row still being at that position.
		item = curAdapter.getItem(mPos);		
	}
	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays true for codes that do no background work, such as CLICK_SRC_HOME_PAGE, so their
		// branch in onPostExecute still runs.
		boolean ret = true;
		VBlogService blogService = new VBlogService();
		UserService userService = new UserService();
		switch (mViewClicked) {
		case CLICK_SRC_COMMENT_BLACK_ADD:
			Comment comment = (Comment) item;
			// mService is kept so that the error of the last call can be checked after the call,
			// as onPostExecute does for a failed friend request.
			mService = userService;
			ret = userService.blackListAdd(comment.uid);
			// The comment is deleted only when typeTo is TYPE_TO_BLOG. Its result is ignored, so ret
			// reflects the blacklist call alone.
			if (ret && (comment.typeTo == Comment.TYPE_TO_BLOG)) {
				blogService.commentDel(comment);
			}
			break;
		case CLICK_SRC_COMMENT_DEL:
			comment = (Comment) item;
			mService = blogService;
			ret = blogService.commentDel(comment);
			break;
		case CLICK_SRC_COLLECT_VIDEO:
		case CLICK_SRC_LIBRARY_VIDEO:
			Notice n = (Notice) item;
			// target stays null unless the branch loads it; for a library notice whose params are
			// not exactly two entries, ret becomes false and nothing is opened.
			VBlog target = null;
			if (mViewClicked == CLICK_SRC_COLLECT_VIDEO) {
				target = blogService.loadBlogById(Helper.parseLong(n.requestID));
			}
			else if ((mViewClicked == CLICK_SRC_LIBRARY_VIDEO) && n.params!=null &&(n.params.length==2)){
				target = blogService.loadBlogById(Helper.parseLong(n.params[1]));
			}
			mService = blogService;
			if (target != null) {
				// BlogDetailAct is started without extras in onPostExecute, so the blog is handed
				// over through the cache, keyed by VBlog's simple class name.
				CacheService.set(VBlog.class.getSimpleName(), target);				
			}
			ret = target!=null;
			break;
		case CLICK_SRC_NOTICE_DEL:
			n = (Notice) item;
			mService = userService;
			ret = userService.delNotice(n.noticeID, n.type);
			break;
		case CLICK_SRC_FRIEND_REQ_ADD:	
			FriendRequest req = (FriendRequest) item;
			mService = userService;
			// 1 is sent for accepting and 0 for ignoring, matching the two friend-request click
			// codes.
			ret = userService.friendRequestResppone(1, req.requestId);
			break;
		case CLICK_SRC_FRIEND_REQ_IGNORE:
			req = (FriendRequest) item;
			mService = userService;
			ret = userService.friendRequestResppone(0, req.requestId);			
			break;
		case CLICK_SRC_NOTICE_DEL_ALL:
			List<Notice> list = (List<Notice>) curAdapter.getListItems();
			mService = userService;
			// ret is overwritten by each call, so only the last notice's result counts; on an
			// empty list ret stays true and onPostExecute clears the adapter.
			for (Notice t : list) {
				ret = userService.delNotice(t.noticeID, t.type);				
			}
			break;
		case CLICK_SRC_SHARE_WX:
		case CLICK_SRC_SHARE_WX_FRIEND:
			Notice no = (Notice) item;
			mService = blogService;
			mBlog = blogService.loadBlogById(Helper.parseLong(no.requestID), false);
			ret = mBlog!=null;
			break;
		default:
			break;
		}
		return ret;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// A null result is treated as failure.
		if (result == null) {
			result = false;
		}
		if (result) {
			switch (mViewClicked) {
			case CLICK_SRC_COMMENT_BLACK_ADD:
				mToastStr = "已将Ta加入黑名单";
				Comment comment = (Comment) item;	
				//如果对方留言时，需要从列表中同步删除
				if (comment.typeTo == Comment.TYPE_TO_BLOG) {
					curAdapter.removeItem(mPos);
					curAdapter.notifyDataSetChanged();
				}				
				break;
			case CLICK_SRC_COMMENT_DEL:
			case CLICK_SRC_NOTICE_DEL:
			case CLICK_SRC_FRIEND_REQ_ADD:
			case CLICK_SRC_FRIEND_REQ_IGNORE:
				if (CLICK_SRC_FRIEND_REQ_ADD == mViewClicked) {
					mToastStr = "已添加Ta为好友";
				}
				curAdapter.removeItem(mPos);
				curAdapter.notifyDataSetChanged();
				break;				
			case CLICK_SRC_COLLECT_VIDEO:
			case CLICK_SRC_LIBRARY_VIDEO:
				mActivity.startActivity(new Intent(mActivity, BlogDetailAct.class));
				break;
			case CLICK_SRC_HOME_PAGE:
				Base base = (Base) item;
				Intent intent = new Intent(mActivity,HomePageAct.class).putExtra("UId", base.uid);
				mActivity.startActivity(intent.putExtra("Nick", base.nickName));
				break;
			case CLICK_SRC_LIBRARY_VIDEO_HOME:
				Notice n = (Notice) item;
				if (n.params != null && (n.params.length == 2)) {
					// params[0] is read as the user id here, while the library-video branch in
					// doInBackground reads params[1] as the blog id.
					mActivity.startActivity(new Intent(mActivity, HomePageAct.class).putExtra("UId", Helper.parseLong(n.params[0])));	
				}
				break;
			case CLICK_SRC_NOTICE_DEL_ALL:
				curAdapter.clear();
				curAdapter.notifyDataSetChanged();
				break;
			case CLICK_SRC_SHARE_WX_FRIEND:
			case CLICK_SRC_SHARE_WX:
				CacheService.set("Blog", mBlog);
				// isInResponseScope() chooses WXEntryActivity or RequestWxAct; the SceneSession
				// extra is true only for CLICK_SRC_SHARE_WX and false for the friend variant.
				boolean sendWXResp = WXEntryActivity.isInResponseScope();
				mActivity.startActivity(new Intent(mActivity, sendWXResp ? WXEntryActivity.class : RequestWxAct.class).putExtra("SceneSession", (mViewClicked == CLICK_SRC_SHARE_WX)));
				break;
			}
		}
		else if ((mViewClicked == CLICK_SRC_FRIEND_REQ_ADD) && mService.isErr("40303")) {
			result = true;
			alertForFriendExcede((FriendRequest) item);
		}
		super.onPostExecute(result);
	}

	/**
	 * The row at mPos is removed only when the dialog's listener reports onPayOk.
	 */
	private void alertForFriendExcede(FriendRequest item) {
		new BuyCounterDlg(mActivity).setPayListener(new BuyCounterDlg.onPayListener() {
			@Override
			public void onPayOk() {
				curAdapter.removeItem(mPos);
				curAdapter.notifyDataSetChanged();
			}
		}).checkFriendCard(item);
	}
}
