/*
 * Shows one video blog's detail screen: the header card with author, description, counters and
 * cover image, a related-items gallery, and the comment list below. onCreate resolves the blog
 * from a cache entry, an intent extra or an id, then either draws it at once through loadControls
 * or first loads it with LoadBlogAsync. loadControls sets mBlogSrc (the original when the shown
 * blog is a repost) and starts a chain: LoadasyncAffixData fills the gallery, then LoadeDynamic
 * refreshes counters and rights, then loads comments if the list is still empty. Clicks go through
 * onClick and the top menu; server actions run in LoadAsyncClick, which switches on a view id or
 * an ACTION_ code. mBlog, mBlogSrc and vBlogDynamic are shared by the UI thread and these
 * background tasks, and mBlogSrc is only valid after loadControls has run.
 */
package com.bravatro.weibo.blog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.BaseListActivity;
import com.bravatro.weibo.EmailShareAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.ReportAct;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.VisibilityModifyAct;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.adapters.BlogListAdapterBig;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.DownLoadService;
import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.MapArray;
import com.bravatro.weibo.common.Radix64;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.library.LibraryCommitAct;
import com.bravatro.weibo.library.LibraryHomeAct;
import com.bravatro.weibo.mall.BuyCounterDlg;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.URight;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.model.VBlogDynamic;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.sharesdk.RequestSinaAct;
import com.bravatro.weibo.sharesdk.RequestWxAct;
import com.bravatro.weibo.blog.ResponseSinaAct;
import com.bravatro.weibo.sharesdk.Tencentvb;
import com.bravatro.weibo.sharesdk.WXEntryActivity;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.user.LoginQQAct;
import com.bravatro.weibo.video.ModelVideoAct;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.widget.PullRefreshListView;

import java.util.List;

import com.widget.support.PopAnimST;
import widget.PopwndTip;
import com.widget.extend.ProgressTextView;

/** 显示视频细节(评论，相关，按钮) */
public class BlogDetailAct extends BaseListActivity implements View.OnClickListener{
	/**
	 * The local store is created at construction, so every task and delCacheBlog can use it
	 * without a null check.
	 */
	public BlogDetailAct(){
		mVBlogDB = new VBlogDB();
	}
	LinearLayout mLayoutGallery;
	VBlog mBlog;
	VBlog mBlogSrc;//源视频(非转发时即为mBlog)
	long mBlogId;
	/**
	 * Adapter of the launching list, handed over through CacheService under "AdapterHome"; it may
	 * be null, and it is used to refresh or remove this blog's row there.
	 */
	ListBaseAdapter<VBlog> mAdapterPrev; 
	/**
	 * Set on LoadeDynamic's background thread; it stays null until the first successful load, so
	 * alertTopMenu then offers no download, recommend or elite entries.
	 */
	private VBlogDynamic vBlogDynamic;
	/**
	 * Used as a click id in LoadAsyncClick, whose switch also holds view ids and ACTION_ codes, so
	 * its value must differ from all of them.
	 */
	final int EVENT_BLOG_DEL = 100;
	CommentListAdapter mAdapter;
	VBlogDB mVBlogDB;
	private PopwndTip mPopwndTip;
	PublishViewHelper mPublishViewHelper;
	/**
	 * The "From" extra; when it is longer than three characters the menu offers recommend and
	 * elite, and the text after its first three characters is sent as the class id.
	 */
	String mFromSub;
	/**
	 * When true, onResume reloads the dynamic info with refresh on and clears the flag, so the
	 * reload happens once.
	 */
	boolean mRehandComment;
	
	/**
	 * These codes are the keys of the top menu's MapArray and come back as which in its listener,
	 * so each must be unique; the favorite, recommend and elite codes also serve as LoadAsyncClick
	 * ids.
	 */
	static final int ACTION_FAVORITE = 1;
	static final int ACTION_RIGHT_MODIFY = 2;
	static final int ACTION_BLOG_DEL = 3;
	static final int ACTION_TIP_OFF = 4;
	static final int ACTION_HOME_GO = 5;
	static final int ACTION_DOWN_LOAD = 6;
	static final int ACTION_SET_RECOM = 7;
	static final int ACTION_SET_ELITE = 8;
	
	//是否通知过非Wi-Fi视频播放的资费信息
	private static boolean IS_NOTICEED_NET_FEE_ONCE = false;
	
	/** onCreate */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The image loader is given the shared handler before loadControls issues its drawView
		// calls.
		super.onCreate(savedInstanceState);
		LoaderService.getService().setHandler(LoadImgHandler.get());
		// Inflates blog_detail with the refresh and back bar buttons; every later findViewById
		// depends on this running first.
		new BaseFrameHead(this, R.layout.blog_detail, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, "视频详细");
		// The blog is looked up in order: the CacheService entry, the serialized intent extra,
		// then the "BlogId" extra in BeanCache; mBlogId is read only when the first two miss.
		mBlog = (VBlog)CacheService.get(VBlog.class.getSimpleName(), true);
		mAdapterPrev = (ListBaseAdapter<VBlog>) CacheService.get("AdapterHome", true);
		Intent intent = getIntent();
		mFromSub = intent.getStringExtra("From");
		if(mBlog == null)mBlog = (VBlog) intent.getSerializableExtra(VBlog.class.getSimpleName());
		if(mBlog == null)mBlogId = intent.getLongExtra("BlogId",0);
		if(mBlog == null)mBlog = BeanCache.get().getVideo(mBlogId);
		// With neither a blog nor an id there is nothing to show, and the return skips all view
		// setup.
		if(mBlog==null && mBlogId==0){
			finish();return;
		}
		
