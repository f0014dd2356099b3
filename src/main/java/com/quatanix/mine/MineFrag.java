/*
 * Shows the signed-in user's profile header above a paged list of either their own videos or the
 * videos they liked, switched by two tabs in the header. VideoAdapter puts the header at position
 * 0. Binding the header wires its views and selects the tab given by defaultTabPos, and that
 * selection calls changeTab, which starts LoadVideoTask or LoadLikeVideoTask. LoadVideoTask also
 * fetches the profile and statistics and hands them to the adapter, which renderUser draws.
 * Refresh taps reload the current tab, and Monitor events either remove a deleted video or redraw
 * the header.
 */
package com.quatanix.mine;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.common.Monitor;
import com.quatanix.model.UserInfo;
import com.quatanix.model.UserStat;
import com.quatanix.rmi.UserService;
import com.quatanix.setting.SettingsActivity;
import com.quatanix.show.AdapterOpusBig;
import com.quatanix.user.UserInfoActivity;
import com.widget.LoaderAsyncTask;
import com.widget.Session;
import com.widget.image.Gallery;
import com.widget.support.RecycleViewFragment;

/**
 * Home Mine
 */
public class MineFrag extends RecycleViewFragment implements View.OnClickListener,
		Monitor.DataChangeListener {

	private RecyclerView recyclerView;
	/**
	 * Profile kept across LoadVideoTask runs; once it is set, later loads that are not click
	 * refreshes skip fetching it again.
	 */
	private UserInfo userInfo;
	/**
	 * Created in onViewCreated before the user-info listener is registered, so it exists before a
	 * user event can arrive.
	 */
	private VideoAdapter videoAdapter;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_bar_iconR:
			case R.id.action_bar_txtR:
				SettingsActivity.start(getActivity());
				break;
			case R.id.refresh:
			case R.id.refresh_pull_foot:
			case R.id.refresh_pull_head:
				// The pressed view's id goes to the task as its load mode, unlike the 0 that
				// VideoAdapter.execute passes; defaultTabPos 0 is the videos tab and 1 the likes
				// tab.
				if (videoAdapter.defaultTabPos == 0) {
					new LoadVideoTask(getActivity(), v.getId()).execute();
				} else {
					new LoadLikeVideoTask(getActivity(), v.getId()).execute();
				}
				break;
		}
	}

	@Override
	public void onDataChange(int type, int mode, Object data) {
		// Opus events are registered by VideoAdapter and user info events in onViewCreated. Only
		// an opus deletion removes an item; other modes are ignored.
		if (type == Monitor.TARGET_OPUS && mode == Monitor.ACTION_DEL) {
			// 删除影片
			if (videoAdapter != null) {
				videoAdapter.removeItem(data);
			}
		} else if (type == Monitor.TARGET_USER_INFO) {
			// 用户更新
			videoAdapter.renderUser();
		}
	}

	/**
	 * Adapter whose position 0 is the profile header, with the other rows coming from
	 * AdapterOpusBig. It keeps its own copy of the user and statistics, set by setUser and drawn
	 * by renderUser.
	 */
	class VideoAdapter extends AdapterOpusBig {

		private ImageView avatarView;
		private TextView detailView;
		private TextView fansView;
		private TextView followView;
		private TextView nicknameView;
		private TextView videoSumView;
		private TextView likeSumView;
		private UserInfo user;
		private UserStat userStat;
		private View headerView;
		/**
		 * changeTab writes this value, and execute, onClick and render read it, so the chosen tab
		 * survives a rebind of the header.
		 */
		int defaultTabPos = 0;

		/**
		 * Tab container that is currently highlighted; it is null until the header is first
		 * rendered.
		 */
		private ViewGroup selectedTabView;

		public VideoAdapter(boolean isOwner) {
			super(1);
			setEmptyTip(isOwner ? "还没有创作视频呢" : "没有喜欢的视频");
			setHeadViewChangeWith(true);
			// The fragment, not the adapter, is registered, so an opus deletion reaches
			// onDataChange and from there removeItem.
			Monitor.get().registListen(Monitor.TARGET_OPUS, MineFrag.this);
		}

		/**
		 * Each tab is a ViewGroup whose child 0 is the label and child 1 the selection indicator.
		 * Because render calls this on every bind of the header, the early return stops a rebind
		 * to the same view, such as after notifyDataSetChanged, from starting another load.
		 */
		private void selectTab(View view) {
			if (selectedTabView != null
					&& selectedTabView == view)
				return;

			if (selectedTabView != null) {
				((TextView) selectedTabView.getChildAt(0)).setTextColor(Color.parseColor("#9a9a9a"));
				selectedTabView.getChildAt(1).setVisibility(View.INVISIBLE);
			}
			ViewGroup g = (ViewGroup) view;

			((TextView) g.getChildAt(0)).setTextColor(Color.parseColor("#ffffff"));
			g.getChildAt(1).setVisibility(View.VISIBLE);
			selectedTabView = g;
			changeTab(selectedTabView);
		}

		public void setUser(UserInfo u, UserStat stat) {
			this.user = u;
			this.userStat = stat;
		}

		/**
		 * Does nothing until render has bound the header. The detail text is replaced only when it
		 * is non-empty, so otherwise the layout's own text stays.
		 */
		public void renderUser() {
			if (headerView == null)
				return;
			if (user != null) {
				nicknameView.setText(user.nick_name);
				fansView.setText(user.fans_count + "");
				followView.setText(user.follow_count + "");
				if (user.detail != null && user.detail.length() > 0) {
					detailView.setText(user.detail);
				}

				Gallery.get().drawView(avatarView, user);
			}
			if (userStat != null) {
				videoSumView.setText("发布（" + userStat.creation_count + "）");
				likeSumView.setText("喜欢（" + userStat.like_count + "）");
			}
		}

		@Override
		public ItemHoder onCreateViewHolder(ViewGroup parent, int viewType) {
			// The profile header is inflated here; all other types come from the base adapter.
			if (viewType == TYPE_HEAD) {
				View root = getActivity().getLayoutInflater().inflate(R.layout.mine_head_item,
						parent, false);
				return new ItemHoder(root, viewType);
			}
			return super.onCreateViewHolder(parent, viewType);
		}

		@Override
		public void onBindViewHolder(ItemHoder holder, int position) {
			// Position 0 is always the header row, which render binds instead of the base adapter.
			if (position == 0) {
				render(holder.itemView);
			} else {
				super.onBindViewHolder(holder, position);
			}
		}

		public void execute() {
			if (defaultTabPos == 0) {
				new LoadVideoTask(getActivity(), 0).execute();
			} else {
				new LoadLikeVideoTask(getActivity(), 0).execute();
			}
		}

		/**
		 * Each bind looks up the header views again and replaces all listeners, then selects the
		 * tab for defaultTabPos and draws the stored user. The nickname is first filled from the
		 * session user, so it shows before the profile load finishes.
		 */
		public void render(View header) {
			headerView = header;
			View profBtn = header.findViewById(R.id.edit_btn);
			profBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (user != null) {
						UserInfoActivity.startProf(getActivity(), user);
					}
				}
			});
			View fansBtn = header.findViewById(R.id.startFans);
			fansBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					RelationActivity.startFans(getActivity());
				}
			});
			View followBtn = header.findViewById(R.id.startFollow);
			followBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					RelationActivity.startFollow(getActivity());
				}
			});
			nicknameView = (TextView) header.findViewById(R.id.user_name);
			nicknameView.setText(Session.get().user.nick_name);
			fansView = (TextView) header.findViewById(R.id.fans_txt);
			followView = (TextView) header.findViewById(R.id.follow_txt);
			detailView = (TextView) header.findViewById(R.id.detail_txt);
			videoSumView = (TextView) header.findViewById(R.id.p_txt);
			likeSumView = (TextView) header.findViewById(R.id.p_lke);

			avatarView = (ImageView) header.findViewById(R.id.user_avatar);
			avatarView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (user != null) {
						UserInfoActivity.startProf(getActivity(), user);
					}
				}
			});
			final ViewGroup tabV = (ViewGroup) header.findViewById(R.id.video_tab);
			tabV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v == selectedTabView)
						return;
					selectTab(tabV);
				}
			});

			final ViewGroup tabL = (ViewGroup) header.findViewById(R.id.like_tab);
			tabL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (v == selectedTabView)
						return;
					selectTab(tabL);
				}
			});

			// On the first bind selectedTabView is null, so this selection starts the first load
			// of the list; onViewCreated starts none itself.
			if (defaultTabPos == 0) {
				selectTab(tabV);
			} else {
				selectTab(tabL);
			}
			renderUser();
		}
	}

	public MineFrag() {
		super(R.layout.mine_frag);
	}

	/**
	 * Maps the tab container's id to defaultTabPos. Any other id leaves the index unchanged but
	 * still triggers a reload.
	 */
	private void changeTab(View selectedTabV) {
		if (selectedTabV.getId() == R.id.video_tab) {
			videoAdapter.defaultTabPos = 0;
		} else if (selectedTabV.getId() == R.id.like_tab) {
			videoAdapter.defaultTabPos = 1;
		}
		videoAdapter.execute();
	}

	@Override
	protected void onViewCreated() {
		recyclerView = getRecyclerView();
		recyclerView.setLayoutManager(new LinearLayoutManager(hostActivity));
		videoAdapter = new VideoAdapter(true); // 作者自己看
		resetAdapter(videoAdapter);
		// Registered after videoAdapter exists, because the user-info branch of onDataChange uses
		// it directly.
		Monitor.get().registListen(Monitor.TARGET_USER_INFO, this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void resetAdapter(VideoAdapter adapter) {
		recyclerView.setAdapter(adapter);
	}

	class LoadVideoTask extends LoaderAsyncTask {

		private UserStat userStat;
		private long userId = Session.getUid();

		public LoadVideoTask(Context context, int loadM) {
			super(context, loadM);
			taskAdapter = videoAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// userStat belongs to this new task and is still null here, so the profile is fetched
			// on a click refresh or while the fragment has no userInfo. A failed profile fetch
			// ends the task with false before any videos are requested.
			if (isClickRefresh() || (userInfo == null && userStat == null)) {
				// 0.加载用户的基本信息
				UserInfo u = service.getUser(userId);
				if (u == null) {
					return false;
				}
				userInfo = u;
				// 1.加载用户的统计信息
				userStat = service.getUserStat(userId);
			}
			// 2.加载用户的视频
			mListData = service.loadUserMovies(userId, getPageRowIndex(), isClickRefresh());
			return mListData != null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only a run that fetched the statistics gives the adapter new user data; other runs
			// leave the adapter's previous copy in place.
			if (userInfo != null && userStat != null) {
				videoAdapter.setUser(userInfo, userStat);
			}
			// Also rebinds position 0, which reaches renderUser through render.
			videoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads a page of liked videos without touching the profile, so the header keeps the data from
	 * the last LoadVideoTask.
	 */
	class LoadLikeVideoTask extends LoaderAsyncTask {
		private long userId = Session.getUid();

		public LoadLikeVideoTask(Context context, int loadM) {
			super(context, loadM);
			taskAdapter = videoAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// 用户喜欢的视频
			mListData = service.loadUserLikeMovies(userId, getPageRowIndex(), isClickRefresh());
			return mListData != null;
		}

		@Override
		public void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			videoAdapter.notifyDataSetChanged();
		}
	}
}
