/*
 * Shows a pull-to-refresh list of ad items under a title bar that has only a back button. onCreate
 * builds the frame, then loadControls wires the clicks, installs MyAdapter with load-more turned
 * off and starts the first LoadAsync. That task fills the adapter from AppService.loadActivitys on
 * a background thread. The refresh button and the pull-down header start another LoadAsync that
 * asks for fresh data, and tapping a row hands its AdItem to AppHelper.detailAd.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.service.AppService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class AdListAct extends ListActivity implements View.OnClickListener{
	
    LoadImgHandler mHandler=new LoadImgHandler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BaseFrameHead base=new BaseFrameHead(this, R.layout.list_view_pull, 
				BaseFrameUser.BAR_VISIBLE_BACK
				,"有奖活动");
		loadControls();		
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the shared LoaderService is handed this screen's mHandler again
		// each time the screen comes back to the front.
		LoaderService.getService().setHandler(mHandler);
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
		// The pull-refresh header takes the refresh button's path; both pass R.id.refresh, so
		// LoadAsync sets freshen to true.
		case R.id.headview:
			new LoadAsync(R.id.refresh).execute();
			break;
		default:break;
		}
	}
	
	MyAdapter mAdapter;
	BaseFrame mBaseFrame;
	private void loadControls(){
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		((PullRefreshListView)getListView()).setEmptyStr("暂无相关活动项目");
		
		mAdapter=new MyAdapter();
		mAdapter.setShouldMore(false);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
		// The first load passes 0, so freshen stays false.
		new LoadAsync(0).execute();
	}
	
    private class ViewHolder{
    	public ImageView icon;
    	public TextView title;
    	public TextView des;
    }
	
	private class MyAdapter extends ListBaseAdapter<AdItem> {
		
		LayoutInflater mInflater=LayoutInflater.from(MyEnvironment.getThemeContext());
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.ad_list_item, null);
				viewHolder.icon=(ImageView) convertView.findViewById(R.id.ad_mini);
				viewHolder.title=(TextView) convertView.findViewById(R.id.title);
				viewHolder.des=(TextView) convertView.findViewById(R.id.des);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			AdItem adItem=getItem(position);
			// Rows with a topic id show the title between # marks, so "Prize" becomes "#Prize#".
			if(adItem.topicID!=null){
				viewHolder.title.setText("#"+adItem.title+"#");
			}else{
				viewHolder.title.setText(adItem.title);
			}
			// A description longer than 60 characters is cut to its first 60 plus "...", so a
			// 75-character text shows 60 characters and the dots; null or shorter text is set
			// unchanged.
			if(adItem.des!=null&&adItem.des.length()>60){
				viewHolder.des.setText(adItem.des.subSequence(0, 60)+"...");
			}else
				viewHolder.des.setText(adItem.des);
			
			LoaderService.getService().drawView(viewHolder.icon, adItem);
			return convertView;
		}
	}
	
	private class LoadAsync extends LoaderAsyncTask{
		boolean freshen;
		
		public LoadAsync(int viewSrc) {
			super(AdListAct.this);
			mListAdapter=mAdapter;
			// freshen is true only for R.id.refresh; any other source, such as the 0 used by
			// loadControls, loads without it.
			freshen=viewSrc==R.id.refresh;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			AppService service=new AppService();
			mService=service;
			mListData=service.loadActivitys(freshen);
			// Only a null list from loadActivitys reports failure; any list, even an empty one,
			// reports success.
			return mListData==null ? false:true;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position,
			long id) {
		// position counts header views such as the pull-refresh header, so they are subtracted
		// before indexing the adapter.
		AdItem adItem=mAdapter.getItem(position-getListView().getHeaderViewsCount());
		AppHelper.detailAd(adItem, this);
	}
}
