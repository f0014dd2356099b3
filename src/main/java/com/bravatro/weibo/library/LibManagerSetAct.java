/*
 * Shows the members of one video library, picked by the LibraryID extra, and lets the user promote
 * members to manager or demote them. Every list load goes through LoadAsync, which calls
 * LibraryService.loadManager with the current search key and records in mSearched whether that key
 * was non-empty. The search button, the head and foot views, clearing the search box and the back
 * key all start a new LoadAsync. Tapping a row opens a dialog whose first entry depends on the
 * member's role. Adding or removing runs in AsyncClick, which on success rewrites that member's
 * type in memory and redraws the list.
 */
package com.bravatro.weibo.library;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.SearchAct;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.relation.ViewHolderUsergeneral;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import com.widget.extend.TextCountExistWatcher;

public class LibManagerSetAct extends ListActivity implements View.OnClickListener {
	/**
	 * Library id from the intent; -1 when the extra is absent, which makes onCreate finish before
	 * any control is built.
	 */
	long mLibId;
	MyAdapter mAdapter;
	SearchAct.SearchModule mSearchModule;
	/**
	 * True when the last load used a non-empty search key; written by LoadAsync in the background
	 * and read by onBackPressed and the search-box watcher to choose between reloading the full
	 * list and leaving.
	 */
	boolean mSearched;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		new BaseFrameHead(this, R.layout.lib_manager_set, BaseFrameUser.BAR_VISIBLE_BACK, "管理员设置");
		mLibId = this.getIntent().getLongExtra("LibraryID", -1);
		// A negative id means no library was given; returning here keeps loadControls and the
		// first load from running with it.
		if(mLibId < 0 ){ finish(); return ; }

		loadControls();
		// Source 0 is kept apart from the search, head and foot view ids that onClick passes for
		// its loads.
		new LoadAsync(LibManagerSetAct.this, 0).execute();
	}
	
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		TextCountExistWatcher watcher = new TextCountExistWatcher() {
			@Override
			public void onExistChanged(boolean isExist) {
				// Only a filtered list is reloaded when the box empties; while mSearched is false,
				// clearing the text does nothing.
				if( ! isExist && mSearched){
					new LoadAsync(LibManagerSetAct.this, 0).execute();
				}
			}
		};
		
		mSearchModule = new SearchAct.SearchModule(this,"昵称关键字", watcher);
		mSearchModule.init();
		((PullRefreshListView)getListView()).setOutterClickListener( this);
		((PullRefreshListView)getListView()).setEmptyStr("暂无相关数据...");
		mAdapter = new MyAdapter();
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onBackPressed() {
		// Back first leaves search mode: the key is cleared and the full list reloaded, which sets
		// mSearched false again, so only a later back press closes the page.
		if(mSearched ){
			mSearchModule.setSearchKey(null);
			new LoadAsync(LibManagerSetAct.this, 0).execute();
		}
		else finish();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, final int position,
			long id) {
		// The list position counts header rows, so they are subtracted before indexing the
		// adapter; with one pull header, tapping position 3 reads item 2.
		final UserGeneral user = mAdapter.getItem(position-l.getHeaderViewsCount());
		String arr[] = {"添加为管理员","Ta的主页"};
		
		// For the creator the first item is only a label: the handler below has no action for it.
		if(user.type == UserGeneral.TYPE_LIB_MANAGER ) arr[0] = "取消管理员资格";
		else if(user.type == UserGeneral.TYPE_LIB_CREATOR) arr[0] = "视频筐创建者";
		
		new AlertDlg2(this, arr,v).setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the dialog index: 1 always opens the home page, and 0 is routed by the
				// role read at tap time, to remove for a manager and to add for a normal member.
				if(which == 1 /* 个人主页 */) 
					AppHelper.goHomePage(LibManagerSetAct.this, user);
				else if(which == 0 && user.type == UserGeneral.TYPE_LIB_MANAGER /* 取消管理权限 */) 
					new AsyncClick(LibManagerSetAct.this, R.id.lib_manager_del, user).execute();
				else if(which == 0 && user.type == UserGeneral.TYPE_LIB_NORMAL /* 添加管理员 */) 
					new AsyncClick(LibManagerSetAct.this, R.id.lib_manager_add, user).execute();
			}
		}).show();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_search:{
			// The search key is not passed here; LoadAsync reads it from mSearchModule inside
			// doInBackground.
			new LoadAsync(LibManagerSetAct.this, v.getId()).execute();
		}break;
		case R.id.footview:
		case R.id.headview:{
			new LoadAsync(LibManagerSetAct.this, v.getId()).execute();
		}break;
		case R.id.back:
			finish();break;
		}
	}
	
	private class MyAdapter extends ListBaseAdapter<UserGeneral>{
		LayoutInflater mInflater = LayoutInflater.from(LibManagerSetAct.this);
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderUsergeneral viewHolder;
			if(convertView == null ){
				viewHolder = new ViewHolderUsergeneral();
				convertView = viewHolder.initView(mInflater);
				convertView.setTag(viewHolder);
			}else
				viewHolder = (ViewHolderUsergeneral)convertView.getTag();
			
			UserGeneral user = getItem(position);
			viewHolder.showUser(user);
			// Every type whose value is at most TYPE_LIB_CREATOR shows the lib_manager icon right
			// of the nickname; other rows clear it, because a recycled view keeps the drawable of
			// the row it last showed.
			if(user.type <= UserGeneral.TYPE_LIB_CREATOR)
				viewHolder.nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.lib_manager, 0);
			else
				viewHolder.nickname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// The holder's action button is hidden on every row, so actions are reached only
			// through the row dialog.
			viewHolder.buttonOp.setVisibility(View.GONE);
			return convertView;
		}
	}
	
	private class AsyncClick extends LoaderAsyncTask {
		UserGeneral user;

		public AsyncClick(Context context, int viewSrc, UserGeneral targetUser) {
			super(context, viewSrc);
			user = targetUser;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			// Chooses add or delete by the action id; any other id returns false without calling
			// the service.
			return mViewClicked == R.id.lib_manager_add ? 
					service.addManager(mLibId, user.uid):
					mViewClicked == R.id.lib_manager_del ? 
					service.delManager(mLibId, user.uid): false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// On success the role is updated in memory (add makes a manager, delete a normal
			// user), so the row and the next dialog match without a reload.
			if(result){
				if(mViewClicked == R.id.lib_manager_add) user.type = UserGeneral.TYPE_LIB_MANAGER;
				else if(mViewClicked == R.id.lib_manager_del) user.type = UserGeneral.TYPE_LIB_NORMAL;
				mAdapter.notifyDataSetChanged();
			}
			
			super.onPostExecute(result);
		}
	}
	private class LoadAsync extends LoaderAsyncTask{

		public LoadAsync(Context context, int viewSrc) {
			super(context, viewSrc);
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			String key = mSearchModule.getSearchKey();
			mListData = service.loadManager(mLibId, true, 
					key, getPageRowIndex(), this.isClickRefresh());
			// Set from the key alone, so it changes even when the load fails and mListData is
			// null.
			mSearched = key != null && key.length() > 0;	//是否使用的搜索
			// A null list counts as a failed load.
			return mListData != null ? true : false;
		}
	}
}
