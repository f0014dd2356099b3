/*
 * Wraps a MediaPlayer in a surface view. The player is created or reset in open, which runs only
 * once both a URL and a created surface exist, so setVideoURI and surfaceCreated each try it.
 * start and seekTo called before preparation are remembered and applied in onPrepared, seek first.
 * While the view is attached to a window, a 500 ms timer calls onTimer; detaching stops it and
 * releases the player but keeps the URL, so the next surface creation reopens it. onMeasure keeps
 * the video's aspect ratio inside the offered size.
 */
package com.bravatro.weibo.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.widget.PlayerSurfaceView;

/**
 * 基于系统MediaPlayer的视频播放视图。状态值：-1出错,0空闲,1准备中,2已准备,3播放,4暂停,5播放完；
 * 状态变化、缓冲、出错、定时(500ms)等通过OnVideoListener通知
 */
public class VideoView extends PlayerSurfaceView implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener, Runnable {
	public static final int STATE_ERROR = -1, STATE_IDLE = 0, STATE_PREPARING = 1, STATE_PREPARED = 2,
			STATE_PLAYING = 3, STATE_PAUSED = 4, STATE_COMPLETED = 5;
	static final int TIMER_PERIOD = 500;

	MediaPlayer mPlayer;
	String mUrl;
	int mState = STATE_IDLE;
	OnVideoListener mListener;
	/**
	 * mStartPending holds a start requested before preparation; mMute is reapplied to every new or
	 * reset player.
	 */
	boolean mStartPending, mMute;
	/**
	 * -1 means no pending seek; otherwise a position in ms to seek to once prepared.
	 */
	int mSeekPending = -1;
	int mVideoW, mVideoH;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnVideoListener(OnVideoListener l) {
		mListener = l;
	}

	/** 设置播放地址；surface已创建时立即开始准备，否则在surface创建后准备 */
	public void setVideoURI(String url) {
		mUrl = url;
		mStartPending = false;
		mSeekPending = -1;
		// With no surface, open() cannot run, so the old stream is reset here; with a surface,
		// open() resets it itself.
		if (mPlayer != null && !isCreated()) {
			mPlayer.reset();
			setState(STATE_IDLE);
		}
		open();
	}

	public String getVideoUrl() {
		return mUrl;
	}

