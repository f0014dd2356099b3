/*
 * Full-screen video player screen that resolves a PlayItemInfo and then plays it by one of three
 * paths. Live URLs are resolved by a background redirect request. Items with zero duration are
 * treated as web pages, whose video address is pulled out by a hidden web view. All other items
 * play directly, through a local HTTP proxy for network files. Every background path ends by
 * posting MSG_WHAT_REDIRECT_URL to MyHandler, which sets the URI and starts playback on the UI
 * thread. The same handler drives the control-bar hide timer, ad image rotation and the ad
 * countdown, while MyOnVideoListener turns player events into loading, ad, status and orientation
 * changes.
 */
package com.bravatro.weibo.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.AdJobber;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.http.HttpClientManager;
import com.bravatro.weibo.http.HttpDonwload;
import com.bravatro.weibo.http.MediaHttpService;
import com.bravatro.weibo.model.Ad;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.model.VideoH5Attr;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.GravitySeekBar;

import widget.WebviewHook;

/**
 * 视频播放的实现（全屏版本）
 * */
public class PlayerFullAct extends Activity implements View.OnClickListener {
	
	/**
	 * Static, so it is shared by every instance in the process; postErrLog uses it to probe at
	 * most once per 60000 ms across all players.
	 */
	static long PROBE_NET_LAST_TIME = 0;
	
	/**
	 * Message codes that only MyHandler consumes; background threads use them to get work back
	 * onto the UI thread.
	 */
	final int MES_WHAT_TIMER=101;
	final int MSG_WHAT_REDIRECT_URL=10001;
	final int MSG_WHAT_AD_SWITCH=10002;
	final int MSG_WHAT_AD_COUNT_DOWN=10003;
	
	/**
	 * Timer ticks the control bar may stay up before it is hidden; clicks and seek-bar interaction
	 * reset the count to zero.
	 */
	final int CONTROLBAR_VISI_TIMER_MAX=5;
	/**
	 * Passed to doRedirectPlay: H5 extracts the address through a hidden web view, LIVE resolves
	 * it with a redirect-only request.
	 */
	static final short VIDEO_TYPE_H5 = 1;
	static final short VIDEO_TYPE_LIVE = 2;
	
	ViewGroup m_layoutRoot;
    View m_layoutTopView;//头部显示信息区域
    VideoView mVideoView;
    
    View mLoadingCircle;
    TextView m_tViewStatus;//头部状态文字描述
    GravitySeekBar m_SeekBar;//播放进度条
    TextView mViewPlayTime;//播放进度条上的时间显示
    String mMediaTitle;//播放过程中在头部显示的视频播发相关信息
    private String mNetTypeDes;//正在使用的手机网络类型
    
    /** 音量调节 */
	GravitySeekBar volumeSeekBar;
    
    ImageView mVideoBgImageView,m_buttonPlay;
    
    /**
     * mAd and mAdView are set by checkAdShow/initAdView only when an ad image loaded and the video
     * is not rotated; later ad checks test mAd for null first.
     */
    Ad mAd;
    View  mAdView;
    int mAdCountDown;//广告还有多长时间播放完毕
    
    /**
     * trackingTouch is true while the progress bar is dragged and stops timer refreshes; mFinishOP
     * is set by finishAct so that errors raised while leaving are not logged.
     */
    boolean m_bContrlbarVisible,mAbleDbClickOrientation,trackingTouch,mFinishOP;
    /**
     * The layout starts at -1 so the first initControlbar call always inflates; mPlayCurrent holds
     * the last position in ms seen by the timer and is used to detect that playback is moving.
     */
    int mCurrentControlbarLayout=-1,mContrlbarVisiCount,mPlayCurrent;
    long mLastClickScreenTime;
    
    PlayItemInfo mNewPlayItemInfo;
    MediaHttpService mHttpService;
    private WebviewHook webviewHookFreeing;//释放web hook，可以供释放。
    
    /**
     * Created while the activity is constructed on the main thread, so messages sent from worker
     * threads are handled on the UI thread.
     */
    Handler m_handler = new MyHandler();
    
    /**
     * Gathers player error codes and the probe result; postErrLog sends its whole content.
     */
    StringBuilder logBuilder = new StringBuilder();
    