		// The list adapter and cover height are set up before either path, since loadControls
		// calls mAdapter.set and both paths end in loadControls.
		initListView();
		initVideoProfileLayout();
		// A known id without a cached blog is fetched from the server, and loadControls then runs
		// in LoadBlogAsync.onPostExecute.
		if(mBlog==null && mBlogId>0)
			new LoadBlogAsync(this).execute();
		else
			loadControls();
	}
	@Override
	protected void onResume(){
		super.onResume();
		if(mRehandComment){
			new LoadeDynamic(true).execute();//刷新
			mRehandComment = false;
		}
	}
	@Override
	protected void onStop(){
		super.onStop();
		if(mPopwndTip!=null)mPopwndTip.onStop(ACTION_TIP_OFF);
	}
	@Override
	protected void onDestroy(){
		if(mPopwndTip!=null)
			mPopwndTip.onDestroy();
		super.onDestroy();
	}
	//后退键响应
	@Override
	public void onBackPressed(){
		// Back first closes an open publish popup and only leaves the screen when none is showing.
		if(mPublishViewHelper!=null && mPublishViewHelper.isPoping()){
			mPublishViewHelper.dismissPopWnd();
		}else{
			super.onBackPressed();
		}
	}

      //短信分享
	private String getSmsShareDes() {
		// Descriptions longer than 20 characters are cut to 20 plus "...", e.g. a 25-character
		// text keeps its first 20; the link adds Radix64 forms of the current uid and the source
		// id joined by ":0:". A null description returns null, and the SMS entry then does
		// nothing.
		String des = mBlogSrc.des;
		if(des==null) return null;
		if(des.length()>20) des = des.substring(0, 20)+"...";
		Radix64 radix = new Radix64();
		return des+"(短信分享):"+
				"http://mo.share.example/vs/w/?p="+radix.parse(CacheService.getUid())+":0:"+
				radix.parse(mBlogSrc.vId);
	}
	/**
	 * With allFields, sharing needs AUDIT_OK, VISIBILITY_ALL and GENE_BIT_SHARE_NO clear in gene.
	 * Without it, the owner or a public blog is enough. A blog whose source has no server id (vId
	 * <= 0) returns false without a toast.
	 */
	private boolean checkSharePermission(boolean allFields){
		 //判断权限
		if(mBlogSrc.vId>0){
			// Audit, visibility and gene are read from mBlog, the shown entry, while the id test
			// uses mBlogSrc.
			if(mBlog.audit != VBlog.AUDIT_OK){
				Toast.makeText(this, VBlog.getAuditDes(mBlog.audit)+",无法分享", Toast.LENGTH_SHORT).show();
			}else{
				if(allFields){
					if(mBlog.visibility!=VBlog.VISIBILITY_ALL){
						Toast.makeText(this, "非公开视频无法分享！", Toast.LENGTH_SHORT).show();
					}else if((mBlog.gene&VBlog.GENE_BIT_SHARE_NO) != 0){
						Toast.makeText(this, "受限视频无法对外分享！", Toast.LENGTH_SHORT).show();
					}else{
						return true;
					}
				}else{
					// The owner shortcut exists only in the branch without allFields.
					if(CacheService.getUid()== mBlog.uid)
						return true;
					if(mBlog.visibility==VBlog.VISIBILITY_ALL){
						return true;
					}else{
						Toast.makeText(this, "非公开TA人视频无法分享！", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		return false;
	}
	//--列表点击
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mAdapter.onItemClick(l, v, position, id);
	}
	/** 点击响应 */
	public void onClick(View v) {
		// Views can be tapped while LoadBlogAsync is still pending, so clicks are ignored until a
		// blog exists.
		if(mBlog==null) return;
		switch (v.getId()) {
		case R.id.headview:
		case R.id.footview:
			// Head and foot views ask the comment adapter to load another page, passing the tapped
			// view's id and the blog's total comment count.
			mAdapter.new LoadAsync(this, v.getId(),mBlog.comments).execute();
			break;
		case R.id.video_profile:
			String url = mBlog.videoUrl;
			if (Helper.isValidUrl(url)) {
				// A nonzero preference means the user ticked the "don't remind me" box.
				boolean isShowTips = Prefers.getPrefers().getValue(Prefers.IND_NOTICE_NET_PLAY,0) != 0;
				// Plays at once when getTelNetType() is Wi-Fi or Wi-Fi is connected, or when the
				// preference is set and the notice was already shown in this process. So even with
				// the preference set, the first play on the carrier network still shows the
				// dialog.
				if(NetManager.getTelNetType()== NetManager.TEL_NET_TYPE_WIFI || (isShowTips&&IS_NOTICEED_NET_FEE_ONCE) || NetManager.isWifiConnected()){
					AppHelper.startPlayer(mBlog, this);
				}else{
					// The flag is set before the dialog shows, so with the preference set, later
					// plays in this process skip the notice.
					IS_NOTICEED_NET_FEE_ONCE = true;
					final AlertDlg2 alert =new AlertDlg2(this, "您现在使用的是运营商网络，继续观看可能产生超额流量费");
					// The checkbox's starting state is kept so the listener can tell whether the
					// user changed it.
					final boolean show = isShowTips;
					alert.setCheck("下次不再提醒我", isShowTips);
					alert.setClickListener(new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppHelper.startPlayer(mBlog, BlogDetailAct.this);
							boolean newShow = alert.getCheck();
							// The preference is written only when the checkbox changed, and it then
							// holds the new checkbox state as 1 or 0.
							if(show != newShow)
								Prefers.getPrefers().setValue(Prefers.IND_NOTICE_NET_PLAY, (show)?0:1);
						}
					})
					.setOk("继续观看").setCancel("取消观看", false);
					alert.show();
				}
			}else {
				Toast.makeText(this, "无效的资源地址", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.layout_profile:
			// The profile row opens the source author's home page, which for a repost is not the
			// reposter.
			Intent intent = new Intent(this, HomePageAct.class)
					.putExtra("UId", mBlogSrc.uid);
			intent.putExtra("Nick", mBlogSrc.nickName);
			startActivity(intent);
			break;
		case R.id.layout_link:
			// After the link opens, the click is logged as source id, uid, client identifier and
			// IMEI joined by commas.
			WebviewAct.start(this, mBlogSrc.linkUrl, mBlogSrc.linkTxt);
			//加参数
			AsyncRLogger.getLogger().put(AsyncRLogger.ACT_LINK_CLICK, 
				mBlogSrc.vId+","+CacheService.getUid()+","+SkinDef.CLIENT_IDENTIFIER+","+SkinDef.IMEI);
			break;
		case R.id.gallery_img_video:
			// Gallery tiles carry their VBlog or Library in the tag set by initGallery; only the
			// id is passed on, so the new detail screen resolves the blog through its id path.
			VBlog rVBlog = (VBlog)v.getTag();
			startActivity(
					new Intent(this, BlogDetailAct.class)
					.putExtra("BlogId",rVBlog.vId));
			break;
		case R.id.gallery_img_library:
			Library library = (Library) v.getTag();
			LibraryHomeAct.startAct(library.lid,library.lname, this);
			break;
		case R.id.reward_view:
			// The blog is handed over under the class's simple name, the same key onCreate reads.
			CacheService.set(VBlog.class.getSimpleName(), mBlog);
			startActivity(new Intent(this, BlogRewardAct.class).putExtra("Nick", mBlogSrc.nickName));
			break;
		case R.id.refresh:
			// Opening the menu cancels the tip bubble and clears its new-indicator for
			// ACTION_TIP_OFF.
			if(mPopwndTip!=null){
				mPopwndTip.cancel();
				Prefers.getPrefers().removeIndicateNew(ACTION_TIP_OFF);
			}
			alertTopMenu(v);
			break;
		case R.id.back:
			finish();
			break;
		case R.id.share_view:
			if(checkSharePermission(true)){//建立分享菜单
				new AlertDlg2(this)
				.setGridMenu(
					new String[]{"新浪微博","QQ","微信好友","微信朋友圈","腾讯微博","视频筐","短信分享","邮件分享"},
					new int[]{R.drawable.account_sina,R.drawable.account_qq,R.drawable.share_wx
					,R.drawable.share_wx_friend,R.drawable.account_qqwb,R.drawable.share_lib
					,R.drawable.share_sms,R.drawable.share_email})
				.setClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the grid position in the two arrays above, so the names, icons
						// and these branches must stay in the same order.
						if(which==0){//sina
							// Entries 0, 2 and 3 hand the blog over through CacheService under
							// "Blog" and start either the response or the request activity
							// depending on isInResponseScope.
							CacheService.set("Blog", mBlog);
							startActivity(new Intent((BlogDetailAct.this),(ResponseSinaAct.isInResponseScope())?ResponseSinaAct.class:RequestSinaAct.class));
						}else if(which==1){//qq
							LoginQQAct.shareToQQ(BlogDetailAct.this, mBlog);
						}else if(which==2){//微信
							CacheService.set("Blog", mBlog);
							// Entries 2 and 3 differ only in the SceneSession extra, true for
							// entry 2 and false for entry 3.
							Intent intent = new Intent(BlogDetailAct.this, (WXEntryActivity.isInResponseScope())?WXEntryActivity.class:RequestWxAct.class).putExtra("SceneSession", true);
							startActivity(intent);
						}else if(which==3){//微信朋友圈
							CacheService.set("Blog", mBlog);
							Intent intent = new Intent(BlogDetailAct.this, (WXEntryActivity.isInResponseScope())?WXEntryActivity.class:RequestWxAct.class).putExtra("SceneSession", false);
							startActivity(intent);
						}else if(which==4){//QQ微博
							new Tencentvb(BlogDetailAct.this).share(mBlog);
						}else if(which==5){//视频筐
							// The library entry passes the source blog's id, so a repost adds the
							// original video.
							AppHelper.startActivityWithPermission(BlogDetailAct.this
							, new Intent(BlogDetailAct.this, LibraryCommitAct.class)
							.putExtra("BlogID", mBlogSrc.vId));
						}else if(which==6){//短信
							String smsShareDes = getSmsShareDes();
							if (smsShareDes != null)Helper.sendSms(BlogDetailAct.this, null, smsShareDes);
						}else if(which==7){//邮件
							startActivity(
									new Intent(BlogDetailAct.this, EmailShareAct.class)
									.putExtra("BlogId", mBlog.vId));
						}
					}
				}).show();
			}
			break;
		case R.id.like_view:
			// The like button toggles: LoadAsyncClick unlikes when mBlogSrc is already liked and
			// likes otherwise.
			new LoadAsyncClick(this, v.getId()).execute();
			break;
		case R.id.comment_view:
			// Commenting needs a server id and a non-guest user; the input is shown and focused at
			// once, and the author's rights are checked afterwards.
			if(mBlogSrc.vId>0 && AppHelper.checkGuestPermission(BlogDetailAct.this)){//显示评论输入
				findViewById(R.id.layout_comment).setVisibility(View.VISIBLE);
				EditText contentView = (EditText)findViewById(R.id.content);
				contentView.requestFocus();
				AppHelper.showSoftInput(this, contentView);
				mPublishViewHelper = new PublishViewHelper(this, contentView, PublishViewHelper.VIEW_FROM_DETAIL);
				new Thread(){
					@Override
					public void run() {
						 // The rights query runs off the UI thread; when rights are returned
						 // without "lockBlogComment", the input, keyboard and popup are closed on
						 // the UI thread.
						 URight right = new UserService().getUserOpRight(mBlogSrc.uid);
						 if(right!=null && !right.hasRight("lockBlogComment")){
							 runOnUiThread(new Runnable(){
								public void run(){
									 Toast.makeText(BlogDetailAct.this, "发布者已设置禁止评论视频...", Toast.LENGTH_SHORT).show();
									 findViewById(R.id.layout_comment).setVisibility(View.GONE);
									 AppHelper.hideSoftInput(findViewById(R.id.content).getWindowToken());
									 mPublishViewHelper.dismissPopWnd();
								}
							 });
						 }
					}
				}.start();
			}
			break;
		case R.id.comment_send:
			// mPublishViewHelper is created by comment_view, so send is only reachable after the
			// input has been opened; text that trims to empty sends nothing.
			String content = mPublishViewHelper.getEdit();
			if(content.trim().length()>0){
				if(mAdapter!=null && !mAdapter.isEmpty()){
					// Only the newest list item is compared: when it is the current user's comment
					// with the exact same text, the input is cleared and hidden without sending.
					Comment comment = mAdapter.getItem(0);
					if(comment.uid==CacheService.getUid() && content.equals(comment.txt)){
						Toast.makeText(this, "您已重复评论相同内容", Toast.LENGTH_SHORT).show();
						EditText contentView = mPublishViewHelper.gEditText();
						hideCommentInputLayout(contentView);
						break;
					}
				}
				new TaskComment((ProgressTextView) v).execute();
			}
			break;
		}
	}
	
	/** 隐藏评论输入界面 */
	private void hideCommentInputLayout(EditText contentView) {
		// The text is cleared before hiding so a reopened input starts empty.
		contentView.setText("");
		AppHelper.hideSoftInput(contentView.getWindowToken());
		findViewById(R.id.layout_comment).setVisibility(View.GONE);
	}
	
	private void alertTopMenu(View focus) {
		// The menu's keys are ACTION_ codes; e.g. the owner with no dynamic info yet gets home,
		// favorite, modify and delete, while another user gets home, favorite and report.
		MapArray mapArray = new MapArray(5);
		mapArray.put(ACTION_HOME_GO, "首页");
		// The dynamic info is captured when the menu opens, so the listener and
		// onClickDownloadVideo use that snapshot even if LoadeDynamic replaces the field.
		final VBlogDynamic dynamic = vBlogDynamic;
		if(dynamic!=null){
			// Download appears for any nonzero buy status on a blog with a positive duration.
			if(dynamic.buy!=0 && mBlog.duration>0){
				mapArray.put(ACTION_DOWN_LOAD, "下载");
			}
			if(mFromSub!=null && mFromSub.length()>3){
				// An action value of 2 hides the entry; 0 offers to set it and any other value
				// offers to cancel it.
				if(dynamic.recomAction!=2)
					mapArray.put(ACTION_SET_RECOM, (dynamic.recomAction==0)?"推荐":"取消推荐");
				if(dynamic.eliteAction!=2)
					mapArray.put(ACTION_SET_ELITE, (dynamic.eliteAction==0)?"精华":"取消精华");
			}
		}
		mapArray.put(ACTION_FAVORITE, mBlogSrc.collected?"已收藏":"收藏");
		if(CacheService.isSelf(mBlogSrc.uid)){
			mapArray.put(ACTION_RIGHT_MODIFY, "修改权限");
			mapArray.put(ACTION_BLOG_DEL, "删除");
		}else {
			mapArray.put(ACTION_TIP_OFF, "举报");
		}
		final BlogDetailAct act=this;
		new AlertDlg2(this, mapArray.getArrStr(), mapArray.getArrInt(), focus,false)
		.setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which==ACTION_HOME_GO){//主页
					BaseFrameUser.goHomeActivity(BlogDetailAct.this);
					finish();
				}else if(which==ACTION_FAVORITE){
					if(AppHelper.checkGuestPermission(act))
						new LoadAsyncClick(act, ACTION_FAVORITE).execute();
				}else if(which==ACTION_BLOG_DEL){//删除
					delBlog();
				}else if(which==ACTION_TIP_OFF){//举报
					Intent intent = new Intent(act, ReportAct.class)
							.putExtra("VBlogId", mBlog.vId);
					intent.putExtra("Title","举报@"+mBlogSrc.nickName+" 的视频");
					intent.putExtra("Content","@"+mBlogSrc.nickName+":"+mBlogSrc.des);
					startActivity(intent);
				}else if(which==ACTION_RIGHT_MODIFY){//修改权限
					// VBlog's simple name is "VBlog", so this is the same cache key onCreate and
					// the reward branch use.
					CacheService.set("VBlog", mBlog);
					startActivityForResult(new Intent(act, VisibilityModifyAct.class),1000);					
				}else if(which==ACTION_DOWN_LOAD){//下载
					onClickDownloadVideo(dynamic);
				}else if(which==ACTION_SET_RECOM){//设置推荐
					new LoadAsyncClick(act, ACTION_SET_RECOM).execute();
				}else if(which==ACTION_SET_ELITE){//设置精华
					new LoadAsyncClick(act, ACTION_SET_ELITE).execute();
				}
			}
		}).show();
	}
	//删除博客
	private void delBlog(){
		// A blog without a server id is deleted at once; otherwise a confirm dialog asks first,
		// worded by whether the shown entry is a repost.
		if(mBlogSrc.vId<=0){//无服务器ID时直接删除
			new LoadAsyncClick(this, EVENT_BLOG_DEL).execute();
		}else{
			new AlertDlg2(this, (mBlog.blogSrc==null)?"确认删除当前视频?":"确认删除当前转发?",true)
			.setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					new LoadAsyncClick(BlogDetailAct.this, EVENT_BLOG_DEL).execute();
				}
			}).show();
		}
	}


	private void initListView(){
		// The header goes in before setListAdapter, which older platform versions require; the
		// casts below assume the layout's list is a PullRefreshListView.
		View adFoot = LayoutInflater.from(this).inflate(R.layout.blog_detail_list_head, null);
		adFoot.setClickable(true);
		getListView().addHeaderView(adFoot);
		((PullRefreshListView)getListView()).setOutterClickListener(this);
		((PullRefreshListView)getListView()).setRefreshViewShow(false);
		((PullRefreshListView)getListView()).setOnListScrollListener(new ListScrollListener());
		// The adapter is made before the blog is known; loadControls later gives it the blog and
		// author ids.
		mAdapter = new CommentListAdapter(this);
		mAdapter.setView(getListView());
		setListAdapter(mAdapter);
	}
	
	/** 拉动时，固定发布栏 */
	private class ListScrollListener implements PullRefreshListView.OnListScrollListener{
		/**
		 * Keeps the comment bar pinned under the list's top edge while scrolling; the bar must be
		 * child 5 of its parent, or the constructor throws.
		 */
		static final int FIX_CHILD_INDEX = 5;
		PullRefreshListView listView;
		
		int listViewY=0;
		LinearLayout layoutMoveParent;
		LinearLayout layoutFixMove;
		FrameLayout layoutFixArea;
		boolean fixed;
		int[] location = new int[2];
		View mockView;
		public ListScrollListener(){
			listView = (PullRefreshListView) getListView();
			layoutFixMove = (LinearLayout)findViewById(R.id.layout_scroll_fix);
			layoutMoveParent = (LinearLayout)layoutFixMove.getParent();
			layoutFixArea = (FrameLayout)findViewById(R.id.layout_fixArea);
			if(layoutMoveParent.getChildAt(FIX_CHILD_INDEX)!=layoutFixMove)
				throw new NullPointerException("layout had changed...please test again.");
		}
		@Override
		public void onScroll(int pos, int count) {
			// The list's window position is taken on the first scroll after layout; while it reads
			// 0 the listener does nothing and tries again next time.
			if(listViewY==0){
				listView.getLocationInWindow(location);
				listViewY = location[1];
			}
			if(listViewY>0){
				if(fixed)
					mockView.getLocationInWindow(location);
				else
					layoutFixMove.getLocationInWindow(location);
				// Once the bar's top rises above the list's top, it moves into the overlay frame
				// and an empty view of the same height takes its slot, so the header keeps its
				// height; from then on the placeholder's position is tracked.
				if(!fixed && location[1]<listViewY){
					layoutMoveParent.removeViewAt(FIX_CHILD_INDEX);
					mockView=new View(layoutMoveParent.getContext());
					layoutMoveParent.addView(mockView, FIX_CHILD_INDEX, 
							new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, layoutFixMove.getHeight()));
					layoutFixArea.addView(layoutFixMove);
					fixed=true;
				}else if(fixed && location[1]>listViewY){
					layoutMoveParent.post(new Runnable() {
						public void run() {
							if(layoutFixArea.getChildCount()==2){
								layoutFixArea.removeViewAt(1);
								layoutMoveParent.removeViewAt(FIX_CHILD_INDEX);
								layoutMoveParent.addView(layoutFixMove, FIX_CHILD_INDEX);
							}
						}
					});
					fixed=false;
				}
					
			}
		}

		
	}
	
	/** 绘制外观 */
	private void loadControls(){
		// mBlogSrc is set first because every later step, and most click handlers, read it.
		if(mBlog==null)return;
		mBlogSrc = (mBlog.blogSrc==null)?mBlog:mBlog.blogSrc;
		mAdapter.set(mBlog.vId, mBlog.uid);
		// Caching the blog lets later id-only lookups, such as a detail opened from another
		// screen, find it in BeanCache.
		BeanCache.get().put(mBlog);
		//
		if(mBlogSrc.linkTxt!=null && mBlogSrc.linkTxt.length()>0){
			TextView tv=((TextView)findViewById(R.id.tv_link));
			tv.setText(mBlogSrc.linkTxt+" >>");
			View parent = (View)tv.getParent();
			parent.setOnClickListener(this);
			parent.setVisibility(View.VISIBLE);
		}
		//加载图库
		mLayoutGallery = (LinearLayout)findViewById(R.id.layout_gallery);
		((ImageView)findViewById(R.id.refresh)).setImageResource(R.drawable.navigator_more);
		//点击
		int[] ids = {R.id.back,R.id.refresh,R.id.layout_profile,R.id.reward_view
				,R.id.comment_view,R.id.comment_send,R.id.share_view,R.id.like_view};
		// One listener serves all these views; onClick tells them apart by id.
		for(int i=0,j=ids.length;i<j;i++){
			findViewById(ids[i]).setOnClickListener(this);
		}
		findViewById(R.id.video_profile).setOnClickListener(this);
		
		TextView textView=(TextView)findViewById(R.id.des);
		TextFormater.formatOutput(textView, mBlogSrc.des, true);
		if(mBlog.lbs!=null && mBlog.lbs.length()>0){
			String color = getString(R.color.C2);
			// The color resource's leading "#ff" alpha is dropped for the font tag, e.g.
			// "#ff3399cc" becomes "#3399cc".
			String fontLbsPreffix = "<font color="+color.replace("#ff", "#")+">";//<font R.color.skin_C2>
			textView.append(Html.fromHtml("&nbsp;"+fontLbsPreffix+mBlog.lbs+"</font>"));
		}
        if(mBlog.desEdit!=null){
        	TextView view = ((TextView)findViewById(R.id.des_edit));
        	view.setVisibility(View.VISIBLE);
        	view.setText(mBlog.desEdit);
        }
		TextView nicknameView = ((TextView)findViewById(R.id.nickname));
		nicknameView.setText(mBlogSrc.nickName);
		
		
		TextView durationView = ((TextView)findViewById(R.id.duration_des));
		durationView.setText(Helper.getDurationFormat(mBlog.duration));
		durationView.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.time_publish2)).setText(Helper.getTimeDes(mBlogSrc.timeAt));
		// The elite badge follows the GENE_BIT_VLOOK_ELITE bit of the source blog.
		findViewById(R.id.indicator_elite).setVisibility(((mBlogSrc.gene&VBlog.GENE_BIT_VLOOK_ELITE)!=0)?View.VISIBLE:View.GONE);
	
		
		AccountInfo.drawVerify((ImageView) findViewById(R.id.verify_sign), mBlog.verifyType);
		if(mBlog.lbs!=null && mBlog.lbs.length()<=0){
		}
		LoaderService.getService().drawView((ImageView)findViewById(R.id.profile_top), mBlogSrc);
        //视频大图
        LoaderService.getService().drawView((ImageView)findViewById(R.id.video_profile),"Detail",mBlog);		
        
		//加载数据，并显示
        
        fillValues();
        // Reward visibility first comes from the cached dynamic info, and LoadeDynamic updates it
        // later.
        refreshRewardStatus(BeanCache.get().getVBlogDynamic(mBlogSrc.vId));
		// Starts the related, dynamic and comment loading chain.
		new LoadasyncAffixData().execute();
		
        // The audit status is polled only while it is below AUDIT_OK.
        if(!isStatusOver())
        	new LoadeOther().execute();
 
        // A "TopCatId" extra makes the screen open with a confirm dialog for that category.
        String topCatId = getIntent().getStringExtra("TopCatId");
        if(topCatId!=null){
			//弹出确认窗
			new BlogTopCardManager(this,mBlog.vId,topCatId).alertDlgToAsk();
        }
	}
	

	/** 初始化大图的高度(按4:3处理) */
	private void initVideoProfileLayout(){
		ImageView videoProfile = (ImageView)findViewById(R.id.video_profile);
		ViewGroup.LayoutParams layoutParams = videoProfile.getLayoutParams();
		// Width is the screen minus 12 dp of margins and height is width/1.333; e.g. a 720 px
		// screen at density 2 gives w = 696 and h = 522.
		int w = MyEnvironment.ScreenW-AppHelper.dip2px(12);//减去左右边距
		int h = (int)(w/1.333f);
		layoutParams.height = h;
		videoProfile.setLayoutParams(layoutParams);
	}
	
	
	
	/** 填入自增特性值 */
	private synchronized void fillValues(){
		// Synchronized because it is called from several task callbacks; plays go through
		// Helper.getCount while likes and comments are shown as raw numbers.
		if(mBlog==null) return;
		if(mBlogSrc.isLiked())
			((TextView)findViewById(R.id.count_like)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.indi_liked, 0, 0, 0);
		((TextView)findViewById(R.id.count_play)).setText(Helper.getCount(mBlogSrc.plays));
		((TextView)findViewById(R.id.count_like)).setText(mBlogSrc.likes+"");
		((TextView)findViewById(R.id.count_comment)).setText(""+mBlogSrc.comments);
	}
		
    //加载打赏信息
	private void refreshRewardStatus(VBlogDynamic dynaRight){
		// A null dynamic leaves the reward button's visibility unchanged.
		if(dynaRight!=null){
			findViewById(R.id.reward_view).setVisibility(
				dynaRight.rewardAble?View.VISIBLE:View.GONE);
		}
	}

	
	
	
	/** 判断后台状态，是否已经终态 */
	private boolean isStatusOver(){
		// Any audit value at or above AUDIT_OK counts as final.
		if(mBlog.audit>=VBlog.AUDIT_OK)
			return true;
		else
			return false;
	}

	private class LoadBlogAsync extends LoaderAsyncTask{
		public LoadBlogAsync(Context context){
			super(context);
		}
		//加博客
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// The service is kept in mService so onPostExecute can read its error; mBlog is
			// written on the background thread.
			VBlogService service = new VBlogService();
			mService = service;
			mBlog = service.loadBlogById(mBlogId);
			return (mBlog!=null)?true:false;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(mBlog==null){
				// Error "40200" shows a friends-only dialog with the nick parsed from the response
				// XML; OK opens that user's home page, and any dismiss closes this screen; other
				// failures close it at once.
				if(mService.isErr("40200")){
					cancelShow();
					String nick = Helper.getXmlContent(mService.getXml(),"nick_name");
					AlertDlg2 alertDlg2 = new AlertDlg2(BlogDetailAct.this,"该视频仅好友可见,您可以向:\n"+nick+"\n申请好友后观看")
					.setOk("去申请")
					.setClickListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							long uid = Helper.parseLong(Helper.getXmlContent(mService.getXml(), "user_id"));
							AppHelper.goHomePage(BlogDetailAct.this, uid, null);
						}
					});
					alertDlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
					alertDlg2.show();
				}else{
					finish();
				}

			}else{
				loadControls();
			}
		}
	}
	
	private class TaskComment extends AsyncTask<Void, Void,Boolean>{
		Comment mComment;
		VBlogService service;
		ProgressTextView ptv;
		EditText contentView;
		public TaskComment(ProgressTextView progressView){
			// The constructor runs on the UI thread, so it closes the popup, hides the keyboard
			// and starts progress before any network work.
			service = new VBlogService();
			mPublishViewHelper.dismissPopWnd();
			contentView = (EditText)findViewById(R.id.content);
			AppHelper.hideSoftInput(contentView.getWindowToken());
			ptv = progressView;
			ptv.startProgress();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// The comment is sent with -1 as the third argument; a positive return is the new
			// comment id, used to build the local Comment.
			final String content = mPublishViewHelper.getEdit();
			long result = service.commentBlog(mBlogSrc.vId,content,-1);
			if(result>0){
				mComment = new Comment();
				mComment.setDefault(content, mBlogSrc.vId,-1);
				mComment.commentId = result;
				return true;
			}else{
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			ptv.endProgress();
			String toast;
			if(result){
				toast = "评论已经成功发送！";
				findViewById(R.id.layout_comment).setVisibility(View.GONE);
				// The new comment goes to position 0, which is what the duplicate check in onClick
				// compares against.
				mAdapter.addItem(0, mComment);
				mAdapter.notifyDataSetChanged();
				contentView.setText("");
			}else{
				// The server's error description is shown when present, else a generic failure
				// text.
				toast = service.getErrDes();				
				if(toast==null)toast="评论发布失败！";
			}
			Toast.makeText(BlogDetailAct.this, toast, Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 相关数据加载 */
	private class LoadasyncAffixData extends AsyncTask<Void, Void,Boolean>{
		List<Object> lsDataRelate;
		@Override
		protected Boolean doInBackground(Void... params) {
			//相关
			VBlogService vBlogService = new VBlogService();
			// The related list may mix VBlog and Library items; initGallery draws both kinds.
			lsDataRelate = vBlogService.loadRelatedVideos(mBlogSrc.vId,false);
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(lsDataRelate!=null && lsDataRelate.size()>0)
				initGallery(lsDataRelate);
			// Dynamic info is loaded whatever the related load returned, so the chain always
			// continues.
			new LoadeDynamic(false).execute();
		}
	}
	
	/** 加载视频动态信息并显示 */
	private class LoadeDynamic extends AsyncTask<Void, Void, Boolean>{
		VBlogService blogService;
		boolean freshen=false;
		public LoadeDynamic(boolean refresh){
			freshen = refresh;
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			blogService = new VBlogService();
			// The result is stored in the field and in BeanCache under the source id, where
			// loadControls looks for it next time.
			VBlogDynamic blogDynamic = blogService.loadVBlogDetailDynamic(mBlogSrc.vId,mFromSub,freshen);
			if (blogDynamic != null) {
				vBlogDynamic = blogDynamic;
				BeanCache.get().put(vBlogDynamic,mBlogSrc.vId);
				return true;
			} else {// 获取失败
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (result){
				// copyOnDiff returns true when it copied changed values into mBlogSrc; only then
				// are the counters redrawn and the row saved.
				if(vBlogDynamic!=null && vBlogDynamic.copyOnDiff(mBlogSrc)){
					fillValues();
					mVBlogDB.updateDynamic(mBlogSrc);
				}
				// The previous list is refreshed only when it is a BlogListAdapterBig.
				if(mAdapterPrev!=null && mAdapterPrev instanceof BlogListAdapterBig)
					mAdapterPrev.notifyDataSetChanged();
				//刷新打赏状态
				refreshRewardStatus(vBlogDynamic);

			}else{
				// An error code starting with "4" shows the server's text, removes the blog from
				// the previous list and the store, and closes the screen; the return skips loading
				// comments.
				if(blogService.getErrCode()!=null && blogService.getErrCode().startsWith("4")){//已删除的博客...
					Toast.makeText(getBaseContext(), ""+blogService.getErrDes(), Toast.LENGTH_LONG).show();
					delCacheBlog();
					return;
				}
			}
			// Comments load only when the list is empty, with the toast off; this runs after
			// success and after other failures.
			if(mAdapter.getCount()==0){
				mAdapter.new LoadAsync(BlogDetailAct.this, 0,mBlog.comments)
				.setToastShow(false).execute();
			}
		}
	}
	
	private class LoadeOther extends AsyncTask<Void, Void, Boolean>{
		@Override
		protected Boolean doInBackground(Void... params) {
			// Refetches the blog; when the audit value differs, mBlog and the store are updated,
			// but nothing is redrawn since there is no onPostExecute.
			VBlog geted = new VBlogService().loadBlogById(mBlog.vId);
			if(geted!=null && mBlog.audit!=geted.audit){
				mBlog.audit=geted.audit;
				mVBlogDB.updateStatusOnce(mBlog);
			}
			return true;
		}
		
	}
	
	private class LoadAsyncClick extends LoaderAsyncTask{
		String actionClick;
		View mViewSrc;
		/**
		 * Takes a view id or ACTION_ code; the second constructor is for comment-row actions,
		 * keeps the view whose tag holds the Comment plus an action name, and uses the app
		 * context.
		 */
		public LoadAsyncClick(Context context,int clickId){
			super(context);
			mViewClicked = clickId;
		}
		public LoadAsyncClick(View view,String action){
			super(MyEnvironment.context);
			mViewClicked = view.getId();//本方法不考虑操作后的界面，以回提状态执行
			mViewSrc = view;
			actionClick = action;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			VBlogService service = new VBlogService();
			boolean result=false;
			mService = service;
			// Ids not listed here leave result false.
			switch (mViewClicked) {
			case EVENT_BLOG_DEL:
				result = service.delBlog(mBlog.vId);
				break;
			case R.id.layout_comment_item:
				Comment comment = (Comment)mViewSrc.getTag();
				if("DelComment".equals(actionClick)){
					result = service.commentDel(comment);
				}else if("BlackAdd".equals(actionClick)){
					UserService uService = new UserService();
					// mService now points at the user service, so a failure reports its error;
					// once blocking succeeds the result is true whatever the comment delete
					// returns.
					mService = uService;
					if(uService.blackListAdd(comment.uid)){
						service.commentDel(comment);
						result = true;
					}
				}
				break;
			case R.id.like_view:
				if(mBlogSrc.isLiked()){
					result = service.delLikeBlog(mBlogSrc.vId);
				}else{
					result = service.likeBlog(mBlogSrc.vId);
				}
				if(!result && "40065".equals(service.getErrCode())){
					mBlogSrc.likes--;
					result=true;
				}
				break;
			case ACTION_FAVORITE:
				if(mBlogSrc.collected){
					result = service.favoriteDel(mBlogSrc.vId);
				}else{
					result = service.favoriteBlog(mBlogSrc.vId);
				}
				break;
			case ACTION_SET_RECOM:
				// The class id is mFromSub after its first three characters, e.g. "abc123" gives
				// "123"; a recomAction of 0 sends "recom", otherwise "unrecom".
				result = service.setClassVideo(mFromSub.substring(3), mBlogSrc.vId, (vBlogDynamic.recomAction==0)?"recom":"unrecom");
				break;
			case ACTION_SET_ELITE:
				result = service.setClassVideo(mFromSub.substring(3), mBlogSrc.vId, (vBlogDynamic.eliteAction==0)?"gene":"ungene");
				break;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A null result is treated as a failure.
			if(result==null) result=false;
			if(result){
				switch (mViewClicked) {
				case EVENT_BLOG_DEL:
					mToastStr = "删除成功！";
					delCacheBlog();
					break;
				case R.id.like_view:
					// Only unliking sets a toast, so the like animation below plays only for a new
					// like; the count never drops below 0.
					if(mBlogSrc.isLiked()){
						mBlogSrc.likes--;
						if(mBlogSrc.likes<0)mBlogSrc.likes=0;
						mBlogSrc.cancelLiked();
						mToastStr="已经取消喜欢";
					}else{
						mBlogSrc.likes++;
						mBlogSrc.setLiked();
					}
					// The new like state is saved, redrawn here and refreshed in the previous
					// list.
					mVBlogDB.updateDynamic(mBlogSrc);
					fillValues();
					if(mAdapterPrev!=null)
						mAdapterPrev.notifyDataSetChanged();
					if(mToastStr==null && mBlogSrc.isLiked()){
						View vProfile = findViewById(R.id.video_profile);
						PopAnimST st = new PopAnimST(vProfile,vProfile,findViewById(R.id.count_like), R.drawable.like_anim);
						st.show();
					}
					break;
				case ACTION_FAVORITE:
					if(mBlogSrc.collected)
						mToastStr = "已取消收藏！";
					else					
						mToastStr = "收藏成功！";
					fillValues();
					mBlogSrc.collected = !mBlogSrc.collected;
					break;
				case ACTION_SET_RECOM:
					// The action value flips between 0 and 1 on success, so the next menu shows
					// the opposite label.
					if(vBlogDynamic.recomAction==0){
						mToastStr = "已成功推荐";
						vBlogDynamic.recomAction=1;
					}else{
						mToastStr = "已取消推荐";
						vBlogDynamic.recomAction=0;
					}
					break;
				case ACTION_SET_ELITE:
					if(vBlogDynamic.eliteAction==0){
						mToastStr = "已成功加精";
						vBlogDynamic.eliteAction=1;
					}else{
						mToastStr = "已取消精华";
						vBlogDynamic.eliteAction=0;
					}
					break;
				}
			}
			
			// mToastStr is set above before the base class's onPostExecute runs.
			super.onPostExecute(result);
		}
	}
	
	
	
	private void initGallery(List<Object> ls){
		((View)mLayoutGallery.getParent()).setVisibility(View.VISIBLE);
		findViewById(R.id.divider_below_gallery).setVisibility(View.VISIBLE);
		// Tiles are a third of the screen minus 5 px wide, at a 320:240 ratio; e.g. 720 px gives
		// 235 by 176.
		int w = MyEnvironment.ScreenW/3-5;
		int i=0;
		ImageView iv;
		int pad = AppHelper.dip2px(3);
		mLayoutGallery.removeAllViews();
		View.OnClickListener clickListener = (View.OnClickListener)this;
		for(Object obj : ls){
			
			iv = new ImageView(this);
			// The first tile has no left padding so the row starts flush.
			iv.setPadding((i==0)?0:pad,0, pad, 0);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setLayoutParams(new Gallery.LayoutParams(w,w*240/320));
			iv.setTag(obj);
			iv.setOnClickListener(clickListener);
			mLayoutGallery.addView(iv);
			if(obj instanceof VBlog){
				 LoaderService.getService().drawView(iv,"DetailGallery",(VBlog)obj);
				 iv.setId(R.id.gallery_img_video);
			}else if(obj instanceof Library){
				LoaderService.getService().drawViewLibrary(iv, "Detail", (Library)obj);
				iv.setId(R.id.gallery_img_library);
			}
			i++;
	        // i counts tiles already added, so the loop stops after the sixth.
	        if(i>5) break;//取6个
		}
	}
	
	
	
	private void delCacheBlog(){
		// Removes the blog from the previous list and the local store, then closes the screen.
		if(mAdapterPrev!=null){//前界面移除
			mAdapterPrev.removeItem(mBlog);
			mAdapterPrev.notifyDataSetChanged();
		}
		mVBlogDB.delete(mBlog.vId);//删除DB记录
		finish();
	}
	
	//点击下载
	private void onClickDownloadVideo(VBlogDynamic blogDynamic) {
		// A buy status of 1 asks to pay the vbean price, 2 offers a re-download, and any other
		// value does nothing.
		int status = blogDynamic.buy;
		if (1 ==  status) {
			AlertDlg2 alertDlg2 = new AlertDlg2(this, "下载此视频需要消耗V豆"
					+ blogDynamic.vbean + "颗，\n是否同意？");
			alertDlg2.setOk("同意")
					.setClickListener(
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									intoBuyCounter();
								}
							}).setCancel("取消", false);
			alertDlg2.show();
		} else if (2 ==  status) {
			AlertDlg2 alertDlg2 = new AlertDlg2(this,
					"你已拥有此视频的下载权，是否重新下载？");
			alertDlg2.setOk("是").setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownLoadService.getThis().addLoading(mBlogSrc);
					Toast.makeText(BlogDetailAct.this, "本视频已加入下载队列.", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(BlogDetailAct.this, ModelVideoAct.class).putExtra("ForDownload", true);
					startActivity(intent);
				}
			}).setCancel("否", false);
			alertDlg2.show();
		}
	}
	//进入购买窗
	private void intoBuyCounter() {
		new BuyCounterDlg(BlogDetailAct.this)
				.setPayListener(new BuyCounterDlg.onPayListener() {
					@Override
					public void onPayOk() {
						// After payment the cached status becomes 2, so a later download offers a
						// re-download; the source blog is queued and the download list opens.
						vBlogDynamic.buy = 2;
						DownLoadService.getThis().addLoading(mBlogSrc);
						Intent intent = new Intent(BlogDetailAct.this, ModelVideoAct.class).putExtra("ForDownload", true);
						startActivity(intent);
					}
				}).buyVideoItem(mBlogSrc.vId, vBlogDynamic.itemId);
	}
	
	
}
