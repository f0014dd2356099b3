/*
 * Shows the user's task list in two tabs, daily and growth, and opens the screen that matches a
 * task when it is tapped. LoadAsync fetches every task from VMallService in the background and
 * splits them by type into two lists. Once the load succeeds, the two lists replace dailyList and
 * growList on the UI thread. Switching tabs only swaps which cached list TaskCenterAdapter shows;
 * it does not reload. Tapping an unfinished task sets resumeRefresh, so the list reloads once when
 * the user comes back.
 */
package com.bravatro.weibo.mall;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.AdListAct;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.BaseListActivity;
import com.bravatro.weibo.R;
import com.bravatro.weibo.ThemeSkinAct;
import com.bravatro.weibo.TopicAct;
import com.bravatro.weibo.clientService.AdJobber;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.library.LibraryEditAct;
import com.bravatro.weibo.library.LibraryHomeAct;
import com.bravatro.weibo.library.LibrarySquareAct;
import com.bravatro.weibo.service.VMallService;
import com.bravatro.weibo.user.AccountFollowAct;
import com.bravatro.weibo.user.AccountInfoEditAct;
import com.bravatro.weibo.user.AccountManageAct;
import com.bravatro.weibo.user.PhoneBindAct;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.ArrayList;
import java.util.List;

import widget.TabGroupPanel;

public class TaskCenterActivity extends BaseListActivity implements View.OnClickListener{
	/**
	 * Indexed by mTabIndex, so the order must match TAB_INDEX_DAILY (0) and TAB_INDEX_GROW (1):
	 * the empty-list message for daily tasks comes first, then the one for growth tasks.
	 */
	final String[] EMPTY_STRS = new String[]{"当前没有日常任务","当前没有成长任务"};
	static final int TAB_INDEX_DAILY=0;
	static final int TAB_INDEX_GROW=1;
	
	static final int COUNT_BAR = 2;
	
	int mTabIndex = TAB_INDEX_DAILY;
	TabGroupPanel mTabGroupPanel;
	
	/**
	 * Both lists are null until the first successful load, which then replaces them together.
	 */
	private List<VTask> dailyList;
	private List<VTask> growList;
	

	TaskCenterAdapter mAdapter;

	
	/**
	 * Set after a tap on an unfinished task opens another screen; onResume reloads once and clears
	 * it, so progress made there shows on return.
	 */
	private boolean resumeRefresh;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new BaseFrameHead(this, R.layout.task_center, BaseFrameUser.BAR_VISIBLE_BACK, "任务中心");
		loadControls();
	
