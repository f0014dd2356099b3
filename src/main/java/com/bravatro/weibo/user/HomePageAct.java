/*
 * Shows a user's profile page: a header with avatar, banner, counts, badges and a relation button
 * sits above one list that switches among five tabs (videos, friends, followings, fans,
 * libraries). onCreate resolves the user from the intent extras, falling back to the logged-in
 * uid, builds the header in loadControls and starts a LoadAsync that fetches the user info and the
 * first page of the current tab. That task's result feeds fillValues, which redraws the header
 * from mUserinfo. Tab clicks go through switchTab, which reuses a per-tab adapter cached in
 * arrayAdapter and loads only when it is empty. Follow, friend-removal and blacklist changes run
 * in LoadAsyncClick and, on success, update mUserinfo's relation and counts before refilling the
 * header, while ListScrollListener pins the tab strip once it scrolls past the list's top edge.
 */
package com.bravatro.weibo.user;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.BaseListActivity;
import com.bravatro.weibo.ImgCropSelectAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WritePublishAct;
import com.bravatro.weibo.adapters.BlogListAdapterHome;
import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.AppViewHelper;
import com.bravatro.weibo.common.ByteArrayOutStream;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.library.LibraryHomeAct;
import com.bravatro.weibo.library.LibrarySquareAct;
import com.bravatro.weibo.library.LibrarySquareAdapter;
import com.bravatro.weibo.mall.Badge;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.relation.AdapterAttention;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import widget.PopwndTip;

public class HomePageAct extends BaseListActivity implements View.OnClickListener {
	/**
	 * Tab indices are also positions in TAB_GROUP_IDS and in arrayAdapter, so the three orders
	 * must stay in step.
	 */
	final int TAB_INDEX_VIDEOS = 0, TAB_INDEX_FRIEND = 1, TAB_INDEX_ATTENTION = 2, TAB_INDEX_FANS = 3, TAB_INDEX_LIBRARYS = 4;
	final int[] TAB_GROUP_IDS = { R.id.layout_video, R.id.layout_friend, R.id.layout_attention, R.id.layout_fans, R.id.layout_lib };
	/**
	 * MENU_FUNCTION_BLACK serves as an offset: plus 3 it gives the blacklist entry's index in the
	 * alertTopMenu list.
	 */
	final int MENU_FUNCTION_BLACK = 0, MENU_FUNCTION_FRIEND = 1;
	/**
	 * Uid of the shown user; -1 from the intent means none was given, and LoadAsync replaces it
	 * with the uid the server returns.
	 */
	long mUid;
	String mNick;
	int mTabIndex = 0;
	BlogListAdapterHome mAdapterVideo;
	LibrarySquareAdapter mAdapterLibrary;
	View mLayoutHead, mLayoutProfile;
	Userinfo mUserinfo;
	/**
	 * 1 if the friend-removal dialog's checkbox was ticked, else 0; written by friendCancel and
	 * read by LoadAsyncClick with code 1.
	 */
	int mFriendDelFollowing;
	boolean mTryGuestRegist;
	private PopwndTip mPopwndTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent it = getIntent();
		mUid = it.getLongExtra("UId", -1);
		mNick = it.getStringExtra("Nick");

		// With neither uid nor nick in the intent, the page shows the logged-in user. A nick
		// without a uid keeps -1 and is resolved by loadUserInfo.
		if (mUid == -1 && mNick == null)
			mUid = CacheService.getUid();

		String title = "我的主页";
		if (CacheService.getUid() != mUid)
			title = "个人主页";
		new BaseFrameHead(this, R.layout.home_page, BaseFrameUser.BAR_VISIBLE_BACK, title);

		loadControls();

		// Source 0 makes this first task fetch the user info as well as the first video page.
		new LoadAsync(0).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears whatever is held under LetterCamera each time the page comes back to the front.
		CacheService.set("LetterCamera", null);

		// Refreshes only when a ViewRefresh value is cached. On the user's own page a different
		// HostUserInfo object, as published by LoadAsync or changed elsewhere, replaces mUserinfo
		// before the header is refilled.
		if (CacheService.get("ViewRefresh", true) != null) {
			Userinfo user = (Userinfo) BeanCache.get().get("HostUserInfo");
			if (user != mUserinfo && user != null && mUserinfo != null)
				if (CacheService.isSelf(mUid))
					mUserinfo = user;
			fillValues();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The popup tip is only stopped or destroyed if it exists.
		if (mPopwndTip != null)
			mPopwndTip.onStop(8);
	}

