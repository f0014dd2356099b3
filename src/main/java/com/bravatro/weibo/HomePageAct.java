/*
 * Shows one user's profile page as a pull-to-refresh list whose header holds the avatar, counters,
 * profile details and a three-tab bar. The selected tab decides which adapter backs the list:
 * video posts, followed or created libraries, or an empty adapter that leaves only the header with
 * profile info. onCreate resolves the target user from intent extras and builds the header and
 * adapters in loadControls. LoadAsync then fetches the user info and the current tab's page, and
 * fillValues writes mUserinfo into the views. The follow, friend and blacklist actions go through
 * ClickListenerUserinfo and LoadAsyncClick, which call UserService, patch mUserinfo's relation and
 * counters locally, and redraw with fillValues.
 */
package com.bravatro.weibo;

import a.Config;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.adapters.BlogListAdapterSquare;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.library.LibraryAdapter;
import com.bravatro.weibo.library.LibraryHomeAct;
import com.bravatro.weibo.library.LibraryVideoAct;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.info.LetterAct;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.relation.UserGeneralAct;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

/**
 * 用户主页/我的主页<br/>
 *
 */
public class HomePageAct extends ListActivity implements View.OnClickListener {

	//视频|库|资料的索引
	final int TAB_INDEX_VIDEOS = 0, TAB_INDEX_LIBRARYS = 1, TAB_INDEX_INFO = 2;
	/**
	 * Must equal the length of IDS_TAB_BAR, since the tab loops index it from 0 to COUNT_TAB-1 and
	 * position i must match the TAB_INDEX_* value.
	 */
	final int COUNT_TAB = 3;
	final int[] IDS_TAB_BAR = {R.id.tab_videos,R.id.tab_librarys,R.id.tab_info};
	/**
	 * LoadAsync reads this to choose what to fetch, so it has to be updated before a load for the
	 * new tab is started.
	 */
	int mTabIndex = 0;

	/**
	 * mAdapterVideo is built in loadControls; mAdapterEmpty is built only on the first switch to
	 * the info tab and holds no rows.
	 */
	BlogListAdapterSquare mAdapterVideo,mAdapterEmpty;
	LibraryAdapter mAdapterLibrary;

	/**
	 * Stays null until the first LoadAsync succeeds; click handlers and fillValues check for null
	 * before using it.
	 */
	Userinfo mUserinfo;
	View mLayoutHead;
	View mLayoutProfile;
	String mNick; //从intent中传递过来,用来取对应的用户信息
	/**
	 * Holds -1 when no "UId" extra was passed; LoadAsync then replaces it with the uId returned by
	 * the server.
	 */
	long mUid;
	LoadImgHandler mHandler;//加载视图png资源
	ClickListenerUserinfo clickListenerUserinfo;
	/**
	 * 1 when the dialog's checkbox is ticked, 0 otherwise; it is sent with the unfriend request
	 * and later picks the relation set afterwards.
	 */
	int mFriendDelFollowing;//删除好友时是否取消关注

	//试用封测登录
	boolean mTryGuestRegist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so that onResume can hand the same handler to LoaderService each time the
		// page comes back.
		mHandler = new LoadImgHandler();

		//获取传过来的数据
		//mUid 和 mNick至少有一个不为空
		Intent intent = getIntent();
		mUid = intent.getLongExtra("UId",-1);
		mNick = intent.getStringExtra("Nick");
		// With neither extra, the page falls back to the logged-in user, so the title below stays
		// "我的主页".
		if(mUid == -1 && mNick == null)  mUid = CacheService.getUid(); //不合理的昵称/id
		String title = "我的主页";
		// When only a nickname was passed, mUid is still -1 here, so the other-user title is
		// chosen unless CacheService.getUid() also returns -1.
		if(CacheService.getUid() != mUid) title = "TA的主页";
		
		// This has to come before loadControls, which looks up views such as R.id.back,
		// R.id.refresh and the list view in the home_page layout.
		new BaseFrameHead(this, R.layout.home_page, BaseFrameUser.BAR_VISIBLE_BACK, title);

		clickListenerUserinfo = new ClickListenerUserinfo();

		loadControls();
		
