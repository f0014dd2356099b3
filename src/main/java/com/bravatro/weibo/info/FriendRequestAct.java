/*
 * Lists pending friend requests in a pull-to-refresh list and lets the user accept, ignore or
 * visit the requester. onCreate sets up a header with only the back button visible, binds the
 * inner adapter and starts a LoadAsync. That first load passes R.id.refresh when the cached
 * MsgGroup has a positive count. onClick starts later loads from the refresh, header and footer
 * views. A tapped row opens a three-option dialog whose accept and ignore choices run
 * LoadAsyncClick on that adapter position, and a successful refresh zeroes the shared cached
 * count.
 */
package com.bravatro.weibo.info;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.FriendRequest;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;
import com.bravatro.weibo.widget.ViewHolderInfoStyle;

//属于微博动态的一种
public class FriendRequestAct extends ListActivity implements View.OnClickListener {
	AdapterFriendRequest adapterRequest;
	/**
	 * Cached group read in onCreate and zeroed by the background load; it may be null, and each
	 * use checks for that.
	 */
	MsgGroup msgGroupSrc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull,  BaseFrameUser.BAR_VISIBLE_BACK, "好友申请");

		adapterRequest = new AdapterFriendRequest();
		loadControls();
		msgGroupSrc = (MsgGroup) CacheService.get("MsgGroup", true);
		// With no pending count, 0 is passed, so the first load is not sent with the refresh id.
		int id = (msgGroupSrc != null && msgGroupSrc.count > 0) ? R.id.refresh
				: 0;
		new LoadAsync(id).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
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
		// Undoes the one-row shift that the pull list's header adds; position 0 is left unchanged.
		if (getListView().getHeaderViewsCount() > 0 && position > 0) {
			position--;
		}
		final FriendRequest request = adapterRequest.getItem(position);
		final int pos = position;
		// The labels are matched by index to the which branches. Accept and ignore go to
		// LoadAsyncClick on the same adapter position.
		new AlertDlg2(this, new String[] { "添加为好友", "TA的主页", "忽略" }, v, false)
				.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							new LoadAsyncClick(FriendRequestAct.this, pos, LoadAsyncClick.CLICK_SRC_FRIEND_REQ_ADD,
									adapterRequest).execute();
						} else if (which == 1) {
							AppHelper.goHomePage(FriendRequestAct.this,
									request.uid, request.nickName);
						} else if (which == 2) {
							new LoadAsyncClick(FriendRequestAct.this, pos, LoadAsyncClick.CLICK_SRC_FRIEND_REQ_IGNORE,
									adapterRequest).execute();
						}
					}
				}).show();
	}

	private void loadControls() {
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		((PullRefreshListView) getListView()).setEmptyStr("当前您没有待处理的加好友申请");
		((PullRefreshListView) getListView()).setOutterClickListener(this);
		adapterRequest.setView(getListView());
		setListAdapter(adapterRequest);
	}

	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(FriendRequestAct.this, viewSrc);
			mListAdapter = adapterRequest;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// Only the page row index is passed; unlike the comment list, no refresh flag goes to
			// the service.
			mListData = service.loadFriendRequest(getPageRowIndex());
			// The cached count and the friend-request notice are cleared only after a refresh that
			// succeeded, so a failed load leaves the pending-request badge in place.
			if (isClickRefresh() && !mService.isErr()) {
				if (msgGroupSrc != null)
					msgGroupSrc.count = 0;
				CheckService.getThis().mDynamicProcessor.cancelNotice(DynamicInfo.NOTICE_FRIEND_REQUEST);
			}
			// Returns true whatever the outcome; the service's error state is kept in mService.
			return true;
		}
	}

	private class AdapterFriendRequest extends
			ListBaseAdapter<FriendRequest> {
		/**
		 * Inflates from MyEnvironment.context, not from the theme context that the other adapters
		 * use.
		 */
		LayoutInflater inflater = LayoutInflater.from(MyEnvironment.context);
		LoaderService loaderService = LoaderService.getService();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderInfoStyle holder;
			if (convertView == null) {
				holder = new ViewHolderInfoStyle();
				convertView = inflater.inflate(R.layout.info_style_item, null);
				// Hands this activity to initView as the row's click listener.
				holder.initView(convertView, FriendRequestAct.this);
			} else {
				holder = (ViewHolderInfoStyle) convertView.getTag();
			}
			FriendRequest request = getItem(position);
			// requestDes goes straight to setText, with no TextFormater pass like the comment rows
			// get.
			holder.infoMain.setText(request.requestDes);
			holder.nickName.setText(request.nickName);
			holder.timeAt.setText(Helper.getTimeDesPoint(request.timeAt));
			loaderService.drawView(holder.profile, request);
			// Tagged with the row position on every bind, after drawView, so recycled rows point
			// at their current item.
			holder.profile.setTag(Integer.valueOf(position));
			return convertView;
		}
	}
}