	private void open() {
		// Without a URL or a created surface nothing happens; surfaceCreated calls back in later.
		if (mUrl == null || !isCreated())
			return;
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setScreenOnWhilePlaying(true);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnInfoListener(this);
			mPlayer.setOnBufferingUpdateListener(this);
			mPlayer.setOnVideoSizeChangedListener(this);
		} else
			mPlayer.reset();
		// Set directly, without notifying the listener; the PREPARING change below is what the
		// listener hears.
		mState = STATE_IDLE;
		try {
			mPlayer.setDataSource(mUrl);
			mPlayer.setDisplay(getHolder());
			// Reapplies the stored mute flag to the new or reset player.
			setMute(mMute);
			mPlayer.prepareAsync();
			setState(STATE_PREPARING);
		} catch (Exception e) {
			Logger.e("video open err " + mUrl + " " + e);
			// Setup failures go through onError, so the listener sees STATE_ERROR just as for a
			// playback error.
			onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void setState(int state) {
		// The listener hears only real changes; setting the same state twice notifies once.
		if (mState != state) {
			mState = state;
			if (mListener != null)
				mListener.onStateChagne(state);
		}
	}

	public boolean isState(int state) {
		return mState == state;
	}

	public void start() {
		// Prepared, playing, paused and completed all allow start; idle, preparing and error queue
		// it.
		if (mState >= STATE_PREPARED) {
			mPlayer.start();
			setState(STATE_PLAYING);
		} else
			mStartPending = true;
	}

	public void pause() {
		// Clears a queued start, so a pause before preparation prevents autoplay.
		mStartPending = false;
		if (mState == STATE_PLAYING) {
			mPlayer.pause();
			setState(STATE_PAUSED);
		}
	}

	public boolean isPlaying() {
		return mState == STATE_PLAYING;
	}

	public boolean isPaused() {
		return mState == STATE_PAUSED;
	}

	public boolean isCompleted() {
		return mState == STATE_COMPLETED;
	}

	public boolean canPause() {
		return mState == STATE_PLAYING;
	}

	/** 已准备且有时长(非直播)时可拖动 */
	public boolean canSeekForward() {
		// MediaPlayer reports a non-positive duration when it has none, as for live streams.
		return mState >= STATE_PREPARED && mPlayer.getDuration() > 0;
	}

	public void seekTo(int ms) {
		// Only the latest seek requested before preparation is kept.
		if (mState >= STATE_PREPARED)
			mPlayer.seekTo(ms);
		else
			mSeekPending = ms;
	}

	public int getCurrentPosition() {
		return mState >= STATE_PREPARED ? mPlayer.getCurrentPosition() : 0;
	}

	public int getDuration() {
		return mState >= STATE_PREPARED ? mPlayer.getDuration() : 0;
	}

	/** 播放进度，0..1000 */
	public int getProgress() {
		int duration = getDuration();
		// Example: 30000 ms of 120000 gives 250; the long math avoids int overflow, which
		// 1000*position would hit past about 35 minutes.
		return duration > 0 ? (int) (1000L * getCurrentPosition() / duration) : 0;
	}

	public void setMute(boolean mute) {
		mMute = mute;
		// Volume is 0 or full on both channels; with no player yet, the flag is applied later in
		// open.
		if (mPlayer != null)
			mPlayer.setVolume(mute ? 0 : 1, mute ? 0 : 1);
	}

	/** 释放播放器；clearUrl为true时也清除播放地址，surface再次创建时不再自动准备 */
	public void release(boolean clearUrl) {
		if (mPlayer != null) {
			mPlayer.reset();
			mPlayer.release();
			mPlayer = null;
		}
		// Set directly, so the listener is not told of the return to idle.
		mState = STATE_IDLE;
		mStartPending = false;
		// Keeping the URL lets the next surfaceCreated reopen the same video.
		if (clearUrl)
			mUrl = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		// A player past idle (preparing or later) just gets the new surface; an idle or errored
		// one reopens from the URL.
		if (mPlayer != null && mState > STATE_IDLE)
			mPlayer.setDisplay(holder);
		else
			open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		if (mPlayer != null)
			mPlayer.setDisplay(null);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Starts the timer loop that run() keeps reposting every 500 ms.
		postDelayed(this, TIMER_PERIOD);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the callback first stops the timer before the player is released.
		removeCallbacks(this);
		release(false);
		super.onDetachedFromWindow();
	}

	@Override
	public void run() {
		if (mListener != null)
			mListener.onTimer();
		// Reposts itself, so the loop lasts until onDetachedFromWindow removes it.
		postDelayed(this, TIMER_PERIOD);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before the size is known, mVideoW and mVideoH are 0, so the view takes the size the spec
		// offers, or 0 when unspecified.
		int w = getDefaultSize(mVideoW, widthMeasureSpec), h = getDefaultSize(mVideoH, heightMeasureSpec);
		if (mVideoW > 0 && mVideoH > 0) {
			// The cross-multiplied ratio check shrinks one side; e.g. 1080x1080 offered for a
			// 1920x1080 video: 1920*1080 > 1080*1080, so h = 1080*1080/1920 = 607.
			if (mVideoW * h > w * mVideoH)
				h = w * mVideoH / mVideoW;
			else if (mVideoW * h < w * mVideoH)
				w = h * mVideoW / mVideoH;
		}
		setMeasuredDimension(w, h);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(STATE_PREPARED);
		if (mListener != null)
			mListener.onPrepared();
		// The queued seek is issued before the queued start so playback begins at that position.
		if (mSeekPending >= 0) {
			mp.seekTo(mSeekPending);
			mSeekPending = -1;
		}
		// Plays automatically only if start() was called while preparing.
		if (mStartPending) {
			mStartPending = false;
			start();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		setState(STATE_COMPLETED);
		if (mListener != null)
			mListener.onCompletion();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// An error also drops any queued start.
		mStartPending = false;
		setState(STATE_ERROR);
		if (mListener != null)
			mListener.onErr(what, extra, false);
		// Returning true keeps MediaPlayer from also calling onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (mListener != null)
			mListener.onInfo(what);
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (mListener != null)
			mListener.onBufferingUpdate(percent);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mVideoW = width;
		mVideoH = height;
		// Triggers onMeasure again so the view adopts the new aspect ratio.
		requestLayout();
		if (mListener != null)
			mListener.onVideoSizeChanged(width, height);
	}
}
