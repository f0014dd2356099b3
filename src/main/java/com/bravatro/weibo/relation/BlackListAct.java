/*
 * Shows the blocked-users list in a pull-to-refresh ListActivity and lets each row be unblocked.
 * onCreate builds the frame, the AdapterBlack adapter and the listeners, then loads the first
 * page. Header, footer and refresh clicks reload through LoadAsyncFill, and a row tap opens that
 * user's home page. A row's button runs AsyncClick, which calls blackListDel and removes the row
 * on success.
 */
package com.bravatro.weibo.relation;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class BlackListAct extends ListActivity implements View.OnClickListener{
	AdapterBlack mAdapterUsergeneral;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_BACK, "黑名单");
		// The adapter must exist before loadControls, which binds it to the list view.
		mAdapterUsergeneral = new AdapterBlack();
		loadControls();
		//加载数据
		new LoadAsyncFill(0).execute(new Void[0]);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.headview:
			case R.id.footview:
			// Each reload passes the clicked view's id to the task; the first load in onCreate
			// passes 0.
			case R.id.refresh:
				//刷新
				new LoadAsyncFill(v.getId()).execute(new Void[0]);
				break;
			case R.id.back:
				finish();
				break;
			case R.id.button_op:
				// Only one unblock request runs at a time; taps during one are ignored.
				if(null!=mAsyncRelieve && mAsyncRelieve.isActive())break;
				int position = (Integer)v.getTag();
				// 执行黑名单删除
				mAsyncRelieve = new AsyncClick(position);
				mAsyncRelieve.execute(new Void[0]);
				break;
		}
	}	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions count header views, so with one header a tap at position 1 maps to
		// adapter item 0.
		UserGeneral user = mAdapterUsergeneral.getItem(position-l.getHeaderViewsCount());
		Intent intent = new Intent(this, HomePageAct.class).putExtra("UId", user.uid);
		startActivity(intent.putExtra("Nick", user.nickName));
	}

	private void loadControls(){
		//设置事件响应
	    ((PullRefreshListView)getListView()).setOutterClickListener(this);
	    ((PullRefreshListView)getListView()).setEmptyStr("暂无黑名单设置...");
	    mAdapterUsergeneral.setView(getListView());
	    //设置数据适配器
	    setListAdapter(mAdapterUsergeneral);

	    findViewById(R.id.refresh).setOnClickListener(this);
	    findViewById(R.id.back).setOnClickListener(this);
	}
	
	//黑名单列表适配器
	private class AdapterBlack extends ListBaseAdapter<UserGeneral>{
		/**
		 * Button color, background and label are the same for every row, so they are set once at
		 * inflation and only the position tag changes on rebinding.
		 */
		int baseColor=MyEnvironment.getColor(R.color.C1);
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		
		public AdapterBlack(){}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderUsergeneral holder;
			if(null == convertView){
				holder = new ViewHolderUsergeneral();
				convertView = holder.initView(mInflater);
				holder.buttonOp.setOnClickListener(BlackListAct.this);
			    holder.buttonOp.setTextColor(baseColor);
			    holder.buttonOp.setBackgroundResource(R.drawable.regist_bg);
			    holder.buttonOp.setText("解除");
				convertView.setTag(holder);
			}else{
				holder = (ViewHolderUsergeneral)convertView.getTag();
			}

			UserGeneral user = getItem(position);
			holder.showUser(user);
			holder.buttonOp.setTag(position);
			return convertView;
		}
	}

	AsyncClick mAsyncRelieve;
	public class AsyncClick extends LoaderAsyncTask{
		long uid;int position;
		public AsyncClick(int pos) {
			super(BlackListAct.this);
			position = pos;
			// The uid is read now, and the row index is kept so that row can be removed when the
			// request succeeds.
			uid = mAdapterUsergeneral.getItem(pos).uid;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			return service.blackListDel(uid);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure, which keeps the Boolean unboxing below from
			// throwing.
			if(null==result) result = false;
			if(result){
				//从列表中移除指定的对象
				mAdapterUsergeneral.removeItem(position);
				mAdapterUsergeneral.notifyDataSetChanged();	
			}
			super.onPostExecute(result);
		}
	}

	private class LoadAsyncFill extends LoaderAsyncTask{

		public LoadAsyncFill(int viewSrc){
			super(BlackListAct.this, viewSrc);
			// The base task gets the adapter here and receives the loaded page through mListData.
			mListAdapter = mAdapterUsergeneral;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			mListData = service.loadBlackList(getPageRowIndex());
			return true;
		}
	}
}
