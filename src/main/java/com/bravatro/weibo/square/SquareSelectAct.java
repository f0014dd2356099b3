/*
 * Lets the user pick entries from two tabs, official columns (SquareItem) and libraries (Library),
 * and hands the picks back through a Handler cached in CacheService under "Handler". Each tab has
 * its own adapter; the library one is created on the first tab switch and then kept. LoadAsync
 * captures the current tab when it is constructed and uses it to choose both the adapter and the
 * service it loads from. Picks from both tabs collect in one shared set, which row clicks toggle
 * and getView reads to draw the check marks.
 */
package com.bravatro.weibo.square;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseListActivity;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.library.LibrarySquareAct;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.HashSet;

import widget.TabGroupPanel;

/**
 * 选择广场用，选择视频筒
 */
public class SquareSelectAct extends BaseListActivity implements View.OnClickListener {

	Handler mHandlerDest;
	SquareSelctAdapter mAdapterCat,mAdapterLib;
	TextView mTabCat,mTabLibrarys;
	final int TAB_CAT=0,TAB_LIB=1;
	final String EMPTY_CAT_STR="没有可用的官方栏目";
	int mTabIndex=TAB_CAT;
	/**
	 * Holds SquareItem and Library objects side by side, matched by their equals and hashCode, so
	 * picks survive switching tabs and are all submitted together.
	 */
	HashSet<Object> mSetSelect=new HashSet<Object>();//已经被选择的
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.square_select,0,"添加栏目");
		mHandlerDest=(Handler) CacheService.get("Handler", true);

		loadControls();
		new LoadAsync(R.id.refresh).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On return, the list reloads only when the library tab is showing and CacheService
		// reports that Library data has changed.
		if(mTabLibrarys.isSelected()&&CacheService.getService().isDataChanged(Library.class, true))
			new LoadAsync(R.id.refresh).execute();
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
			new LoadAsync(sid).execute();
			break;
		case R.id.submit://添加到发布者那里去
			// Submit does nothing unless a handler was cached and something is selected; the
			// message carries the set itself and the screen closes.
			if(mHandlerDest!=null&&mSetSelect.size()>0){
				Message msg=mHandlerDest.obtainMessage(SquareFrg.MSG_WHAT_SQUARE_ADD,mSetSelect);
				msg.sendToTarget();
				finish();
			}
			break;
		case R.id.tab0://官方栏目
		case R.id.tab1:
			//下标变化了
			boolean acat=mTabCat.isSelected();
			mTabIndex=(acat?TAB_CAT:TAB_LIB);
			// Created once, on the first switch, and reused after that, so rows already loaded for
			// the library tab stay in place.
			if(mAdapterLib==null){
				mAdapterLib=new SquareSelctAdapter(TAB_LIB);
				mAdapterLib.setView(getListView());
			}
			SquareSelctAdapter sa=acat?mAdapterCat:mAdapterLib;
			setListAdapter(sa);
			if(acat)
				((PullRefreshListView)getListView()).setEmptyStr(EMPTY_CAT_STR);
			else
				((PullRefreshListView)getListView()).setFootFuncStr("更多关注 ,去视频筒专区看看");
			// An empty adapter for the newly shown tab starts a load; a filled one only gets
			// notifyGetDataFinished(0), with no new fetch.
			if(getListAdapter().getCount()==0)
				new LoadAsync(0).execute();
			else
				((ListBaseAdapter<?>)getListAdapter()).notifyGetDataFinished(0);

			break;
		case R.id.foot_func_other://更多关注，去视频筒专区
			startActivity(new Intent(this,LibrarySquareAct.class)
			.putExtra("ForAttention", true));
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Header rows are subtracted to map to adapter positions; with one header, list position 3
		// becomes item 2.
		position-=l.getHeaderViewsCount();
		Object object=getListAdapter().getItem(position);
		View target = v.findViewById(R.id.check);
		// remove both tests and drops the object in one call; the check view of the clicked row is
		// switched directly, with no adapter notify.
		if(mSetSelect.remove(object))//本来有的,就要去掉
			target.setVisibility(View.GONE);
		else{
			mSetSelect.add(object);
			target.setVisibility(View.VISIBLE);
		}
	}

	
	private void loadControls(){
		LinearLayout layoutGroup=(LinearLayout) findViewById(R.id.tab_group);
		TabGroupPanel tab=new TabGroupPanel(layoutGroup,new String[]{"官方栏目","视频筒"},this,null);
		tab.initView();
		mTabCat=(TextView) layoutGroup.findViewById(R.id.tab0);
		mTabLibrarys=(TextView) layoutGroup.findViewById(R.id.tab1);
		setNavigatorNext("确定",this);
		setNavigatorBack("取消",this);
		((PullRefreshListView)getListView()).setEmptyStr(EMPTY_CAT_STR);
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		mAdapterCat=new SquareSelctAdapter(mTabIndex);
		mAdapterCat.setView(getListView());
		setListAdapter(mAdapterCat);
	}

	private class SquareSelctAdapter extends ListBaseAdapter<Object>{
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.getThemeContext());
		LoaderService loaderService=LoaderService.getService();
		/**
		 * Fixed at construction, so each adapter always reads and draws the one item type that
		 * belongs to its tab.
		 */
		int tabIndex=TAB_CAT;
		
		public SquareSelctAdapter(int tab) {
			tabIndex=tab;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder h=null;
			if(convertView==null){
				h=new ViewHolder();
				convertView=mInflater.inflate(R.layout.square_select_item,null);
				h.title=(TextView) convertView.findViewById(R.id.title);
				h.icon=(ImageView) convertView.findViewById(R.id.icon);
				h.checkView=convertView.findViewById(R.id.check);
				convertView.setTag(h);
			}else
				h=(ViewHolder) convertView.getTag();

			// Items are read through the outer field for this tab, which is this same instance,
			// and cast to that tab's type.
			if(tabIndex==TAB_CAT){
				SquareItem item=(SquareItem) mAdapterCat.getItem(position);
				h.title.setText(item.title);
				loaderService.drawView(h.icon,item);
				// Visibility is set on every bind from mSetSelect, so a recycled row never keeps
				// the check mark of the item it showed before.
				h.checkView.setVisibility(mSetSelect.contains(item)?View.VISIBLE:View.GONE);
			}else{
				Library item=(Library) mAdapterLib.getItem(position);
				h.title.setText(item.lname);
				loaderService.drawViewLibrary(h.icon,"squareSel",item);
				h.checkView.setVisibility(mSetSelect.contains(item)?View.VISIBLE:View.GONE);
			}
			
			return convertView;
		}

	}

	private class LoadAsync extends LoaderAsyncTask{
		/**
		 * Field initializers run before the constructor body, so the tab is fixed here before it
		 * picks the adapter, and switching tabs later does not send the results to the wrong list.
		 */
		int tabIndex=mTabIndex;
		public LoadAsync(int viewSrc){
			super(SquareSelectAct.this,viewSrc);
			mListAdapter=tabIndex==TAB_CAT?mAdapterCat:mAdapterLib;
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			
			if(tabIndex==TAB_CAT){//加载广场
				VBlogService service=new VBlogService();
				mService=service;
				// mDoFreshen and the page row index come from the base task and are passed
				// straight to the service.
				mListData=service.loadSquareOptional(mDoFreshen,getPageRowIndex());
			}else{
				LibraryService service=new LibraryService();
				mService=service;
				mListData=service.loadSquareOptionalLibs(mDoFreshen,getPageRowIndex());
			}
			return true;
		}
	}
	/**
	 * Caches the row's views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder{
		public TextView title;
		public ImageView icon;
		public View checkView;
	}
}