	/**
	 * Setup must run in this order: control bar, then playback path, then status text. setStatus
	 * needs the views that initControlbar binds, and checkAdShow must run before start so a
	 * pre-roll ad can hold playback back.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
		setContentView(R.layout.playerfull_os);
		
		mVideoView = (VideoView) findViewById(R.id.video_view);
		mVideoView.setOnClickListener(this);
		m_layoutRoot = (ViewGroup) findViewById(R.id.layout_screen);
		m_layoutRoot.setOnClickListener(this);
		
		mVideoView.setOnVideoListener(new MyOnVideoListener());
		
		// The item is looked up in three steps: the serialized extra, then the CacheService entry
		// keyed by the class simple name, then a bare "PlayUrl" extra with an empty title. If none
		// is found the screen finishes at once.
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null){
			mNewPlayItemInfo= (PlayItemInfo) bundle.getSerializable("PlayItemInfo");
		}
		
		if(mNewPlayItemInfo==null){
			mNewPlayItemInfo = (PlayItemInfo)CacheService.get(PlayItemInfo.class.getSimpleName(), true);
		}
		
		if(mNewPlayItemInfo == null){//未知原因
			String playUrl = intent.getStringExtra("PlayUrl");
			if(playUrl !=null){
				mNewPlayItemInfo= new PlayItemInfo("",playUrl);
			}
		}
		
		if(mNewPlayItemInfo!=null){
			mMediaTitle = mNewPlayItemInfo.getTitle();
			// Titles over 11 characters keep their first 10 plus "..." (a 12-char title becomes 10
			// chars + "..."). A title of exactly 11 characters is kept whole.
			if(mMediaTitle!=null && mMediaTitle.length()>11){
				mMediaTitle=mMediaTitle.substring(0, 10)+"...";
			}
			initControlbar(R.layout.controlbar_bottom);
			
			if(mNewPlayItemInfo!=null && mNewPlayItemInfo.getUrl()!=null){
				if(mNewPlayItemInfo.getUrl().indexOf("servlet/LivePlay?")!=-1){
					mNewPlayItemInfo.setUrl(AppHelper.formatPlayUrl(mNewPlayItemInfo.getUrl(), null));
					doRedirectPlay(VIDEO_TYPE_LIVE);
				}else{
					if(mNewPlayItemInfo.duration==0){//时长为0暂定为是h5类型的视频播放
						doRedirectPlay(VIDEO_TYPE_H5);
					}else{//标准视频，走一般播放
						String url = mNewPlayItemInfo.getUrl();
						String newUrl = null;
						if(Helper.isNetFile(url)){//进行缓存处理
							mHttpService = new MediaHttpService();
							
							// A null result starts the proxy and points the player at a loopback
							// URL on its listening port. A non-null address is used as is, and
							// ThreadPlayMock fires a request at the original URL. If start throws,
							// newUrl stays null and the original URL is played directly.
							newUrl=mHttpService.setVideoUrl(url);//看网络连接是否早已准备好
							if(newUrl==null){
								try{mHttpService.start();newUrl="http://127.0.0.1:"+mHttpService.getListeningPort()+"/video.mp4";}catch(java.io.IOException e){Logger.e(e);}//尝试开启http代理服务
							}else{
								new ThreadPlayMock(url).start();
							}
							
							if(newUrl!=null){
								url = newUrl;
							}
						}
						// Off Wi-Fi, the title gets a colored network-type prefix in HTML. Setting
						// mNetTypeDes also makes setStatus render the text through Html.fromHtml.
						if(NetManager.getTelNetType()!=NetManager.TEL_NET_TYPE_WIFI && Helper.isNetFile(url)){
							mNetTypeDes = NetManager.getTelNetTypeDes();
							StringBuilder sbBuilder = new StringBuilder(TextFormater.formatColorTxt(mNetTypeDes.toUpperCase(), R.color.C3));
							sbBuilder.append("&nbsp;");
							if(mMediaTitle!=null){
								sbBuilder.append(mMediaTitle);
							}
							mMediaTitle = sbBuilder.toString();
						}
						mVideoView.setVideoURI(url);
						// When a start ad is shown, playback is not started here; the countdown
						// branch of MyHandler starts it when the ad ends.
						if(!checkAdShow(mNewPlayItemInfo)) mVideoView.start();
					}
				}
			}
			setStatus("加载中...");
		}else{
			finish();
		}
	}
	
	/**
	 * Rebuilds the control bar only when the layout id changes. It removes the old view and
	 * rebinds every control reference, because those views belonged to the removed layout.
	 * volumeSeekBar must be assigned before VolumeChangeListener is built, since its constructor
	 * writes the current system volume into it.
	 */
	private void initControlbar(int layout){
		if(layout != mCurrentControlbarLayout){
			mCurrentControlbarLayout=layout;
			View view = findViewById(R.id.layout_contrlbar);
			if(view!=null){
				m_layoutRoot.removeView(view);
			}
			
			view = LayoutInflater.from(this).inflate(layout, null);
			m_layoutRoot.addView(view);
			m_SeekBar = (GravitySeekBar) findViewById(R.id.controlbar_seek);
			m_SeekBar.setOnGravitySeekBarChangeListener(new PlayProgressChangeListenter());
			
			volumeSeekBar = (GravitySeekBar) findViewById(R.id.volume_seek);
			volumeSeekBar.setOnGravitySeekBarChangeListener(new VolumeChangeListener());
			
			mViewPlayTime = (TextView) findViewById(R.id.controlbar_playtime);
			m_tViewStatus = (TextView) findViewById(R.id.controlbar_status);
			m_layoutTopView = findViewById(R.id.layout_top);
			
			view = findViewById(R.id.layout_bottom);
			view.setOnClickListener(this);
			mVideoBgImageView = (ImageView)findViewById(R.id.player_videoback);
			mLoadingCircle = findViewById(R.id.player_load);
			
			m_buttonPlay = (ImageView) findViewById(R.id.cotrolbar_play);
			m_buttonPlay.setOnClickListener(this);
			findViewById(R.id.back).setOnClickListener(this);
			
			// The link row stays hidden unless the item carries link text.
			if(mNewPlayItemInfo!=null && mNewPlayItemInfo.linkTxt!=null){
				TextView vLink = (TextView)findViewById(R.id.controlbar_link);
				if(vLink!=null){
					vLink.setVisibility(View.VISIBLE);
					String txt=mNewPlayItemInfo.linkTxt+" >>";
					vLink.setText(txt);
					vLink.setOnClickListener(this);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Also posts a timer message, which starts the control-bar refresh cycle.
		displayControlbar(true);//初始时显示控制条。
	}
	
	@Override
	protected void onDestroy() {
		// The hidden web view is released before super.onDestroy, and the proxy is stopped
		// afterwards.
		if(webviewHookFreeing!=null){//destroy web hook
			WebviewHook.release(webviewHookFreeing);
		}
		super.onDestroy();
		if(mHttpService !=null) mHttpService.stop();
		if(!mVideoPrepared){
			Logger.w("player not prepared when act destroy");
		}
	}
	
	@Override
	public void onBackPressed() {
		// Marked as played only if the timer recorded a position above zero.
		if(mPlayCurrent>0 && mNewPlayItemInfo!=null){
			mNewPlayItemInfo.playOk=true;
		}
		finishAct();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		// Any click restarts the hide countdown, so the bar stays up while the user interacts.
		mContrlbarVisiCount=0;//刷新控制条倒计时
		switch(v.getId()){
		case R.id.cotrolbar_play:
			if(mVideoView.isPlaying()){
				if(mVideoView.canPause()) mVideoView.pause();
			}else{
				mVideoView.start();
			}
			break;
		case R.id.back:
			onBackPressed();
			break;
		case R.id.controlbar_link:
			WebviewAct.start(this, mNewPlayItemInfo.linkUrl, mNewPlayItemInfo.linkTxt);
			break;
		case R.id.video_view:
		case R.id.layout_screen:
			//双击切换横竖屏
			if(System.currentTimeMillis()-mLastClickScreenTime<300 && mAbleDbClickOrientation && mVideoView.isPlaying()){
				int c = this.getRequestedOrientation();
				if(c==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}else if(c==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}else{
				// Taps are ignored while an ad overlay is visible, unless the video is paused. A
				// visible bar hides when playing or resumes playback when not; a hidden bar is
				// shown.
				if(mAdView==null || mAdView.getVisibility()!=View.VISIBLE || mVideoView.isPaused()){
					if(m_bContrlbarVisible){
						if(mVideoView.isPlaying()){
							displayControlbar(false);
						}
						else{
							mVideoView.start();
						}
					}else{
						displayControlbar(true);
					}
					mLastClickScreenTime=System.currentTimeMillis();
				}
			}
			break;
		case R.id.layout_ad:
			// Opens the target of the ad image currently shown, then logs the click. When the
			// video has already completed (the end ad), the player also leaves.
			Ad.AdRes adRes = mAd.getNow();
			if(adRes!=null&&adRes.adUrl!=null){
				WebviewAct.start(this, adRes.adUrl, null);
				if(mVideoView.isCompleted()) finishAct();//如果是最后播完的广告点击
				AdJobber.getThis().putEvent(AsyncRLogger.ACT_AD_IMG_CLICK, 3, mNewPlayItemInfo.blogCarrier, mAd.id, mAd.getTimeAtShow(), mNewPlayItemInfo.blogId);
			}
			break;
		}
	}
	
	/**
	 * Besides toggling visibility, it posts a timer message so the time and progress refresh
	 * immediately.
	 */
	private synchronized void displayControlbar(boolean yes){
		View view = findViewById(R.id.layout_contrlbar);
		view.setVisibility(yes?View.VISIBLE:View.INVISIBLE);
		mContrlbarVisiCount=0;
		m_bContrlbarVisible=yes;
		m_handler.sendEmptyMessage(MES_WHAT_TIMER);
	}
	
	private void onStateChagne(int state){
		// Playing swaps in the pause icon, reduces the status to the title and hides a pause ad.
		// Paused does the reverse and shows the pause ad if one applies.
		if(state==VideoView.STATE_PLAYING){
			m_buttonPlay.setImageResource(R.drawable.pause_ico);
			setStatus(null);//try close the status
			checkStartAd();
		}else if(state==VideoView.STATE_PAUSED){
			m_buttonPlay.setImageResource(R.drawable.play_ico_m);
			setStatus("播放暂停");
			checkPauseAd();
		}
	}
	
	/** 设置状态栏 */
	private void setStatus(String s){
		// Combines title and text: title "Clip" with "播放暂停" gives "Clip  播放暂停", a null text gives
		// just the title, and null for both hides the top area.
		CharSequence txtToSet = s;
		if(mMediaTitle!=null){
			if(s==null){
				s=mMediaTitle;
				txtToSet=s;
			}else{
				s=mMediaTitle+"  "+s;
				txtToSet=s;
			}
		}
		if(s!=null){
			m_tViewStatus.setText(mNetTypeDes!=null?Html.fromHtml(s):txtToSet);
			if(m_layoutTopView.getVisibility()==View.INVISIBLE) m_layoutTopView.setVisibility(View.VISIBLE);
		}else{//try close
			m_layoutTopView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**跳出播放器*/
	private void finishAct(){
		// If a VBlog entry is still in CacheService, the detail screen is brought up before this
		// one finishes.
		mFinishOP=true;
		if(CacheService.get(VBlog.class.getSimpleName(), false)!=null){//处于activities stack中,内存未清掉。
			Intent intent = new Intent(this, BlogDetailAct.class);
			startActivity(intent);
		}
		finish();
	}
	
	private void doRedirectPlay(final int videoType){
		// The H5 web view is created and attached here on the UI thread at 1x1 size and kept for
		// release in onDestroy. Network and parsing work then runs on a new thread.
		WebviewHook webview = null;
		if(videoType==VIDEO_TYPE_H5){
			webview = new WebviewHook(this);
		}
			if(webview!=null&&m_layoutRoot instanceof FrameLayout){
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
			webview.setLayoutParams(lp);
			m_layoutRoot.addView(webview);
			webviewHookFreeing = webview;//save reference for destroy
		}
		
		final WebviewHook webviewHook = webview;
		new Thread(){
			@Override
			public void run() {
				if(videoType==VIDEO_TYPE_H5){
					doH5VideoPlay(webviewHook,mNewPlayItemInfo.getUrl());
				}else{
					HttpClientManager httpClient = new HttpClientManager();
					httpClient.setJustGetRedirect();//直接重定向获取直播地址
					httpClient.requestUrl(mNewPlayItemInfo.getUrl());
					String redirectUrl = httpClient.getRedirectUrl();
					// If no redirect is found, the original URL is kept and the redirect message
					// is posted anyway.
					if(redirectUrl!=null) mNewPlayItemInfo.setUrl(redirectUrl);
					m_handler.obtainMessage(MSG_WHAT_REDIRECT_URL).sendToTarget();//播放直播地址
				}
			}
		}.start();
	}
	
	/**
	 * 处理视频播放逻辑（现阶段仅h5类型视频处理）.
	 * **/
	private void doH5VideoPlay(final WebviewHook webviewHook,final String url){
		// Runs on the worker thread from doRedirectPlay. Missing, invalid or web-only attributes
		// hand the URL to a web page screen and close this player.
		VBlogService vBlogService = new VBlogService();
		final VideoH5Attr attr = vBlogService.videoH5AttrLoad(url, mNewPlayItemInfo.blogId, false);
		
		if(attr==null || attr.isH5Play || !attr.isValid()){
			startActivity(IntentFactory.getWebIntent(getBaseContext(),url, null,null));
			finish();
			return;
		}
		
		// A cached address is kept per URL under a key built from the URL's hash and reused when
		// it is still a valid URL, which skips web-view parsing.
		final String key = "H5VUrl"+Helper.getUrlHashFileName(url);
		String cacheUrl = (String) BeanCache.get().get(key,600000);
		if(cacheUrl!=null && Helper.isValidUrl(cacheUrl)){
			mNewPlayItemInfo.setUrl(cacheUrl);
			m_handler.obtainMessage(MSG_WHAT_REDIRECT_URL).sendToTarget();//播放缓存的视频地址
			return ;
		}		
		
		final String finalUrl = url;
		// The three script attributes tell the hook how to read the title, logo and video address
		// from the page; hookUrl is posted to the UI thread because it drives a view.
		webviewHook.setParseAttrsJs(attr.titleJs, attr.logoJs, attr.videoUrlJs);
		webviewHook.setHookCallback(new WebviewHook.HookCallback() {
			
			@Override
			public void onOver(boolean successed, String title, String urlPost, String urlVideo) {
				if(successed){
					// A successful extraction is cached under the same key, so the next play of
					// this URL skips the web view.
					BeanCache.get().putWithAge(key, urlVideo);
					mNewPlayItemInfo.setUrl(urlVideo);
					m_handler.obtainMessage(MSG_WHAT_REDIRECT_URL).sendToTarget();//播放解析出的视频地址
				}else{
					startActivity(IntentFactory.getWebIntent(PlayerFullAct.this,finalUrl, null,null));
					finish();
				}
			}
		});
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				webviewHook.hookUrl(finalUrl);
			}
		});
	}
	
	/**
	 * mRenderStarted is set on the first rendered frame and mVideoPrepared in onPrepared; both
	 * decide when the ad overlay may be removed. mPostedShowAdLog makes sure the shown event is
	 * logged once.
	 */
	private boolean mAdShowing=false,mRenderStarted=false,mVideoPrepared=false,mPostedShowAdLog=false;
	
	private boolean checkAdShow(PlayItemInfo playItemInfo){
		// Ads apply only to items with a positive blogId, and never when a nonzero "Rotate" extra
		// is present. mAd is kept even when the ad is not flagged for the start, so pause and end
		// ads can still use it. Returning true tells onCreate to hold playback.
		boolean yes=false;
		if(playItemInfo.blogId>0){
			Ad ad = AdJobber.getThis().getAd(playItemInfo.blogId, playItemInfo.blogCarrier);
			Drawable adDrawable=null;
			if(ad!=null){//loading ad image
				ad.resetShow();
				adDrawable=ad.getAdDrawable();
			}
			boolean noVideoAd = getIntent().getIntExtra("Rotate",0)!=0;
			if(noVideoAd){//旋转视频不出广告
				Logger.d("Ad is hided ,because of video roate.");
			}else{
				if(adDrawable!=null){
					initAdView(adDrawable,ad);
					mAd=ad;
					if(ad.isShowAt(4)){//开始时显示
						mAdCountDown=mAd.duration;
						refreshADCountDown();
						// Image rotation fires after one time segment and the countdown ticks
						// every 1000 ms, both through MyHandler.
						m_handler.sendEmptyMessageDelayed(MSG_WHAT_AD_SWITCH,ad.getTimeSegment());
						m_handler.sendEmptyMessageDelayed(MSG_WHAT_AD_COUNT_DOWN,1000);
						mAdShowing=true;
						yes=true;
					}
				}
			}
		}
		return yes;
	}
	
	private void initAdView(Drawable drawable,Ad ad){
        // Inflates the overlay, sizes it to the screen and inserts it just after the background
        // image among the root's children. It starts hidden unless flagged for the start.
        View view = LayoutInflater.from(this).inflate(R.layout.player_ad, null);
        
        ImageView adImage = (ImageView) view.findViewById(R.id.ad_img);
        adImage.setImageDrawable(drawable);
        
        TextView tvBottom = (TextView)view.findViewById(R.id.ad_txt_bottom);
		tvBottom.getPaint().setUnderlineText(true);//添加下划线
		tvBottom.setText("详细了解 >>");
		
        int[] wh={drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight()};
        caculateAdLayoutDimention(wh);
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(wh[0], wh[1]);
        lp.gravity = Gravity.CENTER;
        if(m_layoutRoot instanceof FrameLayout){
        	m_layoutRoot.addView(view, m_layoutRoot.indexOfChild(mVideoBgImageView)+1,lp);
        }else{
        	Logger.w(" add player advertisement err,when find position...");
        }
        view.setOnClickListener(this);
        if(!ad.isShowAt(4)) view.setVisibility(View.GONE);
        mAdView=view;
	}
	
	private void refreshADCountDown(){
		// Renders the remaining seconds with the number colored. At zero, if the video is still
		// not prepared, it shows the buffering text instead.
		TextView tView = (TextView) mAdView.findViewById(R.id.ad_txt_top);
		StringBuilder sbBuilder = new StringBuilder("广告剩余&nbsp;");
		sbBuilder.append(TextFormater.formatColorTxt(mAdCountDown+"", R.color.C3));
		sbBuilder.append("&nbsp;秒");
		
		if(mAdCountDown==0 && !mVideoPrepared) sbBuilder=new StringBuilder("视频缓冲...");
		
		tView.setText(Html.fromHtml(sbBuilder.toString()));
	}
	
	private void caculateAdLayoutDimention(int[] wh){
		// Scales the image to fill the screen along its tighter side, keeping its aspect, by
		// cross-multiplying the two ratios. Example: 400x300 on 1080x1920 gives diff 444000 > 0,
		// so it becomes 1080x810. A zero dimension or an equal aspect leaves the intrinsic size.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		
		int diff = wh[0]*size.y-wh[1]*size.x;
		if(wh[0]*wh[1]>0){
			if(diff>0){
				wh[1]=wh[1]*size.x/wh[0];
				wh[0]=size.x;
			}else if(diff<0){
				wh[0]=wh[0]*size.y/wh[1];
				wh[1]=size.y;
			}
		}
	}
	
	private void checkPauseAd(){
		// The pause ad hides the countdown text, since it has no fixed length, and rotates images
		// until checkStartAd cancels it.
		if(mAd!=null && mAd.isShowAt(2)){//暂停时显示
			mAdView.findViewById(R.id.ad_txt_top).setVisibility(View.GONE);
			mAdView.setVisibility(View.VISIBLE);
			m_handler.sendEmptyMessageDelayed(MSG_WHAT_AD_SWITCH,mAd.getTimeSegment());
			mAdShowing=true;
		}
	}
	
	private void checkStartAd(){
		// Acts only if an ad cycle is active, and stops the pending rotation so it does not touch
		// the hidden overlay.
		if(mAdShowing && mAd!=null && mAd.isShowAt(2)){
			mAdView.setVisibility(View.GONE);
			mAdView.findViewById(R.id.ad_txt_top).setVisibility(View.VISIBLE);
			m_handler.removeMessages(MSG_WHAT_AD_SWITCH);
			mAdShowing=false;
		}
	}
	
	private boolean checkCompleteAd(){
		// The end ad restarts the image cycle and the countdown from the full duration. Returning
		// true stops onCompletion from leaving; the countdown branch finishes once it sees the
		// completed state.
		boolean yes=false;
		if(mAd!=null && mAd.isShowAt(1)){//播放结束时显示
			mAdView.setVisibility(View.VISIBLE);
			mAdShowing=true;
			displayControlbar(false);
			
			mAd.resetShow();
			mAdCountDown=mAd.duration;
			refreshADCountDown();
			m_handler.sendEmptyMessageDelayed(MSG_WHAT_AD_SWITCH,mAd.getTimeSegment());
			m_handler.sendEmptyMessageDelayed(MSG_WHAT_AD_COUNT_DOWN,1000);
			yes=true;
		}
		return yes;
	}
	
	private void showLoading(boolean yes){
		if(yes){
			mLoadingCircle.setVisibility(View.VISIBLE);
		}else{
			mLoadingCircle.setVisibility(View.GONE);
		}
	}
	
	private void postErrLog(){
	    // Throttled by the shared timestamp: after a probe at t=0, an error at 30 s sends nothing
	    // and one at 60 s sends. The worker downloads the playing URL to log its HTTP status.
	    if(System.currentTimeMillis() - PROBE_NET_LAST_TIME >= 60000){
    	    PROBE_NET_LAST_TIME = System.currentTimeMillis();
    	    new Thread(){
                @Override
                public void run() {
                    String url = mVideoView.getVideoUrl();
                    logBuilder.append(" ").append(SkinDef.CLIENT_IDENTIFIER).append(" ").append(url);
                    HttpDonwload httpDonwload = new HttpDonwload();
                    httpDonwload.download(url);
                    logBuilder.append( " status="+ httpDonwload.getStatus());
                    AsyncRLogger.getLogger().put(AsyncRLogger.ACT_PLAY_ERR,logBuilder.toString());
                }
            }.start();
	    }
	}
	
	private class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			int nCurrent,nDuration;
			switch(msg.what){
			// At position 0 the count is set to MAX-1, and the increment makes it MAX, which is
			// not above MAX. So the bar hides on the first tick where playback has moved;
			// otherwise it hides after more than MAX ticks of moving playback.
			case MES_WHAT_TIMER:
				if(m_bContrlbarVisible){
					nCurrent = mVideoView.getCurrentPosition();
					nDuration = mVideoView.getDuration()/1000;
					if(nCurrent==0){//起始位置时加快控制条隐藏计数
						mContrlbarVisiCount=CONTROLBAR_VISI_TIMER_MAX-1;
					}
					mContrlbarVisiCount++;
					if(mContrlbarVisiCount>CONTROLBAR_VISI_TIMER_MAX && mVideoView.isPlaying() && mPlayCurrent!=nCurrent){
						displayControlbar(false);
					}
					mPlayCurrent=nCurrent;
					nCurrent =nCurrent/1000;
					// Current time in white over the total, as mm:ss: 125000 ms and 3600 s give
					// "02:05 /60:00".
					mViewPlayTime.setText(Html.fromHtml(String.format("<font color=white>%1$02d:%2$02d</font> /%3$02d:%4$02d", 
							nCurrent/60,nCurrent%60,nDuration/60,nDuration%60)));
					// A zero duration, as with streams not yet known, skips the update to avoid
					// dividing by zero.
					if(nDuration>0){
						m_SeekBar.setProgress((int)(nCurrent*100F/nDuration));//刷新进度条
					}
				}
				break;
			case MSG_WHAT_REDIRECT_URL:
				// Each background resolution path, and the proxy fallback in onErr, ends here with
				// the URL stored in mNewPlayItemInfo.
				mVideoView.setVideoURI(mNewPlayItemInfo.getUrl());//save init redirected url
				mVideoView.start();
				break;
			case MSG_WHAT_AD_SWITCH:
				// Rotation runs only while this window has focus, so opening the ad target ends
				// the chain. It is rescheduled while more images remain or while paused.
				if(hasWindowFocus()){//只切换当前正在展示的广告
					mAd.next();
					Drawable adDrawable=mAd.getAdDrawable();
					if(adDrawable!=null){
						ImageView adImage = (ImageView) mAdView.findViewById(R.id.ad_img);
						adImage.setImageDrawable(adDrawable);
					}
					if(mAd.hasNextShow() || mVideoView.isPaused()){
						m_handler.sendEmptyMessageDelayed(MSG_WHAT_AD_SWITCH,mAd.getTimeSegment());
					}
				}
				if(!mPostedShowAdLog){//认为广告显示就是显示了第一张
					mPostedShowAdLog=true;
					AdJobber.getThis().putEvent(AsyncRLogger.ACT_AD_SHOWED, 3, mNewPlayItemInfo.blogCarrier, mAd.id, mAd.getTimeAtShow(),mNewPlayItemInfo.blogId);
				}
				break;
			case MSG_WHAT_AD_COUNT_DOWN:
				// Counts down once a second while focused. At zero or on focus loss it either
				// finishes after an end ad or starts the video. Below API 17 there is no
				// rendering-start event, so the overlay is hidden at once; otherwise it stays with
				// buffering text until onInfo reports the first frame.
				mAdCountDown--;
				if(mAdCountDown>0 && hasWindowFocus()){
					refreshADCountDown();
					m_handler.sendEmptyMessageDelayed(MSG_WHAT_AD_COUNT_DOWN,1000);
				}else{
					if(mVideoView.isState(VideoView.STATE_COMPLETED)) { finishAct(); return; }//只显示了视频结束广告
					mVideoView.start();
					if(mVideoPrepared||mRenderStarted||MyEnvironment.API_LEVEL<17){
						mAdView.setVisibility(View.GONE);
					}else{
						refreshADCountDown();//video is not started to render...
					}
					mAdShowing=false;
				}
				break;
			}
		}
	}
	
	/**
	 * 播放初始时的模拟请求（仅获取重定向）
	 * **/
	private class ThreadPlayMock extends Thread{
    	 String playUrl;
    	 
    	/**
    	 * The request uses the URL formatted with "wifi" and only follows to the redirect; the
    	 * response is not used.
    	 */
    	public ThreadPlayMock(String url){
    		playUrl = AppHelper.formatPlayUrl(url, "wifi");
    	}
    	 
    	@Override
    	public void run(){
    		HttpClientManager httpClient = new HttpClientManager();
    		httpClient.setJustGetRedirect();
    		httpClient.requestUrl(playUrl);
    	}
    	
    }
	
	private class MyOnVideoListener implements OnVideoListener{
		boolean videoSizeInited;
		
		@Override
		public void onPrepared() {
			// If a start ad is still counting, the control bar is hidden so it does not cover the
			// ad.
			mVideoPrepared=true;
			setStatus(null);//refresh status txt
			showLoading(false);
			if(mVideoBgImageView.getVisibility()==View.VISIBLE) mVideoBgImageView.setVisibility(View.INVISIBLE);
			boolean adEndSet=mAd!=null&&mAdCountDown>0;
			if(adEndSet) displayControlbar(false);
			findViewById(R.id.layout_bottom).setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onStateChagne(int stateDest) {
			PlayerFullAct.this.onStateChagne(stateDest);
		}
		
		@Override
		public void onInfo(int what) {
			switch(what){
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				showLoading(true);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				showLoading(false);
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				mRenderStarted=true;
				if(mAdView!=null && mAdView.getVisibility()==View.VISIBLE) mAdView.setVisibility(View.GONE);
				break;
			}
		}
		
		@Override
		public void onBufferingUpdate(int percent) {
			// Secondary progress is scaled to the bar's max. The buffering percentage is shown
			// only while the bar is visible and playing; above 99 the status falls back to the
			// title.
			m_SeekBar.setSecondaryProgress(m_SeekBar.getMax()*percent/100);
			if(m_bContrlbarVisible && mVideoView.isPlaying()){
				setStatus(percent>99?null:("缓冲 "+percent+"%"));
			}
		}
		
		@Override
		public void onTimer() {
			// Refreshes stop while the user drags, so the thumb is not pulled back to the playing
			// position.
			if(m_bContrlbarVisible && !trackingTouch){//控制条在显示状态，定时向控制条Handler发送刷新消息。
				m_handler.sendEmptyMessage(MES_WHAT_TIMER);
			}
		}
		
		@Override
		public void onErr(int err1, int err2,boolean handled) {
			// Errors that the view already handled, or that arrive after finishAct, just leave.
			// The first error through the proxy drops its cache and replays the original network
			// URL, which the item still holds. Any later error is probed and logged, then the
			// player leaves.
			if(!mFinishOP && !handled){
				logBuilder.append(" err:").append(err1).append(",").append(err2);
				
				if(mHttpService !=null){//服务停用，直接访问真实消息源。
					mHttpService.delCache();
					mHttpService.stop();
					mHttpService = null;
					
					m_handler.obtainMessage(MSG_WHAT_REDIRECT_URL).sendToTarget();
					Logger.e(" HttpService play err ,start redirect play.");
					return;
				}else{
					postErrLog();
				}
			}
			finishAct();
		}
		
		@Override
		public void onCompletion() {
			mNewPlayItemInfo.playOk=true;
			if(!checkCompleteAd()){ //视频播放完毕
				finishAct();
			}
		}
		
		@Override
		public void onVideoSizeChanged(int width,int height){//根据视频尺寸和旋转角度设置横竖屏
			// Sizes with height 144 or width 176 are skipped, and only the first accepted size is
			// used.
			if(height==144 || width==176 || videoSizeInited) return;
			videoSizeInited=true;
			
			// An unrotated video goes landscape only if it is wider than tall and wider than the
			// screen. Rotated videos also swap the control bar to the matching side. Reverse
			// orientations are used only above API 8. Any other angle changes nothing here.
			int rotate= getIntent().getIntExtra("Rotate",0);//0,90,180,270
			switch(rotate){
			case 0:
				if(height<width && MyEnvironment.ScreenW<width){//显示宽度不够，就旋转着播放
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}else{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				mAbleDbClickOrientation=true;
				break;
			case 90:
				if(width>height){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}else{
					setRequestedOrientation(MyEnvironment.API_LEVEL>8?ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				initControlbar(R.layout.controlbar_right);
				break;
			case 180:
				if(width>height){
					setRequestedOrientation(MyEnvironment.API_LEVEL>8?ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}else{
					setRequestedOrientation(MyEnvironment.API_LEVEL>8?ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				initControlbar(R.layout.controlbar_top);
				break;
			case 270:
				if(width>height){
					setRequestedOrientation(MyEnvironment.API_LEVEL>8?ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}else{
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				initControlbar(R.layout.controlbar_left);
				break;
			}
			// Swipe-to-change-volume is enabled only for unrotated video.
			mVideoView.setGlideListener(rotate==0?new VolumeGlideListener():null);//旋转视频不设置
		}
	}
	
	private class PlayProgressChangeListenter implements GravitySeekBar.OnGravitySeekBarChangeListener{
		
		/**
		 * While dragging, only the time label previews the target: 300 s and progress 40 give
		 * "02:00 /05:00". The actual seek happens on release.
		 */
		public void onProgressChanged(GravitySeekBar seekBar, int progressD,boolean fromUser) {
			if(fromUser){
				int nDuration = mVideoView.getDuration()/1000;
				int nCurrent = nDuration*progressD/100;
				mViewPlayTime.setText(Html.fromHtml(String.format("<font color=white>%1$02d:%2$02d</font> /%3$02d:%4$02d", 
						nCurrent/60,nCurrent%60,nDuration/60,nDuration%60)));
				mContrlbarVisiCount=0;//刷新控制条倒计时
			}
		}
		
		public void onStartTrackingTouch(GravitySeekBar seekBar) {
			mContrlbarVisiCount=0;//刷新控制条倒计时
			trackingTouch=true;
		}

		/** 拖动进度条结束 */
		public void onStopTrackingTouch(GravitySeekBar seekBar) {
			mContrlbarVisiCount=0;//刷新控制条倒计时
			trackingTouch=false;
			
			if(mVideoView.canSeekForward()){
				// Seeks to duration * percent / 100 in ms and resumes playback. If forward seeking
				// is not possible, the bar is reset to 0.
				mVideoView.seekTo(mVideoView.getDuration()*seekBar.getProgress()/100);
				mVideoView.start();
			}else{
				seekBar.setProgress(0);//重设播放进度条
			}
		}
	}
	
	/**
	 * Maps the 0-100 bar onto the music stream's 0..max range. With max 15 and volume 7 the bar
	 * starts at 46, and dragging to 46 sets 15*46/100 = 6 because of integer truncation.
	 */
	private class VolumeChangeListener implements GravitySeekBar.OnGravitySeekBarChangeListener{

		AudioManager audioManager;
		
		int max;
		
		public VolumeChangeListener(){
			init();
		}
		
		/** 设置音量 */
		public void init() {
			// A max of 0 leaves the bar untouched to avoid dividing by zero.
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			if(audioManager!=null){
				max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if(max!=0){
					volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)  * 100 / max);
				}
			}
		}

		@Override
		public void onProgressChanged(GravitySeekBar seekBar, int progressD,boolean fromUser) {
			mContrlbarVisiCount=0;//刷新控制条倒计时
			if(audioManager!=null){
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,max * progressD / 100,0);
			}
		}

		@Override
		public void onStartTrackingTouch(GravitySeekBar seekBar) {
			mContrlbarVisiCount=0;//刷新控制条倒计时
		}

		@Override
		public void onStopTrackingTouch(GravitySeekBar seekBar) {
			mContrlbarVisiCount=0;//刷新控制条倒计时
		}
	}
	
	private class VolumeGlideListener implements VideoView.GlideListener{
		TextView volumeTxt;
		
		public VolumeGlideListener(){
			
		}
		
		@Override
		public void glideChange(int xChange) {
			// Converts swipe distance to a percentage of twice the bar width: width 400 and a
			// swipe of 80 give 10. Right adds and left subtracts, and the result is clamped to
			// 0-100.
			int change =Math.abs(xChange)*100/volumeSeekBar.getWidth()/2;
			if(xChange>0){//右
				change=volumeSeekBar.getProgress()+change;
			}else{//左
				change=volumeSeekBar.getProgress()-change;
			}
			if(change<0) change=0; else if(change>100) change=100;
			volumeSeekBar.setProgress(change);
			
			// The number is shown in a separate text only while the control bar, and so the volume
			// bar, is hidden; glideOver hides it again.
			if(!m_bContrlbarVisible){
				if(volumeTxt==null){
					volumeTxt = (TextView) findViewById(R.id.volume_adjust_txt);
				}
				if(volumeTxt.getVisibility()!=View.VISIBLE) volumeTxt.setVisibility(View.VISIBLE);
				volumeTxt.setText(""+change);
			}
		}

		@Override
		public void glideOver() {
			if(volumeTxt!=null) volumeTxt.setVisibility(View.GONE);
		}
		
	}
}
