/*
 * Message tab: a pull-to-refresh list of message groups loaded through UserService, with an unread
 * count badge on each row. A tap hands the chosen group to its screen through CacheService and
 * opens that screen. The first load, and a reload when the tab becomes visible again, depend on
 * whether CheckService reports unread messages. MainFragmentAct also calls dbclickRefresh to
 * reload.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.info.CommentMeAct;
import com.bravatro.weibo.info.FriendRequestAct;
import com.bravatro.weibo.info.InfoAct;
import com.bravatro.weibo.info.LetterAct;
import com.bravatro.weibo.info.MsgAtmeAct;
import com.bravatro.weibo.info.MsgDynamicAct;
import com.bravatro.weibo.info.MsgLikeAct;
import com.bravatro.weibo.info.NoticesAct;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

/**
 * 消息tab：消息分组列表(评论/好友请求/通知/动态/喜欢/@我/私信), 点击进入各分组界面。
 */
public class InfoFrg extends ListFragment implements View.OnClickListener {
	Activity hostActivity;
	GroupAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is kept so that the loader and the adapter's inflater have a Context.
		hostActivity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list_view_pull, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		((PullRefreshListView) getListView()).setOutterClickListener(this);
		AppHelper.defalutListView(getListView());
		mAdapter = new GroupAdapter();
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
		// With unread messages, the first load uses the refresh id, which asks the server for
		// fresh data; without them it is a plain first load (0).
		new LoadAsync(CheckService.getThis().getDynamicInfo().isExistInMsg() ? R.id.refresh : 0).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The group screens clear the count of the group handed to them.
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// A hidden tab that turns visible reloads only when there is unread content. mAdapter is
		// null until the view has been created.
		if (!hidden && mAdapter != null && CheckService.getThis().getDynamicInfo().isExistInMsg())
			dbclickRefresh();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows are subtracted so the position indexes the adapter's data.
		MsgGroup group = mAdapter.getItem(position - l.getHeaderViewsCount());
		Class<?> cls = null;
		switch (group.type) {
		case DynamicInfo.NOTICE_COMMENT:
			cls = CommentMeAct.class;
			break;
		case DynamicInfo.NOTICE_LETTER:
			// The letter screen reads both the group and this adapter from the cache, so it can
			// update the row. The count is zeroed here before the screen opens.
			CacheService.set("LetterGroup", group);
			CacheService.set("LetterGroupAdapter", mAdapter);
			group.count = 0;
			startActivity(new Intent(hostActivity, LetterAct.class));
			return;
		case DynamicInfo.NOTICE_FRIEND_REQUEST:
			cls = FriendRequestAct.class;
			break;
		case DynamicInfo.NOTICE_SECRE:
			cls = NoticesAct.class;
			break;
		case DynamicInfo.NOTICE_DYNAMIC:
			cls = MsgDynamicAct.class;
			break;
		case DynamicInfo.NOTICE_LETTER_STRANGE:
			// the type "5" opens InfoAct on its letters tab, which lists the strangers' letters
			group.count = 0;
			startActivity(new Intent(hostActivity, InfoAct.class).setType("5"));
			return;
		case DynamicInfo.NOTICE_LIKE_REHAND:
			cls = MsgLikeAct.class;
			break;
		case DynamicInfo.NOTICE_ATME:
			cls = MsgAtmeAct.class;
			break;
		}
		// Types not listed in the switch leave cls null, so tapping them does nothing.
		if (cls != null) {
			// Every group screen reads its group from the shared "MsgGroup" cache key, so the key
			// must be set before startActivity.
			CacheService.set("MsgGroup", group);
			startActivity(new Intent(hostActivity, cls));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh:
		case R.id.headview:
		case R.id.footview:
			new LoadAsync(v.getId()).execute();
			break;
		}
	}

	/**
	 * Called by the host activity when the current tab is tapped again, and by onHiddenChanged.
	 */
	public void dbclickRefresh() {
		new LoadAsync(R.id.refresh).execute();
	}

	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(hostActivity, viewSrc);
			// The base task fills this adapter with mListData after the background load.
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// A null result means the load failed, and the base task then gets false.
			mListData = service.getMsgGroups(getPageRowIndex(), isClickRefresh());
			return mListData != null;
		}
	}

	private class GroupAdapter extends ListBaseAdapter<MsgGroup> {
		/**
		 * Built when the adapter is constructed, so hostActivity must already be set; onCreate
		 * runs before onViewCreated, so it is.
		 */
		LayoutInflater mInflater = LayoutInflater.from(hostActivity);

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.msg_group_item, null);
			MsgGroup group = getItem(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			// Letter groups show the sender's picture, the others their type's icon.
			if (group.imgRes != 0)
				icon.setImageResource(group.imgRes);
			else
				LoaderService.getService().drawView(icon, group);
			((TextView) convertView.findViewById(R.id.name)).setText(group.nickName);
			((TextView) convertView.findViewById(R.id.des)).setText(group.txt);
			((TextView) convertView.findViewById(R.id.time_at)).setText(group.timeAt > 0 ? Helper.getTimeDes(group.timeAt) : null);
			TextView count = (TextView) convertView.findViewById(R.id.count);
			count.setText(String.valueOf(group.count));
			// The badge is hidden at 0, which is also how a group looks once its screen has
			// cleared it.
			count.setVisibility(group.count > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
