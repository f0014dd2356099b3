/*
 * Shows a pull-to-refresh list of users, picking the list from the "UserIndex" extra: account
 * relations, phone-contact relations, a user's followings or friends, public users, or hot-user
 * rankings. onCreate reads the extras, builds the frame and adapter, wires clicks and starts a
 * LoadAsyncFill. A refresh, a header or footer click, or a filter change starts another
 * LoadAsyncFill into the same adapter. In hot-user mode the refresh button opens a filter menu
 * instead. Time and sex are chosen in a second dialog, while areas are first fetched by
 * LoadAsyncHotArea and then shown in a city dialog. The fields scopeTime, scopeArea and mSexParam
 * are shared by the dialogs, the loaders and refreshTitle.
 */
package com.bravatro.weibo.relation;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.AlertDlgCity;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;

/** 用户的粉丝，关注的人，显示 List of User */
public class UserAttentionAct extends ListActivity implements View.OnClickListener {

	/**
	 * Values of the "UserIndex" extra; each one selects a branch in LoadAsyncFill.doInBackground,
	 * and USER_INDEX_USER_MAX loads hot users instead of public users when isHotMan is set.
	 */
	public static final int USER_INDEX_USER_FRIEND = 1, USER_INDEX_USER_FOCUS = 2;
	public static final int USER_INDEX_ACCOUNT_TO_RELATION = 3, USER_INDEX_USER_MAX = 5;
	public static final int USER_INDEX_TEL_TO_RELATION = 4;

	/**
	 * mAccounID and mUserMaxType are -1 when their extras are absent, and mUserIndex is 0, which
	 * matches no branch of the loader.
	 */
	int mUserIndex,mAccounID,mUserMaxType;
	String mTitle;
	long uidHost;//不同的根用户 主页列表

	AdapterAttention mAdapterUsergeneral;
	LoadImgHandler mHandler=new LoadImgHandler();

	boolean isHotMan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the isHotMan test, since mTitle is only set from the intent here.
		initIntentParam();

		// These two titles switch the screen into hot-user mode. The title becomes 红人周榜 to match
		// the default week scope, items use the hot-man view type, and the refresh button opens
		// the filter menu instead.
		isHotMan="名人堂".equals(mTitle)||"红人榜".equals(mTitle);
		if(isHotMan)mTitle="红人周榜";

		new BaseFrameHead(this, R.layout.list_view_pull,BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK,mTitle);

		mAdapterUsergeneral=new AdapterAttention(this,this);
		if(isHotMan)mAdapterUsergeneral.setViewType(AdapterAttention.VIEW_ATTENTION_HOT_MAN);