	@Override
	protected void onDestroy() {
		if (mPopwndTip != null)
			mPopwndTip.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Until user info has loaded only back and the pull-down header act, because every other
		// case reads mUserinfo.
		if ((mUserinfo != null || id == R.id.back || id == R.id.headview)) {
			switch (id) {
			case R.id.edit_user_info:
			case R.id.profile:
				// Editing opens only on the user's own page and only when the guest check passes.
				if (CacheService.getUid() == mUid)
					if (AppHelper.checkGuestPermission(HomePageAct.this)) {
						Intent intent = new Intent(HomePageAct.this, AccountInfoEditAct.class);
						startActivity(intent);
					}
				break;
			case R.id.layout_video:
			case R.id.layout_friend:
			case R.id.layout_attention:
			case R.id.layout_fans:
			case R.id.layout_lib:
				switchTab(v);
				break;
			case R.id.back:
				finish();
				break;
			case R.id.refresh:
				if (CacheService.isSelf(mUid))
					alertTopMenuOfMine(v);
				else
					alertTopMenu(v);
				break;
			case R.id.banner:
				// The banner menu appears only on the own page. Entries 0 and 1 go to the cropper
				// at 640 by 300 with BannerSave as callback; entry 2 hands the banner view through
				// CacheService to HomePageBannerAct.
				if (CacheService.isSelf(mUserinfo.uId)) {
					new AlertDlg2(this, new String[] { "相机拍摄", "手机相册", "系统图片" }, v).setClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0 || which == 1)
								ImgCropSelectAct.imgSelect(HomePageAct.this, 640, 300, which, new BannerSave(mUserinfo.accountInfo));
							else if (which == 2) {
								CacheService.set("Banner", findViewById(R.id.banner));
								startActivity(new Intent(HomePageAct.this, HomePageBannerAct.class));
							}
						}
					}).show();
				}

				break;
			case R.id.layout_level:
				startActivity(IntentFactory.getWebIntent(HomePageAct.this, "http://mall.shop.example/static/expAsk", "经验值说明", "任务中心"));
				break;
			case R.id.attention_add:
				if (AppHelper.checkGuestPermission(HomePageAct.this))
					if (checkRelationPermission()) {
						// Following (alone or mutually) asks to confirm the unfollow, a friend
						// goes to the friend-removal dialog, and any other relation follows at
						// once; all pass the guest and block checks first.
						if (mUserinfo.relation == Userinfo.RELATION_ATTENTION
								|| mUserinfo.relation == Userinfo.RELATION_FANS_ATTENTION)
							new AlertDlg2(this, "取消关注此用户").setClickListener(new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new LoadAsyncClick(HomePageAct.this, R.id.attention_add).execute();
								}
							}).show();
						else {
							if (mUserinfo.relation == Userinfo.RELATION_FRIEND)
								friendCancel(mUserinfo.accountInfo);
							else {
								new LoadAsyncClick(HomePageAct.this, R.id.attention_add).execute();
							}
						}
					}
				break;
			case R.id.badge_level:
				startActivity(IntentFactory.getBadgeIntent(HomePageAct.this, mUid));
				break;
			case R.id.letter_send:
				if (AppHelper.checkGuestPermission(HomePageAct.this))
					if (checkRelationPermission())
						AppHelper.letterSB(mUserinfo.uId, mUserinfo.accountInfo.nickName, mUserinfo.accountInfo.profile, this);
				break;
			case R.id.foot_func_other:
				// The footer action depends on the tab: videos may request friendship, libraries
				// open the library square filtered for follows.
				if (mTabIndex == TAB_INDEX_VIDEOS) {
					// On the videos tab the footer opens WritePublishAct for this uid, except for a
					// friend.
					if (mUserinfo.relation != Userinfo.RELATION_FRIEND) {
						Intent intent = new Intent(HomePageAct.this, WritePublishAct.class).putExtra("UId", mUid);
						intent.putExtra("Func", WritePublishAct.FUNC_FRIEND_REQUEST);
						startActivity(intent);
					}
				} else if (mTabIndex == TAB_INDEX_LIBRARYS) {
					startActivity(new Intent(this, LibrarySquareAct.class).putExtra("ForAttention", true));
				}
				break;
			// The footer loads the next page with the footer's id as source; pulling the header
			// reloads with the refresh id.
			case R.id.footview:
				new LoadAsync(v.getId()).execute();
				break;
			case R.id.headview:
				new LoadAsync(R.id.refresh).execute();
				break;
			}
		}
	}

	/**
	 * One adapter per tab index, created lazily by switchTab (the video one in loadControls) and
	 * kept so each tab's data survives switching.
	 */
	ListBaseAdapter<?> arrayAdapter[] = new ListBaseAdapter[TAB_GROUP_IDS.length];

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions include header views; subtracting them gives the adapter index, and a
		// negative result means the header was tapped, which is ignored.
		position -= l.getHeaderViewsCount();
		if (position >= 0) {
			if (mTabIndex == TAB_INDEX_VIDEOS)
				AppHelper.detailBlog(mAdapterVideo.getItem(position), mAdapterVideo, HomePageAct.this);
			else if (mTabIndex == TAB_INDEX_LIBRARYS)
				LibraryHomeAct.startAct(mAdapterLibrary.getItem(position), mAdapterLibrary, HomePageAct.this);
			else {
				// Friend, following and fans tabs all hold AdapterAttention, so the cast holds;
				// the tapped user opens in a new HomePageAct with uid and nick.
				UserGeneral user = ((AdapterAttention) arrayAdapter[mTabIndex]).getItem(position);
				Intent in = new Intent(HomePageAct.this, HomePageAct.class).putExtra("UId", user.uid);
				startActivity(in.putExtra("Nick", user.nickName));
			}
		}
	}

	private void loadControls() {
		// The header is inflated with the theme context and added to the list below, so it scrolls
		// with the rows.
		mLayoutHead = LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.home_page_head, null);

		findViewById(R.id.back).setOnClickListener(this);
		setNavigatorRefresh(R.id.refresh, R.drawable.navigator_more, this);
		mLayoutProfile = mLayoutHead.findViewById(R.id.layout_profile);
		for (int i = 0, e = TAB_GROUP_IDS.length; i < e; i++)
			mLayoutHead.findViewById(TAB_GROUP_IDS[i]).setOnClickListener(this);
		// The video tab starts selected, matching mTabIndex 0.
		mLayoutHead.findViewById(R.id.layout_video).setSelected(true);

		int[] ids = { R.id.attention_add, R.id.profile };
		for (int i = 0, e = ids.length; i < e; i++)
			mLayoutHead.findViewById(ids[i]).setOnClickListener(this);

		ImageView banner = (ImageView) mLayoutHead.findViewById(R.id.banner);
		// Banner height is 15/32 of the screen width, e.g. 1080 px gives 506; its frame adds four
		// PxDip10 units, so with PxDip10 30 it becomes 626.
		banner.getLayoutParams().height = MyEnvironment.ScreenW * 15 / 32;
		((FrameLayout) banner.getParent()).getLayoutParams().height = MyEnvironment.ScreenW * 15 / 32 + MyEnvironment.PxDip10 * 4;
		banner.setOnClickListener(this);

		((PullRefreshListView) getListView()).setOutterClickListener(this);
		// Built only after mLayoutHead exists, since its constructor looks up views in the header
		// and throws if the layout shape differs.
		mListScrollListener = new ListScrollListener();
		((PullRefreshListView) getListView()).setOnListScrollListener(mListScrollListener);
		getListView().addHeaderView(mLayoutHead);

		mAdapterVideo = new BlogListAdapterHome(HomePageAct.this);
		mAdapterVideo.setView(getListView());
		setListAdapter(mAdapterVideo);
		// The video adapter is cached at index 0 so switchTab can return to it.
		arrayAdapter[mTabIndex] = mAdapterVideo;
	}

	/**
	 * Redraws the whole header from mUserinfo and does nothing while it is null; called from
	 * onResume, LoadAsync and LoadAsyncClick results.
	 */
	private synchronized void fillValues() {
		if (mUserinfo != null) {
			// The private-message button is shown only when viewing someone else.
			if (CacheService.getUid() != mUid) {
				View send = findViewById(R.id.letter_send);
				send.setOnClickListener(this);
				send.setVisibility(View.VISIBLE);
			}

			LoaderService.getService().drawView((ImageView) findViewById(R.id.profile), mUserinfo.accountInfo);
			LoaderService.getService().drawUrlProfile((ImageView) findViewById(R.id.banner), mUserinfo.accountInfo.homeBannerUrl, R.drawable.home_banner);

			((TextView) findViewById(R.id.video_count)).setText("" + mUserinfo.blogs);
			((TextView) findViewById(R.id.friend_count)).setText(mUserinfo.friends + "");
			((TextView) findViewById(R.id.attention_count)).setText(mUserinfo.attentions + "");
			((TextView) findViewById(R.id.fans_count)).setText(Helper.getCount(mUserinfo.fans));
			((TextView) findViewById(R.id.lib_count)).setText(Helper.getCount(mUserinfo.librarys));

			// Name, signature, location and level need accountInfo; counts and badges above and
			// below do not.
			AccountInfo account = mUserinfo.accountInfo;
			if (account != null) {
				((TextView) findViewById(R.id.nickname)).setText(account.nickName);
				((TextView) findViewById(R.id.signature)).setText(account.content);
				StringBuilder sBuilder = new StringBuilder();
				if (account.province != null)
					sBuilder.append(account.province).append(" ");
				if (account.city != null)
					sBuilder.append(account.city);
				// Missing province or city are skipped, but the age in parentheses is always
				// appended.
				sBuilder.append(" (").append(account.age).append("岁)");
				TextView lbsView = ((TextView) findViewById(R.id.lbs));
				lbsView.setText(sBuilder.toString());
				lbsView.setCompoundDrawablesWithIntrinsicBounds(0, 0, account.sex == AccountInfo.SEX_FEMALE ? R.drawable.female : R.drawable.male, 0);

				// The level row is shown only from the gold level up.
				if (account.verifyType >= AccountInfo.LEVEL_GOLD) {
					LinearLayout layout = (LinearLayout) findViewById(R.id.layout_level);
					layout.setOnClickListener(this);
					account.drawLevelDetail(layout);
				}
			}

			LoaderService loader = LoaderService.getService();
			// Badge icons are five PxDip10 units square with a third of one as right margin, e.g.
			// 150 px icons 10 px apart when PxDip10 is 30.
			int size = MyEnvironment.PxDip10 * 5, marginRight = MyEnvironment.PxDip10 / 3;
			if (mUserinfo.badges != null) {
				LinearLayout layoutBadgeLeve = (LinearLayout) findViewById(R.id.badge_level);
				// Old badges are removed first so repeated fills do not duplicate them.
				layoutBadgeLeve.removeAllViews();
				layoutBadgeLeve.setOnClickListener(this);

				for (int i = 0; i < mUserinfo.badges.size(); i++) {
					Badge badge = mUserinfo.badges.get(i);
					ImageView iv = new ImageView(this);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
					layoutParams.rightMargin = marginRight;
					iv.setLayoutParams(layoutParams);
					loader.drawUrlProfile(iv, badge.smallIcon, 0);
					layoutBadgeLeve.addView(iv);
				}

			}

			// On the own page the relation button takes the edit_user_info id, so a later fill no
			// longer finds attention_add and falls back to the new id.
			TextView txt = (TextView) findViewById(R.id.attention_add);
			if (txt == null)
				txt = (TextView) findViewById(R.id.edit_user_info);

			if (CacheService.isSelf(mUserinfo.uId)) {
				txt.setText("编辑");
				txt.setId(R.id.edit_user_info);
			} else
				AppViewHelper.onUserRelation(txt, mUserinfo.relation);
			txt.setVisibility(View.VISIBLE);
		}
	}

	private void switchTab(View v) {
		// The previous tab is deselected unless the same tab was tapped again.
		if (TAB_GROUP_IDS[mTabIndex] != v.getId())
			findViewById(TAB_GROUP_IDS[mTabIndex]).setSelected(false);
		v.setSelected(true);
		// The top line stays hidden until the new tab's item count is known.
		findViewById(R.id.top_line).setVisibility(View.GONE);

		switch (v.getId()) {
		case R.id.layout_video:
			mTabIndex = TAB_INDEX_VIDEOS;
			resetFriendRequestFoot();
			break;
		case R.id.layout_friend:
			mTabIndex = TAB_INDEX_FRIEND;
			if (arrayAdapter[mTabIndex] == null) {
				AdapterAttention adapter = new AdapterAttention(HomePageAct.this);
				adapter.setView(getListView());
				arrayAdapter[mTabIndex] = adapter;
			}
			((PullRefreshListView) getListView()).setEmptyStr("好友暂无...");
			break;
		case R.id.layout_attention:
			mTabIndex = TAB_INDEX_ATTENTION;
			if (arrayAdapter[mTabIndex] == null) {
				AdapterAttention adapter = new AdapterAttention(HomePageAct.this);
				adapter.setView(getListView());
				arrayAdapter[mTabIndex] = adapter;
			}
			((PullRefreshListView) getListView()).setEmptyStr("还没有关注...");
			break;
		case R.id.layout_fans:
			mTabIndex = TAB_INDEX_FANS;
			if (arrayAdapter[mTabIndex] == null) {
				AdapterAttention adapter = new AdapterAttention(HomePageAct.this);
				adapter.setView(getListView());
				arrayAdapter[mTabIndex] = adapter;
			}
			((PullRefreshListView) getListView()).setEmptyStr("粉丝暂无...");
			break;
		case R.id.layout_lib:
			mTabIndex = TAB_INDEX_LIBRARYS;
			if (mAdapterLibrary == null) {
				mAdapterLibrary = new LibrarySquareAdapter();
				mAdapterLibrary.setView(getListView());
				arrayAdapter[mTabIndex] = mAdapterLibrary;
			}
			// The own library tab gets a footer prompt; another user's gets empty-list text
			// instead.
			if (CacheService.getUid() == mUid)
				((PullRefreshListView) getListView()).setFootFuncStr("更多关注 ,去视频筐专区看看");
			else
				((PullRefreshListView) getListView()).setEmptyStr("Ta还没有关注/创建的视频筐");
			break;
		}
		// The adapter is set before the scroll listener re-pins, so the offset applies to the new
		// list contents.
		setListAdapter(arrayAdapter[mTabIndex]);
		mListScrollListener.swithTab();
		// An empty adapter triggers a load; one with data only refreshes its footer state and the
		// top line.
		if (arrayAdapter[mTabIndex].getCount() == 0) {
			new LoadAsync(R.id.refresh).execute();
		} else {
			arrayAdapter[mTabIndex].notifyGetDataFinished(0);
			findViewById(R.id.top_line).setVisibility(arrayAdapter[mTabIndex].getCount() > 0 ? View.VISIBLE : View.GONE);
		}
	}

	private void alertTopMenuOfMine(View focus) {
		// Opening the menu dismisses the tip and clears new-indicator 8.
		if (mPopwndTip != null) {
			mPopwndTip.cancel();
			Prefers.getPrefers().removeIndicateNew(8);
		}

		final String[] items = { "我的勋章", "我的道具箱", "我的收入" };

		new AlertDlg2(HomePageAct.this, items, focus, false).setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) // 我的勋章
				{
					startActivity(IntentFactory.getBadgeIntent(HomePageAct.this, mUid));
				} else if (which == 1) // 道具箱
				{
					startActivity(IntentFactory.getWebIntent(HomePageAct.this, ServerConst.wrapTokenUrl("http://mall.shop.example/vdou"), "我的道具箱", "消费记录"));
				} else if (which == 2) // 我的收入
				{
					startActivity(IntentFactory.getWebIntent(HomePageAct.this, ServerConst.wrapTokenUrl("http://mall.shop.example/fund"), "我的收入", "账单"));
				}
			}
		}).show();
	}

	private void alertTopMenu(View focus) {
		// Labels at positions 1 and 3 change with the relation, but their positions stay fixed, so
		// the which values below map to the same actions.
		String[] items = { "详细资料", "加好友", "发私频", "拉黑Ta" };
		if (mUserinfo.relation == Userinfo.RELATION_FRIEND)
			items[1] = "删除好友";
		if (mUserinfo.relation == Userinfo.RELATION_BLACK_VS || mUserinfo.relation == Userinfo.RELATION_BLACK_BOTH) {
			items[3] = "解除黑名单";
		}

		new AlertDlg2(HomePageAct.this, items, focus, false).setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// The detail screen receives the account through CacheService under its own
					// simple class name.
					CacheService.set(AccountInfoDetailAct.class.getSimpleName(), mUserinfo.accountInfo);
					startActivity(new Intent(HomePageAct.this, AccountInfoDetailAct.class));
				} else if (which == 1) // add friend
				{
					if (AppHelper.checkGuestPermission(HomePageAct.this))
						if (checkRelationPermission()) {
							if (mUserinfo.relation == Userinfo.RELATION_FRIEND)
								friendCancel(mUserinfo.accountInfo);
							else {
								Intent intent = new Intent(HomePageAct.this, WritePublishAct.class).putExtra("UId", mUserinfo.uId);
								intent.putExtra("Func", WritePublishAct.FUNC_FRIEND_REQUEST);
								startActivity(intent);
							}
						}
				} else if (which == 2) // 发私频
				{
					if (AppHelper.checkGuestPermission(HomePageAct.this))
						if (checkRelationPermission())
							AppHelper.letterCamera(mUserinfo.uId, mUserinfo.accountInfo.nickName, mUserinfo.accountInfo.profile, HomePageAct.this);
				} else if (which == MENU_FUNCTION_BLACK + 3) // 黑名单
				{
					if (AppHelper.checkGuestPermission(HomePageAct.this)) {
						// Unblocking runs at once; blocking first shows a confirmation warning
						// that all relations will end.
						if (mUserinfo.relation == Userinfo.RELATION_BLACK_BOTH || mUserinfo.relation == Userinfo.RELATION_BLACK_VS) {
							new LoadAsyncClick(HomePageAct.this, 0).execute();
						} else {
							AlertDlg2 dlg = new AlertDlg2(HomePageAct.this, "将把\"" + mUserinfo.accountInfo.nickName + "\"加入黑名单", true).setDes("你和Ta将自动解除好友、粉丝、关注等关系！Ta将不能再给你评论、私信、@通知").setClickListener(
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new LoadAsyncClick(HomePageAct.this, 0).execute();
										}
									});
							dlg.show();
						}
					}
				}
			}
		}).show();
	}

	/**
	 * A block set by the other side (alone or both ways) stops actions, and so does one set by
	 * this side only. Any other relation passes.
	 */
	private boolean checkRelationPermission() {
		boolean go = false;
		if (mUserinfo.relation == Userinfo.RELATION_BLACKED || mUserinfo.relation == Userinfo.RELATION_BLACK_BOTH)
			Toast.makeText(this, "对方已设限制,您无法操作", Toast.LENGTH_LONG).show();
		else if (mUserinfo.relation == Userinfo.RELATION_BLACK_VS)
			Toast.makeText(this, "您已将对方加入黑名单,请解除后操作", Toast.LENGTH_LONG).show();
		else
			go = true;
		return go;
	}

	/**
	 * Runs one relation change off the UI thread; the view id code picks the action: 1 removes a
	 * friend, attention_add toggles following, 0 toggles the blacklist.
	 */
	private class LoadAsyncClick extends LoaderAsyncTask {
		int mVid;
		int destRelation;

		public LoadAsyncClick(Context act, int viewId) {
			super(act);
			mVid = viewId;
		}

		@Override
		protected Boolean doInBackground(Void... nouse) {
			boolean ret = false;
			UserService service = new UserService();
			mService = service;
			if (mVid == 1) {
				ret = service.friendCancel(mUserinfo.uId, mFriendDelFollowing);
			} else if (mVid == R.id.attention_add) {
				if (mUserinfo.relation == Userinfo.RELATION_ATTENTION || mUserinfo.relation == Userinfo.RELATION_FANS_ATTENTION) {
					// Following is cancelled with mUid, which matches mUserinfo.uId once LoadAsync
					// has set it.
					ret = service.followingCancel(mUid);
					// The target relation is worked out here but only applied in onPostExecute on
					// success. Cancelling turns fans-attention into fans and attention into none;
					// adding turns none into attention and anything else into fans-attention.
					destRelation = mUserinfo.relation == Userinfo.RELATION_FANS_ATTENTION ? Userinfo.RELATION_FANS : Userinfo.RELATION_NO;
					// The shown user's fans count moves by one here in the background, before the
					// relation itself changes on the UI thread.
					if (ret)
						mUserinfo.fans -= 1;
				} else {
					ret = service.followingAdd(mUid);
					destRelation = mUserinfo.relation == Userinfo.RELATION_NO ? Userinfo.RELATION_ATTENTION : Userinfo.RELATION_FANS_ATTENTION;
					if (ret)
						mUserinfo.fans += 1;
				}
			} else if (mVid == 0) { // 黑名单
				if (mUserinfo.relation == Userinfo.RELATION_BLACK_BOTH || mUserinfo.relation == Userinfo.RELATION_BLACK_VS) {
					destRelation = Userinfo.RELATION_NO;
					ret = service.blackListDel(mUserinfo.uId);
				} else {
					destRelation = Userinfo.RELATION_BLACK_VS;
					ret = service.blackListAdd(mUserinfo.uId);
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure, so mUserinfo stays unchanged.
			if (result == null)
				result = false;
			if (result) {
				// Friend removal always lowers the friends count by one before refilling.
				if (mVid == 1) {
					// The checkbox choice decides the resulting relation: 0 gives fans, and 1 gives
					// fans-attention.
					if (mFriendDelFollowing == 0)
						mUserinfo.relation = Userinfo.RELATION_FANS;
					else
						mUserinfo.relation = Userinfo.RELATION_FANS_ATTENTION;
					mUserinfo.friends -= 1;
					fillValues();
				} else if (mVid == R.id.attention_add) {
					mUserinfo.relation = destRelation;
					fillValues();
				} else if (mVid == 0) { // 黑名单
					// Blocking ends the old relation, so each count it touched drops by one,
					// floored at 0; e.g. fans-attention with attentions 5 and fans 0 becomes
					// attentions 4 and fans 0.
					if (destRelation == Userinfo.RELATION_BLACK_VS) {
						if (mUserinfo.relation == Userinfo.RELATION_FRIEND)
							mUserinfo.friends = mUserinfo.friends > 0 ? mUserinfo.friends - 1 : 0;
						if (mUserinfo.relation == Userinfo.RELATION_FANS_ATTENTION || mUserinfo.relation == Userinfo.RELATION_ATTENTION)
							mUserinfo.attentions = mUserinfo.attentions > 0 ? mUserinfo.attentions - 1 : 0;
						if (mUserinfo.relation == Userinfo.RELATION_FANS_ATTENTION || mUserinfo.relation == Userinfo.RELATION_FANS)
							mUserinfo.fans = mUserinfo.fans > 0 ? mUserinfo.fans - 1 : 0;
					}
					mUserinfo.relation = destRelation;
					fillValues();
				}
			}
			// The base class gets the result only after the relation state has been updated.
			super.onPostExecute(result);
		}
	}

	private void friendCancel(AccountInfo userinfo) {
		// The color resource string loses its alpha for the HTML font tag, e.g. #ff336699 becomes
		// #336699.
		String nickColor = getResources().getString(R.color.nick_name_txt).replace("#ff", "#");
		String mess = "确定删除好友" + " <font color=" + nickColor + ">" + userinfo.nickName + "</font> 吗?";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除提示:");
		View view = LayoutInflater.from(this).inflate(R.layout.friend_del_notice, null);
		final CheckBox check = (CheckBox) view.findViewById(R.id.check);
		TextView notice = (TextView) view.findViewById(R.id.notice);
		notice.setText(Html.fromHtml(mess));
		builder.setView(view);
		builder.setPositiveButton(" 确  定 ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The checkbox state must be stored before the task starts, since the task reads
				// mFriendDelFollowing.
				mFriendDelFollowing = check.isChecked() ? 1 : 0;
				new LoadAsyncClick(HomePageAct.this, 1).execute();
			}
		}).setNegativeButton(" 取  消 ", null);
		builder.create().show();
	}

	private void resetFriendRequestFoot() {
		// 请求好友视频副标题显示
		if (CacheService.getUid() != mUid && !mAdapterVideo.isHasMore() && mAdapterVideo.getCount() < mUserinfo.blogs) {
			if (mUserinfo.relation != Userinfo.RELATION_FRIEND) {
				((PullRefreshListView) getListView()).setFootFuncStr("更多非公开视频,申请好友观看");
			} else
				((PullRefreshListView) getListView()).setFootFuncStr("该用户还存在私密视频，您无法查看");
		} else
			((PullRefreshListView) getListView()).setFootFuncStr(null);
	}

	private class LoadAsync extends LoaderAsyncTask {
		/**
		 * The tab is captured at construction, so results go to the tab that was active when the
		 * load began even if the user switches meanwhile.
		 */
		int tabIndex = mTabIndex;
		boolean reloadingUserInfo;

		public LoadAsync(int viewSrc) {
			super(HomePageAct.this, viewSrc);
		}

		@Override
		protected Boolean doInBackground(Void... nouse) {
			// User info is fetched on first load or when the source is 0, as in onCreate; a
			// missing user or account stops the task with false.
			if (mUserinfo == null || mViewClicked == 0) {
				UserService service = new UserService();
				mService = service;
				mUserinfo = service.loadUserInfo(mUid, mNick);
				if (mUserinfo == null || mUserinfo.accountInfo == null)
					return false;
				else
					mUid = mUserinfo.uId;
				reloadingUserInfo = true;
			}

			// mListAdapter and mListData tell the base task where the fetched page goes.
			mListAdapter = arrayAdapter[tabIndex];
			if (tabIndex == TAB_INDEX_VIDEOS) {
				VBlogService vBlogService = new VBlogService();
				mService = vBlogService;
				// Videos take the page offset plus whether this is a click refresh; the other tabs
				// take only the offset.
				mListData = vBlogService.loadUserBlogs(mUid, getPageRowIndex(), isClickRefresh());
			} else if (tabIndex == TAB_INDEX_LIBRARYS) {
				LibraryService libService = new LibraryService();
				mService = libService;
				mListData = libService.loadList("createfollow", -1, mUid, getPageRowIndex());
			} else {
				UserService userService = new UserService();
				mService = userService;
				if (tabIndex == TAB_INDEX_FRIEND)
					mListData = userService.loadFriends(mUid, getPageRowIndex());
				else if (tabIndex == TAB_INDEX_ATTENTION)
					mListData = userService.loadFollowings(mUid, getPageRowIndex());
				else if (tabIndex == TAB_INDEX_FANS)
					mListData = userService.loadFollowers(mUid, getPageRowIndex());
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == null)
				result = false;
			super.onPostExecute(result);
			if (result) {
				if (reloadingUserInfo) {
					// On the own page the info is published as HostUserInfo for onResume, and an
					// empty login avatar is filled from it.
					if (CacheService.isSelf(mUid))
						BeanCache.get().put("HostUserInfo", mUserinfo);
					if (CacheService.isSelf(mUid) && Helper.isNullEmpty(CacheService.getLoginUser().profile))
						CacheService.getLoginUser().profile = mUserinfo.accountInfo.profile;
					fillValues();
				}

				// Only the video tab recomputes its footer and notifies its adapter here.
				if (tabIndex == TAB_INDEX_VIDEOS) {
					resetFriendRequestFoot();
					mAdapterVideo.notifyGetDataFinished(mViewClicked);
				}
				findViewById(R.id.top_line).setVisibility(mListAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
			} else {
				// A failed load closes the page only if no user info was ever obtained.
				if (mUserinfo == null)
					finish();
			}
		}

	}

	/********************************************************** 置顶类 */
	private class ListScrollListener implements PullRefreshListView.OnListScrollListener {
		/**
		 * The tab strip must be the third child of its parent; the constructor checks this.
		 */
		static final int FIX_CHILD_INDEX = 2;
		int[] location = new int[2];
		PullRefreshListView listView;
		LinearLayout layoutFixMove;
		boolean fixed;
		/**
		 * Window y of the list's top, measured on the first scroll that reports a nonzero value;
		 * pinning is skipped until then.
		 */
		int listViewY = 0;
		FrameLayout layoutFixArea;
		LinearLayout layoutMoveParent;
		View mockView;

		public ListScrollListener() {
			listView = (PullRefreshListView) getListView();
			layoutFixMove = (LinearLayout) mLayoutHead.findViewById(R.id.layout_scroll_fix);
			layoutMoveParent = (LinearLayout) layoutFixMove.getParent();
			layoutFixArea = (FrameLayout) findViewById(R.id.layout_fixArea);

			// Both checks throw if the layout no longer has the expected shape, since the pin
			// logic moves views by index.
			if (layoutMoveParent.getChildAt(FIX_CHILD_INDEX) != layoutFixMove)
				throw new NullPointerException("scroll fix layout had changed...please test again.");
			if (layoutFixArea.getChildCount() != 1)
				throw new NullPointerException("fix area layout had changed...please test again.");
		}

		public void swithTab() {
			if (fixed) {
				// While pinned, row 1 is placed so only the strip's slot stays under the top, e.g.
				// parent 900 and strip 120 give an offset of -780.
				listView.setSelectionFromTop(1, -(layoutMoveParent.getHeight() - layoutFixMove.getHeight()));
			}
		}

		@Override
		public void onScroll(int firstVisibleItem, int visibleItemCount) {
			if (listViewY == 0) {
				listView.getLocationInWindow(location);
				listViewY = location[1];
			}

			if (listViewY > 0) {
				// While pinned the strip lives in the overlay, so the placeholder's position is
				// measured instead.
				if (fixed)
					mockView.getLocationInWindow(location);
				else
					layoutFixMove.getLocationInWindow(location);

				// Pinning swaps the strip for a same-height placeholder so the header keeps its
				// height and the list does not jump, then adds the strip to the overlay.
				if (!fixed && location[1] < listViewY) {
					layoutMoveParent.removeViewAt(FIX_CHILD_INDEX);
					mockView = new View(layoutMoveParent.getContext());
					layoutMoveParent.addView(mockView, FIX_CHILD_INDEX, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutFixMove.getHeight()));
					layoutFixArea.addView(layoutFixMove);
					fixed = true;
				} else if (fixed && location[1] > listViewY) {
					// Unpinning is posted, and the child count of 2 guards it so several queued
					// runs move the strip back only once.
					layoutMoveParent.post(new Runnable() {
						@Override
						public void run() {
							if (layoutFixArea.getChildCount() == 2) {
								layoutFixArea.removeViewAt(1);
								layoutMoveParent.removeViewAt(FIX_CHILD_INDEX);
								layoutMoveParent.addView(layoutFixMove, FIX_CHILD_INDEX);
								fixed = false;
							}
						}
					});
				}
			}
		}
	}

	ListScrollListener mListScrollListener;

	/********************************************************** 置顶类 */

	private class BannerSave implements ImgCropSelectAct.OnBmpPersistSave {
		/**
		 * Receives the cropped banner bitmap and applies it locally, then uploads it.
		 */
		public BannerSave(AccountInfo _accountInfo) {
			accountInfo = _accountInfo;
		}

		AccountInfo accountInfo;

		@Override
		public void onBmpSave(final Bitmap bmp) {
			if (accountInfo == null || bmp == null)
				return;

			String bannerUrl = accountInfo.homeBannerUrl;
			// The local image cache is written only under an existing banner URL.
			if (bannerUrl != null && bannerUrl.length() > 0)
				LoaderService.getService().saveUrlProfile(bmp, bannerUrl);

			// The view update is posted to the header's queue, so the new image shows before the
			// upload finishes.
			mLayoutHead.post(new Runnable() {
				@Override
				public void run() {
					((ImageView) mLayoutHead.findViewById(R.id.banner)).setImageBitmap(bmp);
				}
			});

			// Compressing to JPEG at quality 80 and uploading run on a separate thread.
			new Thread() {
				@Override
				public void run() {
					ByteArrayOutStream buffer = new ByteArrayOutStream();
					boolean ret = bmp.compress(Bitmap.CompressFormat.JPEG, 80, buffer);
					if (ret) {
						UserService service = new UserService();
						String imgId = service.uploadImgProfile(Base.PIC_UPLOAD_TYPE_HOME_BANNER, buffer.toByteArray(), CacheService.getUid(), accountInfo.homeBannerImgId,
								640, 320);
						// Only a returned image id is stored and set as the home banner; a failed
						// upload leaves the old id.
						if (imgId != null) {
							accountInfo.homeBannerImgId = imgId;
							service.setHomeBanner(imgId);
						}
					}
				}
			}.start();
		}

	}

}
