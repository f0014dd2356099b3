/*
 * Wraps a TextureView video player in a FrameLayout that builds its player on the first play tap,
 * then switches among poster, loading spinner, mini progress bar and control bar, and can move
 * itself into the activity's content root for full screen. Clicks on the play button, the view
 * itself, and the back and full-screen buttons all go to one Listener, which also receives the
 * player's state, info and error callbacks and updates the views from them. While playing, a Timer
 * fires about once a second and posts to the Handler, which refreshes the time text and counts
 * down dismissCount to hide the control bar. The static playing reference keeps one player active
 * across instances: starting another releases the previous one, and the app's inactive hook
 * releases whichever is active. For valid URLs the player may be given the address returned by
 * MediaHttpService instead of the original, and after a player error the next checkCacheUrl call
 * skips that service once.
 */
package com.widget.support;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.widget.LibApp;
import com.widget.Prefers;
import com.widget.R;
import com.widget.ViewHelper;
import com.widget.clientservice.AsyncExecutor;
import com.widget.http.HttpUrlClient;
import com.widget.http.MediaHttpService;
import com.widget.util.Helper;
import com.widget.util.NetManager;
import com.widget.video.OnCompleteListener;
import com.widget.video.editor.EditorScheme;
import com.widget.video.player.Player;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 封装播放态timer,loading,全屏,浮动
 */
public class FloatPlayer extends FrameLayout {

	TextureView textureView;
	String playUrl, srtfile;
	EditorScheme.Zimu zimu;
	UPlayer uPlayer;
	TextView current, total, timedTextView;
	SeekBar seekProgress;
	ProgressBar miniProgressBar;
	ImageView playBtn, poster;
	View loadingCircle, layoutBar, recycleViewParent;
	/**
	 * isMini follows the measured width (see onLayout), isFull flips on each fullScreenSwitch, and
	 * isVisibleControl is changed only by switchControlbarShow, so it always matches whether the
	 * bar was last shown or hidden.
	 */
	boolean isMini = false, isFull = false,//
			isVisibleControl,// title, progress or not
			isVisibleControlAlways,isBackShowNotfull=false;
	/**
	 * parentOrig, layoutParamsOrig and playerViewIndex are recorded on entering full screen and
	 * used to put the view back in the same slot on leaving.
	 */
	ViewGroup parentOrig;
	ViewGroup.LayoutParams layoutParamsOrig;
	Timer timer;
	OrientationEventListener mOrientationListener;
	int playerViewIndex = 0;
	/**
	 * Width divided by height, used by onMeasure; the default 16/9 is about 1.778.
	 */
	float whScale = 16 / 9f;
	Listener listener = new Listener();
	OnCompleteListener onCompleteListener;
	View.OnClickListener outterClickListener;
	/**
	 * Static, so once the user accepts playing on mobile data, no player in the process prompts
	 * again.
	 */
	private static boolean WIFI_TIP_DIALOG_SHOWED = false;
	/**
	 * The single player allowed to play; setPlaying releases the previous one when another starts.
	 */
	static UPlayer playing;
	/**
	 * Number of upcoming checkCacheUrl calls that return the plain URL; onErr sets it to 1, so
	 * only the next play bypasses the local service.
	 */
	static int CACHE_INTERVAL = 0;// 每跳过 此数量 用一次缓存

