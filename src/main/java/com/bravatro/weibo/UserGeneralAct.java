/*
 * Shows a paged list of users (the followings, followers or friends of one account), picked by the
 * "UserIndex" intent extra, for the account in the "Uid" extra or else the cached current user.
 * onCreate builds the frame and adapter, then starts a LoadAsyncFill task that fetches a page
 * through UserService for the adapter; the refresh bar and the list footer start that task again.
 * The row button runs a LoadAsyncClick task that follows, unfollows, removes a fan or cancels a
 * friendship, then redraws or drops that row. mUserIndex and mUid are set once in onCreate and
 * read by both tasks and the adapter.
 */
package com.bravatro.weibo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

/*
 * 我的关注、我的粉丝，我的好友；一般用户的关注、粉丝、好友
 * 
 */
public class UserGeneralAct extends ListActivity implements View.OnClickListener {
	/**
	 * The three list kinds; their values index the titles array in onCreate, so they must stay 0,
	 * 1 and 2 in this order.
	 */
	public final static int USER_INDEX_FOCUS = 0;
	public final static int USER_INDEX_FANS = 1;
	public final static int USER_INDEX_FRIEND = 2;
	
	/**
	 * Given to the shared LoaderService on every resume, so the service holds this activity's
	 * handler while it is in front.
	 */
	LoadImgHandler mHandler = new LoadImgHandler();
	AdapterUsergeneral mAdapterUsergeneral;
	BaseFrameUser mBaseFrame;
	
	View mFootView;
	int mUserIndex;
	long mUid;
	
    @Override protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
    	mUserIndex = intent.getIntExtra("UserIndex", 0);
    	mUid = intent.getLongExtra("Uid", -1);
    	// A missing "Uid" extra reads as -1 and falls back to the logged-in user, so a bare intent
    	// opens one's own lists.
    	if(mUid==-1) mUid = CacheService.getUid();
    	
    	String[] titles = { "我的关注", "我的粉丝", "我的好友"};
    	// Own lists keep the "我的" titles; for any other uid the plain titles are used, e.g. index
    	// 1 shows "粉丝".
    	if(CacheService.getUid()!=mUid) {
    		titles[0] = "关注";
    		titles[1] = "粉丝";
    		titles[2] = "好友";
    	}
    	mBaseFrame = new BaseFrameUser(this, R.layout.user_general, 0);
    	// An index outside 0..2 would throw here, since it indexes the three-entry titles array.
    	mBaseFrame.setBar(BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, titles[mUserIndex]);
   
    	mAdapterUsergeneral = new AdapterUsergeneral();
    	loadControls();
    	
