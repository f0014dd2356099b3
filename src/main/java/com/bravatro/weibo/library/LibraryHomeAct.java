/*
 * Shows one video library, called a 筐 in its labels, with a header (banner, owner, description,
 * follow button, three tabs) above a pull-to-refresh list of its videos, elite videos or fans.
 * onCreate finds the library from CacheService, the intent or BeanCache, builds the header in
 * loadControls, then starts LoadAsync, which fetches the library if needed plus one page for the
 * current tab. After a video-tab load, LoadeOther fetches group-chat lines and a pending count,
 * and mHandler rotates those lines in a sliding panel. Owner, admin and follower actions run as
 * AsyncClick and AsyncClickList tasks that change the shared mLibrary and adapters on success.
 */
package com.bravatro.weibo.library;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.BaseListActivity;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.component.DownloadManagerFace;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.GroupChat;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.relation.AdapterAttention;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.square.SquareFrg;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import widget.TabGroupPanel;

public class LibraryHomeAct extends BaseListActivity implements View.OnClickListener{

	/**
	 * Set when the edit menu item opens the editor; onResume then re-reads the name and header and
	 * clears it, and onDestroy uses it to redraw the caller's list.
	 */
	boolean isDoEdit;
	boolean isManageMode;
	/**
	 * Turned on by freshenHeadViewLib when the current uid is in the library's admin list; it
	 * widens the top menu and lets LoadeOther read the pending count.
	 */
	boolean isAdmin;
	
	Library mLibrary;
	View mHeadViewLib;
	TabGroupPanel tabGroup;
	
	AdapterAttention adapterAttention;
	LibraryVideoAdapter mAdapter;
	ListBaseAdapter<Library> mLibraryAdapter;
	
	int tabIndex;
	/**
	 * TAB_* values index adapters[], while TAB_ID_* are the tab view ids: tab0 is video (0), tab1
	 * elite (1), tab2 fans (2).
	 */
	final int TAB_FANS=2,TAB_VIDEO=0,TAB_ELITE=1;//精华
	static final int TAB_ID_ELITE=R.id.tab1,TAB_ID_FANS=R.id.tab2,TAB_ID_VIDEO=R.id.tab0;
	String mLibraryName;
	/**
	 * -1 means no id is known; onCreate finishes when there is neither a library object nor an id.
	 */
	long mLibraryID=-1;
	
	/**
	 * Filled lazily: video in loadControls, elite (sharing mAdapter) on its first selection, fans
	 * on its first selection.
	 */
	ListBaseAdapter<?>[] adapters=new ListBaseAdapter[3];//三个tab对应的adapter
	/**
	 * When true, unfollowing removes this library from the caller's adapter.
	 */
	boolean isAdapterFollowing;
	/**
	 * mGameStyleInited makes the one-time game-style restyle of the header run once.
	 */
	boolean mIsGameStyle,mGameStyleInited;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The library object and the caller's adapter come through CacheService, not intent
		// extras; startAct(Library, ...) stores the adapter.
		mLibrary=(Library)CacheService.get("Library", true);
		mLibraryAdapter=(ListBaseAdapter<Library>)CacheService.get("LibraryAdapter", true);
		isAdapterFollowing=getIntent().getBooleanExtra("AdapterFollowing", false);
		mIsGameStyle=getIntent().getBooleanExtra("GameCenter", false);
		
		// Without a cached object the id and name come from extras, then BeanCache is tried by id.
		if(mLibrary==null){
			Intent intent=getIntent();
			mLibraryName=intent.getStringExtra("LibraryName");
			mLibraryID=intent.getLongExtra("LibraryID",-1);
			//在缓存中查找lib的详细信息
			mLibrary=BeanCache.get().getLib(mLibraryID);
		}
		// A known object overrides the extras; with only an id the screen stays open and LoadAsync
		// fetches the library in the background.
		if(mLibrary!=null){
			mLibraryName=mLibrary.lname;
			mLibraryID=mLibrary.lid;
		}else if(mLibraryID==-1){
			finish();return;
		}
		
		// A default title is used while the name is still unknown.
		new BaseFrameHead(this,R.layout.library_video_list,BaseFrameUser.BAR_VISIBLE_BACK,
				mLibraryName==null?"视频筐":mLibraryName);

