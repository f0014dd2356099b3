/*
 * Shows a pull-to-refresh list of video like and forward notices. Each row has a video thumbnail,
 * a count title, a time and a strip of up to GALLERY_LEN user avatars. onCreate picks the strip
 * length from the screen width, builds the frame and adapter, then starts a LoadAsync that asks
 * UserService for a page. After a successful refresh it zeroes the cached MsgGroup count and
 * cancels NOTICE_LIKE_REHAND. Toolbar, row and avatar clicks all land in onClick, which reads the
 * row's MsgLike or user from the view tag to open a blog, a home page or UserRelatedAct.
 */
package com.bravatro.weibo.info;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.model.MsgLike;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class MsgLikeAct extends ListActivity implements OnClickListener {
	/**
	 * Number of avatar slots per row. It must be final before the first ViewHolder is made,
	 * because each holder sizes its array from it and getView loops up to it.
	 */
	int GALLERY_LEN = 4;
	MsgLikeAdapter mAdapter;
	MsgGroup msgGroupSrc;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screens 640 px or wider get five slots. This runs before loadControls, so the adapter
		// and every ViewHolder see the final value.
		if(MyEnvironment.ScreenW >= 640) {
			GALLERY_LEN = 5;
		}
		
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, "喜欢");
		msgGroupSrc = (MsgGroup)CacheService.get(MsgGroup.class.getSimpleName(), true);
		loadControls();
		
		// A cached group with a positive count makes the first load use R.id.refresh as its
		// source, the same id the toolbar button sends. Otherwise source 0 is used.
		boolean freshen = (msgGroupSrc != null && msgGroupSrc.count>0);
		new LoadAsync(freshen ? R.id.refresh : 0).execute();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(id).execute();
			break;
		// Every avatar image view carries the id R.id.profile, and getView tags it with the user
		// shown in that slot.
		case R.id.profile:
			Base user = (Base)view.getTag();
			AppHelper.goHomePage(this, user.uid, null);
			break;
		case R.id.vprofile:
			MsgLike msgLike2 = (MsgLike)view.getTag();
			Intent intent2 = new Intent(this, BlogDetailAct.class)
				.putExtra("BlogId", msgLike2.video.vId);
			startActivity(intent2);
			break;
		// Both row targets hold the row's MsgLike in their tag. The video id and message type
		// passed here are the extras UserRelatedAct reads in its onCreate.
		case R.id.layout_into:
			MsgLike msgLike = (MsgLike)view.getTag();
			Intent intent = new Intent(this, UserRelatedAct.class)
				.putExtra("Vid", msgLike.video.vId)
				.putExtra("MsgType", msgLike.type);
			startActivity(intent);
			break;
		}
	}

	private void loadControls() {		
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);

		((PullRefreshListView) getListView()).setOutterClickListener(this);
		((PullRefreshListView) getListView()).setEmptyStr("列表为空");
		
		mAdapter = new MsgLikeAdapter();
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}
	
	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(MsgLikeAct.this, viewSrc);
			
			// mListAdapter and mListData are fields of LoaderAsyncTask. The adapter is set here
			// and the data in doInBackground, which always returns true.
			mListAdapter = mAdapter;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			mService = new UserService();
			mListData = ((UserService)mService).getMsgLikes(getPageRowIndex(), isClickRefresh());
			// Only a refresh that ends without a service error clears the unread count on the
			// cached MsgGroup and cancels the notice, so loading further pages never touches them.
			if(isClickRefresh() && !mService.isErr()) {
				if(MsgLikeAct.this.msgGroupSrc!=null) {
					MsgLikeAct.this.msgGroupSrc.count = 0;
				}
				CheckService.getThis().mDynamicProcessor.cancelNotice(DynamicInfo.NOTICE_LIKE_REHAND);
			}
			return true;
		}
	}
	
	private class MsgLikeAdapter extends ListBaseAdapter<MsgLike> {
		/**
		 * Avatar padding and size in pixels, computed once by initGallery and shared by all rows.
		 * pad stays 0 until that first computation.
		 */
		int pad,wh;
		LayoutInflater mInflater = LayoutInflater.from(MyEnvironment.context);
		LoaderService imgService = LoaderService.getService();
		
		public MsgLikeAdapter() {
			super();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A new row builds its views and avatar strip once and keeps them in the tag. A
			// recycled row only has its data rebound below.
			if(convertView==null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.msg_like_list_item, null);
				
				viewHolder.vproile = (ImageView) convertView.findViewById(R.id.vprofile);
				viewHolder.vproile.setOnClickListener(MsgLikeAct.this);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.timeAt = (TextView) convertView.findViewById(R.id.time_at);
				viewHolder.layoutIndi = convertView.findViewById(R.id.layout_into);
				viewHolder.layoutIndi.setOnClickListener(MsgLikeAct.this);
				
				LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.layout_gallery);
				initGallery(layout, viewHolder);
				
				convertView.setTag(viewHolder);
				convertView.setClickable(true);
			}
			else {
				viewHolder = (ViewHolder)convertView.getTag();
			}			
			
			//process data
			MsgLike msg = getItem(position);			
			imgService.drawView(viewHolder.vproile, "MsgGallV", msg.video);
			viewHolder.vproile.setTag(msg);
			viewHolder.layoutIndi.setTag(msg);
			viewHolder.timeAt.setText(Helper.getTimeDes(msg.timeAt));
			// Type 19 shows the liked title and any other type the forwarded title. Both embed
			// msg.count.
			if(msg.type==19) {
				viewHolder.title.setText("最近"+msg.count+"人喜欢了本视频 ");
			}
			else {
				viewHolder.title.setText("最近"+msg.count+"人转发了本视频 ");
			}
			
			// Slots past the user count are hidden so a recycled row keeps no stale avatars. With
			// GALLERY_LEN 4, two users show slots 0 and 1 and hide 2 and 3, while seven users show
			// only the first four.
			int j=0;
			if(msg.users != null) {
				j = msg.users.length;
				if(j>GALLERY_LEN) {
					j=GALLERY_LEN;
				}
				for(int i=0; i<j; i++) {
					viewHolder.usersView[i].setVisibility(View.VISIBLE);
					imgService.drawView(viewHolder.usersView[i], msg.users[i], "MsgGallU");
					viewHolder.usersView[i].setTag(msg.users[i]);
				}
			}
			for(; j<GALLERY_LEN; j++) {
				viewHolder.usersView[j].setVisibility(View.GONE);
			}
			return convertView;
		}
		
		private void initGallery(LinearLayout layout, ViewHolder viewHolder) {
			// Fits GALLERY_LEN square avatars into the width left after 131 dip. If the size at
			// minimum spacing is below maxH it is used with minPad; otherwise the size is capped
			// at maxH and the leftover width is spread over the gaps. For example, wAll 400,
			// minPad 3 and 5 slots give expectWh (400-12)/5 = 77. With maxH 90 that yields wh 77
			// and pad 3; with maxH 60 it yields wh 60 and pad (400-300)/4 = 25.
			if(pad==0) {
				int maxH = MyEnvironment.PxDip10*9*2/3;
				int wAll = MyEnvironment.ScreenW-AppHelper.dip2px(131);
				int minPad = AppHelper.dip2px(3);
				int expectWh = (wAll - (GALLERY_LEN-1)*minPad)/GALLERY_LEN;
				if(expectWh < maxH) {
					pad = minPad;
					wh = expectWh;
				}
				else {
					wh = maxH;
					pad = (wAll-GALLERY_LEN*wh)/(GALLERY_LEN-1);
				}
				// Clamping pad to at least 1 keeps it nonzero, so the sizes are not recomputed for
				// later rows.
				if(pad<1) {
					pad = 1;
				}
			}

			for(int i=0; i<GALLERY_LEN; i++) {
				ImageView iv = new ImageView(MsgLikeAct.this);
				// Sharing R.id.profile routes every avatar click to the profile case in onClick.
				iv.setId(R.id.profile);
				// Every slot but the last gets right padding and a width of wh+pad, so the gap
				// sits inside the view and the image area stays wh wide.
				iv.setPadding(0, 0, i<GALLERY_LEN-1 ? pad : 0, 0);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setLayoutParams(new Gallery.LayoutParams((i<GALLERY_LEN-1 ? wh+pad : wh), wh));
				iv.setOnClickListener(MsgLikeAct.this);
				layout.addView(iv);
				viewHolder.usersView[i] = iv;
			}
		}
	}
	
	private class ViewHolder {
		public ImageView vproile;//视频
		public TextView title;
		public TextView timeAt;
		public ImageView[] usersView = new ImageView[GALLERY_LEN];
		public View layoutIndi;
	}

}
