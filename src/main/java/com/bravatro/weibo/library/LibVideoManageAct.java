/*
 * Manages the videos of one library in three tabs: pending review, accepted and not accepted. The
 * tab bar is built in code above the pull list, and mTabIndex holds the view id of the selected
 * tab. LoadAsync copies that id and calls the matching LibraryService loader. A tap or long-press
 * on a row opens a dialog whose actions depend on the tab. Accept, reject and delete run in
 * AsyncClick and drop the row on success, while edit passes the VBlog and this adapter to
 * LibVideoEditAct through CacheService.
 */
package com.bravatro.weibo.library;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.GenericService;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import widget.TabGroupPanel;

/** 视频筛管理页面 */
public class LibVideoManageAct extends ListActivity implements View.OnClickListener {
	/**
	 * The tab constants are the tab views' ids, so onClick compares v.getId() directly with
	 * mTabIndex.
	 */
	final static int TAB_AUDITING = R.id.tab0;
	final static int TAB_ACCEPTED = R.id.tab1;
	final static int TAB_UNACCEPT = R.id.tab2;
	long mLibId;
	LibraryVideoAdapter mAdapter;
	int mTabIndex = TAB_AUDITING;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_BACK, "视频管理");
		getListView().setOnCreateContextMenuListener(this);
		mLibId = getIntent().getLongExtra("LibraryID", -1);
		// A negative id closes the page without building controls or loading.
		if(mLibId < 0) finish();
		else{
			loadControls();
			new LoadAsync(LibVideoManageAct.this, 0).execute();
		}
	}
	
	private void loadControls(){
		LinearLayout layoutContiner = (LinearLayout)findViewById(R.id.container_list);
		LinearLayout layoutTab=new LinearLayout(this);
		// The tab bar goes to index 0 and the divider to index 1 of the container, placing both
		// above the views already in it.
		layoutContiner.addView(layoutTab, 0,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		View divider = new View(this);
		divider.setBackgroundColor(getResources().getColor(R.color.divider));
		layoutContiner.addView(divider,1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				(int)this.getResources().getDimension(R.dimen.divider_height)));
		new TabGroupPanel(layoutTab , new String[]{"审核列表","已采用","未采用"}, this,null).initView();
		findViewById(R.id.back).setOnClickListener(this);
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		((PullRefreshListView)getListView()).setEmptyStr("暂无数据...");
		mAdapter = new LibraryVideoAdapter(this,LibraryVideoAdapter.VIEW_VIDEO_LIBRARY);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case TAB_AUDITING:
		case TAB_ACCEPTED:
		case TAB_UNACCEPT:{
			// Tapping the current tab reloads it with R.id.refresh as the source. Another tab sets
			// mTabIndex first, because LoadAsync copies the tab in its constructor.
			if(mTabIndex == v.getId() ){
				new LoadAsync(LibVideoManageAct.this, R.id.refresh).execute();
			}
			else{
				mTabIndex = v.getId();
				new LoadAsync(LibVideoManageAct.this, 0).execute();
			}
		}break;
		case R.id.footview:
		case R.id.headview:{
			new LoadAsync(LibVideoManageAct.this, v.getId()).execute();
		}break;
		case R.id.back:
			finish();break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int pos, long id) {
		// Header rows are subtracted so the position indexes the adapter.
		alertMenuItem( pos-getListView().getHeaderViewsCount(),v);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position- getListView().getHeaderViewsCount();
		// A long-press shows the same dialog as a tap, anchored at the pressed row's view.
		alertMenuItem( pos,info.targetView);
	}

	private void alertMenuItem(final int pos,View focus){
		final VBlog blog = mAdapter.getItem(pos);
		int [] ids = null;String items[] = null;
		// Each label pairs with the id at the same index, and the listener below switches on these
		// ids rather than on positions.
		if(mTabIndex == TAB_AUDITING){
			items = new String[]{"通过","不通过","编辑","视频详细"};
			ids = new int[]{R.id.lib_video_accept, R.id.lib_video_unaccept,R.id.lib_video_edit,R.id.blog_detail};
		}else if(mTabIndex == TAB_ACCEPTED){//已采用
			items = new String[]{"编辑","视频详细","删除"};
			ids = new int[]{R.id.lib_video_edit,R.id.blog_detail,R.id.lib_video_del};
		}else if(mTabIndex == TAB_UNACCEPT){//未采用
			items = new String[]{"通过","视频详细"};
			ids = new int[]{R.id.lib_video_accept, R.id.blog_detail};
		}
		new AlertDlg2(this, items,ids,focus,false).setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case R.id.lib_video_accept:
				case R.id.lib_video_unaccept:{
					new AsyncClick(which,pos).execute();
				}break;
				case R.id.lib_video_del:{
					new AsyncClick(which,pos).execute();
				}break;
				case R.id.lib_video_edit:{
					// The edit page reads both objects back from CacheService and closes if either
					// is missing, so they are stored before it starts.
					CacheService.set(VBlog.class.getSimpleName(), blog);
					CacheService.set("LibVideoAdapter", mAdapter);
					Intent intent = new Intent(LibVideoManageAct.this,LibVideoEditAct.class);
					intent.putExtra("LibId", mLibId);
					// From the pending tab, saving the edit also accepts the video.
					if(mTabIndex == TAB_AUDITING )
						intent.putExtra("FirstAccept", true);
					startActivityForResult(intent, 10000);
				}break;
				case R.id.blog_detail:{
					AppHelper.detailBlog(blog, null, LibVideoManageAct.this);
				}break;
				}
			}
		}).show();
	}
	/**
	 * The target VBlog is taken in the constructor, so the request acts on the row that was
	 * tapped.
	 */
	private class AsyncClick extends LoaderAsyncTask{
		VBlog itemBlog;

		public AsyncClick(int viewSrc, int pos) {
			super(LibVideoManageAct.this);
			// The action id is stored directly, since the constructor used here takes only a
			// context.
			mViewClicked = viewSrc;
			itemBlog = mAdapter.getItem(pos);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			Boolean result ;
			// Accept sends "pass", reject sends "ignore" and delete sends "delete"; any other id
			// fails without a request.
			switch (mViewClicked) {
			case R.id.lib_video_accept:
				result = service.doVideoAction(mLibId, itemBlog.vId,"pass", null);
				break;
			case R.id.lib_video_unaccept:
				result = service.doVideoAction(mLibId, itemBlog.vId,"ignore", null);
				break;
			case R.id.lib_video_del:
				result = service.doVideoAction(mLibId, itemBlog.vId,"delete", null);
				break;
			default:
				result = false;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// A row is removed only when the action takes it out of the current tab's list: a
				// review on the pending tab, a delete on the accepted tab, or an accept on the
				// not-accepted tab. A review expires the pending cache, and an accept from the
				// not-accepted tab expires that tab's cache.
				if(mTabIndex == TAB_AUDITING && 
						(mViewClicked == R.id.lib_video_accept ||
						mViewClicked == R.id.lib_video_unaccept )
					){	//审批成功
					mAdapter.removeItem(itemBlog);
					mAdapter.notifyDataSetChanged();
					GenericService.expireCache(mLibId+"PendBlog_",false);
				}else if(mTabIndex == TAB_ACCEPTED && mViewClicked == R.id.lib_video_del ){
					mAdapter.removeItem(itemBlog);
					mAdapter.notifyDataSetChanged();
				}
				else if(mTabIndex == TAB_UNACCEPT && mViewClicked == R.id.lib_video_accept){
					mAdapter.removeItem(itemBlog);
					mAdapter.notifyDataSetChanged();
					GenericService.expireCache("UnAccLibBlog_" + mLibId,false);
				}
			}
		}
	}
	
	private class LoadAsync extends LoaderAsyncTask{
		/**
		 * Copy of mTabIndex made at creation, so a load keeps the tab it was started for even if
		 * the user switches tabs while it runs.
		 */
		int tabIndex;

		public LoadAsync(Context context, int viewSrc) {
			super(context, viewSrc);
			tabIndex = mTabIndex;
			mListAdapter = mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service = new LibraryService();
			mService = service;
			if(tabIndex == TAB_AUDITING)
				this.mListData = service.loadPendingBlogs(mLibId, getPageRowIndex(),isClickRefresh());
			else if(tabIndex == TAB_ACCEPTED)
				this.mListData = service.loadBlogs(mLibId, false, getPageRowIndex(),isClickRefresh());
			else
				this.mListData = service.loadUnAcceptBlogs(mLibId,getPageRowIndex(),isClickRefresh());
			// A null list counts as a failed load.
			return mListData != null ? true : false;
		}
	}
}
