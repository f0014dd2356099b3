/*
 * Edits the user's privacy scopes fetched from the server. onCreate starts LoadAsync with action 0
 * to fetch a UPrivate and, on success, builds three single-choice rows. Edits only change each
 * row's valueIndex, because the rows have no preference key. Leaving through the back bar or the
 * back key calls save, which sends all three choices in one request with action 1 if the listener
 * flagged a change. A failed fetch or a failed save closes the screen.
 */
package com.bravatro.weibo.set;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.UPrivate;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class PrivateSetAct extends ListActivity implements View.OnClickListener {
	SetAdapter mAdapter;
	final int FLAG_BLACK_LIST = 0;

	UPrivate mPrivate;
	ItemCickListener mItemCickListener = new ItemCickListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view,
				BaseFrameUser.BAR_VISIBLE_BACK, "隐私设置");
		findViewById(R.id.back).setOnClickListener(this);
		new LoadAsync(0).execute();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			save();
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Saving here covers the hardware back key, which the back-bar handler above does not
			// see.
			save();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ParamObject paramObject = mAdapter.getItem(position);
		mItemCickListener.onClick(paramObject, v, this);
	}

	private void save() {
		// mPrivate is null until the fetch succeeds, and until then there are no rows to read
		// from.
		if (mPrivate != null && mItemCickListener.changed) {
			new LoadAsync(1).execute();
		}
	}

	private void fillList() {
		if (mPrivate == null)
			return;
		mAdapter = new SetAdapter(this);
		List<ParamObject> list = new ArrayList<ParamObject>(6);
		// The null key leaves both key and keyIndex unset, so the listener stores nothing in
		// Prefers for these rows.
		ParamObject paramObject = new ParamObject("评论权限设置:", ParamObject.STYLE_INTO_SINGLE, "设置谁可以评论您的视频", null);
		// Scope values are matched to positions. A commentScope of 3 selects "我的好友" at index 2.
		paramObject.setValueArr(new int[] { 0, 1, 3, 4 }, new String[] { "所有人", "我关注的人", "我的好友", "禁止所有人" }, mPrivate.commentScope);
		list.add(paramObject);

		paramObject = new ParamObject("私信私频权限设置:", ParamObject.STYLE_INTO_SINGLE, "设置谁可以给我发私信私频", null);
		paramObject.setValueArr(new int[] { 0, 1, 3, 4 }, new String[] { "所有人", "我关注的人", "我的好友", "禁止所有人" }, mPrivate.msgScope);
		list.add(paramObject);

		paramObject = new ParamObject("好友列表公开:", ParamObject.STYLE_INTO_SINGLE, "设置好友名单是否对外公开", null);
		paramObject.setValueArr(new int[] { 0, 4 }, new String[] { "是", "否" }, mPrivate.friendScope);
		list.add(paramObject);

		mAdapter.setListItems(list);
		this.setListAdapter(mAdapter);

	}

	private class LoadAsync extends LoaderAsyncTask {
		int action;

		public LoadAsync(int _action) {
			super(PrivateSetAct.this);
			action = _action;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			if (action == 0) {
				mPrivate = service.getUserPrivate(CacheService.getUid());
				if (mPrivate != null)
					return true;
			} else {
				StringBuilder sBuilder = new StringBuilder();
				// The loop pairs paramArr[i] with getItem(i), so these names must stay in the same
				// order as the rows built in fillList.
				String[] paramArr = new String[] { "lockBlogComment", "lockMessage", "showFriend" };
				for (int i = 0, j = paramArr.length; i < j; i++) {
					ParamObject paramObject = mAdapter.getItem(i);
					// Each chosen value goes through getScope, and the body ends with a trailing
					// "&", as in "lockBlogComment=…&lockMessage=…&showFriend=…&".
					sBuilder.append(paramArr[i]).append("=")
							.append(mPrivate.getScope(paramObject.valueArr[paramObject.valueIndex]))
							.append("&");
				}
				return service.setUserPrivate(sBuilder.toString());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				if (action == 0)
					fillList();
			} else {
				// A failed fetch and a failed save both close the activity.
				finish();
			}
			super.onPostExecute(result);
		}

	}

}
