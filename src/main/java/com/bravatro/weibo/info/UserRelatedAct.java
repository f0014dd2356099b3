/*
 * Shows the users tied to one video and one message type, with the video itself shown in a list
 * header. onCreate reads the video id and type from the intent, adds the header and adapter, and
 * starts the first LoadAsync. Its background step fetches a page of users and, once per activity,
 * resolves blogCur; onPostExecute then fills and reveals the header. Tapping a row opens that
 * user's home page, the header opens the blog detail, and the op button starts an
 * AttentionAsyncClick.
 */
package com.bravatro.weibo.info;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.relation.AdapterAttention;
import com.bravatro.weibo.relation.AttentionAsyncClick;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

public class UserRelatedAct extends ListActivity implements OnClickListener {
	View headViewVideo;
	VBlog blogCur;
	AdapterAttention mAdapterUsergeneral;
	long vid;
	int msgType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing Vid yields 0 and a missing MsgType yields 19. The type picks the title below
		// and is also sent to the user query.
		vid = intent.getLongExtra("Vid", 0);
		msgType = intent.getIntExtra("MsgType", 19);
		new BaseFrameHead(this, R.layout.list_view_pull, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, (msgType==19) ? "喜欢本视频的用户" : "转发本视频的用户");
		
		mAdapterUsergeneral = new AdapterAttention(this, this);
		loadControls();
		new LoadAsync(0).execute();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(v.getId()).execute();
			break;
		case R.id.layout_list_head:
			//打开视频详情
			CacheService.set(VBlog.class.getSimpleName(), blogCur);
			startActivity(new Intent(this, BlogDetailAct.class));
			break;
		case R.id.button_op:
			// Only one attention task runs at a time, and clicks made while one is active are
			// ignored. The button's tag holds an Integer that is passed to the task.
			if(mAsyncAttention == null || !mAsyncAttention.isActive()) {
				mAsyncAttention = new AttentionAsyncClick(this, mAdapterUsergeneral, (Integer)v.getTag());
				mAsyncAttention.execute();
			}
			break;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Clicks on header rows are ignored. Other positions are shifted by the header count to
		// index the adapter.
		if(position >= l.getHeaderViewsCount()) {
			position -= l.getHeaderViewsCount();
			UserGeneral userGeneral = mAdapterUsergeneral.getItem(position);
			Intent intent = new Intent(this, HomePageAct.class)
				.putExtra("UId", userGeneral.uid);
			intent.putExtra("Nick", userGeneral.nickName);
			startActivity(intent);
		}
	}
	
	private void loadControls() {
		findViewById(R.id.refresh).setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		View view = LayoutInflater.from(this).inflate(R.layout.list_head_video, null);
		// The header view is kept in a field because onPostExecute fills it later. It reaches
		// onClick through this listener.
		this.headViewVideo = view;
		headViewVideo.setOnClickListener(this);
		PullRefreshListView mList = ((PullRefreshListView)getListView());
		mList.addHeaderView(view);		
		
		mList.setEmptyStr("没有查询到用户数据");
		mList.setOutterClickListener(this);
		mAdapterUsergeneral.setView(getListView());
		setListAdapter(mAdapterUsergeneral);
	}
	
	AttentionAsyncClick mAsyncAttention;
	private class LoadAsync extends LoaderAsyncTask {
		public LoadAsync(int viewSrc) {
			super(UserRelatedAct.this, viewSrc);
			mListAdapter = mAdapterUsergeneral;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			mService = new UserService();
			mListData = ((UserService)mService).getMsgRelatedUsers(getPageRowIndex(), msgType, vid);			
			// The blog is resolved only while blogCur is null, first from BeanCache and then from
			// VBlogService, so later page loads reuse it.
			if(blogCur == null) {
				blogCur = BeanCache.get().getVideo(vid);
				if(blogCur == null) {
					blogCur = new VBlogService().loadBlogById(vid);
				}
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The header is filled only when blogCur was found and mViewClicked is 0. onCreate
			// starts its load with 0, so that first load qualifies.
			if(blogCur!=null && mViewClicked==0) {
				LoaderService.getService().drawView((ImageView)headViewVideo.findViewById(R.id.profile_head), "Square", blogCur);
				TextFormater.formatOutput((TextView)headViewVideo.findViewById(R.id.des_head), blogCur.des, false);
				ImageView iv = (ImageView)headViewVideo.findViewById(R.id.indicator_elite);
				// The VLOOK elite bit of gene decides whether the elite marker is shown.
				iv.setVisibility((blogCur.gene&VBlog.GENE_BIT_VLOOK_ELITE)!=0 ? View.VISIBLE : View.GONE);
				TextView tv = (TextView)headViewVideo.findViewById(R.id.duration);
				tv.setText(Helper.getDurationFormat(blogCur.duration));
				// The header is made visible only after all its fields are set.
				headViewVideo.setVisibility(View.VISIBLE);
			}
		}
	}
}