    	new LoadAsyncFill(this, R.id.refresh).execute();
    }

	@Override protected void onResume() {
		LoaderService.getService().setHandler(mHandler);
		super.onResume();
	}
    
    public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
			finish();
			break;
		// Refresh and the footer run the same load; the clicked view id goes to the task as its
		// source.
		case R.id.refresh:
		case R.id.footview:
			new LoadAsyncFill(this, v.getId()).execute();
			break;
		case R.id.button_op:
			// The button tag is the row position set in getView. Friend removal first asks for
			// confirmation; the other kinds run at once with -1, a following flag only the friend
			// path reads.
			if(mUserIndex==USER_INDEX_FRIEND)
				friendCancel((Integer)v.getTag());
			else
				new LoadAsyncClick(this, (Integer)v.getTag(), -1).execute();
			break;
		}
	}
    
    @Override protected void onListItemClick(ListView l, View v, int position, long id) { 
		UserGeneral userGeneral = mAdapterUsergeneral.getItem(position);
		Intent intent = new Intent(this, HomePageAct.class).putExtra("UId", userGeneral.uid);
		startActivity(intent.putExtra("Nick", userGeneral.nickName));
    }

	// private functions ----------
    private void loadControls() {
		mFootView = LayoutInflater.from(this).inflate(R.layout.list_foot, null);
		// Clicks on the footer arrive in onClick under R.id.footview and load the next page.
		mFootView.setOnClickListener(this);
		mAdapterUsergeneral.setView(getListView());
		getListView().addFooterView(mFootView);
		setListAdapter(mAdapterUsergeneral); // list加载完毕后再加入
		
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
    }
    
    private void friendCancel(final int pos) {
    	final UserGeneral userGeneral = mAdapterUsergeneral.getItem(pos);
    	
    	// Strips a leading "ff" alpha from the color resource so the HTML font tag gets a
    	// six-digit color; colors not starting with "#ff" pass through unchanged.
    	String color = getResources().getString(R.color.nick_name_txt).replace("#ff", "#");
    	String mess = "确定删除好友 <font color="+color+">"+ userGeneral.nickName+ "</font> 吗?";
    	
	    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
	    builder.setTitle("删除提示:");
	    View view = LayoutInflater.from(this).inflate(R.layout.friend_del_notice, null);
	    final CheckBox checkBox = (CheckBox)view.findViewById(R.id.check);
	    TextView notice = (TextView)view.findViewById(R.id.notice);
	    notice.setText(Html.fromHtml(mess));
	    builder.setView(view);
	   
	    builder.setPositiveButton(" 确  定 ", new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	                // The checkbox state is passed as 1 or 0 to UserService.friendCancel.
    	                new LoadAsyncClick(UserGeneralAct.this, pos, checkBox.isChecked()?1:0).execute();
    	            }
    	        })
    	        .setNegativeButton(" 取  消 ", null);
	    builder.create().show();
    }

    private class LoadAsyncFill extends LoaderAsyncTask {
    	public LoadAsyncFill(Context context, int viewSrc) {
			super(context, viewSrc);
			mListAdapter = mAdapterUsergeneral;
		}
    	
		protected Boolean doInBackground(Void... arg0) {
    		UserService service = new UserService();
    		mService = service;
    		// Pages are chosen by getPageRowIndex from the base task. An index outside the three
    		// kinds leaves mListData unset yet still reports success.
    		if(mUserIndex==USER_INDEX_FRIEND) {
    			mListData = service.loadFriends(mUid, getPageRowIndex());
    		}
    		else if(mUserIndex==USER_INDEX_FOCUS) {
    			mListData = service.loadFollowings(mUid, getPageRowIndex());
    		}
    		else if(mUserIndex==USER_INDEX_FANS) {
    			mListData = service.loadFollowers(mUid, getPageRowIndex());
    		}
    		return true;
    	}
    }
    
    private class LoadAsyncClick extends LoaderAsyncTask {
    	UserGeneral userGeneral;
    	int mFollowing;
    	
    	public LoadAsyncClick(Context context, int pos, int following) {
			super(context);
			// The item is captured when the task is built, so the user acted on stays fixed even
			// if the list changes before the task runs.
			userGeneral = mAdapterUsergeneral.getItem(pos);
			mFollowing = following;
		}
    	
		protected Boolean doInBackground(Void... arg0) {
    		UserService service = new UserService();
    		mService = service;
    		if(mUserIndex==USER_INDEX_FRIEND)
    			return service.friendCancel(userGeneral.uid, mFollowing);
    		else if(mUserIndex==USER_INDEX_FANS) 
    			return service.followerCancel(userGeneral.uid);
    		else { // mUserIndex == USER_INDEX_FOCUS
    			// No relation or fans only means not followed, so the press follows; any other value
    			// unfollows. The new relation is written into the list item so the redraw shows
    			// the matching label.
    			if(userGeneral.relation==Userinfo.RELATION_NO || userGeneral.relation==Userinfo.RELATION_FANS) {
    				if(service.followingAdd(userGeneral.uid)) {
    					userGeneral.relation = Userinfo.RELATION_ATTENTION;
        				return true;
    				}
    			} else {
        			if(service.followingCancel(userGeneral.uid)) {
        				userGeneral.relation = Userinfo.RELATION_NO;
        				return true;
        			}
    			}
    	    	return false;
    		}	
    	}
    	
		protected void onPostExecute(Boolean result) {
    		// A null result counts as failure, so nothing in the list changes.
    		if(result==null) result = false; 
    		if(result) {
    			// Friend and fan rows leave the list on success; focus rows stay and redraw with
    			// the relation written in doInBackground.
    			if(mUserIndex==USER_INDEX_FRIEND || mUserIndex==USER_INDEX_FANS)
    				mAdapterUsergeneral.removeItem(userGeneral);
    			mAdapterUsergeneral.notifyDataSetChanged();
    		}
    		super.onPostExecute(result);
    	} 
    }
    
    // for User General
	private class ViewHolderUsergeneral {
    	ImageView profile;
    	TextView nickname;
    	TextView des;
    	Button buttonOp;
    }
    
    private class AdapterUsergeneral extends ListBaseAdapter<UserGeneral> {
    	LayoutInflater mInflater = LayoutInflater.from(UserGeneralAct.this);
    	
    	public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderUsergeneral viewHolder;
    		// New row views get their button text once here; recycled views keep it, except focus
    		// rows, whose label is set again on every bind below.
    		if(convertView==null) {
    			viewHolder = new ViewHolderUsergeneral();
    			convertView = mInflater.inflate(R.layout.user_general_item, null);
    			viewHolder.profile = (ImageView)convertView.findViewById(R.id.profile);
    			viewHolder.nickname = (TextView)convertView.findViewById(R.id.nick_name);
    			viewHolder.des = (TextView)convertView.findViewById(R.id.des);
    			viewHolder.buttonOp = (Button)convertView.findViewById(R.id.button_op);
    			viewHolder.buttonOp.setOnClickListener(UserGeneralAct.this);
    			// On another user's lists the row button is hidden, so no edit task can start from
    			// it.
    			if(CacheService.getUid()==mUid) {
	    			if(mUserIndex==USER_INDEX_FOCUS)
	    				viewHolder.buttonOp.setText("取消关注");
	    			else if(mUserIndex==USER_INDEX_FANS)
	    				viewHolder.buttonOp.setText("移除粉丝");
	    			else if(mUserIndex==USER_INDEX_FRIEND)
	    				viewHolder.buttonOp.setText("删除好友");
    			} else {
    				viewHolder.buttonOp.setVisibility(View.GONE);
    			}
    			convertView.setTag(viewHolder);
    		} else {
    			viewHolder = (ViewHolderUsergeneral) convertView.getTag();
    		}
    		UserGeneral user = getItem(position);
    		
    		// The position tag goes on the image view before LoaderService draws into it.
    		viewHolder.profile.setTag(position);
    		LoaderService.getService().drawView(viewHolder.profile, user);
    		viewHolder.nickname.setText(user.nickName);
    		viewHolder.des.setText(user.des);
    		
    		if(mUserIndex==USER_INDEX_FOCUS) {
    			if(user.relation==Userinfo.RELATION_NO || user.relation==Userinfo.RELATION_FANS)
    				viewHolder.buttonOp.setText("关注");
    			else 
    				viewHolder.buttonOp.setText("取消关注");
    		}
    		
    		// Retagged on every bind because a recycled view may now show a different position,
    		// and onClick reads this tag to find the row.
    		viewHolder.buttonOp.setTag(position);
    		return convertView;
    	}
    }
    
}
