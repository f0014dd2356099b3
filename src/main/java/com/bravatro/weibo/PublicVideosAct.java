/*
 * Shows a paged list of videos for the screen type given by the "VideoType" extra. Category and
 * rank screens get three pages with a tab bar; every other type gets one page. Each page is a
 * pull-refresh list whose adapter is built lazily by ViewPageAdapter in the big or square style.
 * mListView and mAdapter follow the selected page, and LoadAsync reads them to fetch data through
 * VBlogService. The view style is kept in preferences, and changing it replaces the whole pager
 * adapter.
 */
package com.bravatro.weibo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bravatro.weibo.adapters.BlogListAdapterBig;
import com.bravatro.weibo.adapters.BlogListAdapterSquare;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;

import widget.TabGroupCursor;

/**
 * 公共视频列表页面，分类视频有 推荐、热度、最新
 */
public class PublicVideosAct extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * The VIDEO_TYPE_* values come from the "VideoType" extra and decide both the page count and
	 * which VBlogService call LoadAsync makes.
	 */
	public final static int VIDEO_TYPE_CATEGORY = 0;
	public final static int VIDEO_TYPE_VIDEO = 1;
	public final static int VIDEO_TYPE_TOPIC = 2;
	public final static int VIDEO_TYPE_RANK = 3;
	/**
	 * Rank codes are passed unchanged to loadRankBlogs; onSwitchTab maps tab indexes 0, 1 and 2 to
	 * DAY, WEEK and MONTH.
	 */
	public final static int RANK_TYPE_NEW = 5;
	public final static int RANK_TYPE_DAY = 7;
	public final static int RANK_TYPE_MONTH = 8;
	public final static int RANK_TYPE_WEEK = 9;
	
	/**
	 * These values are also the item indexes of the style menu, so the dialog's which can be
	 * stored directly.
	 */
	final int VIEW_STYLE_BIG = 0;//大图模式
	final int VIEW_STYLE_SQUARE = 1;//方图模式
	int mVideoType;
	String mParam;
	
	ViewPager mViewPager;// 视频列表
	ViewPageAdapter mViewPageAdapter;
	/**
	 * mAdapter and mListView track the most recently selected page; LoadAsync and onItemClick read
	 * them, so they must be updated before a load for that page starts.
	 */
	ListBaseAdapter<VBlog> mAdapter;
	ListView mListView;
	
	String mCatVideoSub = "elite";
	//视频排行榜，RANK_TYPE_NEW,RANK_TYPE_DAY,RANK_TYPE_MONTH,RANK_TYPE_WEEK
	int rankVideoSub = RANK_TYPE_DAY;
	
	/**
	 * Null unless the type is category or rank; onPageSelected checks for null to skip tab syncing
	 * on single-page screens.
	 */
	TabGroupCursor mTabGroupCursor;
	
	/**
	 * Read once per activity from preferences, defaulting to square; onSwitchViewStyle writes the
	 * new value back.
	 */
	int mViewStyle = Prefers.getPrefers().getValue("SquareStyle", VIEW_STYLE_SQUARE);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		mVideoType = intent.getIntExtra("VideoType", -1);
		mParam = intent.getStringExtra("Param");
		
		new BaseFrameHead(this, R.layout.public_videos, BaseFrameUser.BAR_VISIBLE_BACK, intent.getStringExtra("Title"));
		
		super.onCreate(savedInstanceState);

		loadControls();
		// viewSrc 0 matches neither the footer nor the header id, so max_id stays -1 and the first
		// page of results is fetched.
		new LoadAsync(this, 0).execute();
	}

	private void loadControls() {
		findViewById(R.id.back).setOnClickListener(this);
		// Types other than category and rank keep one page and no tab bar.
		int pageCount = 1;
		if (mVideoType == VIDEO_TYPE_CATEGORY) {
			mTabGroupCursor = new TabGroupCursor((LinearLayout) findViewById(R.id.tab_group), new String[] { "推  荐",
					"热  度", "最  新" }, this).initView();
			pageCount = 3;
		}
		else if (mVideoType == VIDEO_TYPE_RANK) {
			mTabGroupCursor = new TabGroupCursor((LinearLayout) findViewById(R.id.tab_group), new String[] { "当天",
					"本周", "本月" }, this).initView();
			pageCount = 3;
		}

		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		mViewPageAdapter = new ViewPageAdapter(pageCount);
		mViewPager.setAdapter(mViewPageAdapter);
		mViewPager.setOnPageChangeListener(new VideoPageChangeListener());

		/** 默认第一页为主页，初始化数据 */
		// 当前可见页面
		mListView = (ListView) mViewPageAdapter.getView(0);
		mAdapter = mViewPageAdapter.getAdapter(0);
		
		ImageView freshView = (ImageView) findViewById(R.id.refresh);
		freshView.setVisibility(View.VISIBLE);
		freshView.setImageResource(R.drawable.navigator_more);
		freshView.setOnClickListener(this);
	}
	
	/**列表风格，
	 * @param focus
	 */
	private void alertTopMenu(View focus){
		String[] groupTitles = {"大图展示","列表展示"};
		AlertDlg2 menuBox = new AlertDlg2(this, groupTitles, focus);
		
		menuBox.setSelect(mViewStyle);
		menuBox.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSwitchViewStyle(which);
			}
		});
		menuBox.show();
	}
	
	protected void onSwitchViewStyle(int destStyle) {
		if(destStyle != mViewStyle) {
			mViewStyle = destStyle;
			// A new pager adapter is needed because both its adapter array type and each page's
			// list adapter are fixed by mViewStyle when created.
			ViewPageAdapter pageAdapter = new ViewPageAdapter(mViewPageAdapter.getCount());
			mViewPager.setAdapter(pageAdapter);
			
			mListView = (ListView)pageAdapter.getView(0);
			// Only the items of the currently shown list are carried over, into page 0 of the new
			// pager; other pages start empty and load when selected.
			List<VBlog> beforeData = mAdapter.getListItems();
			mAdapter=pageAdapter.getAdapter(0);
			mAdapter.setData(beforeData, 0);
			
			mViewPageAdapter = pageAdapter;
			Prefers.getPrefers().setValue("SquareStyle", mViewStyle);
		}
	}

	/**切换分类或排行榜周期
	 * @param tabIndex
	 */
	protected void onSwitchTab(int tabIndex) {
		if (mVideoType == VIDEO_TYPE_CATEGORY) {
			// The tab index picks the category sub-filter; for example, index 1 gives "hot".
			mCatVideoSub = new String[] { "elite", "hot", "new" }[tabIndex];
		}
		else if (mVideoType == VIDEO_TYPE_RANK) {
			rankVideoSub = new int[] { RANK_TYPE_DAY, RANK_TYPE_WEEK, RANK_TYPE_MONTH, RANK_TYPE_NEW }[tabIndex];
		}
		// A load starts only when the selected page's adapter is empty, so returning to a page
		// keeps the data it already has.
		if(mAdapter.getCount()==0){
			new LoadAsync(this, 0).execute();
		}
	}

	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.refresh:// 列表风格菜单
			alertTopMenu(v);
			break;
		case R.id.footview:// 加载 更多
		case R.id.headview:// 刷新
			// The clicked view's id becomes LoadAsync's source: the footer loads items after the
			// last one, and the header reloads from the top with max_id -1.
			new LoadAsync(this, v.getId()).execute();
			break;
		case R.id.foot_func_other:
			// The screen title is cached under "CameraTopic" before the camera opens; this footer
			// action is set up only on topic screens.
			CacheService.set("CameraTopic", getIntent().getStringExtra("Title"));
			startActivity(new Intent(this, CameraAct.class));
			break;
			
			case R.id.tab0:
			case R.id.tab1:
			case R.id.tab2:
			case R.id.tab3:
				// Each tab carries its index as an Integer tag; moving the pager fires
				// onPageSelected, which syncs the cursor and may start a load.
				int tabIndex = (Integer) v.getTag();
				mViewPager.setCurrentItem(tabIndex);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row position is reduced by one before lookup, so row 1 maps to adapter item 0; the
		// current adapter is then cached under "AdapterHome" for the next screen.
		Intent intent = IntentFactory.getVideoDetail(this, -1L, mAdapter.getItem(position-1));
		CacheService.set("AdapterHome", mAdapter);

		if(mVideoType == VIDEO_TYPE_CATEGORY)
			intent.putExtra("From", "cat" + mParam);
		startActivity(intent);
	}
	
	/**ViewPager的切换事件
	 */
	private class VideoPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			mListView = (ListView)mViewPageAdapter.getView(position);
			mAdapter=mViewPageAdapter.getAdapter(position);
			//setTabIndex
			if(mTabGroupCursor!=null){
				mTabGroupCursor.setTabIndex(position);
				onSwitchTab(position);
			}
		}
	}
	
	/**将ListView加到ViewPager中
	 */
	private class ViewPageAdapter extends PagerAdapter{
		View []arrViews;
		ListBaseAdapter<VBlog>[] arrAdapters;
		
		@SuppressWarnings("unchecked")
		public ViewPageAdapter(int count) {
			// The array's runtime type follows mViewStyle at construction, and initViewPager reads
			// the same field; if they differed, storing an adapter would throw
			// ArrayStoreException.
			arrViews=new View[count];
			if(mViewStyle == VIEW_STYLE_BIG)
				arrAdapters = new BlogListAdapterBig[count];
			else
				arrAdapters = new BlogListAdapterSquare[count];
		}
		
		@Override
		public int getCount() {
			return this.arrViews.length;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// A destroyed page drops its list and adapter, so when it comes back into range it is
			// rebuilt empty and reloaded through onSwitchTab.
			container.removeView(arrViews[position]);
			arrAdapters[position] = null;
			arrViews[position] = null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			initViewPager(position);
			container.addView(arrViews[position]);
			return arrViews[position];
		}
		
		/**初始化某页的数据
		 * @param position
		 */
		public void initViewPager(int position){
			// getView may build a page before the pager instantiates it; this check keeps
			// instantiateItem from replacing that page.
			if(arrViews[position]==null){
				ListView listView = new PullRefreshListView(PublicVideosAct.this);
				((PullRefreshListView)listView).setOutterClickListener(PublicVideosAct.this);
				listView.setOnItemClickListener(PublicVideosAct.this);
				AppHelper.defalutListViewFull(listView);
				listView.setSelector(R.color.bg);
				// Topic pages show a footer action, handled as foot_func_other in onClick, instead
				// of the empty-list hint.
				if (mVideoType != VIDEO_TYPE_TOPIC)
					((PullRefreshListView)listView).setEmptyStr("暂无数据,下拉刷新看看...");
				else
					((PullRefreshListView)listView).setFootFuncStr("我要参加本话题");
				
				ListBaseAdapter<VBlog> adapter;
				if(mViewStyle == VIEW_STYLE_BIG){
					adapter=new BlogListAdapterBig(PublicVideosAct.this);
				}
				else
					adapter=new BlogListAdapterSquare(PublicVideosAct.this);
				
				adapter.setView((PullRefreshListView)listView);
				
				listView.setAdapter(adapter);
				arrViews[position]=listView;
				arrAdapters[position]=adapter;
			}
		}
		
		public View getView(int pos){
			if(arrViews[pos]==null){
				initViewPager(pos);
			}
			return arrViews[pos];
		}
		
		public ListBaseAdapter<VBlog> getAdapter(int pos){
			return arrAdapters[pos];
		}
		
	}

	/** 请求网络数据并显示 */
	private class LoadAsync extends LoaderAsyncTask {
		long max_id = -1;

		public LoadAsync(Context context, int viewSrc) {
			super(context,viewSrc);
			// The adapter is captured here, when the task is constructed, rather than when it
			// runs.
			mListAdapter=(ListBaseAdapter<?>) mAdapter;
			
			// For load-more, max_id is the vId of the last loaded item; for example, items with
			// vIds 90, 80 and 70 give 70. With no data it stays -1.
			if(viewSrc==R.id.footview && mAdapter.getDataSize()>0)
				max_id=mAdapter.getItem(mAdapter.getDataSize()-1).vId;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService vService=new VBlogService();
			mService=vService;
			
			if (mVideoType == VIDEO_TYPE_CATEGORY)
				mListData = vService.loadCategoryBlogs(Helper.parseInteger(mParam), mCatVideoSub, getPageRowIndex(),
						max_id, isClickRefresh());
			else if (mVideoType == VIDEO_TYPE_VIDEO) {
				// Plain video screens parse the "Param" extra as an integer and pass it to
				// loadRankBlogs as the rank type.
				mListData = vService.loadRankBlogs(Helper.parseInteger(mParam), getPageRowIndex(), max_id, isClickRefresh());
			}
			else if (mVideoType == VIDEO_TYPE_RANK) {
				mListData = vService.loadRankBlogs(rankVideoSub, getPageRowIndex(), max_id, isClickRefresh());
			}
			else if (mVideoType == VIDEO_TYPE_TOPIC) {
				mListData = vService.loadTopicBlogs(mParam, getIntent().getStringExtra("TopicKey"), getPageRowIndex(), max_id, isClickRefresh());
			}
			
			// Returns true whenever a list came back, even an empty one; an unmatched video type
			// leaves mListData as it was.
			return mListData != null ? true : false;
		}
	}
}
