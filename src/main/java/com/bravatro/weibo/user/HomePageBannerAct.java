/*
 * Lists selectable banner images, page by page, in a pull-refresh list. Each item is a String
 * array holding an image id and a URL. Clicks on the header or footer start another LoadAsync.
 * Tapping an image asks for confirmation, then AsyncClick calls setHomeBanner. On success it draws
 * the chosen URL into the ImageView cached under "Banner" and closes the screen.
 */
package com.bravatro.weibo.user;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class HomePageBannerAct extends ListActivity implements View.OnClickListener{

	ImageView mBannerViewPrev;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_BACK, "系统默认图片");
		
		// This cached view can be null, so AsyncClick checks it before drawing into it.
		mBannerViewPrev=(ImageView)CacheService.get("Banner",true);
		
		loadControls();
		// 加载列表数据.
		new LoadAsync(this, 0).execute();
	}
	
	private void loadControls(){
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		
		mAdapter=new MyAdapter();
		mAdapter.setView(getListView());
		
		setListAdapter(mAdapter);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.footview:
		case R.id.headview:
			// Header and footer clicks both start a new load. The base task's page index and
			// refresh flag are what reach loadHomeBanner.
			new LoadAsync(this, v.getId()).execute();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions include header views. With one header, a tap at position 3 selects
		// adapter item 2.
		final int pos=position-l.getHeaderViewsCount();
		new AlertDlg2(HomePageBannerAct.this, "确认 选择本图片？", v)
		.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AsyncClick(pos).execute();
			}
		}).show();
	}
	
	
	private class AsyncClick extends LoaderAsyncTask{
		String imgId;
		String imgUrl;
		/**
		 * The item is read on the UI thread when the task is built. An item that is missing or not
		 * two entries long leaves imgId null, and doInBackground then returns false without
		 * calling setHomeBanner.
		 */
		public AsyncClick(int pos){
			super(HomePageBannerAct.this);
			String[] item=mAdapter.getItem(pos);
			if (item!=null && item.length==2){
				imgId=item[0];
				imgUrl=item[1];
			}
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			mService=new UserService();
			return imgId!=null ? ((UserService)mService).setHomeBanner(imgId) : false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (result){
				if (mBannerViewPrev!=null)
					LoaderService.getService().drawUrlProfile(mBannerViewPrev, imgUrl, 0);
				finish();
			}
			super.onPostExecute(result);
		}
	}
	
	private class LoadAsync extends LoaderAsyncTask{
		public LoadAsync(Context context,int viewSrc) {
			super(context);
			// Hands the adapter to the base task, and doInBackground fills mListData for it.
			mListAdapter=mAdapter;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			mService=new UserService();
			mListData=((UserService)mService).loadHomeBanner(getPageRowIndex(),isClickRefresh());
			// Returns true whatever loadHomeBanner gives back.
			return true;
		}
	}

	MyAdapter mAdapter;
	private class MyAdapter extends ListBaseAdapter<String[]>{
		/**
		 * The padding is read from the dimension resource once, when the adapter is created.
		 */
		int pad=getResources().getDimensionPixelSize(R.dimen.margin);
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null){
				ImageView img=new ImageView(HomePageBannerAct.this);
				img.setPadding(pad, pad, pad, pad);
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				// Each row fills the list width and is half the screen width high: a ScreenW of
				// 1080 gives rows 540 high.
				img.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MyEnvironment.ScreenW/2));
				convertView=img;
			}
			ImageView img=(ImageView)convertView;
			String[] item=getItem(position);
			// Index 1 holds the URL. Index 0 is the id that AsyncClick sends to setHomeBanner.
			if (item!=null && item.length==2)
				LoaderService.getService().drawUrlProfile(img, item[1], 0);
			return convertView;
		}
	}
	
}
