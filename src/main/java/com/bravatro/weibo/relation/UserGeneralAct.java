/*
 * Shows a paged list of the users an account follows, its fans or its friends, chosen by the
 * "UserIndex" extra, for the account in the "Uid" extra or else the signed-in user. onCreate reads
 * the extras first so the header can show the right title, wires the adapter, then starts a
 * LoadAsyncFill for the first page; refresh, header and footer taps start further fills. Each
 * row's action button carries its label and row position, and onClick turns the label into a
 * LoadAsyncClick that calls the matching UserService operation. On success that task removes or
 * updates the row; friend deletion first asks for confirmation.
 */
package com.bravatro.weibo.relation;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

/**
 * 好友/粉丝/关注列表
 */
public class UserGeneralAct extends ListActivity implements View.OnClickListener {
	/**
	 * These values index the titles array in initIntentParam and pick the loader in LoadAsyncFill.
	 */
	public static final int USER_INDEX_FOCUS = 0;
	public static final int USER_INDEX_FANS = 1;
	public static final int USER_INDEX_FRIEND = 2;

    /**
     * Handed to the shared loader service in onResume, so image loads report to this screen.
     */
    LoadImgHandler mHandler = new LoadImgHandler();
    
    AdapterUsergeneral mAdapterUsergeneral;
    
    int mUserIndex;
    long mUid; //显示这个用户的关注、粉丝名单
    String mTitle;
    
