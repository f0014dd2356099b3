/*
 * Shows the posts that mention the user in a pull-to-refresh list and opens a post's details when
 * it is tapped. onCreate takes the MsgGroup from the cache, builds the controls and adapter, then
 * starts LoadAsync. It passes R.id.refresh as the click source when the cached count is positive
 * and 0 otherwise. LoadAsync fetches one page through UserService; after a refresh without error
 * it zeroes the group count and cancels the @-me notice. Taps on a row or its thumbnail open
 * BlogDetailAct with the post's vid.
 */
package com.bravatro.weibo.info;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.model.VBlogRefer;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class MsgAtmeAct extends ListActivity implements View.OnClickListener {
	MsgAtAdapter mAdapter;
	MsgGroup msgGroupSrc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, "@提到我的");
		msgGroupSrc = (MsgGroup) CacheService.get("MsgGroup", true);
		
		// loadControls must run first, because LoadAsync's constructor reads mAdapter.
		loadControls();
		boolean initLoad = (msgGroupSrc!=null && msgGroupSrc.count>0);
		new LoadAsync(initLoad?R.id.refresh:0).execute();
	}
	
	private class LoadAsync extends LoaderAsyncTask{
		public LoadAsync(int viewSrc) {
			super(MsgAtmeAct.this, viewSrc);
			// The task is bound to this activity's adapter, which exists only after loadControls
			// has run.
			this.mListAdapter = mAdapter;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			UserService service = new UserService();
			mService = service;
			// The row index and the refresh flag come from LoaderAsyncTask's state for this click
			// source.
			mListData = service.getMsgAtme(getPageRowIndex(), isClickRefresh());
			// The unread count and the notice are cleared only on a refresh without error, so a
			// failed refresh keeps the badge.
			if (isClickRefresh() && !mService.isErr()) {
				if (msgGroupSrc != null) {
					msgGroupSrc.count = 0;
				}
				CheckService.getThis().mDynamicProcessor.cancelNotice(DynamicInfo.NOTICE_ATME);
			}
			// Always true; a failure shows only through mService.isErr().
			return true;
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.vprofile:				//查看视频的详细内容
			VBlogRefer blog = (VBlogRefer) v.getTag();
			Intent intent = new Intent(this, BlogDetailAct.class).putExtra("BlogId", blog.vid);
			startActivity(intent);
			break;
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(id).execute();			
			break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// With a header view, list position 1 maps to adapter item 0; position 0 itself is not
		// shifted, so it also maps to item 0.
		if ((getListView().getHeaderViewsCount()>0) && (position>0)) {
			position --;
		}
		VBlogRefer blog = mAdapter.getItem(position);
		startActivity(new Intent(this, BlogDetailAct.class).putExtra("BlogId", blog.vid));
	}
	
	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		((PullRefreshListView)getListView()).setEmptyStr("暂没有提到我的...");

		mAdapter = new MsgAtAdapter();
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);		
	}
	
	private class ViewHolder{
		public ImageView vproile;
		public TextView timeAt;
		public TextView nick;
		public TextView des;
		public TextView duration;
	}
	
	private class MsgAtAdapter extends ListBaseAdapter<VBlogRefer> {
		LayoutInflater     mInflater;
		LoaderService      imgService;
		
		public MsgAtAdapter() {
			mInflater = LayoutInflater.from(MyEnvironment.context);
			imgService = LoaderService.getService();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.blog_item_refer, null);
				viewHolder.vproile    = (ImageView) convertView.findViewById(R.id.vprofile); 
				// Thumbnail taps reach onClick's R.id.vprofile case, which reads the VBlogRefer
				// stored in the view's tag.
				viewHolder.vproile.setOnClickListener(MsgAtmeAct.this);
				viewHolder.nick       = (TextView) convertView.findViewById(R.id.nick);
				viewHolder.des        = (TextView) convertView.findViewById(R.id.des);
				viewHolder.timeAt     = (TextView) convertView.findViewById(R.id.time_at);
				viewHolder.duration   = (TextView) convertView.findViewById(R.id.duration);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			VBlogRefer blog = getItem(position);
			imgService.drawView(viewHolder.vproile, "MsgAtme", blog);
			// The tag is set again on every bind, so a recycled thumbnail always points at the row
			// it now shows.
			viewHolder.vproile.setTag(blog);
			viewHolder.timeAt.setText(Helper.getTimeDes(blog.timeRefer));
			viewHolder.nick.setText(blog.nickName);
			
			String txt = null;
			// The prefix is chosen by type: forwarded, commented or posted.
			if ("trans".equals(blog.type)) {
				txt = "转发视频:";	
			}
			else if ("comment".equals(blog.type)) {
				txt = "发表评论:";
			}
			else if ("original".equals(blog.type)) {
				txt = "发布视频:";
			}
			txt += "”" + blog.des + "“";
			TextFormater.formatOutput(viewHolder.des, txt, false);

			viewHolder.duration.setText(Helper.getDurationFormat(blog.vlen));
			return convertView;
		}
	}
}
