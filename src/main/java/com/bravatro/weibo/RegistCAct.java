/*
 * Shows recommended users as a grid of at most three rows of four check-image buttons and sends
 * the uids of the checked ones as users to follow. The list comes from the "RecommendUsers" cache
 * entry, or from a background load when that is empty. Every profile button the adapter creates is
 * kept in mList in creation order, and submit pairs mList entry i with adapter item i. A
 * successful submit reloads the account, caches it as the logged-in user and opens HotAct with a
 * redirect to HomeAct, while every key press is swallowed meanwhile.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.widget.ButtonCheckImage;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐用户
 *
 */
public class RegistCAct extends Activity implements View.OnClickListener{
	GridView mGridView;
	MyAdapter mAdapter;
	CheckBox mCheckBox;
	/**
	 * Filled only when the adapter inflates a new row, so it holds each created profile button
	 * once; the select-all checkbox and submit both iterate it.
	 */
	List<ButtonCheckImage> mList =new ArrayList<ButtonCheckImage>();
	/**
	 * Handed to the loader service on each resume so image loads for this screen report through
	 * it.
	 */
	LoadImgHandler mHandler = new LoadImgHandler();
	LoaderService mLoaderService = LoaderService.getService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist_c);
		mGridView = (GridView)findViewById(R.id.grid);
		loadControls();
		
		mAdapter = new MyAdapter();
		mGridView.setAdapter(mAdapter);
		
		// A non-empty cached list fills the adapter directly; a null or empty one triggers
		// AsyncLoad, which receives the adapter in its constructor.
		List listDatas = (List)CacheService.get("RecommendUsers", true);
		if(Helper.isNullList(listDatas)){
			new AsyncLoad().execute();
		}else
			mAdapter.setListItems(listDatas);		
	}
	@Override
	protected void onResume() {
		// Registered before the superclass call, each time the activity comes back to the
		// foreground.
		mLoaderService.setHandler(mHandler);
		super.onResume();
	}
	@Override
	public void onClick(View v) {	
		switch(v.getId()){
		case R.id.back:
			finish();
		break;
		case R.id.profile0:case R.id.profile1:case R.id.profile2:case R.id.profile3:
			ButtonCheckImage button = (ButtonCheckImage)v;
			// Swaps the image to the opposite of the button's current isCheck() state.
			button.setBitmapSrc(button.isCheck()?R.drawable.uncheck:R.drawable.checked);
		break;
		case R.id.check:
			// Applies the checked or unchecked image to every button in mList, hidden cells
			// included.
			if(this.mCheckBox.isChecked()){
				for(ButtonCheckImage btn:mList)
				btn.setBitmapSrc(R.drawable.checked);
			}else{
				for(ButtonCheckImage btn:mList)
				btn.setBitmapSrc(R.drawable.uncheck);
			}
		break;
		case R.id.sure:
			submit();
		break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		// Returning true consumes every key, including hardware back, so only a view click or a
		// successful submit leaves this screen.
		return true;
	}
	private void loadControls(){
		findViewById(R.id.sure).setOnClickListener(this);
		mCheckBox = (CheckBox)findViewById(R.id.check);
		mCheckBox.setOnClickListener(this);
	}
	/**
	 * Builds a comma-separated uid list from checked buttons, e.g. buttons 0 and 2 checked with
	 * uids 11 and 33 give "11,33"; with nothing checked an empty string is still submitted.
	 */
	private void submit(){	
		int count;	
		List<UserGeneral> list = mAdapter.getListItems();
		StringBuilder sBuilder = new StringBuilder();
		// Taking the minimum keeps both get(i) calls in range when the counts of buttons and users
		// differ.
		count = Math.min(list.size(), mList.size());
		for(int i=0; i<count; i++){
			ButtonCheckImage button = mList.get(i);
			if(button.isCheck()){
				UserGeneral user = list.get(i);
				sBuilder.append(user.uid).append(",");
			}
		}
		if(sBuilder.length()>0)
		sBuilder.setLength(sBuilder.length()-1);
		new AsyncSubmit(sBuilder.toString()).execute();
	}
	/**
	 * Caches one row's title, four profile buttons and four nickname views so recycled rows skip
	 * findViewById.
	 */
	private class ViewHolder{
		TextView group_name;
		ButtonCheckImage[] profiles;
		TextView[] nicks;
	}
	/**
	 * Each adapter position is one row holding users position*4 to position*4+3.
	 */
	private class MyAdapter extends  ListBaseAdapter<UserGeneral>{
		LayoutInflater mInflater = LayoutInflater.from(RegistCAct.this);
		/**
		 * Column order matters: entry i in both arrays is column i of a row.
		 */
		int[] ids_profile = new int[]{R.id.profile0,R.id.profile1,R.id.profile2,R.id.profile3};
		int[] ids_nick = new int[]{R.id.nick_name0,R.id.nick_name1,R.id.nick_name2,R.id.nick_name3};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.regist_c_grid, null);
				viewHolder = new ViewHolder();
				viewHolder.group_name = (TextView)convertView.findViewById(R.id.group_name);
				viewHolder.profiles = new ButtonCheckImage[4];
				viewHolder.nicks = new TextView[4];
				
				for(int i=0; i<4; i++){
					viewHolder.profiles[i] = (ButtonCheckImage)convertView.findViewById(ids_profile[i]);
					viewHolder.profiles[i].setOnClickListener(RegistCAct.this);
					// The image callback casts the loaded drawable to BitmapDrawable and uses its
					// bitmap as the button background, so the loader must deliver a BitmapDrawable
					// here.
					viewHolder.profiles[i].setTag(R.id.tag_view_img_callback, (LoaderService.ViewCallback) (v, d) -> ((ButtonCheckImage) v).setBitmapGround(((BitmapDrawable) d).getBitmap()));
					mList.add(viewHolder.profiles[i]);
				}	
				for(int i=0; i<4; i++){
					viewHolder.nicks[i] = (TextView)convertView.findViewById(ids_nick[i]);
				}
				
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			// Row 1 is titled 草根, row 2 人气, and row 0 (or any other) 名人.
			if(position==1)
				viewHolder.group_name.setText("草根");
			else if(position==2)
				viewHolder.group_name.setText("人气");
			else
				viewHolder.group_name.setText("名人");
		
			int index;
			UserGeneral user;
			for(int i=0; i<4; i++){
				// With 10 users, row 2 column 1 maps to item 9, while columns 2 and 3 map to 10
				// and 11 and are made invisible.
				index = position*4 + i;
				if(index<mData.size()){
					user = getItem(index);
					viewHolder.nicks[i].setText(user.nickName);
					mLoaderService.drawView(viewHolder.profiles[i], user);
				}else{
					viewHolder.nicks[i].setVisibility(View.INVISIBLE);
					viewHolder.profiles[i].setVisibility(View.INVISIBLE);
				}
			}
			
			return convertView;
		}

		@Override
		public int getCount() {
			// Row count is size/4 rounded up and capped at 3, e.g. 0 users give 0, 10 give 3, 13
			// give 4 capped to 3.
			int ret;
			if(mData==null)
				ret = 0;
			else{
				if(mData.size()%4==0)	
				ret = mData.size()/4;
				else
				ret = mData.size()/4+1;
				if(ret>3) ret=3;
			}
			return ret;
		}
		
	}
	/**
	 * Runs the follow submission and the account reload together off the UI thread.
	 */
	private class AsyncSubmit extends  LoaderAsyncTask{
		String mAttentions;
		public AsyncSubmit(String attentions){
			super(RegistCAct.this);
			mAttentions = attentions;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean bSuccess=false;
			AccountInfo accountInfo;
			mService = new UserService();
			((UserService)mService).sumbitAttentionUser(mAttentions);	
			// Success is judged only by whether account info can be loaded after submitting, not
			// by the submit call itself.
			accountInfo = ((UserService)mService).loadAccountInfo();
			if(accountInfo!=null){
				bSuccess = true;
				LoginUser user = new LoginUser();
				// The new login record combines the cached token with uid, nick name and profile
				// from the reloaded account.
				user.userTocken = CacheService.getToken();
				user.uid = accountInfo.uid;
				user.nickName = accountInfo.nickName;
				user.profile = accountInfo.profile;
				CacheService.getService().cacheUser(user);
			}
			return bSuccess;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure, which shows a retry toast and keeps this screen.
			if(result==null) result=false;
			if(result){
				mToast.cancel();
				Intent intent = new Intent(RegistCAct.this, HotAct.class);
				intent.putExtra("RedirectIntent", new Intent(RegistCAct.this, HomeAct.class));
				intent.putExtra("IsFinish", true);
				// CLEAR_TOP with SINGLE_TOP reuses an existing HotAct in the task; the HomeAct
				// intent travels inside as the "RedirectIntent" extra.
				startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));

				finish();
			}else
				mToast.show("提交信息失败,请重试！", 0);
		}	
	}
	/**
	 * Always returns true; the fetched list is left in mListData for the base task together with
	 * mListAdapter.
	 */
	private class AsyncLoad extends LoaderAsyncTask{
		public AsyncLoad(){
			super(RegistCAct.this);
			mListAdapter = mAdapter;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			mListData = ((UserService)mService).loadRecomUser();		
			return true;
		}
	}






}