	@Override
	protected void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		initIntentParam();
        // Needs mTitle, so initIntentParam must run before it.
        new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, mTitle);
		loadControls();

		// The first load uses the refresh control's id as its source, the same path as a tap on
		// refresh.
		new LoadAsyncFill(this, R.id.refresh).execute();
	}
	@Override
	protected void onResume() {
		// Set again on every resume, so the shared loader service posts to this activity's handler
		// each time it comes back to the foreground.
		LoaderService.getService().setHandler(mHandler);
		super.onResume();
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview:
			(new LoadAsyncFill(this, v.getId())).execute();
			break;
		// The button's label picks the action and its tag, set in getView, is the row position.
		// Friend deletion goes through a confirmation dialog; other actions run at once with -1 as
		// the following flag.
		case R.id.button_op:
			String bText = ((Button)v).getText().toString();
			if(TXT_FRIEND_DEL.equals(bText)) {
				friendCancel((Integer)v.getTag());
			}else 
				(new LoadAsyncClick(bText, (Integer)v.getTag(), -1)).execute();
			break;
		}
	}
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		// List positions count header views, so they are subtracted to get the adapter index: with
		// one header, a tap at position 1 is item 0.
		UserGeneral ut = mAdapterUsergeneral.getItem(position - lv.getHeaderViewsCount());
		Intent intent = new Intent(this, HomePageAct.class);
		intent.putExtra("UId", ut.uid);
		startActivity(intent.putExtra("Nick", ut.nickName));
	}
	/**
	 * 取得用户索引，取得谁的关注名单或好友列表
	 */
	private void initIntentParam() {
		Intent intent = getIntent();
		mUserIndex = intent.getIntExtra("UserIndex", USER_INDEX_FOCUS);
		// -1 marks a missing extra, which falls back to the signed-in user's uid below.
		mUid = intent.getLongExtra("Uid", -1);
		if (mUid == -1) {
			mUid = CacheService.getUid();
		}
		final String[] titles = new String[] {"我的关注", "我的粉丝", "我的好友", ""};
		// On another user's lists the titles switch from first person to third person.
		if (CacheService.getUid() != mUid) {
			titles[0] = "TA的关注";
			titles[1] = "TA的粉丝";
			titles[2] = "TA的好友";
		}
		// mUserIndex comes straight from the intent and indexes this array, so it must lie in
		// 0..3.
		mTitle = titles[mUserIndex];
	}
	/**
	 * 加载控件同时标注控件事件。本类列表刷新时，需要注明适配器和根视图
	 */
	private void loadControls() {
		findViewById(R.id.refresh).setOnClickListener(this);//刷新
		findViewById(R.id.back).setOnClickListener(this);//返回
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		
		mAdapterUsergeneral = new AdapterUsergeneral();
		mAdapterUsergeneral.setView(getListView());
		setListAdapter(mAdapterUsergeneral);
	}
	/**
	 * onClick and LoadAsyncClick compare button text with these labels, so getView must set
	 * exactly these strings.
	 */
	final String TXT_FRIEND_DEL = "删除好友";
	final String TXT_ATTENTION_CANCEL = "取消关注";
	final String TXT_FANS_DEL = "移除粉丝";
	final String TXT_ATTENTION_ADD = "加关注";
	/**
	 * 弹出：删除好友操作
	 */
	private void friendCancel(final int pos) {
		UserGeneral user = mAdapterUsergeneral.getItem(pos);
		// A colour read as "#ffaabbcc" becomes "#aabbcc", an RGB value without its alpha prefix
		// for the font tag.
		String hex = getResources().getString(R.color.nick_name_txt);
		hex = hex.replace("#ff", "#");
		// The nickname is HTML-encoded so characters such as < in a name cannot break the markup
		// passed to Html.fromHtml.
		String mess = "确定删除好友 <font color="+hex+">" + TextUtils.htmlEncode(String.valueOf(user.nickName)) + "</font> 吗?";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("删除提示:");
		
		View view = LayoutInflater.from(this).inflate(R.layout.friend_del_notice, null);
		
		final CheckBox checkBox = (CheckBox)view.findViewById(R.id.check);
		TextView notice = (TextView)view.findViewById(R.id.notice);
		notice.setText(Html.fromHtml(mess));
		
		builder.setView(view);
		
		// On confirm, the checkbox state goes to friendCancel as the following flag, 1 when
		// checked and 0 when not.
		builder.setPositiveButton(" 确  定 ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface paramDialogInterface, int paramInt) {
						(new LoadAsyncClick("删除好友", pos, checkBox.isChecked()?1:0)).execute();
					}
				}).setNegativeButton(" 取  消 ", null);
		
		builder.create().show();
	}
	
	/**
	 * 异步刷新用户数据的类
	 */
	private class LoadAsyncFill extends LoaderAsyncTask {
		/**
		 * The base task gets this screen's adapter and the id of the control that triggered the
		 * load; doInBackground only has to fill mService and mListData.
		 */
		public LoadAsyncFill(Context context, int viewSrc) {
			super(context, viewSrc);
			mListAdapter = mAdapterUsergeneral;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			// The page position comes from the base task. A mUserIndex outside the three constants
			// leaves mListData unset but still returns true.
			if (mUserIndex == USER_INDEX_FRIEND) {
				mListData = ((UserService) mService).loadFriends(mUid, getPageRowIndex());
			}else if (mUserIndex == USER_INDEX_FOCUS) {
				mListData = ((UserService) mService).loadFollowings(mUid, getPageRowIndex());
			}else if (mUserIndex == USER_INDEX_FANS) {
				mListData = ((UserService) mService).loadFollowers(mUid, getPageRowIndex());
			}
			return true;
		}
	}
	/**
	 * 异步操作：删除好友、移除粉丝、加关注、取消关注。
	 */
	private class LoadAsyncClick extends LoaderAsyncTask {
		UserGeneral userGeneral;
		String mFuncTxt;
		int mFollowing;
		public LoadAsyncClick(String funTxt, int position, int following0) {
			super(UserGeneralAct.this);
			// The row object is captured now, so the task acts on the same user even if positions
			// shift before it finishes.
			userGeneral = mAdapterUsergeneral.getItem(position);
			mFollowing = following0;
			mFuncTxt = funTxt;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService userService = new UserService();
			mService = userService;
			// An unknown label matches no branch and returns false, so onPostExecute changes
			// nothing.
			if (mFuncTxt.equals(TXT_FRIEND_DEL)) {
				return userService.friendCancel(userGeneral.uid, mFollowing);
			}else if(mFuncTxt.equals(TXT_FANS_DEL))
				return userService.followerCancel(userGeneral.uid);
			else if(mFuncTxt.equals(TXT_ATTENTION_ADD)) {
				return userService.followingAdd(userGeneral.uid);
			} else if (TXT_ATTENTION_CANCEL.equals(mFuncTxt)) {
				return userService.followingCancel(userGeneral.uid);
			}
			return false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure.
			if (result == null) result = false;
			if (result) {
				// Deleting a friend or removing a fan drops the row; follow changes keep it and
				// only change relation, so getView relabels the button after notifyDataSetChanged.
				if (mFuncTxt.equals(TXT_FRIEND_DEL)) {
					mAdapterUsergeneral.removeItem(userGeneral);
				}else if(mFuncTxt.equals(TXT_FANS_DEL)) {
					mAdapterUsergeneral.removeItem(userGeneral);
				}else if(mFuncTxt.equals(TXT_ATTENTION_ADD)) {
					// getView renders a followed user as "already following" and a stranger as "add
					// follow".
					userGeneral.relation = Userinfo.RELATION_ATTENTION;
				}else if (TXT_ATTENTION_CANCEL.equals(mFuncTxt)) {
					userGeneral.relation = Userinfo.RELATION_NO;
				}
				mAdapterUsergeneral.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * 每个好友/粉丝的单项内容，包括：好友头像(与昵称链接到他/她的首页)，反向关注的按钮(注意标签)
	 */
	private class AdapterUsergeneral extends ListBaseAdapter<UserGeneral> {
		/**
		 * Inflates rows with the app's theme context instead of this activity.
		 */
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderUsergeneral holder;
			if (convertView == null) {
				holder = new ViewHolderUsergeneral();
				convertView = holder.initView(mInflater);
				// The listener is attached once when a row view is created; recycled views keep
				// it.
				holder.buttonOp.setOnClickListener(UserGeneralAct.this);
				convertView.setTag(holder);
			}else 
				holder = (ViewHolderUsergeneral)convertView.getTag();
			UserGeneral user = getItem(position);
			// Tags are set on every bind because a recycled view still carries the tags of its
			// previous position.
			holder.profile.setTag(position);
			LoaderService.getService().drawView(holder.profile, user);
			holder.nickname.setText(user.nickName);
			holder.leftCount.setText("视频：" + user.video_count);
			holder.rightCount.setText("粉丝：" + user.fans_count);
			holder.des.setText(user.des);
			AccountInfo.drawVerify(holder.verify, user.verifyType);
			// Any relation not listed below shows "add follow".
			if (user.relation == Userinfo.RELATION_FRIEND) {
				holder.buttonOp.setText(TXT_FRIEND_DEL);//好友
			}else if (user.relation == Userinfo.RELATION_ATTENTION) {
				holder.buttonOp.setText(TXT_ATTENTION_CANCEL); //已关注
			}else if (user.relation == Userinfo.RELATION_FANS) { //粉丝
				// A fan on the signed-in user's own list can be removed; on another user's list
				// the only offer is to follow.
				if (CacheService.getUid() == mUid) {
					holder.buttonOp.setText(TXT_FANS_DEL);
				}else 
					holder.buttonOp.setText(TXT_ATTENTION_ADD); 
			}else if (user.relation == Userinfo.RELATION_FANS_ATTENTION) {
				if (CacheService.getUid() == mUid) {
					// For a two-way follow on the owner's lists, the fans tab offers "remove fan"
					// and the other tabs offer "cancel follow".
					holder.buttonOp.setText( (mUserIndex==USER_INDEX_FANS) ?TXT_FANS_DEL:TXT_ATTENTION_CANCEL);
				}else 
					holder.buttonOp.setText(TXT_ATTENTION_CANCEL);
			}else {
				holder.buttonOp.setText(TXT_ATTENTION_ADD); //未关注
			}
			// onClick reads this position back and passes it to friendCancel or LoadAsyncClick.
			holder.buttonOp.setTag(position);
			return convertView;
		}
	}
}
