/*
 * Background task that loads one blog by id through VBlogService and, on success, opens its video
 * detail screen from the given activity.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;

import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/**
 * Loads a blog by its id, then opens its detail screen.
 */
public class AsyncTaskBlog extends LoaderAsyncTask {
	long mBlogId;
	Activity mActivity;
	VBlog mBlog;

	public AsyncTaskBlog(long blogId, Activity activity) {
		// No view id is passed to the base task, so this task does not feed a list.
		super(activity);
		mBlogId = blogId;
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		VBlogService service = new VBlogService();
		mService = service;
		mBlog = service.loadBlogById(mBlogId);
		return mBlog != null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The detail screen opens only if the load returned a blog; on failure nothing opens here.
		if (mBlog != null)
			mActivity.startActivity(IntentFactory.getVideoDetail(mActivity, mBlogId, mBlog));
	}
}
