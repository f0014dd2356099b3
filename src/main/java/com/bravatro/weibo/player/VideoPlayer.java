/*
 * Plays one video file into a PlayerSurfaceView through a MediaPlayer, keeps a SeekBar and an
 * optional VideocutView trim range in step with playback, and resizes the view to the video's
 * aspect ratio. Preparation runs when the surface view calls onCreated, or when setMediaPlay swaps
 * the path, and only the first successful prepare autoplays. A Timer thread ticks every 350 ms and
 * posts to a Handler, which reads the position, updates the progress views and pauses at the
 * trim's right bound. Progress values use a 0..MAX scale that is mapped to milliseconds through
 * mDuration, and mState decides which MediaPlayer calls are made.
 */
package com.bravatro.weibo.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravatro.weibo.widget.PlayerSurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, OnViewChangeListener {
	/**
	 * Message code posted by the timer task while STARTED and once by onCompletion.
	 */
	final int MSG_WHAT_TIMER = 1;
	public enum State {
		IDLE, PREPARED, STARTED, PAUSED, COMPLETED, ERR, RELEASED
	}
	
	public interface OnStateListener {
		public void onState(State rmpState);
	}
		
	/**
	 * SeekBar and VideocutView positions run from 0 to MAX; milliseconds = mDuration * progress /
	 * MAX.
	 */
	final int MAX = 1000;

	MediaPlayer mediaPlayer;
	Timer mTimer;
	int mDuration;
	State mState;
	/**
	 * Stays true until the first successful prepare; only that prepare sets the cut region and
	 * autoplays.
	 */
	boolean mFirstPrepared;
	Runnable mTimerRunnable;
	OnStateListener mStateListener;
		
	PlayerSurfaceView mVideoView;
	SeekBar mSeekBar;
	VideocutView mVideocutView;

	TextView mProgressTimeView, mCutTimeView;
	CutViewChangeListener mCutViewChangeListener;
	
	String mVideoPath;
	VideoPlayHandler mVideoPlayHandler;
	
	/**
	 * Largest view size seen by scale(), reused after the view has been shrunk.
	 */
	int mVideoViewOriW, mVideoViewOriH;

	boolean mMuteForProfile, mPlayingForProfile;	//预览视频开头时静音，播放片刻后暂停
	boolean mPauseDelay;	//Prepare完成后是否停止播放，等待用户Drag

    String mVideoInitPath;  //初始视频路径
    boolean mEnableClipView;

	
	/**
	 * The player is not prepared here but waits for the surface's onCreated. The timer ticks from
	 * the start, yet its task posts only in STARTED.
	 */
	public VideoPlayer(	final PlayerSurfaceView videoView,	final SeekBar seekBar, 
			final String videoPath, final boolean pauseDelay) {
		
		mState = State.IDLE;
		mFirstPrepared = true;
		mVideoView = videoView;
		mSeekBar = seekBar;
		mVideoPath = videoPath;
        mVideoInitPath = mVideoPath;
		mPauseDelay = pauseDelay;

		mVideoPlayHandler = new VideoPlayHandler();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(new MyErrListener());
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mVideoView.setViewChangeListener(this);

		mSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListenter());
		
		//启动计时
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new VideoPlayTask(), 350, 350);
	}
	
	/**
	 * Call this before the first prepare so the cut region label is initialised; it also supplies
	 * mProgressTimeView, which the cut listener uses without a null check.
	 */
	public void setVideoCut(final VideocutView videocutView, 
			final TextView progressView, final TextView cutTimeView) {
		mVideocutView = videocutView;
		mProgressTimeView = progressView;
		mCutTimeView = cutTimeView;
		
		mCutViewChangeListener = new CutViewChangeListener();
		mVideocutView.setProgressChangeListener(mCutViewChangeListener);

        mEnableClipView = true;
	}
	
	public void setProgressTimeView(final TextView progressTimeView) {
		mProgressTimeView = progressTimeView;
	}
	
	public void setStateListener(final OnStateListener stateListener) {
		mStateListener = stateListener;
	}
	
	public void setTimmerRunnable(final Runnable run) {
		mTimerRunnable = run;
	}
	
	/**
	 * A null path or the current path is ignored. A new path is prepared but not started, since
	 * mFirstPrepared is already false; the trim view applies again only for the initial path.
	 */
	public void setMediaPlay(final String videoPath) {
		if (videoPath==null || videoPath.equals(mVideoPath)) {
			return;
		}
		mVideoPath = videoPath;
		doMediaPrepare();

        mEnableClipView = mVideoInitPath.equals(videoPath);
	}
	
	public void start() {
		switch(mState) {
		case PREPARED : 
		case COMPLETED:
		case PAUSED:
			if (mVideocutView!=null && mEnableClipView) {
				// Playback restarts from the trim's left bound, e.g. duration 60000 ms and left
				// bound 250 give 15000 ms; the long cast keeps the product from overflowing int.
				int leftPos = (int) ((long) mDuration * mVideocutView.getLeftBoundProgress() / MAX);
				mediaPlayer.seekTo(leftPos);
			}
			mediaPlayer.start();
			
			mState = State.STARTED;
			if (mVideocutView!=null) {
				mVideocutView.setPlaying(true);
			}
			break;
		default:
		}
	}
	
	/**
	 * Takes milliseconds, not the 0..MAX scale.
	 */
	public void seekTo(int progress) {
		switch(mState) {
		case PREPARED:
		case COMPLETED:
		case PAUSED:
		case STARTED:
			mediaPlayer.seekTo(progress);
			break;
		default:
		}
	}
	
	public void pause() {
		if (mState==State.STARTED) {
			mediaPlayer.pause();
			setState(State.PAUSED);

			if (mVideocutView!=null) {
				mVideocutView.setPlaying(false);
			}
		}
	}
	
	public void setVolume(boolean mute) {
		if (mState==State.ERR) {
			return;
		}
		
		if (mute) {
			mediaPlayer.setVolume(0, 0);
		} else {
			mediaPlayer.setVolume(1, 1);
		}
	}
	
	/**
	 * Cancelling the timer stops new ticks, and RELEASED makes the handler drop messages already
	 * queued.
	 */
	public void release() {
		if (mTimer!=null) {
			mTimer.cancel();
		}

		mediaPlayer.release();
		mState = State.RELEASED;
	}
	
	public int getCurrentPosition() {
		return mState==State.ERR ? 0 : mediaPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return mDuration;
	}

	/**
	 * The listener hears only real changes; code that assigns mState directly skips it.
	 */
	private void setState(State rmpState) {
		boolean changed = mState!=rmpState;
		mState=rmpState;
		if (changed && mStateListener!=null) {
			mStateListener.onState(rmpState);
		}
	}
	
	public State getState() {
		return mState;
	}
	
	public boolean isPlaying() {
		return mState == State.STARTED;
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (mTimer!=null) {
			mTimer.cancel();
		}
		
		super.finalize();
	}
	//Implements method--------Start------------

	@Override
	public void onCompletion(MediaPlayer mp) {
		// An error leaves ERR in place even though MediaPlayer reports completion after it.
		if (mState!=State.ERR) {
			setState(State.COMPLETED);
		}
		
		// The timer stops posting once the state leaves STARTED, so this one extra tick lets the
		// progress reach MAX.
		mVideoPlayHandler.sendEmptyMessage(MSG_WHAT_TIMER);

		if (mVideocutView!=null) {
			mVideocutView.setPlaying(false);
		}
	}
	
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		scale();
	}
	
	@Override
	public void onChange(int left, int top, int right, int bottom) {
		
	}

	@Override
	public void onCreated() {
		// The surface holder now exists, so setDisplay in doMediaPrepare can bind to it.
		doMediaPrepare();
	}
	//Implements method--------End------------	

	private class VideoPlayHandler extends Handler {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_WHAT_TIMER :
				if (mState==State.RELEASED) {
					break;
				}
				int nCurrent = getCurrentPosition();
				
				// In the muted preview, playback is paused once past 100 ms, so it stays on the
				// opening frame; sound comes back on a later tick after playback resumes.
				if (mPlayingForProfile) {
					if (nCurrent>100) {
						pause();
						mPlayingForProfile = false;
					}
				} else {
					if (mMuteForProfile) {
						setVolume(false);
						mMuteForProfile = false;
					}

					if (mDuration > 0) {
						// For example, 30000 ms of 60000 ms gives 500.
						int value = (int) ((long) nCurrent * MAX / mDuration);
						// At completion the position may stop short of the end, so full progress
						// is forced.
						if (mState==State.COMPLETED) {
							value = MAX;
						}

						if (mVideocutView!=null && mEnableClipView) {
							// Reaching the trim's right bound clamps the value and pauses
							// playback.
							if (mVideocutView.getRightBoundProgress() <= value) {
								value = mVideocutView.getRightBoundProgress();
								
								pause();	//到达剪切右边界时暂停
							}
							
							// seek is false, so only the time label is refreshed.
							mCutViewChangeListener.onChangePlayProgress(value, false);
							mVideocutView.setProgress(value);
						} else {
							if (mProgressTimeView != null) {
								// Formatted as mm:ss, e.g. 75500 ms becomes "01:15".
								mProgressTimeView.setText(String.format("%02d:%02d",nCurrent/60000,nCurrent/1000%60));
							}
						}
						
						if (mSeekBar != null) {
							mSeekBar.setProgress(value);
						}
					}
				}
				break;
			}
		}
	}
	
	private class MyErrListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning false makes MediaPlayer call onCompletion as well, which keeps the ERR
			// state.
			setState(State.ERR);
			return false;
		}
		
	}
	
	private class CutViewChangeListener implements VideocutView.CutProgressChangeListener {

		@Override
		public void onChangePlayProgress(int progress) {
			onChangePlayProgress(progress, true);
		}

		@Override
		public void onStopChangeRegion() {
			// start() reads the bounds from the view.
		}

		/**
		 * Converts the trim view's progress to ms and shows it, e.g. 250 of 60000 ms gives 15000
		 * ms, "00:15"; seek is true only for user drags.
		 */
		public void onChangePlayProgress(int progress, boolean seek) {
			int nCurrent = (int) ((long) mDuration * progress / MAX);
            if (seek) {
                seekTo(nCurrent);
                mediaPlayer.seekTo(nCurrent);
            }

			mProgressTimeView.setText(String.format("%02d:%02d",nCurrent/60000,nCurrent/1000%60));
		}

		@Override
		public void onChangeRegion(float left, float right) {
			// Bounds arrive on the 0..MAX scale and become seconds, e.g. 250 and 750 over 60000 ms
			// give "00:15-00:45 / 01:00".
			float cutLeft = ((mDuration*left/MAX)/1000);
			float cutRight = ((mDuration*right/MAX)/1000);
			
			mCutTimeView.setText(String.format("%02d:%02d-%02d:%02d / %02d:%02d", 
					(int)(cutLeft/60), (int)(cutLeft%60), (int)(cutRight/60), (int)(cutRight%60),
					mDuration/60000, mDuration/1000%60));
		}

		@Override
		public void onStartSeekingTouch() {	//点击进度条
			// The pause bypasses setState, so the state listener is not told, and
			// onStopSeekingTouch resumes only from PAUSED.
			if (mState==State.STARTED) {
				mediaPlayer.pause();
				mState = State.PAUSED;
			}
		}

		@Override
		public void onStopSeekingTouch(int progress) {	//离开进度条
			if (mState==State.PAUSED) {
				mediaPlayer.start();
				mState = State.STARTED;
			}
		}
	}
	
	private class SeekBarChangeListenter implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			if (mState==State.STARTED) {
				mediaPlayer.pause();
				mState=State.PAUSED;
			}
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// A release while playing or paused is clamped to the trim bounds, then seeks and
			// resumes. In any other state, or with no duration, the bar snaps back to 0.
			if ((mState==State.STARTED || mState==State.PAUSED)
					&& mDuration>0) {
				int value = seekBar.getProgress();
				if (mEnableClipView && mVideocutView != null) {
					if (value >= mVideocutView.getRightBoundProgress()) {
						value = mVideocutView.getRightBoundProgress();
					} else if (value < mVideocutView.getLeftBoundProgress()) {
						value = mVideocutView.getLeftBoundProgress();
					}
				}

				mediaPlayer.seekTo((int) ((long) mDuration * value / MAX));
				if (mState==State.PAUSED) {
					mediaPlayer.start();
					mState=State.STARTED;
				}
			} else {
				seekBar.setProgress(0);
			}
		}
	}

	public class VideoPlayTask extends TimerTask {
		
		/**
		 * Runs on the Timer thread; UI work goes through the handler, but mTimerRunnable is called
		 * directly on this thread on every tick, whatever the state.
		 */
		public void run() {
			if (mState == State.STARTED) {
				mVideoPlayHandler.sendEmptyMessage(MSG_WHAT_TIMER);
			}
			
			if (mTimerRunnable!=null) {
				mTimerRunnable.run();
			}
		}
	}
	
	private void doMediaPrepare() {
		// reset returns the player to its idle state so that a new data source can be set.
		mediaPlayer.reset();
		mediaPlayer.setDisplay(mVideoView.getHolder());
		 
		try {
			mediaPlayer.setDataSource(mVideoPath);
			// prepare is synchronous and blocks the calling thread until the file is ready.
			mediaPlayer.prepare();
			mState=State.PREPARED;
		} catch (Exception e) {
			e.printStackTrace();
			// On failure mDuration keeps the value from the previous file.
			mState=State.ERR;
			return;
		}

		// Duration is read on every successful prepare. Autoplay happens only on the first one;
		// later paths stay PREPARED.
		mDuration = mediaPlayer.getDuration();
		if (mFirstPrepared) {
			mFirstPrepared=false;
			if (mVideocutView!=null) {
				//设置Cut框左右位置
				mCutViewChangeListener.onChangeRegion(0, MAX);
			}
			
			// With pauseDelay the first play is muted, and the handler pauses it after about 100
			// ms.
			if (mPauseDelay) {
				mediaPlayer.setVolume(0, 0);
				mMuteForProfile = true;
				mPlayingForProfile = true;
			}
			mediaPlayer.start();
			mState=State.STARTED;	
		}
	}
	
    /**
     * Fits the video inside the view's area while keeping its aspect ratio, e.g. a 1280x720 video
     * (1.78) in a 1080x1080 view (1.0) becomes 1080x607.
     */
    public void scale() {
    	int h = mediaPlayer.getVideoHeight();
    	int w = mediaPlayer.getVideoWidth();
    	
    	int pxW = mVideoView.getWidth(); 
    	int pxH = mVideoView.getHeight();
    	
    	// After setLayoutParams shrinks the view, its size reads smaller, so the stored size is
    	// used to avoid shrinking again on each call.
    	if (pxW<mVideoViewOriW || pxH<mVideoViewOriH) {	//视图小于记录尺寸时沿用记录尺寸
    		pxW = mVideoViewOriW;
    		pxH = mVideoViewOriH;
    	} else {
    		mVideoViewOriW = pxW;
    		mVideoViewOriH = pxH;
    	}
    	
    	// Before the video size or layout is known, nothing is changed.
    	if (h==0 || w==0 || pxW==0 || pxH==0) {
    		return;
    	}

    	ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();

    	float scaleV = (float)w/h;
    	float scalePx = (float)pxW/pxH;
    	if (scalePx >= scaleV) {
    		lp.width = (int)(pxH*scaleV);
    		lp.height = pxH;
    	} else {
    		lp.width = pxW;
    		lp.height = (int) (pxW/scaleV);
    	}
    	
    	mVideoView.setLayoutParams(lp);
    }

}
