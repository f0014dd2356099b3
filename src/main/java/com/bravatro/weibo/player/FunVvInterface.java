/*
 * Implements IPlayer on a single MediaPlayer. fvi_init must run first to create the player and
 * register this object as its listener, and fvi_uninit releases it. fvi_play resets the player and
 * prepares the item asynchronously; onPrepared then starts playback, and state changes go to the
 * handler from setMsgHandler as what=100 with the state in arg2. mStatus follows IPlayer's codes,
 * mPrepared gates each query and seek that needs a prepared player, and the surface callbacks plus
 * applyScale keep the display attached and sized.
 */
package com.bravatro.weibo.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.bravatro.weibo.common.Logger;

/**
 * IPlayer在系统MediaPlayer上的实现
 */
public class FunVvInterface implements IPlayer, SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnVideoSizeChangedListener {
	MediaPlayer mPlayer;
	FunplayerView mView;
	Handler mHandler;
	PlayItemInfo mItem;
	/**
	 * mStatus uses IPlayer's codes; mScale defaults to 2 (fit), and mPercent is the last buffering
	 * percent.
	 */
	int mStatus, mScale = 2, mPercent, mVideoW, mVideoH;
	boolean mPrepared;

	@Override
	public void fvi_init(Context context) {
		mPlayer = new MediaPlayer();
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mPlayer.setOnErrorListener(this);
		mPlayer.setOnInfoListener(this);
		mPlayer.setOnBufferingUpdateListener(this);
		mPlayer.setOnVideoSizeChangedListener(this);
	}

	@Override
	public void fvi_uninit() {
		// Unhooks the surface callbacks so they stop reaching the released player.
		if (mView != null)
			mView.getHolder().removeCallback(this);
		// A released player cannot be reused; fvi_init must run again before playing.
		mPlayer.release();
		mPrepared = false;
		mStatus = 0;
	}

	@Override
	public void setVideoView(FunplayerView view) {
		mView = view;
		// Later surface changes reach surfaceCreated and surfaceDestroyed; a surface that already
		// exists is attached in fvi_play instead.
		view.getHolder().addCallback(this);
	}

	@Override
	public void setMsgHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public void fvi_setViewPro(int scale) {
		mScale = scale;
		applyScale();
	}

	private void applyScale() {
		// Needs a known video size and a measured parent; otherwise the layout is left as is.
		if (mView == null || mVideoW == 0 || mVideoH == 0 || !(mView.getParent() instanceof View))
			return;
		View parent = (View) mView.getParent();
		int pw = parent.getWidth(), ph = parent.getHeight();
		if (pw == 0 || ph == 0)
			return;
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		// 3 stretches to the parent; 2, or 1 with a video larger than the parent, fits inside
		// keeping the aspect ratio; 1 otherwise uses the video's own size.
		if (mScale == 3) {
			lp.width = pw;
			lp.height = ph;
		} else if (mScale == 2 || mVideoW > pw || mVideoH > ph) {
			// Example: parent 1280x720 and video 640x480 give 1.78 >= 1.33, so width = 720*640/480
			// = 960 and height = 720.
			if ((float) pw / ph >= (float) mVideoW / mVideoH) {
				lp.width = ph * mVideoW / mVideoH;
				lp.height = ph;
			} else {
				lp.width = pw;
				lp.height = pw * mVideoH / mVideoW;
			}
		} else {
			lp.width = mVideoW;
			lp.height = mVideoH;
		}
		mView.setLayoutParams(lp);
	}

	private void notifyState(int state) {
		// Sends what=100, arg1 0 and the state in arg2; nothing is sent before setMsgHandler.
		if (mHandler != null)
			mHandler.obtainMessage(100, 0, state).sendToTarget();
	}

	@Override
	public void fvi_play(PlayItemInfo item) {
		mItem = item;
		mPrepared = false;
		mPercent = 0;
		try {
			// Reset returns the player to idle so a new data source can be set, whatever state it
			// was in.
			mPlayer.reset();
			mPlayer.setDataSource(item.getUrl());
			// If the surface is not ready yet, surfaceCreated attaches it later.
			if (mView != null && mView.getHolder().getSurface().isValid())
				mPlayer.setDisplay(mView.getHolder());
			mPlayer.prepareAsync();
			// Reports buffering (3) until onPrepared switches to playing.
			mStatus = 3;
		} catch (Exception e) {
			Logger.e("play err " + item.getUrl() + " " + e);
			// A failed setup is reported as 0, the same code as completion or error.
			mStatus = 0;
			notifyState(0);
		}
	}

	@Override
	public void fvi_pause() {
		// Pausing during buffering is allowed once prepared; before that the call is ignored.
		if (mPrepared && (mStatus == 1 || mStatus == 3)) {
			mPlayer.pause();
			mStatus = 2;
			notifyState(2);
		}
	}

	@Override
	public void fvi_palyFromPause() {
		// Resumes only from paused; other states ignore the call.
		if (mStatus == 2) {
			mPlayer.start();
			mStatus = 1;
			notifyState(1);
		}
	}

	@Override
	public void fvi_playSeek(int ms) {
		// Seeks before preparation are dropped, not queued.
		if (mPrepared)
			mPlayer.seekTo(ms);
	}

	@Override
	public boolean fvi_bVideo() {
		// A positive video width means the stream has a video track.
		return mPrepared && mPlayer.getVideoWidth() > 0;
	}

	@Override
	public boolean fvi_bSeekAble() {
		// A non-positive duration, as MediaPlayer reports for live streams, makes the stream
		// unseekable.
		return mPrepared && mPlayer.getDuration() > 0;
	}

	@Override
	public int fvi_getDuration() {
		return mPrepared ? mPlayer.getDuration() : 0;
	}

	@Override
	public int fvi_getStreamPercent() {
		return mPercent;
	}

	@Override
	public int getCurrentTime() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getStatus() {
		return mStatus;
	}

	@Override
	public PlayItemInfo getItemInfo() {
		return mItem;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mPlayer.setDisplay(null);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mPrepared = true;
		// Playback starts as soon as preparation ends; there is no prepared-but-stopped state.
		mp.start();
		mStatus = 1;
		notifyState(1);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mStatus = 0;
		notifyState(0);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.e("play err " + what + "," + extra);
		mPrepared = false;
		mStatus = 0;
		notifyState(0);
		// Returning true keeps MediaPlayer from also calling onCompletion for this error.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Buffering switches the status between 1 and 3 without sending a message to the handler.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && mStatus == 1)
			mStatus = 3;
		else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && mStatus == 3)
			mStatus = 1;
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Percent of the stream buffered, 0 to 100.
		mPercent = percent;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		mVideoW = width;
		mVideoH = height;
		// Re-sizes the view now that the video's dimensions are known.
		applyScale();
	}
}