		// A view id of 0 marks the initial load, which fetches the user info and then the first
		// page of the current tab.
		new LoadAsync(0).execute();
	}
	/** {@inheritDoc} */
	@Override protected void onResume() {
		//还原摄像头变量
		CacheService.set("LetterCamera", null);

		// Setting the handler on every resume points LoaderService image callbacks back at this
		// activity after it returns from other screens.
		LoaderService.getService().setHandler(mHandler);

		super.onResume();
		
		// The redraw only happens when a ViewRefresh entry is present; fillValues itself does
		// nothing while mUserinfo is null.
		if(CacheService.get("ViewRefresh",true) != null){			
			fillValues();
		}
		//用户登录成功后检查登录类型
		if(mTryGuestRegist){
			if(!Prefers.getPrefers().isGuestLogin()){
				((View)mLayoutHead.findViewById(R.id.btn_guest_regist)).setVisibility(View.GONE);
				//刷新用户昵称
				mUserinfo.accountInfo.nickName = CacheService.getLoginUser().nickName;
				((TextView)mLayoutHead.findViewById(R.id.nickname)).setText(CacheService.getLoginUser().nickName);
			}
			mTryGuestRegist = false;
		}
	}

	public void onClick(View v) {
		// This also receives the list's header, footer and footer-function clicks, because
		// loadControls registers this activity with setOutterClickListener.
		switch (v.getId()) {
		case R.id.back:// 后退按钮
			finish();
			break;
		case R.id.refresh:
			if(mUserinfo == null) break;
			// The refresh button has two uses: on your own page it shows the invite icon and opens
			// the friend finder, and on another user's page it returns home.
			if(CacheService.getUid() == mUserinfo.uId){//首页好友邀请
				if(AppHelper.checkGuestPermission(this))
					startActivity(new Intent(this, FriendFindAct.class));
			}else{//他人主页，回首页
				BaseFrameUser.goHomeActivity(this);
			}
			break;
			
		case R.id.tab_videos:
		case R.id.tab_librarys:
		case R.id.tab_info:	
			int id = v.getId();
			// Finds the position of the tapped tab; tapping the tab that is already selected
			// changes nothing.
			for(int i=0; i<COUNT_TAB; i++){
				if(IDS_TAB_BAR[i] == id){
					// This break only leaves the for loop; the case's own break follows it.
					if(i == mTabIndex) break;
					
					((TextView) findViewById(IDS_TAB_BAR[i])).setSelected(true);
					((TextView) findViewById(IDS_TAB_BAR[mTabIndex])).setSelected(false);
					mTabIndex = i; 
					
					//所在tab为资料的时候,按钮才可见
					mLayoutHead.findViewById(R.id.layout_user_info).setVisibility(mTabIndex == TAB_INDEX_INFO ? View.VISIBLE : View.GONE);
					findViewById(R.id.edit_user).setVisibility( (mTabIndex == TAB_INDEX_INFO && CacheService.getUid() == mUid) 
							? View.VISIBLE : View.GONE );
					
					// The info tab swaps in the empty adapter and clears the footer text, so the
					// list shows just the header with profile details.
					if(mTabIndex == TAB_INDEX_INFO){
						if(mAdapterEmpty == null){
							mAdapterEmpty = new BlogListAdapterSquare(this);
							mAdapterEmpty.setView(getListView());
						}
						((PullRefreshListView) getListView()).setFootFuncStr(null);
						this.setListAdapter(mAdapterEmpty);
						mAdapterEmpty.notifyGetDataFinished(0);
						
					}else if(mTabIndex == TAB_INDEX_LIBRARYS){
						// The library adapter is created lazily and reuses the same list view as
						// the other adapters.
						if(mAdapterLibrary == null){//填充资源数据的适配器
							mAdapterLibrary = new LibraryAdapter();
							mAdapterLibrary.setView(getListView());
						}
						//我的主页提示去视频筐专区,他人主页提示为空
						if (CacheService.getUid() == mUid) {
							 ((PullRefreshListView) getListView()).setFootFuncStr("更多关注 ,去视频筐专区看看",true);
						}else{
							 ((PullRefreshListView) getListView()).setEmptyStr("Ta还没有关注/创建的视频筐");
						}
						this.setListAdapter(mAdapterLibrary);
						// An empty adapter means this tab was never loaded. mTabIndex is already
						// set, so LoadAsync takes the library branch, and because R.id.refresh is
						// not 0 the user info is not fetched again.
						if( mAdapterLibrary.getCount() == 0){
							//第一次装入数据
							new LoadAsync(R.id.refresh).execute();
						}else{
							mAdapterLibrary.notifyGetDataFinished(0);
						}
					}else{//选中视频
						//过滤好友请求
						resetFriendRequestFoot();
						
						// The video adapter keeps the rows from earlier loads, so switching back
						// only redraws it without a request.
						this.setListAdapter(mAdapterVideo);
						mAdapterVideo.notifyGetDataFinished(0);
					}
					break;
				}
			}
			break;
		case R.id.btn_guest_regist:
			// Remembered so that onResume can check, after the login flow returns, whether the
			// guest became a registered user.
			mTryGuestRegist = true;
			AppHelper.checkGuestPermission(this);
			break;
		case R.id.foot_func_other:
			// On the videos tab the footer action opens the friend-request composer (Func 0)
			// unless relation is 4; on the library tab it opens LibraryHomeAct for followed
			// libraries.
			if(mTabIndex == TAB_INDEX_VIDEOS){
				if(mUserinfo.relation != 4){//非好友时申请好友
					Intent intent = (new Intent(this,WritePublishAct.class)).putExtra("UId", mUid);
					intent.putExtra("Func", 0);
					this.startActivity(intent);
				}
			}else if(mTabIndex == TAB_INDEX_LIBRARYS){
				startActivity(new Intent(this,LibraryHomeAct.class).putExtra("ForAttention", true));
			}
			break;
		// Tapping the footer loads the next page for the current tab, and pulling the header
		// reloads it under the R.id.refresh id.
		case R.id.footview:
			new LoadAsync(v.getId()).execute();
			break;
		case R.id.headview:
			new LoadAsync(R.id.refresh).execute();
			break;
		default:
			break;
		}

	}

	@Override protected void onListItemClick(ListView l, View v, int position,long id) {
		// The list counts the header as a row, so it is subtracted to get the adapter index; with
		// one header, the first item arrives as 1 and becomes 0.
		position -= l.getHeaderViewsCount();
		// The info tab has no rows, so its clicks are ignored.
		if(mTabIndex == TAB_INDEX_VIDEOS){//点击列表item查看详情
			AppHelper.detailBlog(mAdapterVideo.getItem(position), mAdapterVideo, this);
		}else if(mTabIndex == TAB_INDEX_LIBRARYS){
			LibraryVideoAct.startAct(mAdapterLibrary.getItem(position), mAdapterLibrary, this);
		}
	}
	
	//=================================================================
	//  PRIVATE PART
	//=================================================================
	private void loadControls() {
		// The header is inflated unattached with the theme context and is added to the list only
		// at the end of this method.
		mLayoutHead = LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.home_page_head, null);
		findViewById(R.id.back).setOnClickListener(this);
		
		mLayoutProfile = mLayoutHead.findViewById(R.id.layout_profile);
		mLayoutHead.findViewById(R.id.friend_count).setOnClickListener(clickListenerUserinfo);
		mLayoutHead.findViewById(R.id.attention_count).setOnClickListener(clickListenerUserinfo);
		mLayoutHead.findViewById(R.id.fans_count).setOnClickListener(clickListenerUserinfo);
		
		// These action-bar items live in the activity layout, not the header, and all of them go
		// to ClickListenerUserinfo.
		int[] idsAttentionBar = {R.id.layout_bar_attention,R.id.layout_bar_friend,R.id.layout_bar_letter
				,R.id.layout_bar_letter_camera,R.id.layout_bar_black};
		for(int id : idsAttentionBar)
			findViewById(id).setOnClickListener(clickListenerUserinfo);
		
		//tab切换的点击事件
		for(int i=0; i<COUNT_TAB; i++)
			mLayoutHead.findViewById(IDS_TAB_BAR[i]).setOnClickListener(this);
		// The starting selection follows mTabIndex, which is 0 (videos) here.
		mLayoutHead.findViewById(IDS_TAB_BAR[mTabIndex]).setSelected(true);
		// The library tab is hidden whenever Config.CP is non-zero; its id stays in IDS_TAB_BAR.
		if(Config.CP != 0){
			mLayoutHead.findViewById(R.id.tab_librarys).setVisibility(View.GONE);
		}
		
		//用户自己
		ImageView freshView = (ImageView)findViewById(R.id.refresh);
		freshView.setVisibility(View.VISIBLE);
		freshView.setOnClickListener(this);
		// On your own page the refresh button becomes the invite icon, the edit button is wired
		// up, a guest gets the register button, and the follow/friend/letter/blacklist bar is
		// hidden.
		if(CacheService.getUid() == mUid){
			freshView.setImageResource(R.drawable.invite_user);
			findViewById(R.id.edit_user).setOnClickListener(clickListenerUserinfo);
			
			//体验用户可注册提醒
			if(Prefers.getPrefers().isGuestLogin()){
				View v = mLayoutHead.findViewById(R.id.btn_guest_regist);
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(this);
			}
			
			findViewById(R.id.layout_bar).setVisibility(View.GONE);
			
		}else{
			freshView.setImageResource(R.drawable.home);
		}
		((PullRefreshListView) getListView()).setOutterClickListener(this);
		
		//填充微博数据的适配器
		mAdapterVideo = new BlogListAdapterSquare(this);
		mAdapterVideo.setView(getListView());
		
		// The header is added before the adapter is set, because older Android versions reject
		// addHeaderView once a ListView has an adapter.
		getListView().addHeaderView(mLayoutHead);
		this.setListAdapter(mAdapterVideo);
		
	}

	/**
	 * Called from onResume, from both tasks' onPostExecute and after every relation change, so it
	 * rewrites every field in full each time and removes the platform rows it added earlier.
	 */
	private synchronized void fillValues() {
		if(mUserinfo != null){
			LoaderService.getService().drawView( (ImageView)findViewById(R.id.profile),mUserinfo.accountInfo);
			
			//底部切换tab
			((TextView) findViewById(R.id.tab_videos)).setText("视频["+mUserinfo.blogs+"]");
			((TextView) findViewById(R.id.friend_count)).setText(mUserinfo.friends+"\n好友");
			((TextView) findViewById(R.id.attention_count)).setText(mUserinfo.attentions+"\n关注");
			((TextView) findViewById(R.id.fans_count)).setText(mUserinfo.fans+"\n粉丝");
			
			AccountInfo info = mUserinfo.accountInfo;
			if(info != null){
				// Drops the "#ff" alpha prefix so the color fits an Html font tag; for example
				// "#ff336699" becomes "#336699".
				String color = getResources().getString(R.color.title).replace("#ff", "#");
				// The first %s is the label in the title color and the second is the value; null
				// values are replaced by "" before formatting.
				String format = "<font color="+color+">"+"%s:&nbsp;&nbsp;"+"</font> %s";
				
				((TextView) findViewById(R.id.nickname)).setText(info.nickName);
				((TextView) findViewById(R.id.des)).setText(Html.fromHtml( String.format(format,"简介",info.content==null?"":info.content) ));
				((TextView) findViewById(R.id.corp)).setText(Html.fromHtml( String.format(format,"公司",info.corp==null?"":info.corp) ));
				((TextView) findViewById(R.id.school)).setText(Html.fromHtml( String.format(format,"学校",info.school==null?"":info.school) ));
				((TextView) findViewById(R.id.tag)).setText(Html.fromHtml( String.format(format,"标签",info.tag==null?"":info.tag) ));						
				
				String p = info.province;
				String city = info.city;
				((TextView) findViewById(R.id.address)).setText(Html.fromHtml( "<font color="+color+">地址:&nbsp;&nbsp;</font>"+p+" "+city+
						"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;") );					

				((ImageView) findViewById(R.id.gender)).setImageResource(info.sex == 2?R.drawable.female : R.drawable.male);
				((TextView) findViewById(R.id.age)).setText(info.age+"岁");
				
				// All verification display is skipped when verifyType is -1 or below.
				if(info.verifyType > -1){
					ImageView imgV = (ImageView) findViewById(R.id.verify_sign);
					AccountInfo.drawVerify(imgV, info.verifyType);
					
					// The description is written only if it is longer than one character;
					// otherwise v_info keeps its previous text.
					if(info.verifyDes != null && info.verifyDes.length() > 1) 
						((TextView) findViewById(R.id.v_info)).setText(info.verifyDes );
					
					//第三方平台认证
					if(info.lsVerifyPlatform != null){
						int i = 0;
						LinearLayout p1 = (LinearLayout) findViewById(R.id.layout_user_info);
						// Rows tagged with a VerifyPlatform come from an earlier fillValues and
						// are removed first. The loop walks backwards so removals don't shift
						// indices it has not visited yet.
						for(int k = p1.getChildCount() - 1; k >= 0; k--){
							if(p1.getChildAt(k).getTag() instanceof AccountInfo.VerifyPlatform)
								p1.removeViewAt(k);
						}
						TextView p2;
						// Platforms with accountId 0 are skipped, and the others are inserted from
						// index 0 in list order; two valid entries end up at positions 0 and 1,
						// above the existing rows.
						for(AccountInfo.VerifyPlatform v : info.lsVerifyPlatform){
							if(v.accountId != 0){
								p2 = getVerifyPlatform();
								p2.setText( Html.fromHtml( String.format(format,v.name+"认证",v.verifyDes) ) );
								p2.setTag(v);
								p1.addView(p2,i);
								i++;
							}
						}
					}
				}
			}
			
			//立即关注栏目的icon
			TextView txt = (TextView) findViewById(R.id.bar_txt_attention);
			ImageView icon = (ImageView) findViewById(R.id.bar_icon_attention);
			// The bar is only updated when the page shows another user and a login token exists.
			if(mUserinfo.uId != CacheService.getUid() && CacheService.getToken() != null){
				//注册用户才能关注、加好友
				if(mUserinfo.relation == 1 || mUserinfo.relation == 3){
					txt.setText("取消关注");
					icon.setImageResource(R.drawable.bar_cancel_selector);
					((View) icon.getParent()).setEnabled(true);
					txt.setEnabled(true);
					icon.setEnabled(true);
				}else if(mUserinfo.relation == 4){
					txt.setEnabled(false);
					icon.setEnabled(false);
					((View) icon.getParent()).setEnabled(false);				
					
				}else{
					txt.setText("加关注");
					icon.setImageResource(R.drawable.bar_attention_selector);
					txt.setEnabled(true);
					icon.setEnabled(true);
					((View) icon.getParent()).setEnabled(true);
				}
				
				//好友
				txt = (TextView) findViewById(R.id.bar_txt_friend);
				icon = (ImageView) findViewById(R.id.bar_icon_friend);
				// Relation 4 turns the friend item into delete friend; any other value offers a
				// friend request.
				if(mUserinfo.relation == 4){
					txt.setText("删除好友");
					icon.setImageResource(R.drawable.bar_cancel_selector);
				}else{
					txt.setText("申请好友");
					icon.setImageResource(R.drawable.bar_friend_selector);
				}
				//黑名单
				txt = (TextView) findViewById(R.id.bar_txt_black);
				icon = (ImageView) findViewById(R.id.bar_icon_black);
				// Relation 6 or 7 offers removal from the blacklist; other values offer adding.
				if(mUserinfo.relation == 6
						|| mUserinfo.relation == 7){
					txt.setText("解除黑名单");
					icon.setImageResource(R.drawable.bar_cancel_selector);
				}else{
					txt.setText("加入黑名单");
					icon.setImageResource(R.drawable.bar_black);
				}
			}
			
		}
	}
	
	/**
	 * Builds a full-width panel-styled row for one verification platform. The minimum height
	 * multiplies before dividing to keep integer precision; for example 20 * 45 / 10 = 90.
	 */
	private TextView getVerifyPlatform(){
		TextView txt = new TextView(this);
		ViewGroup.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		txt.setLayoutParams(p);
		txt.setMinHeight(MyEnvironment.PxDip10 * 45 /10);
		txt.setTextColor(MyEnvironment.getColor(R.color.base));
		txt.setBackgroundDrawable(MyEnvironment.getDrawable(R.drawable.bg_panel));
		txt.setGravity(Gravity.CENTER_VERTICAL);
		txt.setLineSpacing(0, 1.2f);
		return txt;
	}
	
	/**
	 * Asks for confirmation before unfriending and offers a checkbox whose state is sent with the
	 * request.
	 */
	private void friendCancel(AccountInfo info){
		String color = getResources().getString(R.color.nick_name_txt).replace("#ff", "#");
		String mess = "确定删除好友 <font color="+color+">"+info.nickName+"</font> 吗?";
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle("删除提示:");
		
		View view = LayoutInflater.from(this).inflate(R.layout.friend_del_notice, null);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check);
		TextView notice = (TextView) view.findViewById(R.id.notice);
		notice.setText( Html.fromHtml(mess) );
		dlg.setView(view);
		
		dlg.setPositiveButton(" 确  定 ",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The field has to be set before the task starts, since doInBackground and
				// onPostExecute both read it.
				mFriendDelFollowing = checkBox.isChecked()?1:0;
				new LoadAsyncClick(HomePageAct.this, R.id.layout_bar_friend).execute();							
			}
		}).setNegativeButton(" 取  消 ",null);

		AlertDialog alert = dlg.create();
		alert.show();		
	}
	
	/**
	 * On another user's page, once no more pages are left but fewer videos are loaded than
	 * mUserinfo.blogs, the footer explains the gap. For example, blogs 12 with 10 loaded shows the
	 * friend-request hint to non-friends or the private-video notice to friends; otherwise the
	 * footer is cleared.
	 */
	private void resetFriendRequestFoot(){
		//他人主页 没有发布符合条件的记录 有私密微博 则提示申请好友
		if(CacheService.getUid() != mUid
				&& !mAdapterVideo.isHasMore() && mAdapterVideo.getCount() < mUserinfo.blogs){
			if(mUserinfo.relation != 4){
				((PullRefreshListView) getListView()).setFootFuncStr("更多非公开视频,申请好友观看");
			}else{
				((PullRefreshListView) getListView()).setFootFuncStr("该用户还存在私密视频，您无法查看");
			}
		}else{
			((PullRefreshListView) getListView()).setFootFuncStr(null);
		}
	}
	
	/**
	 * Handles the counters, the edit button and the action bar. It ignores taps until the user
	 * info has loaded, and every action first passes AppHelper.checkGuestPermission.
	 */
	private class ClickListenerUserinfo implements View.OnClickListener{
		/** {@inheritDoc} */
		@Override public void onClick(View v) {
			if(mUserinfo == null || mUserinfo.accountInfo == null)return;

			switch (v.getId()) {
			case R.id.edit_user:// 编辑个人信息
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					CacheService.set(AccountInfo.class.getSimpleName(), mUserinfo.accountInfo);
					Intent intent = new Intent(HomePageAct.this,AccountInfoEditAct.class);
					startActivity(intent);
				}
				break;
			case R.id.layout_bar_attention:// 关注
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					// Relation 5 or 7 and relation 6 each show a toast instead of a request; all
					// other relations start the follow or unfollow task.
					if (mUserinfo.relation == 5
							|| mUserinfo.relation == 7) {
						Toast.makeText(HomePageAct.this, "对方已设限制,您无法关注", Toast.LENGTH_LONG).show();
					}else if(mUserinfo.relation == 6){
						Toast.makeText(HomePageAct.this, "您已将对方加入黑名单,无法关注", Toast.LENGTH_LONG).show();
					}else{
						new LoadAsyncClick(HomePageAct.this,R.id.layout_bar_attention).execute();
					}
				}
				break;
			case R.id.layout_bar_friend:// 好友
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					if(mUserinfo.relation == 4){
						friendCancel(mUserinfo.accountInfo);
					}else{
						Intent intent = (new Intent(HomePageAct.this,WritePublishAct.class)).putExtra("UId", mUserinfo.uId);
						intent.putExtra("Func", 0);
						startActivity(intent);						
					}
				}
				break;
			case R.id.layout_bar_letter://发送私信
			case R.id.layout_bar_letter_camera://发送摄像头私信
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					// The letter target is passed through CacheService under LetterGroup or
					// LetterCamera; onResume clears LetterCamera again.
					Letter  letter = new Letter();
					letter.nickName = mUserinfo.accountInfo.nickName;
					letter.uid = mUserinfo.uId;					
					if(v.getId() == R.id.layout_bar_letter){
						CacheService.set("LetterGroup", letter);
						startActivity(new Intent(HomePageAct.this,LetterAct.class));
					}else{
						CacheService.set("LetterCamera", letter);
						startActivity(new Intent(HomePageAct.this,CameraAct.class));
					}
				}
				break;
			case R.id.layout_bar_black://黑名单
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					// An existing blacklist entry is removed at once, while adding one first needs
					// confirmation in AlertDlg2.
					if(mUserinfo.relation == 7
							|| mUserinfo.relation == 6){
						new LoadAsyncClick(HomePageAct.this,R.id.layout_bar_black).execute();
					}else{
						AlertDlg2 dlg = new AlertDlg2(HomePageAct.this
								, "将把\""+mUserinfo.accountInfo.nickName+"\"加入黑名单",true)
						.setDes("你和Ta将自动解除好友、粉丝、关注等关系！Ta将不能再给你评论、私信、@通知");
						dlg.setClickListener(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								new LoadAsyncClick(HomePageAct.this,R.id.layout_bar_black).execute();
							}
						});
						dlg.show();
					}
				}
				break;			
			// UserIndex selects the list in UserGeneralAct: 2 for friends, 0 for followed users, 1
			// for fans.
			case R.id.friend_count:// 好友数
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					Intent intent = new Intent(HomePageAct.this, UserGeneralAct.class);
					intent.putExtra("UserIndex", 2).putExtra("Uid", mUid);
					startActivity(intent);
				}
				break;
			case R.id.attention_count:// 关注数
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					Intent intent = new Intent(HomePageAct.this, UserGeneralAct.class);
					intent.putExtra("UserIndex", 0).putExtra("Uid", mUid);
					startActivity(intent);
				}
				break;
			case R.id.fans_count:// 粉丝数
				if(AppHelper.checkGuestPermission(HomePageAct.this)){
					Intent intent = new Intent(HomePageAct.this, UserGeneralAct.class);
					intent.putExtra("UserIndex", 1).putExtra("Uid", mUid);
					startActivity(intent);
				}
				break;
			}
		}
		
	}

	//加载视频列表
	private class LoadAsync extends LoaderAsyncTask{
		/**
		 * The id is kept as mViewClicked; 0 means the initial load from onCreate.
		 */
		public LoadAsync(int viewIdClick) {
			super(HomePageAct.this,viewIdClick);
		}
		@Override protected Boolean doInBackground(Void... arg0) {
			// The user info is fetched on the initial load and on any load from the info tab. A
			// failed fetch returns false before any list is requested.
			if(mViewClicked == 0 || mTabIndex == TAB_INDEX_INFO){
				mService = new UserService();
				mUserinfo = ((UserService)mService).loadUserInfo(mUid,mNick);
				if(mUserinfo ==null || mUserinfo.accountInfo == null) return false;
				//如果用户id为-1 则从返回信息中取
				mUid = mUserinfo.uId;
			}

			// The chosen adapter and data are handed to the base task through mListAdapter and
			// mListData; the info tab requests no list.
			if(mTabIndex == TAB_INDEX_VIDEOS){
				mListAdapter = mAdapterVideo;
				mService = new VBlogService();
				mListData = ((VBlogService)mService).loadUserBlogs(mUid, getPageRowIndex());
			}else if(mTabIndex == TAB_INDEX_LIBRARYS){
				mListAdapter = mAdapterLibrary;
				mService  = new LibraryService();
				mListData = ((LibraryService)mService).loadList("createfollow"
						, -1L, mUid, getPageRowIndex());
			}
			return true;
		}
		@Override protected void onPostExecute(Boolean result) {
			// A null result counts as a failure before the base class handles it.
			if(result == null) result = false;
			super.onPostExecute(result);
			if(result){
				//数据源填充到界面
				if(mViewClicked == 0 || mTabIndex == TAB_INDEX_INFO){
					//资料填充成功 更新用户头像
					if(CacheService.getUid() == mUid){
						if(Helper.isNullEmpty(CacheService.getLoginUser().profile))
							CacheService.getLoginUser().profile = mUserinfo.accountInfo.profile;
					}
					fillValues();
				}
				if(mTabIndex == TAB_INDEX_VIDEOS){
					resetFriendRequestFoot();
					mAdapterVideo.notifyGetDataFinished(mViewClicked);//刷新列表、视频缩略图、用户头像
				}
				if(mTabIndex == TAB_INDEX_INFO && mAdapterEmpty != null){
					mAdapterEmpty.notifyGetDataFinished(0);//刷新列表、视频缩略图、用户头像
				}
			}else{
				// A failed load closes the page only when there is still no valid user id; failed
				// refreshes of a known user leave it open.
				if(mUid <= 0) finish();
			}
		}

	}
	
	//加关注、删好友、黑名单
	private class LoadAsyncClick extends LoaderAsyncTask{
		/**
		 * mVid records which bar item started the task, and destRelation is set in doInBackground
		 * and applied in onPostExecute.
		 */
		int mVid;
		int destRelation;
		public LoadAsyncClick(Context context, int viewIdClick) {
			super(context);
			mVid = viewIdClick;	
		}
		
		@Override protected Boolean doInBackground(Void... params) {
			boolean ok = false;
			mService = new UserService();
			if(mVid == R.id.layout_bar_friend){//好友
				// The unfriend result is returned directly; the new relation comes from
				// mFriendDelFollowing in onPostExecute.
				return ((UserService)mService).friendCancel(mUserinfo.uId, mFriendDelFollowing);
			}else{
				if(mVid == R.id.layout_bar_attention){//关注
					// Unfollowing maps relation 3 to 2 and 1 to 0, and following maps 0 to 1 and
					// anything else to 3. The fan count moves by one only when the request
					// succeeds.
					if(mUserinfo.relation == 1
							|| mUserinfo.relation == 3){
						ok = ((UserService)mService).followingCancel(mUid);
						if(mUserinfo.relation == 3)
							destRelation = 2;
						else
							destRelation = 0;
						if(ok) mUserinfo.fans = mUserinfo.fans -1;
					}else{
						ok = ((UserService)mService).followingAdd(mUid);
						if( mUserinfo.relation == 0)
							destRelation = 1;
						else
							destRelation = 3;
						if(ok) mUserinfo.fans = mUserinfo.fans +1;
					}
				}else if(mVid == R.id.layout_bar_black){//黑名单
					// Removing from the blacklist targets relation 0 and adding targets 6; the
					// call's result is returned as is.
					if(mUserinfo.relation == 7
							|| mUserinfo.relation == 6){
						destRelation = 0;
						return ((UserService)mService).blackListDel(mUserinfo.uId);
					}else{
						destRelation = 6;
						return ((UserService)mService).blackListAdd(mUserinfo.uId);
					}
				}
			}
			return ok;
		}
		@Override protected void onPostExecute(Boolean result) {
			if(result == null) result = false;
			// On success mUserinfo is patched locally and redrawn without a new request.
			if(result==true){
				if(mVid == R.id.layout_bar_friend){//好友
					// Keeping the follow (box ticked) leaves relation 3, otherwise 2, and the
					// friend count drops by one.
					if(mFriendDelFollowing == 0)
						mUserinfo.relation = 2;
					else 
						mUserinfo.relation = 3;
					
					mUserinfo.friends = mUserinfo.friends -1;
					fillValues();
				}else if(mVid == R.id.layout_bar_attention){//关注
					mUserinfo.relation = destRelation;
					fillValues();
				}else if(mVid == R.id.layout_bar_black){
					//按原关系调整计数
					if(destRelation == 6){
						if(mUserinfo.relation == 4)
							mUserinfo.friends = mUserinfo.friends > 0 ? mUserinfo.friends -1 : 0;
						if(mUserinfo.relation == 3 
								|| mUserinfo.relation == 1)
							mUserinfo.attentions = mUserinfo.attentions > 0 ? mUserinfo.attentions -1 : 0;
						if(mUserinfo.relation == 3 
								|| mUserinfo.relation == 2)
							mUserinfo.fans = mUserinfo.fans > 0 ? mUserinfo.fans -1 : 0;
					}
					mUserinfo.relation = destRelation;
					fillValues();						
				}
			}
			// The base class finishes its own result handling after the local updates.
			super.onPostExecute(result);
		}
	}
}
