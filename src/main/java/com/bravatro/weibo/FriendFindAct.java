/*
 * Shows a pull-to-refresh list of recommended users, with an invite header of four share buttons
 * and a grid of sync accounts. onCreate builds the screen through loadControls and starts
 * LoadAsyncAccount. That task loads the recommended users and reloads the sync accounts in the
 * background, then rebuilds the grid on the UI thread. Tapping a grid cell does one of two things:
 * an unbound account is stored in CacheService and its login screen is started for a result, while
 * a bound account opens its relation list. The grid is redrawn when that login screen returns.
 * Invite buttons pick their channel by the label text stored as their tag.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.IntentExtra;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.relation.AdapterAttention;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.sharesdk.RequestSinaAct;
import com.bravatro.weibo.sharesdk.RequestWxAct;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class FriendFindAct extends ListActivity implements View.OnClickListener{
	
	LayoutInflater mInflater;
	AdapterAttention mAdapterUsergeneral;
	GridAdapter mAdapterGrid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(this);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, "添加好友");
		mAdapterUsergeneral = new AdapterAttention(this);
		loadControls();
		
		// The first load fills both the user list and the grid; refresh clicks run the same task
		// again.
		new LoadAsyncAccount().execute();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This redraws the existing grid items; it does not reload them.
		mAdapterGrid.notifyDataSetChanged();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
		// The pull list's outer click listener sends taps on its header view here, so a pull
		// refresh reloads the same way as the refresh button.
		case R.id.headview://刷新列表
			new LoadAsyncAccount().execute();
			break;
		case R.id.layout_add:
			// GridAdapter.getView attaches the bound account to each cell under R.id.tag_second.
			SyncAccount account = (SyncAccount) v.getTag(R.id.tag_second);
			// Only binded == 0 leads to login; any other value is treated as bound and opens the
			// relation list.
			if(account.binded==0){
				// The account is placed in CacheService under "SyncAccount" before its login
				// screen starts with request code 100.
				CacheService.set("SyncAccount", account);
				startActivityForResult(new Intent(this, account.getLoginActClass()), 100);
			}else{
				
				Intent intent = new Intent(this, UserAttentionAct.class);
				intent.putExtra("UserIndex", UserAttentionAct.USER_INDEX_ACCOUNT_TO_RELATION)
				.putExtra("Title", account.accountName)
				.putExtra("AccountID", account.accoutId);
				startActivity(intent);
			}
			break;
		case R.id.layout_invite:
			// The tag is the label string set in initHeadView, and it chooses the channel below; a
			// label that matches none of the branches does nothing.
			String strTag = v.getTag().toString();//邀请类型
			String inviteMsg = "我正在使用微录客, 好多MM及搞笑的手机自拍视频, 快来玩吧,";
			String url = "http://mo.invite-site.example/";
			if("新浪微博".equals(strTag)){
				Intent intent = new Intent(this, RequestSinaAct.class)
				.putExtra(IntentExtra.URL,url)
				.putExtra(IntentExtra.TITLE, inviteMsg);
				startActivity(intent);
			}else if("微信".equals(strTag)){
				// Both WeChat-style entries use RequestWxAct; only the SceneSession flag tells
				// them apart.
				Intent intent = new Intent(this, RequestWxAct.class)
				.putExtra("SceneSession", true)//好友
				.putExtra(IntentExtra.URL,url)
				.putExtra(IntentExtra.TITLE, inviteMsg);
				startActivity(intent);
			}else if("朋友圈".equals(strTag)){
				Intent intent = new Intent(this, RequestWxAct.class)
				.putExtra("SceneSession", false)//朋友圈
				.putExtra(IntentExtra.URL,url)
				.putExtra(IntentExtra.TITLE, inviteMsg);
				startActivity(intent);
			}else if("短信".equals(strTag)){
				// The SMS body is the message with the link appended.
				Helper.sendSms(this, null, inviteMsg + url);
			}
			
			break;
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Positions include the header rows, so they are shifted back into adapter indexes. With
		// one header, position 1 maps to user 0, and a tap on the header gives a negative index
		// and is ignored.
		int index = position - l.getHeaderViewsCount();
		if(index < 0){
			return;
		}
		UserGeneral ug = mAdapterUsergeneral.getItem(index);
		Intent intent = new Intent(this, HomePageAct.class).putExtra("UId", ug.uid);
		startActivity(intent.putExtra("Nick", ug.nickName));
	}
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		
		// The cast requires list_view_pull to supply a PullRefreshListView.
		PullRefreshListView listView = (PullRefreshListView) getListView();
		listView.setOutterClickListener(this);
		// The header is added before setListAdapter, as older Android versions require for
		// ListView headers.
		initHeadView();
		
		mAdapterUsergeneral.setView(this.getListView());
		mAdapterUsergeneral.setShouldMore(false);
		setListAdapter(mAdapterUsergeneral);
		
		mAdapterGrid = new GridAdapter();
		// The grid first shows the accounts already held by the service; LoadAsyncAccount replaces
		// them later.
		mAdapterGrid.setListItems(SyncAccountService.getService().getAccounts());
		GridView gridV = (GridView) findViewById(R.id.grid_add);
		// One sample cell with a logo is inflated and measured so its height can size the grid.
		View pattern = mInflater.inflate(R.layout.friend_add_img_title, null);
		((ImageView)pattern.findViewById(R.id.logo)).setImageResource(R.drawable.account_qq);
		AppHelper.measureView(pattern);
		int he = mAdapterGrid.getCount();
		// This assumes four columns and rounds the row count up. For example, 6 accounts give
		// (6+3)/4 = 2 rows times the cell height, and 0 accounts give height 0.
		he = (he+3)/4 * pattern.getMeasuredHeight();
		gridV.getLayoutParams().height = he;
		gridV.setAdapter(mAdapterGrid);
	}
	private void initHeadView(){
		//第二个头, 邀请模块
		LayoutInflater inflater = LayoutInflater.from(this);
		View headVInv = inflater.inflate(R.layout.friend_find_head, null);
		inflater  = LayoutInflater.from(this);
		String[] inviteStr = {"新浪微博","微信","朋友圈","短信"};//类别
		int[] inviteRes = {R.drawable.invite_weibo,R.drawable.invite_weixin,R.drawable.invite_circlefriends, R.drawable.invite_sms};
		
		LinearLayout layoutParent = (LinearLayout)headVInv.findViewById(R.id.layout_invite);
		// The loop count must match both label and icon arrays, which hold four entries each.
		for(int i=0; i<4; i++){//根据图表多少布局
			LinearLayout it = (LinearLayout)inflater.inflate(R.layout.friend_invite_img_title, null);
			((ImageView)it.findViewById(R.id.logo)).setImageResource(inviteRes[i]);
			((TextView)it.findViewById(R.id.title)).setText(inviteStr[i]);
			
			// With equal small widths and weight 1 each, the leftover space is split evenly, so
			// the four buttons share the row equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			it.setLayoutParams(lp);
			it.setOnClickListener(this);
			// onClick reads this label back to decide which invite to send.
			it.setTag(inviteStr[i]);
			layoutParent.addView(it);
		}
		getListView().addHeaderView(headVInv);	
	}
	
	
	/**
	 * A ViewHolder sits in each cell's default tag, while the account goes in R.id.tag_second.
	 */
	private class ViewHolder{
		ImageView logo;
		TextView title;
		TextView count;
	}
	//九宫格绑定账号
	private class GridAdapter extends ListBaseAdapter<SyncAccount>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView ==null){
				convertView = mInflater.inflate(R.layout.friend_add_img_title, null);
				holder = new ViewHolder();
				holder.logo = (ImageView)convertView.findViewById(R.id.logo);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.count = (TextView) convertView.findViewById(R.id.count);
				// Cell taps go to the activity's onClick, which reads the account only under
				// R.id.layout_add.
				convertView.setOnClickListener(FriendFindAct.this);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			SyncAccount account = getItem(position);
			// The account is set again on every bind because recycled cells still carry their old
			// account.
			convertView.setTag(R.id.tag_second, account);
			
			SyncAccountService.getService().drawLogo(holder.logo, account);
			holder.title.setText(account.accountName);
			
			// The friend count badge shows only for bound accounts with a positive count.
			if(account.binded==1 && account.friendCount>0){
				holder.count.setVisibility(View.VISIBLE);
				holder.count.setText(account.friendCount + "");
			}else{
				holder.count.setVisibility(View.GONE);
			}
			
			// Bound accounts get a fully opaque logo (255); all others are faded to 30.
			int alphaD = account.binded==1 ? 255 : 30;
			holder.logo.setAlpha(alphaD);
			return convertView;
		}
	}
	
	/**
	 * Fills the fields that the LoaderAsyncTask base reads: the adapter, the service and the
	 * loaded list.
	 */
	private class LoadAsyncAccount extends LoaderAsyncTask{
		public LoadAsyncAccount(){
			super(FriendFindAct.this);
			mListAdapter = mAdapterUsergeneral;
		}
		protected Boolean doInBackground(Void ... voids) {
			UserService as = new UserService();
			mService = as;
			mListData = as.loadRecomUser();
			// The sync account reload runs on the background thread too, so onPostExecute can read
			// the fresh accounts.
			SyncAccountService.getService().loadSyncAcc(true);
			return true;
		}
		
		protected void onPostExecute(Boolean result) {
			mAdapterGrid.setListItems(SyncAccountService.getService().getAccounts());
			mAdapterGrid.notifyDataSetChanged();
			// The grid is updated before the base class finishes its handling of the list.
			super.onPostExecute(result);
		}
	}
}
