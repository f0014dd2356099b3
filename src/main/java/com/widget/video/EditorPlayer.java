/*
 * Video player view that lays out a poster, play button, subtitle text and either a mini progress
 * bar or a full control bar over a TextureView, and drives a CodecXPlayer on it. set and replace
 * only store URLs and media parameters. checkPlayer creates the player on demand, first binding
 * views through lazyInit and then passing on whatever settings were cached while no player
 * existed. The inner Listener is both click handler and player callback, so player state changes
 * restore the view, start or stop the progress timer and toggle keeping the screen on. The timer
 * ticks on its own thread and posts to handler, which refreshes progress and counts dismissCount
 * down to auto-hide the controls.
 */
package com.widget.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.widget.R;
import com.widget.ViewHelper;
import com.widget.support.PlayerTextureView;
import com.widget.video.editor.FAttr;
import com.widget.video.player.CodecXPlayer;
import com.widget.video.player.Player;
import com.widget.video.player.XPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class EditorPlayer extends FrameLayout {

	/**
	 * Null until checkPlayer creates it, and null again after close or set.
	 */
	CodecXPlayer uPlayer;

	TextureView textureView;

	/**
	 * Starts true and is recomputed in onLayout from the view width; mini mode shows the thin
	 * progress bar instead of the control bar and uses the smaller play drawable.
	 */
	boolean isMini = true;

	boolean isFull = false;

	/**
	 * While true, close leaves the poster hidden because restoreView gets !isPlayFollow; the first
	 * startPlay clears it.
	 */
	boolean isPlayFollow;

	String playUrls[];

	Player.ParamMedia paramMedia;
	FAttr fragAttrs[];
	ProgressBar miniProgressBar;
	View layoutBar;
	TextView timedTextView;
	Player.OnFrameListener onFrameListener;
	/**
	 * Kept so checkPlayer can hand the subtitle mode to a player created later.
	 */
	int zimuShowType;

	View.OnClickListener outterClickListener;

	ImageView playBtn;

	/**
	 * The listener field initializer runs before this body, so listener is already set when it is
	 * wired to the play button.
	 */
	public EditorPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.float_eplayer, this);
		findViewById(R.id.play).setOnClickListener(listener);
		playBtn = (ImageView) findViewById(R.id.play);
		playBtn.setImageResource(isMini ? R.drawable.play_btn_m_selector
				: R.drawable.play_btn_selector);
	}

	/**
	 * Releases and drops any current player, so the next play builds a fresh one from these
	 * values; fragment attributes are cleared and a null paramMedia is replaced with a default.
	 */
	public EditorPlayer set(String[] playUrls, float whScale,
			boolean isPlayFollow, Player.ParamMedia paramMedia) {

		this.isPlayFollow = isPlayFollow;

		if (uPlayer != null) {
			close(true);
		}

		this.playUrls = playUrls;
		this.whScale = whScale;

		this.paramMedia = paramMedia != null ? paramMedia : new Player.ParamMedia();
		fragAttrs = null;

		return this;
	}

	/**
	 * Unlike set, keeps a live player and points it at the new sources; paramMedia is stored as
	 * given, even null. Clearing total makes progressRefresh read the new duration.
	 */
	public EditorPlayer replace(String[] playUrls, Player.ParamMedia paramMedia,
			FAttr[] attrs, boolean isPlayFollow) {
		this.isPlayFollow = isPlayFollow;
		this.playUrls = playUrls;
		this.fragAttrs = attrs;
		this.paramMedia = paramMedia;

		if (uPlayer != null) {
			uPlayer.setFragAttr(attrs);
			uPlayer.setVideoURI(playUrls, textureView, paramMedia);
			total = null;
		}

		return this;
	}

	/**
	 * Shows the subtitle view right away; a player created later gets the mode from checkPlayer.
	 */
	public void setZimu(int showType) {
		zimuShowType = showType;
		timedTextView = (TextView) findViewById(R.id.timedTxt);
		timedTextView.setVisibility(View.VISIBLE);

		if (uPlayer != null) {
			uPlayer.setSrtfiles(showType, new TimedTextListener());
		}
	}

	public void setFragAttrs(FAttr attrs[]) {
		fragAttrs = attrs;
		if (uPlayer != null) {
			uPlayer.setFragAttr(fragAttrs);
		}
	}

	public void showTaiciView(boolean isshow) {
		if (timedTextView != null) {
			timedTextView.setVisibility(isshow ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void setFrameListener(Player.OnFrameListener l) {
		this.onFrameListener = l;
		if (uPlayer != null) {
			uPlayer.setOnFrameListener(l);
		}
	}

	public void setOutterClickListener(View.OnClickListener l) {
		this.outterClickListener = l;
	}

	/**
	 * Width-to-height ratio used by onMeasure, 16:9 by default.
	 */
	float whScale = 1.7777778f;
	ImageView poster;
	ImageView decor;

	Listener listener = new Listener();

	public ImageView getPosterImgView() {
		if (poster == null) {
			poster = (ImageView) findViewById(R.id.player_poster);
		}
		return poster;
	}

	public ImageView getDecorImageView() {
		if (decor == null) {
			decor = (ImageView) findViewById(R.id.player_decor);
		}
		return decor;
	}

	public XPlayer getInnerPlayer() {
		checkPlayer();
		return uPlayer;
	}

	public void checkInnerPlayerReady() {
		checkPlayer();
	}

	/**
	 * Clicks play only before first playback: if a player exists and its poster is already hidden,
	 * it does nothing.
	 */
	public void playIfInVirgin() {
		if (uPlayer != null) {
			if (getPosterImgView().getVisibility() != View.VISIBLE)
				return;
		}
		listener.onClick(findViewById(R.id.play));
	}

	public void playIfNot() {
		View playBtn = findViewById(R.id.play);
		// Acts only on an existing player that is not playing, since the click toggles between
		// play and pause.
		if (uPlayer == null || uPlayer.isPlaying()) {
			return;
		}
		if (playBtn.getVisibility() == View.VISIBLE) {
			listener.onClick(playBtn);
		}
	}

	/**
	 * Goes through the same click path, so on a playing video this pauses it.
	 */
	public void play() {
		View playBtn = findViewById(R.id.play);
		if (playBtn.getVisibility() == View.VISIBLE) {
			listener.onClick(playBtn);
		}
	}

	public void play(int index, int start, int end) {
		checkPlayer();
		uPlayer.play(index, start, end);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Example: with ViewHelper.Width 1080 the threshold is 864, so a 900-wide layout is
			// full mode and a 600-wide one is mini.
			boolean m = (right - left) > ViewHelper.Width * 4 / 5 ? false
					: true;
			if (isMini != m) {
				isMini = m;
				onChangeMini();
			}
		}
	}

	private void onChangeMini() {
		if (miniProgressBar != null) {
			miniProgressBar.setVisibility(isMini ? View.VISIBLE : View.GONE);
		}
		if (layoutBar != null) {
			layoutBar.setVisibility(isMini ? View.GONE
					: isVisibleControl ? View.VISIBLE : View.INVISIBLE);
		}

		playBtn.setImageResource(isMini ? R.drawable.play_btn_m_selector
				: R.drawable.play_btn_selector);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A zero EXACTLY height is taken as a request to derive it, and height becomes width /
		// whScale; for example, 1080 wide at the default ratio gives 607.
		if (widthMeasureSpec != 0) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			if (width > 0) {
				int height = MeasureSpec.getSize(heightMeasureSpec);
				if (height == 0
						&& MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(
							(int) (width / whScale), MeasureSpec.EXACTLY);
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void close(boolean isSureToClose) {
		if (uPlayer != null) {
			// With isSureToClose false the reference is dropped without a release, which is what
			// the idle and error callbacks do.
			if (isSureToClose)
				uPlayer.release(true);
			uPlayer = null;
		}
		if (textureView != null) {
			textureView.setVisibility(View.GONE);
		}
		// Forces progressRefresh to reread the duration for the next player.
		total = null;
		restoreView(!isPlayFollow);
	}

	private void lazyInit() {
		textureView = (TextureView) findViewById(R.id.textureview);
		textureView.setVisibility(View.VISIBLE);

		if (poster == null)
			poster = (ImageView) findViewById(R.id.player_poster);

		if (miniProgressBar == null)
			miniProgressBar = (ProgressBar) findViewById(R.id.progress);
		if (isMini) {
			miniProgressBar.setVisibility(View.VISIBLE);
		}
		// Taps on the whole view then reach Listener.onClick, which acts on them only when this
		// view's id is float_palyer.
		setOnClickListener(listener);

		loadingCircle = findViewById(R.id.player_load);
	}

	/**
	 * Views are bound on first use; a new player receives the cached attributes, sources, subtitle
	 * mode and both listeners.
	 */
	private void checkPlayer() {
		if (textureView == null)
			lazyInit();

		if (textureView.getVisibility() != View.VISIBLE) {
			textureView.setVisibility(View.VISIBLE);
		}
		if (uPlayer == null) {
			uPlayer = new CodecXPlayer();
			uPlayer.setFragAttr(fragAttrs);
			uPlayer.setVideoURI(playUrls, textureView, paramMedia);
			uPlayer.setSrtfiles(zimuShowType, new TimedTextListener());
			uPlayer.setOnVideoListener(listener);
			uPlayer.setOnFrameListener(onFrameListener);
		}
	}

	private void startRender() {
		poster.setVisibility(View.GONE);
		showLoading(false);
	}

	/**
	 * Returns to the idle look: the play button is shown and unselected, the progress UI is hidden
	 * and the timer is stopped; the poster is shown only when asked.
	 */
	private void restoreView(boolean visableFirstScreen) {
		playBtn.setSelected(false);
		playBtn.setVisibility(View.VISIBLE);

		if (visableFirstScreen)
			poster.setVisibility(View.VISIBLE);

		showLoading(false);
		if (isMini)
			miniProgressBar.setVisibility(View.GONE);
		else if (isVisibleControl)
			layoutBar.setVisibility(View.INVISIBLE);

		closeTimer();
	}

	Timer timer;
	Runnable OnInvisibleRun = new Runnable() {

		@Override
		public void run() {
			if (uPlayer != null) {
				uPlayer.release(true);
			}
		}
	};

	private void startTimer() {
		if (timer == null) {
			// At most one timer runs at a time. Its task runs on the Timer thread, so control-bar
			// updates go through handler messages; the first tick comes after 500 ms, then one
			// every second.
			if (isMini && miniProgressBar.getVisibility() != VISIBLE) {
				miniProgressBar.setVisibility(VISIBLE);
				miniProgressBar.setProgress(0);
			}
			timer = new Timer();
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (uPlayer == null)
						return;
					if (isMini)
						miniProgressBar.setProgress(uPlayer
								.getCurrentPosition());

					// Messages are sent only while controls are visible, so dismissCount counts
					// down only then.
					if (isVisibleControl)
						handler.sendEmptyMessage(MSG_WHAT_PROGRESS_REFRESH);
				}

			}, 500, 1000);
		}
	}

	private void closeTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void startPlay() {
		if (uPlayer.isPlaying()) {
			uPlayer.pause();
		} else {
			// isPaused tells a resume from a fresh start; only a fresh start asks for the loading
			// indicator.
			if (!uPlayer.isPaused())
				showLoading(true);
			uPlayer.start();
		}

		if (isPlayFollow) {
			isPlayFollow = false;
		}
	}

	private void hidePlayBtn() {
		playBtn.setVisibility(View.INVISIBLE);
	}

	final static int MSG_WHAT_CLICK = 1;
	final static public int MSG_WHAT_PROGRESS_REFRESH = 0;

	int dismissCount;

	/**
	 * Values below 2 become 2: clicks pass -1, so the controls stay for about two ticks, while
	 * seek-bar drags pass 10.
	 */
	private void resetDismissCount(int initValue) {
		dismissCount = initValue > 1 ? initValue : 2;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_CLICK:
				switchControlbarShow();
				break;

			case MSG_WHAT_PROGRESS_REFRESH:
				// Hides the controls once the count runs out; after that isVisibleControl is false
				// and the timer stops sending refreshes.
				if (--dismissCount <= 0) {
					switchControlbarShow();
				}
				// Mini mode has no time labels or seek bar to update.
				if (isMini) {
					return;
				}
				progressRefresh();
				break;
			}
		}
	};

	boolean isVisibleControl;

	/**
	 * Toggles the controls; the layout bar is looked up only on the show path, and the back button
	 * is touched only in full screen.
	 */
	private void switchControlbarShow() {
		if (isVisibleControl) {
			hidePlayBtn();
			if (!isMini) {
				layoutBar.setVisibility(View.INVISIBLE);
				if (isFull) {
					View back = findViewById(R.id.player_back);
					back.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			playBtn.setVisibility(View.VISIBLE);

			if (!isMini) {
				if (layoutBar == null) {
					layoutBar = findViewById(R.id.layout_bar);
				}
				layoutBar.setVisibility(View.VISIBLE);
				if (uPlayer != null && uPlayer.isInPlaybackState())
					progressRefresh();
				if (isFull) {
					View back = findViewById(R.id.player_back);
					back.setVisibility(View.VISIBLE);
				}
			}
		}
		isVisibleControl = !isVisibleControl;
	}

	TextView current;
	/**
	 * Also serves as a flag: null means the duration label and seek maximum still need setting.
	 */
	TextView total;
	SeekBar seekProgress;

	private void progressRefresh() {
		if (current == null) {
			current = (TextView) findViewById(R.id.current);
			seekProgress = (SeekBar) findViewById(R.id.seek_progress);
			seekProgress
					.setOnSeekBarChangeListener(new ProgressChangeListener());
		}
		if (total == null) {
			total = (TextView) findViewById(R.id.total);

			int duration = uPlayer.getDuration();
			// Converts milliseconds to mm:ss; for example, 125000 gives 02:05.
			total.setText(String.format("%1$02d:%2$02d", duration / 60000,
					duration % 60000 / 1000));
			seekProgress.setMax(duration);

		}

		int pos = uPlayer.getCurrentPosition();

		current.setText(String.format("%1$02d:%2$02d", pos / 60000,
				pos % 60000 / 1000));
		seekProgress.setProgress(pos);

	}

	private class Listener implements OnClickListener, Player.OnVideoListener {
		long lastClickTime;

		@Override
		public void onClick(View v) {
			// The outer listener sees every click first, whether or not it is handled here.
			if (outterClickListener != null)
				outterClickListener.onClick(v);
			int id = v.getId();
			if (id == R.id.play) {
				checkPlayer();
				startPlay();
			} else if (id == R.id.float_palyer) {
				// Tapping the view toggles the controls only while playing.
				if (uPlayer != null && uPlayer.isPlaying()) {
					switchControlbarShow();
					lastClickTime = System.currentTimeMillis();
				}
			}
			resetDismissCount(-1);

		}

		@Override
		public void onPrepared() {
			// Below API level 17 the poster is hidden at prepare time; otherwise it waits for the
			// rendering-start event in onInfo.
			if (Build.VERSION.SDK_INT < 17)
				startRender();

			if (isMini)
				miniProgressBar.setMax(uPlayer.getDuration());
		}

		/**
		 * The layout's texture view must be a PlayerTextureView for this cast.
		 */
		@Override
		public void onVideoSizeChanged(int width, int height) {
			((PlayerTextureView) textureView).setVideoSize(width, height);
		}

		@Override
		public void onSeekComplet() {
			if (poster.getVisibility() == View.VISIBLE)
				getPosterImgView().setVisibility(View.GONE);
		}

		@Override
		public void onStateChagne(int state) {

			// Only playing keeps the screen on and the progress timer running. Every other state
			// clears both below. Idle and error states drop the player without releasing it.
			switch (state) {
			case Player.STATE_STOPED:
				restoreView(true);
				break;

			case Player.STATE_PLAYING:
				playBtn.setSelected(true);
				hidePlayBtn();
				startTimer();
				break;

			case Player.STATE_PAUSED:
				restoreView(false);
				break;

			case Player.STATE_PLAYBACK_COMPLETED:
				restoreView(false);
				break;

			case Player.STATE_IDLE:
			case Player.STATE_ERROR:
				close(false);
				break;

			default:
				break;
			}

			if (state == Player.STATE_PLAYING) {
				getActivity().getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getActivity().getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				closeTimer();
			}

		}

		@Override
		public void onErr(int what, int extra, boolean hidePrompt) {
			if (!hidePrompt) {
				Toast.makeText(getContext(), "play err: " + what + " ," + extra,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onInfo(int what) {
			switch (what) {
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				startRender();
				break;

			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				showLoading(true);
				break;

			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				showLoading(false);
				break;
			}
		}

		@Override
		public void onBufferingUpdate(int percent) {
		}

	}

	View loadingCircle;

	private void showLoading(boolean isShow) {
	}

	private class ProgressChangeListener implements
			SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				resetDismissCount(10);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			resetDismissCount(10);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Seeking happens only on release; during the drag dismissCount stays at 10, so the
			// bar remains.
			uPlayer.seekTo(seekBar.getProgress());
			hidePlayBtn();
			resetDismissCount(-1);
		}
	}

	private class TimedTextListener implements Player.OnTimedTextListener {
		@Override
		public void onTimedText(String subtt) {
			if (subtt != null) {
				timedTextView.setText(subtt);
			} else {
				timedTextView.setText(null);
			}
		}

	}

	private Activity getActivity() {
		// The view must be hosted with an Activity context, or this cast throws.
		return (Activity) getContext();
	}

}
