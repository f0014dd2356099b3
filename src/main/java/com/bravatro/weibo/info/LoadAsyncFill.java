/*
 * Background loader for one tab: doInBackground picks the service and paged query by mTabIndex and
 * sets mService and mListData. The comments, letters and notices tabs each have a notice kind, and
 * after a user-started refresh that the service reports as error-free, that notice is cancelled.
 * The reposts tab has no notice kind, so nothing is cancelled for it.
 */
package com.bravatro.weibo.info;

import android.app.Activity;

import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * Loads one tab of InfoAct (转发/评论/私信/通知) into that tab's adapter; a refresh that succeeds
 * clears the tab's notice.
 */
public class LoadAsyncFill extends LoaderAsyncTask {
	int mTabIndex;

	public LoadAsyncFill(Activity act, int viewSrc, int tabIndex, ListBaseAdapter<?> adapter) {
		super(act, viewSrc);
		mTabIndex = tabIndex;
		mListAdapter = adapter;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		VBlogService blogService = new VBlogService();
		UserService userService = new UserService();
		// Stays 0 for tabs without a notice kind, which skips the cancel below.
		int notice = 0;
		switch (mTabIndex) {
		case InfoAct.TAB_INDEX_REHANDS:
			mService = blogService;
			mListData = blogService.loadBlogRehandme(getPageRowIndex());
			break;
		case InfoAct.TAB_INDEX_COMMENTS:
			mService = blogService;
			mListData = blogService.loadCommentsMe(getPageRowIndex(), isClickRefresh());
			notice = DynamicInfo.NOTICE_COMMENT;
			break;
		case InfoAct.TAB_INDEX_LETTERS:
			mService = userService;
			mListData = userService.getLetterGroupStranger(getPageRowIndex(), isClickRefresh());
			notice = DynamicInfo.NOTICE_LETTER;
			break;
		case InfoAct.TAB_INDEX_NOTICE:
			mService = userService;
			mListData = userService.loadNotices2(getPageRowIndex(), isClickRefresh());
			notice = DynamicInfo.NOTICE_SECRE;
			break;
		}
		// Cancels only when isClickRefresh is true and the service reports no error; the
		// short-circuit never reaches mService when notice is 0.
		if (notice != 0 && isClickRefresh() && !mService.isErr())
			CheckService.getThis().mDynamicProcessor.cancelNotice(notice);
		// A null result from the service counts as failure.
		return mListData != null;
	}
}