		// The first load passes R.id.refresh as its source view id, the same id used by
		// onNewIntent and onResume.
		new LoadAsync(R.id.refresh).execute();
	
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		new LoadAsync(R.id.refresh).execute();
	
	}

	@Override
	protected void onPause() {
		// Only when the activity is really finishing does BaseFrameUser decide whether to go to
		// the main console, before the base onPause runs.
		if (this.isFinishing()) BaseFrameUser.goMainConsoleIfRoot(this, 0);
		super.onPause();
	}

	

	@Override 
	protected void onResume() {
		super.onResume();
		if(resumeRefresh) {
			new LoadAsync(R.id.refresh).execute();
			resumeRefresh = false;
		}
	
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		// The pull-refresh list's header and footer reach this handler through
		// setOutterClickListener in loadControls; the view id tells LoadAsync which end started
		// the load.
		case R.id.headview:
		case R.id.footview:
			new LoadAsync(id).execute();
			break;
		case R.id.back:finish();break;
		case R.id.submit:
			// ServerConst.wrapTokenUrl adds the user's token to the mall address before the web
			// page opens.
			startActivity(IntentFactory.getWebIntent(this, 
					ServerConst.wrapTokenUrl("http://mall.example/"), getString(R.string.mall_name), "我的"));
			
			break;
		case R.id.tab0:
		case R.id.tab1:
			// Takes the index from the tab panel, then swaps the empty message and the adapter's
			// list from the cached lists. Nothing is fetched here.
			mTabIndex = mTabGroupPanel.getTabIndex();
			((PullRefreshListView)this.getListView()).setEmptyStr(EMPTY_STRS[mTabIndex]);
			mAdapter.setListItems(mTabIndex==TAB_INDEX_DAILY ? dailyList : growList);
			mAdapter.notifyDataSetChanged();
			break;
		}
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// ListView positions count header views, so the header count is subtracted to get the
		// adapter index. For example, with one header, position 3 maps to task 2.
		VTask vtask = mAdapter.getItem(position-l.getHeaderViewsCount());
		// Finished tasks ignore taps, and resumeRefresh is not set for them.
		if(vtask.isFinish==false) {
			Intent i =null;
			switch(vtask.pageId) {
			case VTask.SKIP_PAGE_SIGNIN:// 签到
				i = IntentFactory.getWebIntent(this, ServerConst.wrapTokenUrl("http://mall.example/sign"), "签到", "");
				startActivity(i);
				break;
			case VTask.SKIP_PAGE_CAMERA_INTERFACE: //视频录制界面
				startActivity(new Intent(this, CameraAct.class));
				break;
			case VTask.SKIP_PAGE_SQUARE: //广场
				startActivity(IntentFactory.getMainFragment(this, true, R.id.bar_main_square));
				break;
			case VTask.SKIP_PAGE_HOME_PAGE: //首页
				startActivity(IntentFactory.getMainFragment(this, true, R.id.bar_main_index));
				break;
			case VTask.SKIP_PAGE_VIDEO_DETAIL: //某个视频详情页
				// The video detail screen opens only when paramId parses to a positive id.
				long detailId = Helper.parseLong(vtask.paramId);
				if(detailId>0) startActivity(IntentFactory.getVideoDetail(
						this, detailId, null));
				break;
			case VTask.SKIP_PAGE_AD_DETAIL: //广告详情页
				if(vtask.paramId!=null){
					// paramId holds a URL, optionally followed by a comma and an ad id. For
					// example, "U,42" gives url "U" and adid "42". The click event is logged
					// whenever an ad id is present, even if the URL is invalid and no page opens.
					String[] params = vtask.paramId.split(",");
					String url = params[0];
					String adid = params.length>1 ? params[1]: null;
					if(Helper.isValidUrl(url))
						startActivity(IntentFactory.getAdDetailIntent(this, url, null, null));

					if(adid!=null)
						AdJobber.getThis().putEvent(AsyncRLogger.ACT_AD_IMG_CLICK, 1, "0",
								Helper.parseInteger(adid), 0, 0);
						
				}
				break;
			case VTask.SKIP_PAGE_PERSONAL_INORMATION_MANAGEMENT: //个人信息管理
				startActivity(new Intent(this, AccountInfoEditAct.class));
				break;
			case VTask.SKIP_PAGE_ACCOUNT_SHARE_MANAGEMENT: //帐号及分享管理
				startActivity(new Intent(this, AccountManageAct.class));
				break;
			case VTask.SKIP_PAGE_HOT_MAN_WEEK: // 周榜
				startActivity(IntentFactory.getHotmanIntent(this));
				break;
			case VTask.SKIP_PAGE_FOLLOW_VLOOK_OFFICIAL: //关注官方账号
				startActivity(new Intent(this, AccountFollowAct.class));
				break;
			case VTask.SKIP_PAGE_AWARD_ACTIVITY: // 获奖活动页面
				startActivity(new Intent(this,AdListAct.class));
				break;
			case VTask.SKIP_PAGE_APP_STORE: //市场好评
				// Opens the store listing for this app. If no app can handle the market URI, a
				// toast is shown instead. The rating action is logged in both cases.
				try
					{
					Uri uri = Uri.parse("market://details?id=com.bravatro.weibo");
					 i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
					} catch (ActivityNotFoundException e)
					{
					e.printStackTrace();

					Toast.makeText(this, "您还没有安装便利的软件商店", Toast.LENGTH_SHORT).show();
					}
				AsyncRLogger.getLogger().put(AsyncRLogger.ACT_APP_RATE, "Android app rating.");
				break;
			case VTask.SKIP_PAGE_LOCAL_VIDEO:	//本地视频
				// Camera session state is reset before the local video screen opens.
				CameraAct.resetCameraSessionVar();
				startActivity(new Intent(this, ModelVideoAct.class));
				break;
			case VTask.SKIP_PAGE_NEWS:	//新闻页面
				startActivity(IntentFactory.getMainFragment(this, true, R.id.bar_main_info));
				break;
			case VTask.SKIP_PAGE_THEME: //主题页面
				startActivity(new Intent(this, ThemeSkinAct.class));
				break;
			case VTask.SKIP_PAGE_TOPIC_HOME: //话题主页
				startActivity(new Intent(this, TopicAct.class));
				break;
			case VTask.SKIP_PAGE_VIDEO_FRAME_DETAIL: //画集视频详情
				i = new Intent(this, LibraryHomeAct.class).putExtra("LibraryID", vtask.paramId)
						.putExtra("LibraryName", vtask.title);
				startActivity(i);
				break;
			case VTask.SKIP_PAGE_VIDEO_FRAME_CREATE: //画集创建
				startActivity(new Intent(this, LibraryEditAct.class));
				break;
			case VTask.SKIP_PAGE_VIDEO_FRAME_HOME: //画集首页
				startActivity(new Intent(this, LibrarySquareAct.class));
				break;
			case VTask.SKIP_PAGE_SQUARE_EDIT: //广场编辑
				startActivity(IntentFactory.getMainFragment(this, true, R.id.bar_main_square));
				break;
			case VTask.SKIP_PAGE_LIVE_HOME: //直播主页
				startActivity(IntentFactory.getMainFragment(this, true, R.id.bar_main_square));
				break;
			case VTask.SKIP_PAGE_PHONE_BIND: //绑定手机
				startActivity(new Intent(this, PhoneBindAct.class));
				break;
			// Unknown pageId values only show a toast, but resumeRefresh is still set below.
			default:
				Toast.makeText(this, "未知的消息事件", Toast.LENGTH_SHORT).show();
				break;
			}
			// Reached for every unfinished task, whichever branch ran.
			resumeRefresh = true;
		}
	}
	// 初始化控件
	private void loadControls(){
		super.setNavigatorNext("V豆商城", this);
		int[] ids = new int[]{ R.id.back};
		for(int id:ids)
			findViewById(id).setOnClickListener(this);
		
		
		// loading category
				mTabGroupPanel =new TabGroupPanel((LinearLayout)findViewById(R.id.tab_group), 
						new String[]{"日常任务","成长任务"}, this,null);
				
				// The panel is told the starting tab only when it is not the default daily tab;
				// initView must run after that call.
				if(mTabIndex!=TAB_INDEX_DAILY)
					mTabGroupPanel.setInitialSelectIndex(mTabIndex);
				
				mTabGroupPanel.initView();


		((PullRefreshListView)getListView()).setEmptyStr(EMPTY_STRS[mTabIndex]);
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		mAdapter = new TaskCenterAdapter();
		mAdapter.setView(getListView());
		// Paging is off: one load returns all tasks for both tabs.
		mAdapter.setShouldMore(false);
		setListAdapter(mAdapter);
		
	}
	
	private class TaskCenterAdapter extends ListBaseAdapter<VTask>{
		
		/**
		 * Rows are inflated with the theme context from MyEnvironment, not the activity context.
		 */
		LayoutInflater mInflater=LayoutInflater.from(MyEnvironment.getThemeContext());
		
		LoaderService imgService = LoaderService.getService();
		ViewHolder viewHolder;
		
		String tipTxtColor;
		private TaskCenterAdapter(){
			// The color resource is read as a string, and "#ff" is replaced by "#" so the value
			// can go into an HTML font tag. For example, "#ff112233" becomes "#112233".
			tipTxtColor = TaskCenterActivity.this.getResources().getString(R.color.C3).replace("#ff", "#");
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = mInflater.inflate(R.layout.task_item, null);
				viewHolder=new ViewHolder() ;
				viewHolder.profile = 
						(ImageView) convertView.findViewById(R.id.profile);
				viewHolder.title = (TextView) convertView.findViewById(R.id.title);
				viewHolder.status = (TextView) convertView.findViewById(R.id.status);
				viewHolder.des = (TextView) convertView.findViewById(R.id.des);
				viewHolder.content = (TextView) convertView.findViewById(R.id.content);
				
				convertView.setTag(viewHolder);
			}
			else
				viewHolder = (ViewHolder) convertView.getTag();
			
			VTask item = getItem(position);
			imgService.drawUrlProfile(viewHolder.profile, 
					item.iconUrl, 0);
			
			viewHolder.title.setText(item.title);
			viewHolder.des.setText(item.des);
			
			// Picks the reward line: both rewards, only V beans, only experience, or empty. For
			// example, vbean 5 and exp 10 give "+ 5 V豆/ 10 经验", with both numbers in the tip
			// color.
			if(item.vbean>0 && item.exp>0){
				viewHolder.content.setText(Html.fromHtml(
						"+"+getTipColorTxt(item.vbean)+"V豆/" + getTipColorTxt(item.exp)+"经验"
						));
			} else if (item.vbean>0) {
				viewHolder.content.setText(Html.fromHtml(
						"+"+getTipColorTxt(item.vbean)+"V豆"
						));
			} else if (item.exp>0) {
				viewHolder.content.setText(Html.fromHtml(
						"+"+getTipColorTxt(item.exp)+"经验"
						));
			} else {
				viewHolder.content.setText("");
			}
			int bgColorId =0;
			if(item.isFinish){
				viewHolder.status.setText("已完成");
				bgColorId = R.color.B7;
			}
			else if(item.isFinish==false){
				// A progress guide of "0/1" is shown as the "not finished" label; any other value,
				// such as "2/5", is shown as it is.
				if(!"0/1".equals(item.processGuide))
					viewHolder.status.setText(item.processGuide);
				else 
					viewHolder.status.setText("未完成");
				bgColorId = R.color.B9;
			}
			if(bgColorId>0){
				viewHolder.status.setBackgroundColor(MyEnvironment.getColor(bgColorId));
				viewHolder.status.setVisibility(View.VISIBLE);
			}else{
				viewHolder.status.setVisibility(View.GONE);
			}
			return convertView;
			
		}
		/**
		 * Wraps a number in the tip color with non-breaking spaces. For example, 5 becomes
		 * "&nbsp;<font color=#112233>5</font>&nbsp;".
		 */
		private String getTipColorTxt(int tip){
			return "&nbsp;"+
					"<font color="+tipTxtColor+">"+tip+"</font>&nbsp;";
		}
		
		
		 
		
		
		private class ViewHolder{
			ImageView profile;
			TextView title;
			TextView status;
			TextView des;
			TextView content;
			
		}
	}
	/**
	 * Fetches every task once and splits it into the two tab lists. The new lists go onto the
	 * activity only in onPostExecute, on the UI thread.
	 */
	private class LoadAsync extends LoaderAsyncTask{
		private List<VTask> loadedDaily;
		private List<VTask> loadedGrow;
		public LoadAsync(int viewsrc) {
			super(TaskCenterActivity.this, viewsrc);
			this.mListAdapter = TaskCenterActivity.this.mAdapter;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VMallService service = new VMallService();
			mService = service;
			// isClickRefresh comes from the base task and tells the service whether the user
			// started this load.
			List<VTask> allList = service.loadTask(isClickRefresh());
			if(allList!=null){
				loadedDaily = new ArrayList<VTask>();
				loadedGrow = new ArrayList<VTask>();
				for(VTask vtask:allList) {
					// Only TYPE_GROW goes to the growth list. Any other type, including null or
					// TYPE_DAILY, lands in the daily list.
					if(VTask.TYPE_GROW.equals(vtask.type))
						loadedGrow.add(vtask);
					else
						loadedDaily.add(vtask);
				}
	
				return true;
			}else{
				// A null result from the service counts as failure, and the lists already shown
				// stay as they are.
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as failure. On success, mListData is set to the visible tab's
			// list before super.onPostExecute runs, so the base task sees that list.
			if(result!=null && result.booleanValue()){
				dailyList = loadedDaily;
				growList = loadedGrow;
				mListData = (mTabIndex==TAB_INDEX_DAILY ? dailyList : growList);
			}
			super.onPostExecute(result==null? false : result.booleanValue());
			}
	}
	
	
}
