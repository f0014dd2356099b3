/*
 * Shows the user's saved video links in a pull-to-refresh list and returns the chosen one to the
 * caller. LoadAsyncFill fetches pages through VBlogService for the adapter, and taps on the
 * header, footer or refresh view reload. Creating and editing pass the adapter, and for editing
 * the link, to VLinkEditAct through CacheService, and that screen updates the adapter itself when
 * it saves. Choosing a link finishes with its id and title, while deleting runs AsyncClick and
 * drops the row on success.
 */
package com.bravatro.weibo.blog;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.VLink;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class VLinkHomeAct extends ListActivity implements View.OnClickListener {
	
	AdapterLink mAdapterLink;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this,R.layout.list_view_pull,BaseFrameUser.BAR_VISIBLE_BACK|BaseFrameUser.BAR_VISIBLE_SUBMIT,
				"链接管理");
		
		loadControls();
		// First load, with 0 as the view source because no view started it.
		new LoadAsyncFill(0).execute();
	}
	
	private void loadControls(){
		((TextView) findViewById(R.id.submit)).setText("新建");//此按钮是视频链接管理专用

		// The title-bar buttons are outside the list, so they get their listeners here.
		int[] ids={R.id.submit,R.id.back};
		for(int i=0,n=ids.length;i<n;++i){
			findViewById(ids[i]).setOnClickListener(this);
		}
		((PullRefreshListView)this.getListView()).setOutterClickListener(this);
		((PullRefreshListView)this.getListView()).setFootFuncStr("新建-视频常用链接",true);

		mAdapterLink=new AdapterLink();
		mAdapterLink.setView(this.getListView());
		this.setListAdapter(mAdapterLink);	
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.headview:
		case R.id.footview:
		case R.id.refresh:
			new LoadAsyncFill(v.getId()).execute();
			break;
		case R.id.submit://导航栏的按钮不能触发ListActivity响应，需自行触发代码
		case R.id.foot_func_other:
			// Only the adapter is stored here, so the edit screen can put the new link into this
			// list.
			CacheService.set("VLinkAdapter",mAdapterLink);
			this.startActivity(new Intent(this,VLinkEditAct.class));
			break;	
		case R.id.icon:
			final VLink link=(VLink)v.getTag();
			selectLink(link);
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		new AlertDlg2(this,new String[]{"使用此链接","编辑","删除"},v).
			setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The position counts the list's header rows, so they are subtracted to get
					// the adapter index; with one header, row position 3 is item 2.
					int pos=position-getListView().getHeaderViewsCount();
					VLink link=mAdapterLink.getItem(pos);
					switch(which){
					case 0://使用此连接
						selectLink(link);
						break;
					case 1://编辑
						CacheService.set(VLink.class.getSimpleName(),link);
						CacheService.set("VLinkAdapter",mAdapterLink);
						VLinkHomeAct.this.startActivity(new Intent(VLinkHomeAct.this,VLinkEditAct.class));
						break;
					case 2://删除
						new AsyncClick(pos,link).execute();
						break;
					}
				}
			}).show();
	}
	
	private void selectLink(VLink link){
		// The caller reads the result from the "LinkId" and "LinkTxt" extras.
		this.setResult(RESULT_OK,new Intent().putExtra("LinkId",link.id).putExtra("LinkTxt",link.title));
		finish();
	}
	
	private class AdapterLink extends ListBaseAdapter<VLink>{
		LayoutInflater mInflater=LayoutInflater.from(MyEnvironment.getThemeContext());
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, so the icon's tag is set again on each bind, and a tap on the icon
			// selects this row's current link.
			if(convertView==null) convertView=mInflater.inflate(R.layout.vlink_item, null);
			VLink vLink=getItem(position);
			((TextView)convertView.findViewById(R.id.title)).setText(vLink.title);
			View icon=convertView.findViewById(R.id.icon);
			icon.setOnClickListener(VLinkHomeAct.this);
			icon.setTag(vLink);
			
			return convertView;
		}
	}
	
	private class LoadAsyncFill extends LoaderAsyncTask{
		public LoadAsyncFill(int viewSrc) {
			super(VLinkHomeAct.this,viewSrc);
			// The adapter is handed to the base task together with mListData; doInBackground only
			// fetches one page at getPageRowIndex() and reports whether a list came back.
			mListAdapter=mAdapterLink;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			mService=new VBlogService();
			mListData=((VBlogService)mService).vLinkLoad(getPageRowIndex());
			return (mListData!=null)?true:false;
		}
	}
	
	private class AsyncClick extends LoaderAsyncTask {
		/**
		 * The row position and link id are taken when delete is chosen; on success the row at that
		 * stored position is removed.
		 */
		int mPos,linkId;
		public AsyncClick(int postiion,VLink link){
			super(VLinkHomeAct.this);
			mPos=postiion;
			linkId=link.id;
		}
		@Override
		protected Boolean doInBackground(Void... p) {
			mService=new VBlogService();
			return ((VBlogService)mService).vlinkDel(linkId);
		}
		@Override
		protected void onPostExecute(Boolean res) {
			if(res){//刷新列表中对应数据项
				mAdapterLink.removeItem(mPos);
				mAdapterLink.notifyDataSetChanged();
			}
			super.onPostExecute(res);
		}
	}
}