	public FloatPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.float_player, this);
		findViewById(R.id.play).setOnClickListener(listener);
		playBtn = (ImageView) findViewById(R.id.play);
		// isMini is still false here, so the large icon is set; onChangeMini swaps it once layout
		// finds the view narrow.
		playBtn.setImageResource(isMini ? R.drawable.play_btn_m_selector : R.drawable.play_btn_selector);

		// Read once at construction; an unset preference counts as 1, so caching is on by default.
		isUseCache = Prefers.getPrefers().getValue(Prefers.IND_AUTO_CACHE_INPLAY, 1) == 1;
	}

	public void set(String playUrl, float whScale) {
		// Passing the same URL object again keeps the current player; otherwise an existing player
		// is released so the next play builds one for the new URL.
		if (playUrl == this.playUrl) return;
		if (this.uPlayer != null) close(true);
		this.playUrl = playUrl;
		// A ratio of zero or less keeps the previous value.
		if (whScale > 0) this.whScale = whScale;
	}

	public void asPreviewStyle() {
		// Hides the full-screen button and turns the play button into a bottom-right square as
		// tall as the control bar, then pins the controls visible.
		findViewById(R.id.fullscreen).setVisibility(View.INVISIBLE);
		LayoutParams params = (LayoutParams) playBtn.getLayoutParams();
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		params.width = findViewById(R.id.layout_bar).getLayoutParams().height;
		params.height = params.width;
		setVisiControlAlways();
	}

	//没有底边栏的 需要 左下 自定义 
	public void setVisiControlAlways() {
		// The flag is set before switching, so the bar is shown now and switchControlbarShow
		// refuses to hide it afterwards.
		isVisibleControlAlways = true;
		switchControlbarShow();
	}

	public void setSrtfile(String srtfile, EditorScheme.Zimu zimu) {
		// Must be called before the first play: checkPlayer hands subtitles to the player only
		// when it creates it, and srtfile wins over zimu.
		this.srtfile = srtfile;
		this.zimu = zimu;
		timedTextView = (TextView) findViewById(R.id.timedTxt);
		timedTextView.setVisibility(View.VISIBLE);
	}

	public void setOutterClickListener(View.OnClickListener outterClickListener) {
		this.outterClickListener = outterClickListener;
	}

	/** 由外部触发的播放 */
	public void play() {
		View v = findViewById(R.id.play);
		// Only acts while the play button is visible, so an external call cannot pause a playing
		// video whose button is hidden.
		if (v.getVisibility() == View.VISIBLE) listener.onClick(v);
	}

	public void playIfVisiPlayBtn() {

		// Does nothing while the player is already playing.
		if (uPlayer != null && uPlayer.getCurrentState() == Player.STATE_PLAYING) return;
		// Same as tapping the play button even when it is hidden, so a paused player resumes
		// through startPlay.
		listener.onClick(findViewById(R.id.play));
	}

	public void stop() {
		close(true);
	}

	public ImageView getPosterImgView() {
		if (poster == null) poster = (ImageView) findViewById(R.id.player_poster);
		return poster;
	}

	public void setBackShowNotfull(boolean isBackShowNotfull) {
		this.isBackShowNotfull = isBackShowNotfull;
	}

	public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
		this.onCompleteListener = onCompleteListener;
	}

	public int getCurrentState() {
		if (uPlayer != null) return uPlayer.getCurrentState();
		// -1 means no player has been created yet.
		return -1;
	}

	public int getCurrentPostion() {
		if (uPlayer == null) return 0;
		return uPlayer.getCurrentPosition();
	}

	public Bitmap getCurrentVideoBmp() {
		// textureView is assigned only in lazyInit, so this needs a prior play.
		return textureView.getBitmap();
	}

	public UPlayer getCurrentPlayer() {
		return uPlayer;
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// The view counts as mini when its width is at most 4/5 of ViewHelper.Width; with
			// Width 1080 the limit is 864, so 800 px is mini and 1080 px is not.
			boolean v = r - l > ViewHelper.Width * 4 / 5 ? false : true;
			if (isMini != v) {
				isMini = v;
				onChangeMini();
			}
		}
	}

	private void onChangeMini() {
		// The mini progress bar is looked up only once the player views exist, which lazyInit does
		// on the first play.
		if (isMini && miniProgressBar == null && textureView != null) miniProgressBar = (ProgressBar) findViewById(R.id.progress);
		if (miniProgressBar != null) miniProgressBar.setVisibility(isMini ? View.VISIBLE : View.GONE);
		// The control bar is GONE in mini mode; otherwise its visibility follows isVisibleControl.
		if (layoutBar != null) layoutBar.setVisibility(!isMini ? (isVisibleControl ? View.VISIBLE : View.INVISIBLE) : View.GONE);
		playBtn.setImageResource(isMini ? R.drawable.play_btn_m_selector : R.drawable.play_btn_selector);
		if (timedTextView != null) timedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewHelper.getDimension(isMini ? R.dimen.txt_zimu_mini : R.dimen.txt_zimu));
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (widthMeasureSpec != 0) {
			int w = MeasureSpec.getSize(widthMeasureSpec);
			if (w > 0) {
				int height = MeasureSpec.getSize(heightMeasureSpec);
				int heightMode = MeasureSpec.getMode(heightMeasureSpec);
				// Only an exact height of 0 is replaced: the height is derived from width, e.g.
				// 1080 / (16/9) = 607.5, cast to 607 px.
				if (height == 0 && heightMode == MeasureSpec.EXACTLY) {
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (w / whScale), MeasureSpec.EXACTLY);
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	

	/**
	 * releaseOuterClose is true from set and stop; the ERROR and IDLE state callbacks pass false
	 * and do not call release.
	 */
	private void close(boolean releaseOuterClose) {
		if (uPlayer != null) {
			if (releaseOuterClose) uPlayer.release(true);
			// Clears the shared slot only when it holds this view's player.
			if (uPlayer == playing) playing = null;
			uPlayer = null;
		}
		Activity top = BaseActivity.getTop();
		// When the top activity is finishing and holds this view, the texture is left alone and
		// restoreView returns right after notifying completion.
		boolean isFinish = top.isFinishing() && top.findViewById(R.id.float_palyer) == this;
		if (textureView != null && !isFinish) textureView.setVisibility(View.GONE);
		stopMediaHttpService(false);
		// Nulling total makes progressRefresh read the next player's duration again.
		total = null;
		// uPlayer is already null here, so restoreView reports completion to onCompleteListener.
		restoreView(true, isFinish);
	}

	boolean isUseCache;

	private void lazyInit() {
		// Runs on the first checkPlayer; setOnClickListener below also makes the whole view
		// clickable, which restoreView and the PLAYING state switch later.
		textureView = (TextureView) findViewById(R.id.textureview);
		textureView.setVisibility(View.VISIBLE);
		if (poster == null) poster = (ImageView) findViewById(R.id.player_poster);

		if (isMini) {
			if (miniProgressBar == null) miniProgressBar = (ProgressBar) findViewById(R.id.progress);
			miniProgressBar.setVisibility(View.VISIBLE);
		}

		ViewHelper.setClickListener(this, new int[]{R.id.fullscreen, R.id.player_back}, listener);
		setOnClickListener(listener);
		loadingCircle = findViewById(R.id.player_load);
	}

	private void checkPlayer() {
		if (textureView == null) lazyInit();
		// close sets the texture GONE, so a replay has to show it again.
		if (textureView.getVisibility() != View.VISIBLE) textureView.setVisibility(View.VISIBLE);
		// One UPlayer is kept across pause and resume; a new one is built only after close cleared
		// it.
		if (uPlayer == null) {
			uPlayer = new UPlayer();
			uPlayer.setOnVideoListener(listener);
			uPlayer.setVideoURI(isUseCache ? checkCacheUrl(playUrl) : playUrl, textureView);
			if (srtfile != null) uPlayer.setSrtfile(srtfile, new TimedTextListener());
			else if (zimu != null) uPlayer.setZimu(zimu, new ZimuListener());
		}
	}

	private class TimedTextListener implements MediaPlayer.OnTimedTextListener {
		@Override public void onTimedText(MediaPlayer pp, TimedText text) {
			// MediaPlayer timed text is Base64-decoded before display; a missing text clears the
			// subtitle.
			if (text == null || text.getText() == null) timedTextView.setText(null);
			else timedTextView.setText(new String(Base64.decode(text.getText(), Base64.DEFAULT)));
		}
	}

	private class ZimuListener implements Player.OnTimedTextListener {
		@Override public void onTimedText(String text) {
			timedTextView.setText(text);
		}
	}

	private void showLoading(boolean v) {
		int vi = v ? View.VISIBLE : View.GONE;
		// Skips setVisibility when the spinner already has the wanted state.
		if (loadingCircle.getVisibility() == vi) return;
		loadingCircle.setVisibility(vi);
	}

	private void startRender() {
		// The first rendered frame replaces the poster and ends the loading spinner.
		poster.setVisibility(View.GONE);
		showLoading(false);
	}

	private void restoreView(boolean changeBtn, boolean isFinish) {
		// Always stops the timer, even when the activity is finishing.
		closeTimer();

		// Completion is reported when no player remains or the player has finished, not on pause.
		if (onCompleteListener != null && (uPlayer == null || uPlayer.getCurrentState() == Player.STATE_PLAYBACK_COMPLETED)) {
			onCompleteListener.onComplete();
		}

		if (isFinish) return;
		setClickable(false);
		// changeBtn is false for pause and completion, so the last video frame stays instead of
		// the poster.
		if (changeBtn) poster.setVisibility(View.VISIBLE);
		showLoading(false);
		if (miniProgressBar != null) {
			miniProgressBar.setVisibility(View.GONE);
			miniProgressBar.setProgress(0);
		} else if (isVisibleControl) {
			switchControlbarShow();
		}
		playBtn.setSelected(false);
		playBtn.setVisibility(View.VISIBLE);
	}

	private void startTimer() {
		// No-op while a timer is running; closeTimer must run before a new one can start.
		if (timer != null) return;

		// In mini mode miniProgressBar is expected to be set already by lazyInit or onChangeMini.
		if (isMini && miniProgressBar.getVisibility() != View.VISIBLE) {
			miniProgressBar.setVisibility(View.VISIBLE);
			miniProgressBar.setProgress(0);
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				if (uPlayer == null) return;
				// The mini bar is set directly on the timer thread; the control bar work is posted
				// to the handler instead.
				if (isMini) miniProgressBar.setProgress(uPlayer.getCurrentPosition());
				if (isVisibleControl) handler.sendEmptyMessage(MSG_WHAT_TIMER);
			}
		}, 50, 1000);
	}

	private void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	static final int MSG_WHAT_TIMER = 0, MSG_WHAT_CLICK = 1;
	/**
	 * Registered with LibApp in setPlaying; releases whichever player holds the shared slot.
	 */
	static Runnable OnInvisibleRun = new Runnable() {
		@Override public void run() {
			if (playing != null) playing.release(true);
		}
	};

	private void setPlaying(UPlayer newPlayer) {
		// Records this view's uPlayer as the shared player and releases the one it replaces.
		if (playing == newPlayer) return;

		UPlayer p = playing;
		playing = uPlayer;
		if (p != null) p.release(true);
		LibApp.get().setInactiveListener(OnInvisibleRun);
	}

	private void startPlay() {
		if (uPlayer.isPlaying()) uPlayer.pause();
		else {
			setPlaying(uPlayer);
			// The spinner shows only for a fresh start; a resume from pause skips it.
			if (!uPlayer.isPaused()) showLoading(true);
			playBtn.setSelected(true);
			hidePlayBtn();
			uPlayer.start();
		}
	}

	private void hidePlayBtn() {
		// Pinned controls keep the play button visible while playing.
		if (isVisibleControlAlways) return;
		playBtn.setVisibility(View.INVISIBLE);
	}

	int dismissCount;

	private void resetDismissCount(int c) {
		// dismissCount is the number of timer ticks before the bar hides; values at or below 1
		// become 2, e.g. -1 gives 2 and 10 gives 10.
		if (c > 1) dismissCount = c;
		else dismissCount = 2;

		// Pinned controls get Integer.MAX_VALUE ticks.
		if (isVisibleControlAlways) dismissCount = Integer.MAX_VALUE;
	}

	private void switchControlbarShow() {
		// Pinned controls may be shown but are never hidden.
		if (isVisibleControlAlways == true && this.isVisibleControl) return;

		if (isVisibleControl) {
			playBtn.setVisibility(View.INVISIBLE);
			// In mini mode only the play button toggles; the bar and back button are left alone.
			if (!isMini) {
				layoutBar.setVisibility(View.INVISIBLE);
				if (isFull || isBackShowNotfull) findViewById(R.id.player_back).setVisibility(View.INVISIBLE);
			}
		} else {
			playBtn.setVisibility(View.VISIBLE);
			if (!isMini) {
				// layoutBar is looked up on the first show, and the hide branch runs only after a
				// show, so it is set by then.
				if (layoutBar == null) layoutBar = findViewById(R.id.layout_bar);
				layoutBar.setVisibility(View.VISIBLE);
				if (uPlayer != null && uPlayer.isInPlaybackState()) progressRefresh();
				if (isFull || isBackShowNotfull) findViewById(R.id.player_back).setVisibility(View.VISIBLE);
			}
		}
		isVisibleControl = !isVisibleControl;
	}

	/**
	 * 切换 这个Acivity 的全屏
	 */
	private void fullScreenSwitch() {
		Activity a = BaseActivity.getTop();
		// The player is notified before the TextureView is detached and reattached.
		if (uPlayer != null) uPlayer.setTextureSwitching();

		ActionBar actionBar = a.getActionBar();
		if (actionBar != null) {
			ViewHelper.disableABCShowHideAnimation(actionBar);
			if (isFull) actionBar.show();
			else actionBar.hide();
		}

		ViewGroup rootView = (ViewGroup) a.findViewById(android.R.id.content);
		// isFull still holds the old value here; it is flipped only at the end.
		if (isFull) {
			if (recycleViewParent != null) {
				recycleViewParent.setVisibility(View.VISIBLE);
				recycleViewParent = null;
			}
			// Removes the content root's last child, expected to be this view as added on
			// entering.
			rootView.removeViewAt(rootView.getChildCount() - 1);
			// Drops the placeholder so this view goes back into its old slot with its old layout
			// parameters.
			parentOrig.removeViewAt(playerViewIndex);
			parentOrig.addView(this, playerViewIndex, layoutParamsOrig);
			a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			BaseActivity.showSysNavigatorBar(a.getWindow());
			listenOrientation(a, false);
			LibApp.get().setBackHandle(null);
		} else {
			recycleViewParent = ViewHelper.searchParent(R.id.recycle_view, this);
			ViewGroup parent = (ViewGroup) getParent();
			int index = parent.indexOfChild(this);
			layoutParamsOrig = getLayoutParams();
			playerViewIndex = index;
			// A placeholder of the same size keeps the old parent's layout from collapsing while
			// this view is gone.
			View view = new View(getContext());
			view.setMinimumWidth(getWidth());
			view.setMinimumHeight(getHeight());
			parent.removeViewAt(index);
			parent.addView(view, index);
			rootView.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			parentOrig = parent;
			a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			BaseActivity.hideSysNavigatorBar(a.getWindow());
			if (recycleViewParent != null) {
				// The list ancestor is hidden only when its height is not wrap_content.
				if (recycleViewParent.getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
					recycleViewParent.setVisibility(View.INVISIBLE);
				}
			}
			listenOrientation(a, true);
			// Back presses now leave full screen instead of reaching the activity; the exit branch
			// clears this.
			LibApp.get().setBackHandle(new BackHandler() {
				@Override public boolean onBackPressed() {
					if (isFull) fullScreenSwitch();
					return true;
				}
			});
		}

		// The control bar is hidden on each switch.
		if (isVisibleControl) switchControlbarShow();
		isFull = !isFull;
	}

	private void listenOrientation(final Activity a, boolean cond) {
		// Turning off the listener forces portrait.
		if (!cond && mOrientationListener != null) {
			mOrientationListener.disable();
			mOrientationListener = null;
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			return;
		}
		OrientationEventListener orientationListener = new OrientationEventListener(a, SensorManager.SENSOR_DELAY_NORMAL) {
			boolean portrait = true;

			@Override
			public void onOrientationChanged(int orientation) {
				// Angles below 60 or above 300 count as portrait: 45 gives portrait, 90 and 280
				// give landscape; orientation is requested only when that result changes.
				boolean tmp = orientation < 60 || orientation > 300;
				if (portrait != tmp) {
					portrait = !portrait;
					a.setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
		};
		// A listener that cannot detect orientation is disabled and not kept.
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
			mOrientationListener = orientationListener;
		} else {
			orientationListener.disable();
		}
	}

	//刷出播放信息 ，事件
	private void progressRefresh() {
		if (uPlayer == null) return;
		// The seek views and their listener are bound once.
		if (current == null) {
			current = (TextView) findViewById(R.id.current);
			seekProgress = (SeekBar) findViewById(R.id.seek_progress);
			seekProgress.setOnSeekBarChangeListener(new ProgressChangeListener());
		}
		if (total == null) {
			total = (TextView) findViewById(R.id.total);
			int dur = uPlayer.getDuration();
			// Formats mm:ss with minutes uncapped: 125000 ms gives 02:05 and 3725000 ms gives
			// 62:05.
			total.setText(String.format("%1$02d:%2$02d", dur / 1000 / 60, dur % 60000 / 1000));
			seekProgress.setMax(dur);
		}
		int posi = uPlayer.getCurrentPosition();
		current.setText(String.format("%1$02d:%2$02d", posi / 1000 / 60, posi % 60000 / 1000));
		seekProgress.setProgress(posi);
	}

	private class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Touch activity sets 10 ticks so the bar stays up while dragging; releasing seeks and
		 * falls back to 2 ticks.
		 */
		@Override public void onProgressChanged(SeekBar sb, int pro, boolean isTouch) {
			if (isTouch) resetDismissCount(10);
		}

		@Override public void onStartTrackingTouch(SeekBar sb) {
			resetDismissCount(10);
		}

		@Override
		public void onStopTrackingTouch(SeekBar sb) {
			if (uPlayer != null) uPlayer.seekTo(sb.getProgress());
			hidePlayBtn();
			resetDismissCount(-1);
		}
	}

	private void showWifiTips() {
		// Continue starts playback and sets the static flag; Stop or cancel only leaves full
		// screen, keeping the created player unstarted.
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.getTop());
		builder.setMessage("正在使用移动网络，继续播放将消耗流量");
		builder.setPositiveButton("继续播放", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface di, int arg1) {
				di.dismiss();
				startPlay();
				WIFI_TIP_DIALOG_SHOWED = true;
			}
		});
		builder.setNegativeButton("停止播放", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface di, int arg1) {
				di.dismiss();
				if (isFull) {
					di.dismiss();
					fullScreenSwitch();
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface di) {
				di.dismiss();
				if (isFull) {
					di.dismiss();
					fullScreenSwitch();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Created with the looper of the thread building the view, so messages from the timer thread
	 * are handled there.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_WHAT_TIMER:
					// Timer ticks are posted only while the bar is shown, so reaching zero hides
					// it; mini mode skips the text refresh.
					if (--dismissCount <= 0) switchControlbarShow();
					if (isMini) return;
					progressRefresh();
					break;
				case MSG_WHAT_CLICK:
					// The delayed single tap, sent 300 ms after it unless a second tap cancels it.
					switchControlbarShow();
					break;
				default:
					break;
			}
		}
	};

	private class Listener implements View.OnClickListener, UPlayer.OnVideoListener {
		@Override public void onClick(View view) {
			// The outer listener sees every click first, and every click ends by resetting
			// dismissCount to 2 ticks.
			if (outterClickListener != null) outterClickListener.onClick(view);

			int id = view.getId();
			if (id == R.id.player_back || id == R.id.fullscreen) {
				fullScreenSwitch();
			} else if (id == R.id.float_palyer) {
				// Taps on the view itself count only while playing: a first tap shows the bar
				// after 300 ms, a second tap within 250 ms cancels that and toggles full screen,
				// and a tap while the bar is shown hides it at once.
				if (uPlayer != null && uPlayer.isPlaying()) {
					long t = System.currentTimeMillis();
					// a second tap within 250ms toggles full screen
					if (t - lastTime < 250) {
						handler.removeMessages(MSG_WHAT_CLICK);
						fullScreenSwitch();
					} else if (isVisibleControl) {
						switchControlbarShow();
					} else {
						handler.sendEmptyMessageDelayed(MSG_WHAT_CLICK, 300);
					}
					lastTime = System.currentTimeMillis();
				}
			} else if (id == R.id.play) {
				checkPlayer();
				// Prompts only before the user has accepted, when not on Wi-Fi, and for a network
				// file.
				if (!WIFI_TIP_DIALOG_SHOWED && !NetManager.get().isWifiConnected() && Helper.isNetFile(playUrl)) showWifiTips();
				else startPlay();
			}
			resetDismissCount(-1);
		}

		@Override
		public void onPrepared() {
			// The mini bar's max is the duration in ms, matching the positions the timer sets.
			if (isMini) miniProgressBar.setMax(uPlayer.getDuration());
		}

		long lastTime;

		@Override public void onVideoSizeChanged(int w, int h) {
			((PlayerTextureView) textureView).setVideoSize(w, h);
		}

		@Override public void onStateChagne(int state) {
			// PLAYING claims the shared slot and starts the timer; ERROR and IDLE close without
			// release; PAUSED and COMPLETED restore the button and keep the last frame, and
			// completion also leaves full screen.
			switch (state) {
				case Player.STATE_PLAYING:
					setPlaying(uPlayer);
					startTimer();
					break;
				case Player.STATE_ERROR:
				case Player.STATE_IDLE:
					close(false);
					break;
				case Player.STATE_PLAYBACK_COMPLETED:
					if (isFull) fullScreenSwitch();
					restoreView(false, false);
					break;
				case Player.STATE_PAUSED: {
					restoreView(false, false);
					break;
				}
			}

			// Only playing keeps the screen on and the player clickable; every other state stops
			// the progress timer.
			if (state == Player.STATE_PLAYING) {
				setKeepScreenOn(true);
				setClickable(true);
			} else {
				setKeepScreenOn(false);
				closeTimer();
			}
		}

		@Override
		public void onErr(int err, int err_ext, boolean just_error_tip) {
			// Stops the local service and deletes its cache, then makes the next checkCacheUrl
			// call use the plain URL.
			if (!just_error_tip) Toast.makeText(getContext(), "play err: " + err + " ," + err_ext, Toast.LENGTH_SHORT).show();
			stopMediaHttpService(true);
			CACHE_INTERVAL = 1;
		}

		@Override
		public void onInfo(int i) {
			switch (i) {
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					showLoading(true);
					break;
				case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
					startRender();
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					showLoading(false);
					break;
			}
		}

		@Override public void onBufferingUpdate(int percent) {}
	}

	private String checkCacheUrl(String url) {
		// Invalid URLs and URLs hit while CACHE_INTERVAL is above zero are returned unchanged.
		if (!Helper.isValidUrl(url)) return url;
		if (CACHE_INTERVAL > 0) {
			--CACHE_INTERVAL;
			return url;
		}
		mediaHttpService = new MediaHttpService();
		String perhaps_redirect = mediaHttpService.setVideoUrl(url);
		// A non-null result from setVideoUrl is used directly and also triggers mockPlayOnce;
		// otherwise the URL returned by start() is played.
		if (perhaps_redirect == null) perhaps_redirect = mediaHttpService.start();
		else mockPlayOnce(url);
		return perhaps_redirect;
	}

	private void mockPlayOnce(final String url) {
		// Runs on AsyncExecutor: one request to the formatted URL with setJustGetRedirect, and its
		// result is not used.
		AsyncExecutor.get().submit(new Runnable() {
			@Override public void run() {
				HttpUrlClient c = new HttpUrlClient();
				c.setJustGetRedirect();
				c.requestUrlOnce(ViewHelper.formatPlayUrl(url));
			}
		});
	}

	MediaHttpService mediaHttpService;

	private void stopMediaHttpService(boolean cleanCache) {
		if (mediaHttpService != null) {
			// Only onErr asks to delete the cache; close just stops the service.
			if (cleanCache) mediaHttpService.delCache();
			mediaHttpService.stop();
			mediaHttpService = null;
		}
	}

	/**
	 * Empty, so this view's selected state is not passed down to its children, leaving playBtn's
	 * selected state under the code's own control.
	 */
	@Override  public void dispatchSetSelected(boolean selected) {}
}