		loadControls();
		new LoadAsyncFill(0).execute();
	}
	@Override
	protected void onResume() {
		// Gives this screen's LoadImgHandler to the shared LoaderService each time the activity
		// comes back to the foreground.
		LoaderService.getService().setHandler(mHandler);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			if(isHotMan)popHotOptions();
			else new LoadAsyncFill(v.getId()).execute();
			break;
		case R.id.footview:
		case R.id.headview:
			new LoadAsyncFill(v.getId()).execute();
			break;
		case R.id.button_op:
			if(AppHelper.checkGuestPermission(this)
					&&(mAsyncAttention==null||!mAsyncAttention.isActive())){
				mAsyncAttention=new AttentionAsyncClick(this,mAdapterUsergeneral,(Integer) v.getTag());
				mAsyncAttention.execute();
			}
			break;
		}
	}
	AttentionAsyncClick mAsyncAttention;
	/**点击列表项，进入个人主页*/
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions count header views, so the header count is subtracted; with one header,
		// position 1 maps to adapter item 0.
		UserGeneral userGeneral=mAdapterUsergeneral.getItem(position-l.getHeaderViewsCount());
		Intent intent=new Intent(this,HomePageAct.class).putExtra("UId", userGeneral.uid);
		startActivity(intent.putExtra("Nick", userGeneral.nickName));
	}

	//=========================Private

	private void initIntentParam(){
		Intent intent=getIntent();
		mUserIndex=intent.getIntExtra("UserIndex", 0);
		mTitle=intent.getStringExtra("Title");
		mAccounID=intent.getIntExtra("AccountID", -1);
		mUserMaxType=intent.getIntExtra("UserType", -1);
		uidHost=intent.getLongExtra("Uid", -1);
		// For followings and friends the passed Title is ignored and replaced by one that depends
		// on whether CacheService.isSelf matches uidHost.
		if(mUserIndex==USER_INDEX_USER_FOCUS){
			mTitle=CacheService.isSelf(uidHost)?"我的关注":"TA的关注";
		}else if(mUserIndex==USER_INDEX_USER_FRIEND){
			mTitle=CacheService.isSelf(uidHost)?"我的好友":"TA的好友";
		}
	}
	private void loadControls() {
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		((PullRefreshListView)getListView()).setEmptyStr("暂无相关用户数据.");
		mAdapterUsergeneral.setView(getListView());
		setListAdapter(mAdapterUsergeneral);

		ImageView refresh=(ImageView) findViewById(R.id.refresh);
		if(isHotMan){
			refresh.setImageResource(R.drawable.navigator_more);
		}
		refresh.setOnClickListener(this);
		// Kept as the anchor view for the filter dialogs.
		topMoreView=refresh;
		findViewById(R.id.back).setOnClickListener(this);
	}
	private class LoadAsyncFill extends LoaderAsyncTask{
		public LoadAsyncFill(int viewSrc) {
			super(UserAttentionAct.this, viewSrc);
			// Loaded rows go to the screen's single adapter.
			mListAdapter=mAdapterUsergeneral;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service;
			mService=service=new UserService();
			if(mUserIndex==USER_INDEX_ACCOUNT_TO_RELATION)
				mListData=service.loadAccountRelation(mAccounID, getPageRowIndex());
			else if(mUserIndex==USER_INDEX_USER_MAX){
				// Hot users are filtered by sex, area and time; these start as 0, "all" and
				// "week".
				if(isHotMan)mListData=service.loadHotUser(mSexParam, scopeArea, scopeTime, getPageRowIndex(),true);
				else mListData=service.loadPublicUser(mUserMaxType, mSexParam, getPageRowIndex(),true);
			}else if(mUserIndex==USER_INDEX_USER_FOCUS)
				mListData=service.loadFollowings(uidHost,getPageRowIndex());
			else if(mUserIndex==USER_INDEX_USER_FRIEND)
				mListData=service.loadFriends(uidHost,getPageRowIndex());
			else if(mUserIndex==USER_INDEX_TEL_TO_RELATION)
				mListData=service.loadTelRelation(getPageRowIndex());

			// Returns true on every branch, so an unmatched index leaves mListData unset.
			return true;
		}

	}

	View topMoreView;

	//==========================筛选部分
	private void popHotOptions(){
		AlertDlg2 popHot=new AlertDlg2(this, new String[]{"按时间","按地区","按性别"}, topMoreView);
		popHot.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Option 0 edits time and option 2 edits sex. Option 1 needs the area list fetched
				// first.
				if(which==0){
					popHotOptions2(new String[]{"日排行","周排行","月排行"}, new String[]{"day","week","month"}, which);
				}else if(which==2){
					// Labels and values are paired by position: 所有 gives 0, 美女 gives 2 and 帅哥
					// gives 1, which refreshTitle reads back as ·美女 for 2.
					popHotOptions2(new String[]{"所有","美女","帅哥"}, new String[]{"0","2","1"}, which);
				}else{
					new LoadAsyncHotArea(0).execute();
				}
			}
		});
		popHot.show();
	}
	private void popHotOptions2(final String[] titles,final String[] values,final int scopeIndex){
		AlertDlg2 dlg=new AlertDlg2(this, titles, topMoreView);
		dlg.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(scopeIndex==0){
					// scopeIndex tells which filter this dialog edits, and a reload starts only
					// when the chosen value differs from the current one.
					if(scopeTime!=values[which]){
						scopeTime=values[which];
						new LoadAsyncFill(0).execute();
					}
				}else if(scopeIndex==2){
					if(mSexParam!=Integer.parseInt(values[which])){
						mSexParam=Integer.parseInt(values[which]);
						new LoadAsyncFill(0).execute();
					}
				}
				// The title is rebuilt after any choice, even when nothing reloads.
				refreshTitle();
			}
		});
		dlg.show();
	}
	private void refreshTitle(){
		// Built as 红人 plus a period plus 榜, then optional sex and area suffixes; for example
		// "day", sex 1 and area "all" give 红人日榜·帅哥.
		StringBuilder sb=new StringBuilder("红人");
		if(scopeTime=="day")sb.append("日");
		else if(scopeTime=="week")sb.append("周");
		else sb.append("月");
		sb.append("榜");

		if(mSexParam!=0)sb.append(mSexParam==2?"·美女":"·帅哥");

		if(scopeArea!="all")sb.append("·").append(scopeArea);
		((TextView)findViewById(R.id.title)).setText(sb.toString());
	}

	//==========================筛选部分 城市

	String scopeTime="week",scopeArea="all";
	/**
	 * 0 means all, 2 美女 and 1 帅哥, as the sex dialog pairs them.
	 */
	int mSexParam=0;

	private class LoadAsyncHotArea extends LoaderAsyncTask{
		List<String> lsArea;
		public LoadAsyncHotArea(int viewSrc) {
			super(UserAttentionAct.this, viewSrc);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			mService=new UserService();
			// The available areas are fetched for the current time scope.
			lsArea=((UserService)mService).loadHotManAreas(scopeTime);
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A null or empty area list sets a toast message instead of showing a dialog.
			if(lsArea!=null&&lsArea.size()>0){
				// Prepending 所有 makes position 0 mean every area; the click handler maps which 0
				// to "all".
				lsArea.add(0, "所有");
				String[]strs=new String[lsArea.size()];
				lsArea.toArray(strs);
				// arr[0] holds the current area when the dialog opens and is read back as the
				// chosen area in the click handler.
				final String[]arr=new String[2];
				arr[0]=scopeArea;
				new AlertDlgCity(UserAttentionAct.this, arr, strs,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0)arr[0]="all";
						// Only a non-null area that differs from the current one updates the title
						// and reloads.
						if(arr[0]!=null&&!scopeArea.equals(arr[0])){
							scopeArea=arr[0];
							refreshTitle();
							new LoadAsyncFill(0).execute();
						}
					}
				});
			}else mToastStr="没有查到地区分类信息";
			// The base handling runs in both cases, after the dialog or the toast message is
			// prepared.
			super.onPostExecute(result);
		}
	}


}
