/*
 * Shows the user's liked blogs in a pull-to-refresh list. LoadAsync fetches a page through
 * VBlogService.getLikes, with mAdapter set as the task's list adapter. For entries that came back
 * marked deleted, it asks the server to drop them from favorites. A long press offers unliking
 * through AsyncClick, which removes the row only after the server confirms. A tap marks the blog
 * liked and opens its detail view.
 */
package com.bravatro.weibo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bravatro.weibo.adapters.BlogListAdapterSquare;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;

public class LikesAct extends BaseListActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener{
	ListBaseAdapter<VBlog> mAdapter;
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this,R.layout.list_view_pull,BaseFrameUser.BAR_VISIBLE_BACK,"我的喜欢");
		loadControls();
		// The first load passes 0 as its view source; refresh and header or footer pulls pass the
		// clicked view's id.
		new LoadAsync(this,0).execute();
	}
	protected void onResume() {
		// LoaderService is a shared service obtained through getService, so its image handler is
		// set to LoadImgHandler again on every resume.
		LoaderService.getService().setHandler(LoadImgHandler.get());	
		super.onResume();
	}
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// List positions include header rows, so the header count is subtracted to get the adapter
		// index; with one header, list position 3 maps to item 2.
		final int pos = position - getListView().getHeaderViewsCount();
		final VBlog blog = mAdapter.getItem(pos);
		new AlertDlg2(this, new String[]{"取消喜欢"}, view)
		.setClickListener(new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0://取消喜欢
					new AsyncClick(pos, blog).execute();
					break;
				}
			}		
		}).show();
		// Returning true consumes the long press, so onListItemClick is not also triggered.
		return true;
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		position -= getListView().getHeaderViewsCount();
		VBlog blog = mAdapter.getItem(position);
		// Every entry on this screen is a liked blog, so it is marked liked before the detail
		// screen opens.
		blog.setLiked();  
		AppHelper.detailBlog(blog, mAdapter, this);
	}
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back:
			finish();break;
		case R.id.refresh:
		// The refresh button, footer and header all trigger a reload; the view id is passed so the
		// task knows which one did.
		case R.id.footview:
		case R.id.headview:	
			new LoadAsync(this, view.getId()).execute();
			break;
		}
	}
	private void loadControls(){
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		((PullRefreshListView)getListView()).setEmptyStr("暂无数据,下拉刷新看看...");
		getListView().setOnItemLongClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		mAdapter = new BlogListAdapterSquare(this);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);	
	}
	private class LoadAsync extends LoaderAsyncTask{
		public LoadAsync(Context context, int viewSrc) {
			super(context, viewSrc);
			mListAdapter = mAdapter;
		}
		@SuppressWarnings("unchecked")
		protected Boolean doInBackground(Void... params) {
			mService = new VBlogService();
			mListData = ((VBlogService)mService).getLikes(getPageRowIndex(), this.isClickRefresh());
			if(!Helper.isNullList(mListData)){
				// drop deleted blogs from favorites
				for(VBlog b : (List<VBlog>)mListData){
					// Deleted blogs with a positive vId trigger favoriteDel, but they stay in
					// mListData for this load.
					if(b.visibility == VBlog.VISIBILITY_DEL && b.vId > 0)
						((VBlogService)mService).favoriteDel(b.vId);
				}
			}
			// Returns true even for an empty page.
			return true;	
		}		
	}	
	private class AsyncClick extends LoaderAsyncTask{
		long mId;
		int mPos;
		public AsyncClick(int pos, VBlog blog){
			super(LikesAct.this);
			mPos = pos;
			mId = blog.vId;
		}
		protected Boolean doInBackground(Void... params) {
			mService = new VBlogService();
			return ((VBlogService)mService).delLikeBlog(mId);
		}
		protected void onPostExecute(Boolean result){
			// A failed delLikeBlog leaves the row in place; on success the row at the index
			// captured when it was pressed is removed and the list redrawn.
			if(result){
				mAdapter.removeItem(mPos);
				mAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}	
	}

}
