/*
 * Binds UserGeneral rows to recycled ViewHolderUsergeneral views and sets each row's operation
 * button by list mode and relation. The mode from setViewType picks one of three button setups.
 * The follow list and the hot list show follow buttons, and the hot list also shows play and like
 * counts. Fans mode shows a remove-fan label, and user mode shows no button. Each button is tagged
 * with its row position. With the one-argument constructor, the inner ClickListener reads that tag
 * and runs AttentionAsyncClick, which changes the item's relation and refreshes this adapter.
 */
package com.bravatro.weibo.relation;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.widget.ListBaseAdapter;

public class AdapterAttention extends ListBaseAdapter<UserGeneral>{

	public final static  int VIEW_ATTENTION = 0;
	public final static  int VIEW_FANS = 1;
	public final static  int VIEW_USER = 2;
	public final static  int VIEW_ATTENTION_HOT_MAN = 3;

	/**
	 * Defaults to the follow list. Each getView reads it, so a change shows only when rows are
	 * next bound.
	 */
	int viewType=VIEW_ATTENTION;
	
	View.OnClickListener mClickListener;
	/**
	 * These are the colors for the follow-add button (plusColor) and for every other button state
	 * (baseColor), read once when the adapter is built.
	 */
	int plusColor=MyEnvironment.getColor(R.color.C4),baseColor=MyEnvironment.getColor(R.color.C1);
	LayoutInflater mInflater;
	Activity mActivity;

	AttentionAsyncClick mAsyncAttention;
	
	//设置列表的显示类型
	public void setViewType(int viewT){viewType = viewT;}
	public AdapterAttention(Activity context){
		mActivity = context;
		mClickListener = new ClickListener();
		mInflater = LayoutInflater.from(mActivity);
	}
	/**
	 * With an outside listener, button clicks go to that listener instead of the follow task, and
	 * rows inflate from the theme context rather than the activity.
	 */
	public AdapterAttention(Activity context, View.OnClickListener l){
		mActivity = context;
		mClickListener = l;
		mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderUsergeneral holder;
		// The listener and holder are attached only when a new row is inflated; recycled rows
		// reuse both and only their contents are rebound.
		if(null == convertView){
			holder = new ViewHolderUsergeneral();
			convertView = holder.initView(mInflater);
			holder.buttonOp.setOnClickListener(mClickListener);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolderUsergeneral)convertView.getTag();
		}

		UserGeneral user = getItem(position);
		holder.profile.setTag(position);
		holder.showUser(user);
		// Any sex value other than SEX_FEMALE shows the male icon.
		holder.nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, user.sex==AccountInfo.SEX_FEMALE ? R.drawable.female : R.drawable.male, 0);
		
		if(viewType==VIEW_ATTENTION_HOT_MAN){
			//显示热门名人的播放数和喜欢数
			holder.leftCount.setText(Helper.getCount(user.play_count));
			holder.leftCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.indi_play, 0, 0, 0);
			holder.rightCount.setText(Helper.getCount(user.like_count));
			holder.rightCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.indi_like, 0, 0, 0);
		}
		// A followed user can be tapped to unfollow, mutual followers and friends are disabled, and
		// any other relation offers follow. The user's own row is always disabled.
		if(viewType==VIEW_ATTENTION || viewType==VIEW_ATTENTION_HOT_MAN){
			if(CacheService.isSelf(user.uid)){
				holder.buttonOp.setText(R.string.btn_follow_self);
				holder.buttonOp.setEnabled(false);
				holder.buttonOp.setTextColor(baseColor);
				holder.buttonOp.setBackgroundResource(R.drawable.regist_bg);
			}else if(Userinfo.RELATION_ATTENTION==user.relation){
				holder.buttonOp.setText(R.string.btn_follow_ed);
				holder.buttonOp.setTextColor(baseColor);
				holder.buttonOp.setBackgroundResource(R.drawable.regist_bg);
				holder.buttonOp.setEnabled(true);
			}else if(Userinfo.RELATION_FANS_ATTENTION==user.relation){
				holder.buttonOp.setText(R.string.btn_follow_both);
				holder.buttonOp.setTextColor(baseColor);
				holder.buttonOp.setBackgroundResource(R.drawable.regist_bg);
				holder.buttonOp.setEnabled(false);
			}else if(Userinfo.RELATION_FRIEND==user.relation){
				holder.buttonOp.setText(R.string.btn_follow_friend);
				holder.buttonOp.setTextColor(baseColor);
				holder.buttonOp.setBackgroundResource(R.drawable.regist_bg);
				holder.buttonOp.setEnabled(false);
			}else{ 
				holder.buttonOp.setText(R.string.btn_follow_add);
				holder.buttonOp.setTextColor(plusColor);
				holder.buttonOp.setBackgroundResource(R.drawable.follow_bg);
				holder.buttonOp.setEnabled(true);
			}
		}else if(viewType==VIEW_FANS){
			// Fans mode changes only the label; enabled state, colors and background stay as the
			// layout or an earlier bind left them.
			holder.buttonOp.setText("移除粉丝");
		}else if(viewType==VIEW_USER){
			holder.buttonOp.setVisibility(View.GONE);
		}
		//为holderItem提供索引
		holder.buttonOp.setTag(position);
		return convertView;
	}

	private class ClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.button_op:
				// Guests are stopped here when checkGuestPermission returns false.
				if(false==AppHelper.checkGuestPermission(mActivity))break;
				// Only one follow request runs at a time; a click while one is active is dropped.
				if(null==mAsyncAttention || false == mAsyncAttention.isActive()){
					// The row position comes from the button tag set in getView.
					mAsyncAttention = new AttentionAsyncClick(mActivity,AdapterAttention.this, (Integer)v.getTag());
					mAsyncAttention.execute();
				}
				break;
			}
		}
	}
}
