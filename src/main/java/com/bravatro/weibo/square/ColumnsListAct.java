/*
 * Shows a pull-to-refresh list of square items, each row a title with an icon, and opens the
 * tapped item through SquareFrg.clickSquareItem. onCreate builds the frame and wires the list, its
 * outer click listener and the adapter in loadControls, then starts a first LoadAsync. Header and
 * footer taps start further LoadAsync runs, and each run fills the same mAdapterCat through the
 * LoaderAsyncTask base.
 */
package com.bravatro.weibo.square;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.ViewPatten.ViewHolderImgTitle;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

//主要显示官方栏目
public class ColumnsListAct extends ListActivity implements View.OnClickListener {

	ColumnsAdapter mAdapterCat;
	Handler mHandlerDest;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull,BaseFrameUser.BAR_VISIBLE_BACK,"更多栏目");
		mHandlerDest=(Handler) CacheService.get("Handler", true);

		loadControls();
		// The first load passes 0 as its view source, while header and footer taps pass their own
		// view ids instead.
		new LoadAsync(0).execute();
	}
	
	@Override
	public void onClick(View v) {
		int sid=v.getId();
		switch (sid) {
		case R.id.back:
			finish();
			break;
		case R.id.headview:
		case R.id.footview:
			// One task class serves both the header and the footer, and the tapped view's id tells
			// the base task which one started it.
			new LoadAsync(sid).execute();
			break;
		}
		
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Adapter positions do not count list header rows, so the header count is subtracted; with
		// one pull header, list position 1 becomes adapter item 0.
		position-=l.getHeaderViewsCount();
		SquareItem item=mAdapterCat.getItem(position);
		SquareFrg.clickSquareItem(this, item);
	}
	
	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		mAdapterCat=new ColumnsAdapter();
		mAdapterCat.setView(getListView());
		setListAdapter(mAdapterCat);

	}
	
	//栏目
	private class ColumnsAdapter extends ListBaseAdapter<SquareItem>{
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		LoaderService loaderService=LoaderService.getService();
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderImgTitle h=null;
			if(convertView==null){
				h=new ViewHolderImgTitle();
				convertView=mInflater.inflate(R.layout.columns_list_style_item,null);
				h.title=(TextView) convertView.findViewById(R.id.title);
				h.icon=(ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(h);
			}else
				h=(ViewHolderImgTitle) convertView.getTag();
			// Reads through the outer field mAdapterCat, which refers to this same adapter
			// instance.
			SquareItem item=mAdapterCat.getItem(position);
			h.title.setText(item.title);
			// LoaderService takes care of putting the item's image into the icon view.
			loaderService.drawView(h.icon,item);
			
			return convertView;
		}
	}
	
	private class LoadAsync extends LoaderAsyncTask{
		
		public LoadAsync(int viewSrc){
			super(ColumnsListAct.this,viewSrc);
			// The base task fills this adapter with whatever doInBackground leaves in mListData.
			mListAdapter=mAdapterCat;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			VBlogService service=new VBlogService();
			mService=service;
			// The refresh flag and the page row index both come from the base task, so each source
			// view asks the service for its own slice of the list.
			mListData=service.loadSquareOptional(isClickRefresh(),getPageRowIndex());
			return true;
		}
	}
	
}