		// loadControls must run first because the LoadAsync constructor reads adapters[tabIndex],
		// which loadControls fills for TAB_VIDEO.
		loadControls();
		new LoadAsync(0).execute();
	}

	boolean mShowingGroupChat;
	List<GroupChat> mChatsFloating;
	TextView mViewGroupChat;
	static final int MSG_WHAT_CHAT_SWITCH=1000;
	/**
	 * Rotates the floating chat lines. i survives between messages, so with 3 chats the ticks show
	 * items 0, 1, 2, 0 and so on; names over 9 characters are cut to their first 8.
	 */
	protected Handler mHandler=new Handler(){
		int i=0;
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==MSG_WHAT_CHAT_SWITCH){
				if(hasWindowFocus()){ //当前activity必须有焦点，才会重采数据显示
					List<GroupChat> ls=mChatsFloating;
					// Returning here sends no follow-up message, so the rotation loop stops.
					if(ls==null||ls.size()==0)
						return;
					GroupChat chat=ls.get(i++ % ls.size());
					// A null nickname skips the text update but the loop is still rescheduled
					// below.
					if(chat.nickName!=null)
					mViewGroupChat.setText(
							(chat.nickName.length()>9?chat.nickName.substring(0,8):chat.nickName)
							+": "+chat.txt);
				}
				// Each tick schedules the next one 7 s later, so the loop lives until the activity
				// finishes or onPause removes it.
				if(!isFinishing())
					sendEmptyMessageDelayed(MSG_WHAT_CHAT_SWITCH,7000);
			}
		}};
	@Override 
	protected void onResume() { 
	    super.onResume(); 
	   
	    //通过刚才的刷新事件，编辑事件，修改adapter
	    if(CacheService.consumeBool("ListRefresh")){
	        new LoadAsync(R.id.refresh).execute();
	    }
	    if(isDoEdit){
	        // mLibrary is the object handed to the editor through CacheService, so its updated
	        // name is read straight from it.
	        mLibraryName=mLibrary.lname;
	        TextView title=(TextView)findViewById(R.id.title);
	        title.setText(mLibraryName);
	        freshenHeadViewLib();
	        isDoEdit=false;
	    }
	    
	    //开启后台消息滚动
	    if(mChatsFloating!=null&&mChatsFloating.size()>0){
	    	// Pending ticks are removed first so that only one rotation loop runs; the first tick
	    	// comes after 5 s.
	    	mHandler.removeMessages(MSG_WHAT_CHAT_SWITCH);
	        mHandler.sendEmptyMessageDelayed(MSG_WHAT_CHAT_SWITCH,5000);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the rotation while paused; onResume starts it again if chats were loaded.
		mHandler.removeMessages(MSG_WHAT_CHAT_SWITCH);
	}
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// Lets the caller's list redraw a library that was edited from here.
		if(isDoEdit&&mLibraryAdapter!=null)
		    mLibraryAdapter.notifyDataSetChanged();
	}
	
	private void loadControls(){
		int[] ids=new int[]{ R.id.back};
		for(int id:ids){
			findViewById(id).setOnClickListener(this);
		}

		setNavigatorRefresh(R.id.navigator_more, R.drawable.navigator_more, this);
		// The header is inflated with the theme context and made clickable so that taps on it are
		// handled by the view itself.
		View view=LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.library_home_list_head, null);
		view.setClickable(true);
		view.findViewById(R.id.attention_add).setOnClickListener(this);
		ImageView videoCommit=(ImageView)view.findViewById(R.id.video_commit);
		videoCommit.setOnClickListener(this);
		
		mHeadViewLib=view;
		//初始化tab视图
		tabGroup= new TabGroupPanel((LinearLayout) view.findViewById(R.id.tab_group), 
				new String[]{"视频","精华","粉丝"}, this, null);
		tabGroup.initView();
		
		ImageView banner=(ImageView)mHeadViewLib.findViewById(R.id.banner);
        // The banner is 15/32 of the screen width: at 1080 px that is 16200 / 32 = 506 px by
        // integer division; its frame adds 4 × PxDip10.
        banner.getLayoutParams().height=MyEnvironment.ScreenW*15/32;
        ((FrameLayout)banner.getParent()).getLayoutParams().height=MyEnvironment.ScreenW*15/32+MyEnvironment.PxDip10*4;
		
		// The header is added before setListAdapter below; on older Android releases addHeaderView
		// fails after an adapter is set.
		getListView().addHeaderView(view);

		freshenHeadViewLib();
		
		PullRefreshListView listView=(PullRefreshListView)getListView();
		// Clicks on the list's head and foot views reach onClick as R.id.headview and
		// R.id.footview, which start a LoadAsync with that id.
		listView.setOutterClickListener(this);
		listView.setOnListScrollListener(new ListScrollListener());
		
		mAdapter=new LibraryVideoAdapter(this,LibraryVideoAdapter.VIEW_VIDEO_LIBRARY);
		mAdapter.setEmptyTips("当前视频筐内暂无视频");
		mAdapter.setView(getListView());
		adapters[TAB_VIDEO]=mAdapter;
		
		setListAdapter(mAdapter);
		
		// Tab counts need the library; when it is loaded later, LoadAsync sets them.
		if(mLibrary!=null)
		    setTabTitleCount();
		freshenFullLibraryRelate();
	}
	
	@Override
	public void onClick(View v) {
		boolean freshen;
		// Every click, back included, is ignored while the library is still unknown.
		if(mLibrary==null)return;
		
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.navigator_more:
			alterTopMore(v);
			break;
		case R.id.attention_add:
			// Guests are stopped by checkGuestPermission before the follow toggle runs.
			if(AppHelper.checkGuestPermission(this)){
				new AsyncClick(v.getId()).execute();
			}
			break;
		case R.id.profile:
			AppHelper.goHomePage(this, mLibrary);
			break;
		case R.id.txtGroupChat:
			// Only the owner or a follower may enter the group chat.
			if(! CacheService.isSelf(mLibrary.uid) && mLibrary.relation==Library.RELATION_NO)
				Toast.makeText(this, "您还不是该视频筐的粉丝，请先加关注哦！", Toast.LENGTH_SHORT).show();
			else
				startActivity(new Intent(this,LibGroupChatAct.class).putExtra("LibraryId",mLibraryID));
			break;
		case R.id.txtPengdingCount:
			startActivity(new Intent(this,LibVideoManageAct.class).
					putExtra("LibraryID", mLibraryID));
			// The pending badge is hidden at once when tapped, before the manage screen returns.
			v.setVisibility(View.GONE);
			break;
		case R.id.footview:
		case R.id.headview:
			new LoadAsync(v.getId()).execute();
			break;
		case R.id.button_op: {
			// Fan rows carry their list position in the button's tag, which AsyncClickList uses to
			// pick the user.
			new AsyncClickList(v.getId(),(Integer)v.getTag()).execute();
		} break;
		case TAB_ID_VIDEO:
		case TAB_ID_ELITE:
		case TAB_ID_FANS: {
			// A tab view that is already selected asks for a refresh load; otherwise a plain load
			// (0) is used.
			freshen=v.isSelected();
			
			if(v.getId()==TAB_ID_FANS){
				tabIndex=TAB_FANS;
				if(adapters[tabIndex]==null){
					adapterAttention=new AdapterAttention(this, this);
					// The owner gets VIEW_FANS rows and everyone else VIEW_USER rows.
					if(mLibrary.uid==CacheService.getUid()){
						adapterAttention.setViewType(AdapterAttention.VIEW_FANS);
					}else{
						adapterAttention.setViewType(AdapterAttention.VIEW_USER);
					}
					adapterAttention.setEmptyTips("该视频筐暂没有粉丝关注");
					adapters[tabIndex]=adapterAttention;
					adapters[tabIndex].setView(getListView());
				}
			}else{
				if(v.getId()==TAB_ID_ELITE){
					tabIndex=TAB_ELITE;
					// Elite and video share mAdapter, so each switch between them reloads it with
					// the elite flag taken from the tab index.
					if(adapters[tabIndex]==null) adapters[tabIndex]=mAdapter; //特殊处理，和视频共用
					mAdapter.setEmptyTips("当前视频筐内暂无精华视频");
				}else{
					tabIndex=TAB_VIDEO;
					mAdapter.setEmptyTips("当前视频筐内暂无视频");
				}
			}

			// The adapter is only swapped when it differs, so re-selecting a tab keeps the list as
			// it is.
			if(getListAdapter()!=adapters[tabIndex])
				setListAdapter(adapters[tabIndex]);
			
			// The fans tab loads only while its adapter is empty; the shared video/elite adapter
			// always reloads because it holds whichever tab loaded last.
			if(v.getId() != TAB_ID_FANS || adapterAttention.getCount()<=0)
			new LoadAsync(freshen?R.id.refresh:0).execute();
		}
		break;
		case R.id.video_commit:
			if(mIsGameStyle){
				onClickGameDownload();
			}else{
				// The owner may submit even when submissions are closed.
				if (!mLibrary.ableCommit && mLibrary.uid!=CacheService.getUid()) {
					Toast.makeText(this, "本视频筐暂关闭了投放视频！", Toast.LENGTH_SHORT).show();
					break;
				}
		
					// A non-owner who is not following is followed in the background before
					// choosing how to submit.
					if (this.mLibrary.relation == Library.RELATION_NO && this.mLibrary.uid != CacheService.getUid()) {
						new LoadeOther(R.id.attention_add).execute();
					}
					// Dialog indexes 0–3 map to the switch below; both capture paths store the
					// target id under CameraCommitLib for the next screen.
					String[] items = { "新拍视频", "本地视频", "已发布的视频","投视频帮助"};
					new AlertDlg2(this,items,v).setClickListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:{
								//拍视频
								CacheService.set("CameraCommitLib", mLibraryID);
								LibraryHomeAct.this.startActivity(new Intent(LibraryHomeAct.this, CameraAct.class));
								break;
							}case 1:{
								//本地视频
								CacheService.set("CameraCommitLib", mLibraryID);
								LibraryHomeAct.this.startActivity(new Intent(LibraryHomeAct.this, ModelVideoAct.class));
								break;
							}case 2:{
								//已发布的视频
								Intent intent = new Intent(LibraryHomeAct.this, LibraryCommitMyVideosAct.class).putExtra("LibraryID", mLibraryID)
								.putExtra("LibraryName", mLibraryName);
								// PassStyleMan is passed only to non-owners when the library
								// reports isPassStyleMan.
								if(mLibrary.isPassStyleMan() && CacheService.getUid()!=mLibrary.uid) {
									intent.putExtra("PassStyleMan", true);
								}
								LibraryHomeAct.this.startActivity(intent);
								break;
							}case 3:{
								//投视频帮助
								Intent intent = new Intent(LibraryHomeAct.this, WebviewAct.class)
									.putExtra("Url", "http://www.videohelp.example/html/spkyd.php")
									.putExtra("Title", "使用帮助");
								LibraryHomeAct.this.startActivity(intent);
							}default:;
							}
						}
					}).show();
				break;
			}
		default: ;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// List positions include headers: with one header, the first row arrives as 1 and becomes
		// 0. Video and elite rows both come from mAdapter.
		position-=getListView().getHeaderViewsCount();
		if(tabIndex==TAB_FANS) AppHelper.goHomePage(this, adapterAttention.getItem(position));
		else AppHelper.detailBlog(mAdapter.getItem(position), mAdapter,this);
	}

	/**
	 * Captures the tab and its adapter when created, so a tab switch during the load still fills
	 * the adapter it started for.
	 */
	private class LoadAsync extends LoaderAsyncTask{
		boolean isLoadLib,isLoadRefresh;
		int mTabIndex;
		
		public LoadAsync(int viewSrc) {
			super(LibraryHomeAct.this,viewSrc);
			mListAdapter=adapters[tabIndex];
			mTabIndex=tabIndex;
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			LibraryService service=new LibraryService();
			mService=service;
			// The library is fetched when missing, and re-fetched on a head-view refresh; a failed
			// re-fetch keeps the old object.
			if(mLibrary==null){
				mLibrary=service.loadLibrary(mLibraryID);
				if(mLibrary!=null) isLoadLib=true;
			}else if(mViewClicked==R.id.headview){
				Library tLibrary=service.loadLibrary(mLibraryID);
				if(tLibrary!=null){
					mLibrary=tLibrary;isLoadRefresh=true;
				}
			}

			if(mTabIndex==TAB_VIDEO || mTabIndex==TAB_ELITE){
				// The elite flag selects elite videos; page index and refresh mode come from
				// LoaderAsyncTask.
				mListData=service.loadBlogs(mLibraryID, mTabIndex==TAB_ELITE,getPageRowIndex(),isClickRefresh());
			}else if(mTabIndex==TAB_FANS){
				mListData=service.loadFollowers(mLibraryID, getPageRowIndex());
			}
			return mListData==null?false:true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// If even the background fetch found no library, there is nothing to show.
			if(mLibrary==null){//无法找到该lib的信息，结束吧
		    	LibraryHomeAct.this.finish();return;
		    }
			
			// The first successful fetch fills title, tab counts, header and follow state.
			if(isLoadLib){
				mLibraryName=mLibrary.lname;
				TextView title=(TextView)findViewById(R.id.title);
				title.setText(mLibraryName);
				setTabTitleCount();
				freshenHeadViewLib();
				freshenFullLibraryRelate();
			}
		    if(isLoadRefresh){
		    	freshenFollowView();
		    	setTabTitleCount();
		    } 
		    // Paging down with the foot view does not refetch chat lines; other video-tab loads
		    // do.
		    if(tabIndex==TAB_VIDEO && mViewClicked!=R.id.footview){
		    	//加载其他信息
		    	new LoadeOther(0).execute();
		    }
		    // A failed load whose service error is "40200" also closes the screen.
		    if(!result && mService.isErr("40200")) LibraryHomeAct.this.finish();
		}
	}
	
	/**
	 * Runs in two modes chosen by viewSrc: R.id.attention_add only follows the library; any other
	 * value loads chat lines and, for the owner or an admin, the pending count from the "approval"
	 * element of the raw response.
	 */
	private class LoadeOther extends AsyncTask<Void, Void, Boolean>{
		
		List<GroupChat> lsChats;
		int pendingCount;
		int viewSrc;
		
		public LoadeOther(int _viewSrc){
			viewSrc=_viewSrc;
		}
		
		@Override
		protected Boolean doInBackground(Void... param) {
			LibraryService service=new LibraryService();
			if(viewSrc==R.id.attention_add){ //加关注
				return service.follow(mLibrary.lid);
			}else{
			    lsChats=service.loadLibraryDynamic(mLibraryID);
			    
			    if(lsChats!=null && (CacheService.isSelf(mLibrary.uid) || isAdmin)){
			        //从返回数据中获得待采用数
			        String xml=service.getXml();
			        String count=Helper.getXmlContent(xml, "approval");
			        if(count!=null && count.length()>0){
			            pendingCount=Helper.parseInteger(count);
			        }
			    }
				return lsChats==null?false:true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			//显示用户聊天信息到顶部
			if(viewSrc!=R.id.attention_add && result){
				TextView txtGroupChat=(TextView)findViewById(R.id.txtGroupChat);
				txtGroupChat.setOnClickListener(LibraryHomeAct.this);
				View layout_pengdingCount=findViewById(R.id.layout_pengdingCount);
				layout_pengdingCount.clearAnimation();
	            Animation animation = AnimationUtils.loadAnimation(LibraryHomeAct.this, R.anim.slide_in_up_notice);
				layout_pengdingCount.startAnimation(animation);
	            layout_pengdingCount.setVisibility(View.VISIBLE);
	            mShowingGroupChat=true;
				mHandler.removeMessages(MSG_WHAT_CHAT_SWITCH);
	            // An empty chat list shows a fixed prompt and leaves the rotation stopped.
	            if(lsChats==null || lsChats.size()==0){
	            	txtGroupChat.setText("点击此处，进入聊天室。");
	            }else{
		            mChatsFloating=lsChats;
		            mViewGroupChat=txtGroupChat;
		            mHandler.sendEmptyMessage(MSG_WHAT_CHAT_SWITCH);
	            }
	            
	            //显示待采用数
	            TextView tv=(TextView)findViewById(R.id.txtPengdingCount);
	            // The badge appears only for a positive count; 0 or an unparsed value hides it.
	            if(pendingCount>0){
	            	tv.setText("待采用\n("+pendingCount+")");
	            	tv.setVisibility(View.VISIBLE);
	            	tv.setOnClickListener(LibraryHomeAct.this);
	            }else
	            	tv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs follow/unfollow, delete and move-to-square actions in the background; mViewClicked is
	 * set after the base constructor, which gets no view id here.
	 */
	private class AsyncClick extends LoaderAsyncTask{
		public AsyncClick(int viewSrc) {
			super(LibraryHomeAct.this);
			mViewClicked=viewSrc;
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			LibraryService service=new LibraryService();
			mService=service;
			switch(mViewClicked){
			case R.id.attention_add:
			    // A followed library is unfollowed. Any other relation follows.
			    if(mLibrary.relation!=Library.RELATION_FOLLOW){ //加关注
			        return Boolean.valueOf(service.follow(mLibrary.lid));
			    }else{ //取消关注
                    return Boolean.valueOf(service.followCancel(mLibrary.lid));
			    }
			case R.id.lib_del:
			    return service.doAction(mLibrary.lid, "delete");
			case R.id.lib_square_pin:
			    // getPinnedSquare returns null when the square cannot be loaded, an empty list
			    // when this library is already there, or the list with it added.
			    List<SquareItem> lSquareItems=getPinnedSquare();
			    // A library not yet followed is followed first; that call's result is not checked.
			    if(mLibrary.relation==Library.RELATION_NO)
			    	service.follow(mLibrary.lid); //先关注一下视频筐
			    
			    if(lSquareItems==null)
			        return false;
			    if(lSquareItems.size()>0){
                    VBlogService vBlogService=new VBlogService();
                    // mService is switched so the base task reads status from the square service.
                    mService=vBlogService;
			        boolean ret=vBlogService.putSquare(lSquareItems);
			        if(ret){
			            mToastStr="本视频筐已成功移到广场！";
			            // A static flag tells the square screen to reload.
			            SquareFrg.REFRESH_VIEW_SQUARE=true;
			        }
			        return ret;
			    }else{
			        mToastStr="本视频筐已存在于广场！";
			        return true;
			    }
			default:;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// State only changes after the server call succeeded; the base onPostExecute runs
			// last.
			if(result){
				switch(mViewClicked){
				case R.id.attention_add:
				    // Relation is flipped only after the server call succeeds. Any value other
				    // than RELATION_FOLLOW becomes RELATION_FOLLOW.
				    mLibrary.relation=mLibrary.relation==Library.RELATION_FOLLOW?Library.RELATION_NO:Library.RELATION_FOLLOW;
					freshenFollowView();
					// Unfollowing from a caller's list of followed libraries removes the entry
					// there too.
					if(isAdapterFollowing && mLibraryAdapter!=null && mLibrary.relation==Library.RELATION_NO){
						mLibraryAdapter.removeItem(mLibrary);
						mLibraryAdapter.notifyDataSetChanged();
					}
					break;
				case R.id.lib_del:
    				// After a delete the caller's list drops the library and this screen closes.
    				if(mLibraryAdapter!=null && mLibrary!=null){
    					mLibraryAdapter.removeItem(mLibrary);
    					mLibraryAdapter.notifyDataSetChanged();
    				}
    				LibraryHomeAct.this.finish(); 
					break;
				default:;
				}
			}
			super.onPostExecute(result);
		}
		
		private List<SquareItem> getPinnedSquare(){
		    VBlogService service=new VBlogService();
	        List<SquareItem> ls=service.loadSquare(false, false, false);
	        //检查此lib是否已经存在ls列表中
	        if(ls!=null){
	            // Square entries hold the id as text, so id 57 is compared as "57" with entries of
	            // type "library".
	            String lid=mLibraryID+"";
	            SquareItem compareItem;
	            for(Iterator<SquareItem> iter=ls.iterator();iter.hasNext();){
	                compareItem=iter.next();
	                if("library".equals(compareItem.type) && lid.equals(compareItem.param)){
	                    // An emptied list tells doInBackground that the library is already on the
	                    // square.
	                    ls.clear();return ls;
	                }
	            }
	            HashSet<Object> setItem=new HashSet<Object>();
	            setItem.add(mLibrary);
	            // The library goes into a set and is added to the loaded list, which putSquare
	            // then saves in full.
	            SquareItem.addSquareItem(setItem, ls, true);
	            return ls;
	        }
		    return null;
		}
	}
	
	/**
	 * Removes one fan, chosen by row position, from the library.
	 */
	private class AsyncClickList extends LoaderAsyncTask{
		
		int itemPos;
		
		public AsyncClickList(int viewSrc,int _itemPos) {
			super(LibraryHomeAct.this);
			mViewClicked=viewSrc;
			itemPos=_itemPos;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LibraryService service=new LibraryService();
			mService=service;
			boolean ret=false;
			switch(mViewClicked){
			case R.id.button_op:
				UserGeneral user=adapterAttention.getItem(itemPos);
				ret=service.cancelLibFans(user.uid,mLibraryID);
				break;
			}
			return ret;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				switch(mViewClicked){
				case R.id.button_op:
					adapterAttention.removeItem(itemPos);
					adapterAttention.notifyDataSetChanged();
					// The fan count is lowered but never below 0, then the tab titles are redrawn.
					if(mLibrary.fansCount>0) mLibrary.fansCount--;
					setTabTitleCount();
					break;
				}
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Menu entries depend on role: game style offers upload, plus manage for owner or admin;
	 * otherwise the owner gets five items, an admin two, others only move-to-square. The ids array
	 * comes back as which, so the listener compares it with R.id values.
	 */
	private void alterTopMore(View focus){
		String[] texts;
		int[] ids;
		if(mLibrary!=null){
			if(mIsGameStyle){
				if(CacheService.isSelf(mLibrary.uid)||isAdmin){
					texts=new String[]{"上传视频","管理视频"};
					ids=new int[]{R.id.lib_video_upload,R.id.lib_manage_video};
				}else{
					texts=new String[]{"上传视频"};
					ids=new int[]{R.id.lib_video_upload};
				}
			}else if(CacheService.isSelf(mLibrary.uid)){
				texts=new String[]{"移到广场","管理员设置","管理视频","编辑筐","删除筐"};
				ids=new int[]{R.id.lib_square_pin,R.id.lib_manager_set,R.id.lib_manage_video,R.id.lib_edit,R.id.lib_del};
			}else if(isAdmin){
				texts=new String[]{"移到广场","管理视频"};
				ids=new int[]{R.id.lib_square_pin,R.id.lib_manage_video};
			}else{
				texts=new String[]{"移到广场"};
				ids=new int[]{R.id.lib_square_pin};
			}
			new AlertDlg2(this,texts,ids,focus,false).setClickListener(
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(which==R.id.lib_square_pin){
							new AsyncClick(which).execute();
						}else if(which==R.id.lib_video_upload){
							//上传
							startActivity(IntentFactory.getCameraIntent(LibraryHomeAct.this));
						}else if(which==R.id.lib_manage_video){
							//管理视频
							startActivity(new Intent(LibraryHomeAct.this,LibVideoManageAct.class)
								.putExtra("LibraryID", mLibraryID));
						}else if(which==R.id.lib_edit){
							//编辑筐
							CacheService.set("Library", mLibrary);
							startActivity(new Intent(LibraryHomeAct.this,LibraryEditAct.class));
							// Marked after starting the editor so onResume refreshes name and
							// header on return.
							isDoEdit=true;
						}else if(which==R.id.lib_manager_set){
							//管理员设置
							startActivity(new Intent(LibraryHomeAct.this,LibManagerSetAct.class)
							.putExtra("LibraryID", LibraryHomeAct.this.mLibraryID));
						}else if(which==R.id.lib_del){
							// Deleting needs a second confirmation before AsyncClick runs.
							new AlertDlg2(LibraryHomeAct.this,
								"确认删除当前视频筐: "+mLibraryName, true)
								.setClickListener(new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										new AsyncClick(R.id.lib_del).execute();
									}
								}).show();
						}
					}
			}).show();
		}
	}
	
	private void freshenHeadViewLib(){
		if(mLibrary!=null){
			TextView authorView=(TextView)mHeadViewLib.findViewById(R.id.author);
		    if(!mIsGameStyle){
		    	// Once true, game style stays on; it turns on when gameApk is longer than 10
		    	// characters.
		    	mIsGameStyle=mLibrary.gameApk!=null&&mLibrary.gameApk.length()>10;
		    }
		    if(mIsGameStyle && !mGameStyleInited){
	    		mGameStyleInited=true;
				ImageView videoCommit=(ImageView)mHeadViewLib.findViewById(R.id.video_commit);
				videoCommit.setImageResource(R.drawable.lib_game_download);
				mHeadViewLib.findViewById(R.id.profile).setVisibility(View.GONE);
				// The game restyle hides the profile image, enlarges the author text and removes
				// its left margin.
				authorView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_title));
				ViewGroup.LayoutParams params=authorView.getLayoutParams();
				if(params instanceof ViewGroup.MarginLayoutParams){
					ViewGroup.MarginLayoutParams mParams=(ViewGroup.MarginLayoutParams)params;
					mParams.leftMargin=0;
				}
		    }
			ImageView banner=(ImageView)mHeadViewLib.findViewById(R.id.banner);
			LoaderService.getService().drawViewLibrary(banner, "Baner", mLibrary);
		    // admins is a comma-separated ID list, and a comma is appended to both sides before
		    // matching. For admins "12,345" and uid 345, ",12,345," contains ",345,". isAdmin is
		    // never reset here.
		    if(mLibrary.admins!=null && (","+mLibrary.admins+",").indexOf(","+CacheService.getUid()+",")!=-1){
		       isAdmin=true;
		    }
			ImageView profileView = (ImageView) mHeadViewLib.findViewById(R.id.profile);
			LoaderService.getService().drawView(profileView, mLibrary, "por80");
	        profileView.setOnClickListener(this);
			// Game style shows the library name instead of the owner's nickname and appends the
			// hot count to the description.
			if(mIsGameStyle){
				authorView.setText(mLibrary.lname);
			}else
				authorView.setText(mLibrary.nickName);
			String des = mLibrary.ldes;
			if(mIsGameStyle){
				des+="\n热门值 ："+mLibrary.hotCount;
			}
			((TextView) mHeadViewLib.findViewById(R.id.des)).setText(des);
			mHeadViewLib.setVisibility(View.VISIBLE);
		}
	}
	
	//设置右上角菜单，用户是否关注，设置编辑视频筐
	private void freshenFullLibraryRelate(){
		if(mLibrary==null){
		    mAdapter.setAbleManage(true);
		}else if(mLibrary!=null && mLibrary.uid==CacheService.getUid()){
		    mAdapter.setAbleManage(true);
		}else{
            mAdapter.setAbleManage(false);
            freshenFollowView(); //显示上方关注
		}
	}

	void freshenFollowView(){
		// The owner never sees a follow button; for others its text and selected state follow
		// relation.
		if(! CacheService.isSelf(mLibrary.uid)){//不是自己的
		    TextView textView=((TextView)findViewById(R.id.attention_add)); 
			textView.setVisibility(View.VISIBLE);
			textView.setText(mLibrary.relation==Library.RELATION_NO?"加关注":"已关注");
			textView.setSelected(mLibrary.relation!=Library.RELATION_NO);
		}
	}
	
	/**
	 * Each tab title shows its count from mLibrary, which must not be null here.
	 */
	private void setTabTitleCount(){
		((TextView)findViewById(R.id.tab0)).setText("视频  ("+mLibrary.vCount+")");
		((TextView)findViewById(R.id.tab1)).setText("精华  ("+mLibrary.eliteCount+")");
		((TextView)findViewById(R.id.tab2)).setText("粉丝  ("+mLibrary.fansCount+")");
	}

	//向下滑动时候，收起顶部的显示框
	private void closeChatMsg(){
        View layout_pengdingCount=findViewById(R.id.layout_pengdingCount);
        if(layout_pengdingCount.getVisibility()==View.VISIBLE){
            layout_pengdingCount.clearAnimation();
            Animation animation = AnimationUtils.loadAnimation(LibraryHomeAct.this, R.anim.slide_out_up_notice);
            // setFillAfter keeps the panel at its slid-out position, and the cleared flag stops
            // further closes from the scroll listener.
            animation.setFillAfter(true);
            layout_pengdingCount.startAnimation(animation);
            mShowingGroupChat=false;
        }
	}
	
	/**
	 * Closes the chat panel once the header has scrolled far enough up while firstVisibleItem is
	 * 1.
	 */
	private class ListScrollListener implements PullRefreshListView.OnListScrollListener{
        int[] location;
        int headViewScrollY;
		@Override
		public void onScroll(int firstVisibleItem, int visibleItemCount) {
			if(mShowingGroupChat && firstVisibleItem==1){
				// The threshold is computed once: list top minus a third of the header height,
				// e.g. list at y 200 with a 600 px header gives 0.
				if(location==null){
					location=new int[2];
				    getListView().getLocationInWindow(location);
				    int listViewY=location[1];
				    headViewScrollY=listViewY-mHeadViewLib.getHeight()/3;
				}
				mHeadViewLib.getLocationInWindow(location);
				if(location[1]<headViewScrollY)
				    closeChatMsg();
			}
		}
	}

	/**
	 * Only the caller's adapter goes through CacheService; the library itself is found again
	 * through BeanCache or loaded.
	 */
	public static void startAct(Library tarLib,ListBaseAdapter<?> adapter, Activity act){
	    CacheService.set("LibraryAdapter", adapter);
        Intent intent = new Intent(act,LibraryHomeAct.class);
        intent.putExtra("LibraryID", tarLib.lid).putExtra("LibraryName", tarLib.lname);
        act.startActivity(intent);
	}
	
	public static void startAct(final long lid,String libName, Activity act){
		Intent intent = new Intent(act,LibraryHomeAct.class).putExtra("LibraryID", lid);
		// Without a name the title falls back to the default until the library loads.
		if(libName!=null) intent.putExtra("LibraryName", libName);
		act.startActivity(intent);
	}
	
	private void onClickGameDownload() {
		// Nothing happens unless gameApk is a valid URL.
		if (Helper.isValidUrl(mLibrary.gameApk)) {
			DownloadManagerFace face = new DownloadManagerFace(this);
			// The file name is the library name with both slash kinds turned into underscores,
			// then the current millis and ".apk": "a/b" at 1000 gives "a_b1000.apk"; a null name
			// becomes "null".
			String fileBase = String.valueOf(mLibrary.lname).replace('/', '_').replace('\\', '_');
			face.startInView(this, mLibrary.gameApk, mLibrary.lname, fileBase + System.currentTimeMillis() + ".apk", false);
			// Each download started is logged with the library id.
			AsyncRLogger.getLogger().put(AsyncRLogger.ACT_GAME_DOWNLOAD, new StringBuilder().append(mLibrary.lid).toString());
		}
	}
}
