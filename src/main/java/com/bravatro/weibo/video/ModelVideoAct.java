/*
 * Shows the user's videos on four swipeable pages: local videos, publishing a web video link,
 * uploads and downloads. A tab strip stays in step with the ViewPager, and `onSwitchTab` refreshes
 * the data of whichever page is current. `LocalVideoHandler` is registered with the transfer and
 * download services and receives their status messages. It updates only the adapter that matters
 * for the current page, tracked in `mViewIndex`. On the link page, `LoadAsyncH5` fetches parsing
 * scripts and drives a hidden `WebviewHook` on the UI thread while its worker thread parks until
 * the hook calls back. The publish button then starts `LoadAsync`, which uses the title and poster
 * that were parsed.
 */
package com.bravatro.weibo.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseActivity;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.DownLoadService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.MisClicker;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.info.LetterAct;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.model.VideoH5Attr;
import com.bravatro.weibo.player.PlayItemInfo;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.service.PublishService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.CustomToast;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import widget.TabGroupCursor;
import com.widget.extend.TextCountExistWatcher;
import widget.WebviewHook;

public class ModelVideoAct extends BaseActivity 
implements View.OnClickListener,AdapterView.OnItemClickListener
{
	/**
	 * Page indices 0 to 3 must match both the pager positions and the order of the tab titles
	 * given to `TabGroupCursor` in `loadControls`.
	 */
	static final int VIEW_COUNT=4;
	static final int VIEW_INDEX_VIDEOS=0;
	static final int VIEW_INDEX_LINK=1;
	static final int VIEW_INDEX_UPLOAD=2;
	static final int VIEW_INDEX_DOWNLOAD=3;
	static final int MESSAGE_SUCESS=0;
	static final int MESSAGE_FAIL=1;
	/**
	 * The sender puts the transfer id in `arg1` and the new release status in `arg2`;
	 * `LocalVideoHandler` reads them that way.
	 */
	public static final int MSG_WHAT_VIDEO_STATUS_REFRESH=3;
	
	/**
	 * Only `onSwitchTab` writes this value; back handling, item clicks and the handler read it to
	 * decide which list to update.
	 */
	int mViewIndex=0;
	ViewPager mViewPager;
	TabGroupCursor mTabGroupCursor;
	VideoAdapter mAdapterVideos;
	UploadAdapter mAdapterUpload;
	/**
	 * Stays null until the download page is first built by `VideoPageAdapter`, which is why
	 * `onDestroy` and the handler check it before use.
	 */
	DownloadAdapter mAdapterDownload;
	LocalVideoHandler mHandler;
	ViewHolderH5 viewHolderH5;
	
	LayoutInflater mInflater;
	
	/**
	 * Read once when the activity is constructed. When it is non-null, publishing sends the video
	 * as a private letter instead of opening `CameraEffectAct`, and the menu's first label changes
	 * to match.
	 */
	MsgGroup letterCamera=(MsgGroup)CacheService.get("LetterCamera", true);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater=LayoutInflater.from(this);
		
		new BaseFrameHead(this,R.layout.localvideo,BaseFrameUser.BAR_VISIBLE_BACK,"本地视频");
		LoaderService.getService().setHandler(LoadImgHandler.get());
		
		mHandler=new LocalVideoHandler();
		// Upload progress and status messages from the transfer service arrive at `mHandler` from
		// here on.
		TransferService.getService().setHandler(mHandler);
		loadControls();
		
		// Fills `mAdapterVideos` in the background. The adapter already exists because
		// `loadControls` created `VideoPageAdapter` above.
		new LoadVideoAsync(this,mAdapterVideos).execute();
	}
	
	@Override
	protected void onPause() {
		if(mScanSdFilesReceiver!=null)
			mScanSdFilesReceiver.release();
		super.onPause();
	}
	@Override
	protected void onResume() {
		// Registered again on every resume, so that transfer messages return to this screen after
		// another screen has been in front.
		TransferService.getService().setHandler(mHandler);
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		//清除限制作用的Handler
		TransferService.getService().setEmptyHandler(mHandler);
		// The download service only gets `mHandler` after the download page is selected; it is
		// detached here so it stops posting to this activity.
		if(mAdapterDownload!=null)
		{
			DownLoadService service=DownLoadService.getThis();
			service.setHandler(null);
		}
		super.onDestroy();
	}
	@Override //需要release资源
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(mWebviewHook!=null)
			WebviewHook.release(mWebviewHook);
	}
	
	@Override
	public void onClick(View v) {
		// The thumbnail is handled before the switch because its tag holds the `ModelVideo` to
		// play, by its stored file path.
		if(v.getId()==R.id.video_profile)
		{
			ModelVideo mv=(ModelVideo)v.getTag();
			if(mv!=null)
			{
				startActivity(new Intent(this,PlayerFullAct.class).putExtra("PlayUrl", mv.storePath));
			}
			return;
		}
		switch(v.getId()){
		case R.id.back:
			onBackPressed();
			break;
		case R.id.input_del:
			viewHolderH5.mEditTextUrl.setText(null);
			v.setVisibility(View.GONE);
			break;
		case R.id.tab0:
		case R.id.tab1:
		case R.id.tab2:
		case R.id.tab3:{
			// A tab's tag is read as its page index. Moving the pager fires `onPageSelected`,
			// which moves the cursor and calls `onSwitchTab`.
			int tabIndex=(Integer)v.getTag();
			mViewPager.setCurrentItem(tabIndex);
			break;
		}
		case R.id.analy:{
			// `MisClicker.occur()` filters out repeated taps, so one tap starts at most one
			// analysis.
			if(!MisClicker.occur())
			{
				AppHelper.hideSoftInput(v.getWindowToken());
				
				// The hook is created once and reused. At 1x1 pixel it is attached to the window
				// but practically invisible. It goes in at child index 1 of `video_layout`, and
				// its tag later records the last link published.
				if(mWebviewHook==null)
				{
					mWebviewHook=new WebviewHook(this);
					FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams(1, 1);
					mWebviewHook.setLayoutParams(layoutParams);
					FrameLayout parent=(FrameLayout)findViewById(R.id.video_layout);
					parent.addView(mWebviewHook,1);
				}
				String h5Url=viewHolderH5.mEditTextUrl.getText().toString();
				if(h5Url==null||h5Url.trim().equals(""))
				{
					Toast.makeText(this, "请输入解析地址", Toast.LENGTH_SHORT).show();
				}else
				{
					if(!Helper.isValidUrl(h5Url))
					{
						int index=h5Url.indexOf("http");
						if(index!=-1)
						{
							h5Url=h5Url.substring(index);
						}else if(h5Url.length()>5)
						{
							h5Url="http://"+h5Url;
						}else
						{
							Toast.makeText(this, "网页地址无效", Toast.LENGTH_SHORT).show();
							break;
						}
					}
					// Kept in a field because the publish button later reuses this task's URL and
					// parsed results.
					loadAsyncH5=new LoadAsyncH5(h5Url);
					loadAsyncH5.execute();
				}
			}
			break;
		}
		case R.id.publish:
			// Publishing does nothing until an analysis has been started at least once.
			if(loadAsyncH5!=null)
			{
				loadAsyncH5.triggerPublish();
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back on any other page first returns to the local video list; only on that list does it
		// close the activity.
		if(mViewIndex!=VIEW_INDEX_VIDEOS)
			mViewPager.setCurrentItem(VIEW_INDEX_VIDEOS);
		else 
			super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		final AdapterView.AdapterContextMenuInfo contextMenuInfo=(AdapterView.AdapterContextMenuInfo)menuInfo;
		ListView listView=(ListView) v;
		int position=contextMenuInfo.position;
		// The menu position counts list headers, so the header count is subtracted to get the
		// adapter index.
		final int headerCount = listView.getHeaderViewsCount();
		final ModelVideo localVideo = mAdapterVideos.getItem(position-headerCount);
		// The order of these labels fixes the `which` values handled below: 0 publishes, 1 plays,
		// 2 deletes.
		String[] str={"发布","播放","删除"};
		if(letterCamera!=null)
			str[0]="发送私频";
		
		new AlertDlg2(this, str, contextMenuInfo.targetView).setClickListener(new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					clickPublish(localVideo, contextMenuInfo.targetView);
					break;
				case 1:
					PlayItemInfo piinfo=new PlayItemInfo(localVideo.name,localVideo.storePath);
					startActivity(new Intent(ModelVideoAct.this,PlayerFullAct.class).putExtras(piinfo.getBundle()));
					break;
				case 2:
					new AlertDlg2(ModelVideoAct.this, "确认删除本视频?", contextMenuInfo.targetView).setClickListener(new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirmed deletion removes the file, the adapter item and the
							// `Video_Table` row for the video's ID, then redraws the list.
							File f=new File(localVideo.storePath);
							f.delete();
							mAdapterVideos.removeItem(localVideo);
							DatabaseHelper.getInstance().delete("Video_Table", localVideo.ID);
							mAdapterVideos.notifyDataSetChanged();
						}
					}).show();
					break;
				}
			}
		}).show();
	}

	/** 发布本地视频 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
		// Click positions also count list headers, so they are offset the same way as in the
		// context menu.
		final int headerCount = mAdapterVideos.getListView().getHeaderViewsCount();
		final ModelVideo localVideo = mAdapterVideos.getItem(pos-headerCount);
		// Item clicks act only while the local video page is current.
		if(mViewIndex==VIEW_INDEX_VIDEOS)
		{
			// A publishing or failed video that still has a live transfer opens the upload list
			// instead of starting a second publish.
			if((localVideo.releaseStatus==ModelVideo.RELEASE_STATUS_ING||localVideo.releaseStatus<=ModelVideo.RELEASE_STATUS_ERR) 
					&& TransferService.getService().getObject(localVideo.transferId)!=null)
				mViewPager.setCurrentItem(VIEW_INDEX_UPLOAD);
			else clickPublish(localVideo, v);
		}
	}
	
	/**
	 * Refreshes the page being entered before it is recorded in `mViewIndex`; the link page needs
	 * no refresh.
	 */
	private void onSwitchTab(int tabNew) {
		if(tabNew==VIEW_INDEX_VIDEOS)
		{
			mAdapterVideos.notifyDataSetChanged();
		}else if(tabNew==VIEW_INDEX_LINK)
		{
			
		}else if(tabNew==VIEW_INDEX_UPLOAD)
		{
			refreshUploadAdapter();
		}else if(tabNew==VIEW_INDEX_DOWNLOAD)
		{
			if(mAdapterDownload!=null)
			{
				mAdapterDownload.notifyDataSetChanged();
			}
			// From this point the download service posts its progress to `mHandler`; `onDestroy`
			// undoes this.
			DownLoadService.getThis().setHandler(mHandler);
		}
		mViewIndex=tabNew;
	}
	
	private void loadControls(){
		mViewPager=(ViewPager) findViewById(R.id.view_pager);
		mViewPager.setAdapter(new VideoPageAdapter());
		mViewPager.setOnPageChangeListener(new VideoPageChangeListener());
		findViewById(R.id.back).setOnClickListener(this);
		// These titles must stay in the same order as the `VIEW_INDEX_*` constants.
		mTabGroupCursor=new TabGroupCursor((LinearLayout) findViewById(R.id.tab_group),
				new String[]{"本地视频","发布链接","上传列表","下载列表"},this).initView();
		
		//从下载窗口中点过来的
		if(getIntent().getBooleanExtra("ForDownload", false))
		{
			mViewPager.setCurrentItem(VIEW_INDEX_DOWNLOAD);
		}
	}
	
	/**
	 * The adapter's own list is filled from the service's transfers. Any entry without a video
	 * gets one looked up by its ID as a transfer id. If none is found, the transfer is cancelled
	 * and dropped, so each row shown ends up with a video.
	 */
	private void refreshUploadAdapter(){
		List<PublishObject> list=mAdapterUpload.getListItems();
		TransferService service=TransferService.getService();
		service.getTransfersClone(list);
		//将transferId换成localVideo
		Iterator<PublishObject> iter=list.iterator();
		while(iter.hasNext())
		{
			PublishObject object=iter.next();
			if(object.mLocalVideo==null)
			{
				object.mLocalVideo=findVideoByTransferId(object.ID);
				if(object.mLocalVideo==null)
				{
					service.cancelTransfer(object.ID);
					iter.remove();
				}
			}
		}
		mAdapterUpload.setListItems(list);
		mAdapterUpload.notifyDataCountChanged();
	}
	
	/**
	 * Searches the videos in memory first, then falls back to `ModelVideoDB`. The result can be
	 * null, and every caller checks for that.
	 */
	private ModelVideo findVideoByTransferId(int transferId){
		for(ModelVideo mv:mAdapterVideos.getListItems())
		{
			if(mv.transferId==transferId)
				return mv;
		}
		return new ModelVideoDB().getVideo(transferId);
	}
	
	private void clickPublish(ModelVideo localVideo,View refer){
		// An ID of -1 marks a video not yet stored. Any row with the same media id is deleted
		// before inserting, which leaves at most one row per media id. A stored video instead
		// drops its old `publishObject` before it is published again.
		if(localVideo.ID==-1)
		{
			ModelVideoDB localVideoDB=new ModelVideoDB();
			localVideoDB.deleteMedia(localVideo.mediaId);
			localVideoDB.insert(localVideo);
		}else if(localVideo.publishObject!=null)
		{
			localVideo.publishObject=null;
		}
		
		if(letterCamera==null)
		{
			// The video and its adapter are handed to `CameraEffectAct` through `CacheService`
			// rather than through intent extras.
			CacheService.set("LocalVideo", localVideo);
			CacheService.set("PrevAdapter", mAdapterVideos);
			startActivity(new Intent(this,CameraEffectAct.class)); //发布本地视频
		}else
		{
			LetterAct.doPostLetterVideo(this, refer, localVideo, letterCamera);
		}
	}
	
	private class VideoPageAdapter extends PagerAdapter{
		/**
		 * Each page view is built once and cached here. `destroyItem` only detaches it, and
		 * `instantiateItem` attaches the cached view again.
		 */
		View[] viewArr=new View[VIEW_COUNT];
		
		public VideoPageAdapter(){
			// Building these adapters in the constructor means they exist before any page does;
			// `onCreate`, `onItemClick` and the handler all rely on that.
			mAdapterVideos=new VideoAdapter(ModelVideoAct.this, mInflater);
			mAdapterVideos.setShouldMore(false);
			mAdapterUpload=new UploadAdapter(ModelVideoAct.this, mInflater);
			mAdapterUpload.setShouldMore(false);
		}
		
		@Override
		public int getCount() {
			return VIEW_COUNT;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewArr[position]);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view=getView(position);
			container.addView(view);
			return view;
		}
		
		private View getView(int position){
			View view;
			if(viewArr[position]!=null)
				view=viewArr[position];
			else if(position==VIEW_INDEX_LINK){//分析、发布链接
				view=mInflater.inflate(R.layout.video_h5_publish, null);
				viewHolderH5=new ViewHolderH5();
				view.findViewById(R.id.input_del).setOnClickListener(ModelVideoAct.this);
				view.findViewById(R.id.publish).setOnClickListener(ModelVideoAct.this);
				viewHolderH5.mEditTextUrl=(AutoCompleteTextView) view.findViewById(R.id.content);
				viewHolderH5.mEditTextUrl.addTextChangedListener(new TextCountExistWatcher() {
					@Override
					public void onExistChanged(boolean toTrue) {
						findViewById(R.id.input_del).setVisibility(toTrue?View.VISIBLE:View.GONE);
					}
				});
				viewHolderH5.mProfile=(ImageView) view.findViewById(R.id.profile);
				viewHolderH5.mTitle=(TextView) view.findViewById(R.id.video_title);
				viewHolderH5.mReleaseLayout=(LinearLayout) view.findViewById(R.id.publish_layout);
				ViewGroup.LayoutParams layoutParams = viewHolderH5.mProfile.getLayoutParams();
				// The thumbnail is sized 4:3 from the screen width less 12dp. On a 720px screen
				// where 12dp is 24px, the width is 696 and the height is `(int)(696/1.333f)` =
				// 522.
				int w=MyEnvironment.ScreenW-AppHelper.dip2px(12);
				layoutParams.height=(int) (w/1.333f); 
				viewHolderH5.mProfile.setLayoutParams(layoutParams);
				view.findViewById(R.id.analy).setOnClickListener(ModelVideoAct.this);
				viewArr[position]=view;
			}
			else{ //视频列表，上传列表，下载列表
				view=mInflater.inflate(R.layout.local_video_page, null);
				PullRefreshListView listView=(PullRefreshListView)view.findViewById(R.id.list);
				listView.setOutterClickListener(ModelVideoAct.this);
				listView.setRefreshViewShow(false);
				if(position==VIEW_INDEX_VIDEOS)
				{
					listView.setEmptyStr("您当前还没有视频，赶快拍摄吧！");
					listView.setOnItemClickListener(ModelVideoAct.this);
					listView.setOnCreateContextMenuListener(ModelVideoAct.this);
					mAdapterVideos.setView(listView);
					listView.setAdapter(mAdapterVideos);
				}else if(position==VIEW_INDEX_UPLOAD)
				{
					listView.setEmptyStr("当前没有视频上传发布任务！");
					mAdapterUpload.setView(listView);
					listView.setAdapter(mAdapterUpload);
				}else
				{
					listView.setEmptyStr("当前没有下载任务！");
					// The only place the download adapter is created. Running downloads are copied
					// into its list and reported as loaded from offset 0.
					DownloadAdapter adapter=new DownloadAdapter(ModelVideoAct.this, mInflater);
					adapter.setView(listView);
					listView.setAdapter(adapter);
					mAdapterDownload=adapter;
					//**将正在下载的项补入adapter**//
					List<DownLoadService.DownLoadObject> ls=mAdapterDownload.getListItems();
					DownLoadService.getThis().getRunning(ls);
					mAdapterDownload.notifyGetDataFinished(0);
				}
				AppHelper.defalutListView(listView);
				viewArr[position]=view;
			}
			return view;
		}
	}
	/** 视频信息项//网页视频解析项 */
	public class ViewHolderH5{
		ImageView mProfile;
		TextView mTitle;
		AutoCompleteTextView mEditTextUrl;
		LinearLayout mReleaseLayout;
	}
	private class VideoPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
		@Override
		public void onPageScrolled(int pos, float arg1, int arg2) {			
		}
		@Override
		public void onPageSelected(int index) {
			// Keeps the tab cursor in step with swipes as well as with tab clicks.
			mTabGroupCursor.setTabIndex(index);
			onSwitchTab(index);
		}
	}
	
	/**
	 * Created in `onCreate`, so messages from the services are handled on the main thread, where
	 * views may be touched.
	 */
	private class LocalVideoHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_VIDEO_STATUS_REFRESH:{
				ModelVideo locaVideo=findVideoByTransferId(msg.arg1);
				if(locaVideo!=null)
				{
					// Writes the new status onto the matching video. A status of
					// `RELEASE_STATUS_ED` also deletes the `VBlogDB` rows for `VBlog.OWNER_MY`.
					locaVideo.releaseStatus=msg.arg2;
					if(locaVideo.releaseStatus==ModelVideo.RELEASE_STATUS_ED)
						(new VBlogDB()).delete(VBlog.OWNER_MY);
				}
				if(mViewIndex==VIEW_INDEX_VIDEOS)
					mAdapterVideos.notifyDataSetChanged();
				break;
			}
			case 201: //上传条目有增减或进度条更新
			{
				if(mViewIndex==VIEW_INDEX_VIDEOS)//本地视频log更新
					mAdapterVideos.refreshReleasing();
				else if(mViewIndex==VIEW_INDEX_UPLOAD)
					refreshUploadAdapter();
				break;
			}
			// Download progress redraws the list only while the download page is showing.
			case 301:
			{
				if(mViewIndex==VIEW_INDEX_DOWNLOAD)
				{
					mAdapterDownload.notifyDataSetChanged();
				}
				break;
			}
			// A download list change reloads the running downloads into the adapter, if that page
			// was ever built.
			case 302:
			{
				if(mAdapterDownload!=null)
				{
					DownLoadService service=DownLoadService.getThis();
					service.getRunning(mAdapterDownload.getListItems());
					mAdapterDownload.notifyGetDataFinished(0);
					mAdapterDownload.notifyDataSetChanged();
				}
				// A finished download is added to the top of the local video list.
				if(msg.obj instanceof DownLoadService.DownLoadObject)
				{
					DownLoadService.DownLoadObject item=(DownLoadService.DownLoadObject)msg.obj;
					if(item.status==DownLoadService.Status.S_OK){
						ModelVideo videoItem=ModelVideo.getModel(item.savePath, false,false);
						mAdapterVideos.addItem(0,videoItem);
						mAdapterVideos.notifyDataSetChanged();
					}
				}
				break;
			}
			default:
				break;
			}
		}
	}
	
	/**
	 * Publishes a link that has already been parsed. It refuses when the URL equals the hook's
	 * tag, which holds the last link published successfully, and it sets that tag again on
	 * success.
	 */
	private class LoadAsync extends LoaderAsyncTask{
		String h5Url;
		String h5LogoUrl;
		String h5Des;
		
		public LoadAsync(String url,String logoUrl,String des) {
			super(ModelVideoAct.this);
			h5Url=url;
			h5LogoUrl=logoUrl;
			h5Des=des;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if(h5Url.equals(mWebviewHook.getTag()))
			{
				mToastStr="本链接您已成功发布过了 ^_^";
				return false;
			}
			PublishService service=new PublishService();
			this.mService=service;
			return service.publish(h5LogoUrl, h5Url, h5Des);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result)
			{
				mToastStr="链接已经发布成功 ！";
				mWebviewHook.setTag(h5Url);
				// Tells the current dynamic info that the user published something themselves.
				CheckService.getThis().mDynamicProcessor.getCurDynamicInfo().notifySelfPublish();
			}
			super.onPostExecute(result);
		}
	}
	LoadAsyncH5 loadAsyncH5;
	/**
	 * Turns a page URL into a title, poster and video URL. The server supplies scripts that are
	 * run in the hidden WebView.
	 */
	private class LoadAsyncH5 extends LoaderAsyncTask{
		String h5Url;
		VideoH5Attr attr;
		String title,posterUrl;
		boolean ret=false;
		
		public LoadAsyncH5(String url) {
			super(ModelVideoAct.this);
			h5Url=url;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service=new VBlogService();
			this.mService=service;
			// `attr` supplies the scripts that extract the title, logo and video URL. Without it
			// the parse fails at once.
			attr=service.videoH5AttrLoad(h5Url, 0L, true);
			if(attr==null)
				return false;
			
			mWebviewHook.setParseAttrsJs(attr.titleJs,attr.logoJs,attr.videoUrlJs);
			// Waits up to 10 seconds for the page scripts to produce a result.
			mWebviewHook.setTimeout(10*1000);
			
			mWebviewHook.setHookCallback(new WebviewHook.HookCallback() {
				// Captured when the callback is created, which is on this task's worker thread;
				// that is the thread `unpark` must wake.
				Thread curThread=Thread.currentThread();
				@Override
				public void onOver(boolean state, String title,String logoUrl,String videoUrl) {
					LoadAsyncH5.this.title=title;
					LoadAsyncH5.this.posterUrl=logoUrl;
					if(state)
					{
						// On success the video URL is cached in `BeanCache` under `H5VUrl` plus
						// the URL's hash file name.
						BeanCache.get().putWithAge("H5VUrl"+Helper.getUrlHashFileName(h5Url), videoUrl);
					}
					ret=state;
					LockSupport.unpark(curThread);
				}
			});

			// The WebView has to be driven from the UI thread, so loading is posted there while
			// this worker thread waits below.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebviewHook.hookUrl(h5Url);
				}
			});
			
			//等待网页解析出标题和视频地址
			LockSupport.park();
			// `ret` has already been set by `onOver` before the worker was unparked.
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result)
			{
				// The success toast appears only if the title was already visible from an earlier
				// result; the first success shows no toast.
				if(viewHolderH5.mTitle.getVisibility()==View.VISIBLE)
				{
					mToastStr="解析成功！";
				}
				viewHolderH5.mTitle.setVisibility(View.VISIBLE);
				viewHolderH5.mReleaseLayout.setVisibility(View.VISIBLE);
				viewHolderH5.mTitle.setText(title);
				LoaderService.getService().drawUrlProfile(viewHolderH5.mProfile, posterUrl, 1);
			}else
			{
				viewHolderH5.mTitle.setVisibility(View.GONE);
				viewHolderH5.mReleaseLayout.setVisibility(View.GONE);
				viewHolderH5.mProfile.setImageResource(R.drawable.video_profile);
				// When the service reports no error of its own, the failure came from parsing, so
				// a parse-error message is shown both in the title and as a toast.
				if(!mService.isErr())
				{
					viewHolderH5.mTitle.setVisibility(View.VISIBLE);
					String str="解析出错，换个地址试试！";
					viewHolderH5.mTitle.setText(str);
					mToastStr=str;
				}
			}
			super.onPostExecute(result);
		}
		/**
		 * The parsed title is passed as the description, together with this task's URL and poster.
		 */
		private void triggerPublish(){
			new LoadAsync(h5Url, posterUrl, title).execute();
		}
	}
	
	WebviewHook mWebviewHook;
	
	ScanSdFilesReceiver mScanSdFilesReceiver;
	/**
	 * A media scan that starts shows a refreshing toast; a scan that finishes cancels the toast
	 * and reloads the local video list.
	 */
	private class ScanSdFilesReceiver extends BroadcastReceiver{
		CustomToast mToast;
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if("android.intent.action.MEDIA_SCANNER_STARTED".equals(action))
			{
				if(mToast==null)
					mToast=CustomToast.createToast(ModelVideoAct.this, R.string.txt_refreshing);
				mToast.show();
			}else if("android.intent.action.MEDIA_SCANNER_FINISHED".equals(action))
			{
				if(mToast!=null)
				{
					mToast.cancel();
					mToast=null;
				}
				new LoadVideoAsync(ModelVideoAct.this, mAdapterVideos).execute();
				
			}
		}
		/**
		 * Cancels any toast, unregisters this receiver and clears the field, so the next `onPause`
		 * does not release it again.
		 */
		public synchronized void release(){
			if(mToast!=null)
			{
				mToast.cancel();
				mToast=null;
			}
			ModelVideoAct.this.unregisterReceiver(this);
			mScanSdFilesReceiver=null;
		}
	}
	

	
}
