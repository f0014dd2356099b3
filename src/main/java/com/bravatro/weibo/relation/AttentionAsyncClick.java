/*
 * Runs a follow or unfollow request for one list row off the UI thread. On success it writes the
 * new relation into that row's UserGeneral and refreshes the adapter. doInBackground chooses the
 * target relation, and onPostExecute applies it only when the request returned true.
 */
package com.bravatro.weibo.relation;

import android.app.Activity;
import android.content.Context;

import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

public class AttentionAsyncClick extends LoaderAsyncTask{
	
	UserGeneral userGeneral;
	int destRelation;
	ListBaseAdapter<UserGeneral> mAdapter;
	Context mContext;
	public AttentionAsyncClick(Context context, ListBaseAdapter<UserGeneral> adapterUser, int position) {
		super(context);
		mContext = context;
		mAdapter = adapterUser;
		// The item is fetched once here, so the result is written to this object even if the list
		// changes while the request runs.
		userGeneral = mAdapter.getItem(position);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// 当对象处于黑名单,直接返回
		if(userGeneral.relation == Userinfo.RELATION_BLACK_VS
				|| userGeneral.relation == Userinfo.RELATION_BLACK_VS){
			mToastStr = "您已经把对方加入黑名单,解除先！";
			return false;
		}
		//添加或取消关注
		UserService service = new UserService();
		mService = service;
		
		// A followed user is unfollowed. Anyone else is followed.
		if(Userinfo.hadAttention(userGeneral.relation)){
			// A friend makes no server call. The home page opens, and destRelation stays
			// RELATION_FRIEND, so the relation does not change.
			if(Userinfo.RELATION_FRIEND ==userGeneral.relation){
				//对于Friend对象,点击后进入对方主页
				destRelation = Userinfo.RELATION_FRIEND;
				if(mContext instanceof Activity){
					((Activity)mContext).startActivity(IntentFactory.getHomePageIntent(mContext, userGeneral.uid, null));
				}
				return true;
			}
			
			// Unfollow targets RELATION_NO, and follow targets RELATION_ATTENTION.
			destRelation = Userinfo.RELATION_NO;
			return service.followingCancel(userGeneral.uid);
		}else{
			destRelation = Userinfo.RELATION_ATTENTION;
			return service.followingAdd(userGeneral.uid);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// On false the relation stays as it was, so the button keeps its old state after the
		// refresh.
		if(result){
			//更新Relation属性并刷新列表
			userGeneral.relation = destRelation;
			mAdapter.notifyDataSetChanged();
		}
		super.onPostExecute(result);
	}

}
