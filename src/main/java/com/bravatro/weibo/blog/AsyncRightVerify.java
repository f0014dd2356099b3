/*
 * Fetches a user's operation rights off the main thread and then checks the single right named by
 * rightTag. doInBackground stores UserService's result in rightReceiver, and onPostExecute turns a
 * denied lockBlogComment, lockTrans or lockMessage into a toast. On a denial the activity finishes
 * when no intent was given; with no denial, a given intent is started. getRight returns a value
 * only after doInBackground has run.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.URight;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.CustomToast;

public class AsyncRightVerify extends AsyncTask<Void, Void, Boolean> {
	URight rightReceiver;
	long userID;
	Activity activity;
	String rightTag;
	Intent intent;

	// 构建函数
	public AsyncRightVerify(Activity _activity, long vsUserId, String _rightTag) {
		userID = vsUserId;
		activity = _activity;
		rightTag = _rightTag;
	}

	public AsyncRightVerify(Activity _activity, Intent _intent, long vsUserId, String _rightTag) {
		userID = vsUserId;
		activity = _activity;
		rightTag = _rightTag;
		intent = _intent;
	}

	public URight getRight() {
		return rightReceiver;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		UserService userService = new UserService();
		rightReceiver = userService.getUserOpRight(userID);
		if (rightReceiver != null)
			return true;
		return false;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		String err = null;
		// A failed fetch or an unlisted tag leaves err null, so it takes the same path as a
		// granted right.
		if (rightReceiver != null) {
			if (rightTag == "lockBlogComment") {
				if (!rightReceiver.hasRight(rightTag))
					err = "发布者已设置禁止评论！";
			}

			else if (rightTag == "lockTrans") {
				if (!rightReceiver.hasRight(rightTag))
					err = "发布者已设置禁止转发！";
			} else if (rightTag == "lockMessage") {
				if (!rightReceiver.hasRight(rightTag))
					err = "对方已经设置禁止私信对话";
			}
		}
		if (err != null) {
			CustomToast.showText(MyEnvironment.context, err, Toast.LENGTH_LONG);
			if (intent == null)
				activity.finish();
		}
		else {
			if(intent != null)
				activity.startActivity(intent);
		}
	}
}
