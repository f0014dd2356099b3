/*
 * Plays a local video into an OsPlayerView surface through a MediaPlayer and keeps a
 * VideocutView's play marker and region labels in step with playback. Preparing waits for the
 * surface: VideoViewChangeListener.onCreated sets the display and calls prepareAsync, and the
 * first onPrepared starts the video, queues a pause about PAUSE_DELAY ms later, stores the
 * duration and labels the full region. A Timer posts MSG_WHAT_TIMER to LocalHandler every
 * PAUSE_DELAY ms while mPlaying is set, and the handler maps the position onto the 0..MAX scale
 * and stops at the right bound. Saving turns both bounds into milliseconds, calls
 * MediaHelper.mediaClip, then records the new file in ModelVideoDB and CacheService.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.MediaHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.player.OnViewChangeListener;
import com.bravatro.weibo.player.OsPlayerView;
import com.bravatro.weibo.player.VideocutView;
import com.bravatro.weibo.store.ModelVideoDB;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Previews the video at mPath and lets the user pick a cut region on mVideocutView; bounds are
 * 0 to VideocutView.MAX, and saving clips that span into a new .3gp file.
 */
public class VideoCutAct extends Activity implements View.OnClickListener {
	int Scale = 2;
	int mImgW = 0, mImgH = 0;// video size
	/**
	 * Filled only while mViewW is 0, so it keeps the first size the view reports.
	 */
	int mViewW = 0, mViewH = 0;// this view's size
	/**
	 * Lets onPrepared run its first-start steps once; any later prepare skips them.
	 */
	boolean mFirstPrepared = true;

	public enum STATE {
		STATE_IDLE, STATE_PREPARED, STATE_STARTED, STATE_PAUSED, STATE_COMPLETED, STATE_ERR
	};

	STATE mState = STATE.STATE_IDLE;
	VideocutView mVideocutView;
	MediaPlayer mediaPlayer;
	OsPlayerView m_videoView;
	/**
	 * Created on the main thread in onCreate, so messages posted from the Timer thread are handled
	 * on the main thread, where the player and views are touched.
	 */
	LocalHandler mCutHandler;
	Timer m_timer;
	String mTitle;
	String mPath;
	ImageButton mMediaSwitch;
	/**
	 * Set only by mediaSwitch; the automatic start in onPrepared leaves it false, so the timer
	 * does not move the marker then.
	 */
	boolean mPlaying;
	final int MSG_WHAT_PAUSE = 0;
	final int MSG_WHAT_TIMER = 1;
	/**
	 * Used both as the delay before the first automatic pause and as the timer period.
	 */
	final int PAUSE_DELAY = 500;
	/**
	 * In milliseconds; stays 0 until the first prepare, and the timer handler skips progress
	 * updates while it is 0.
	 */
	int mDuration;
	TextView mProgressTime, mCutTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_cut);

		// Must exist before the timer is scheduled below, since each tick posts to it.
		mCutHandler = new LocalHandler();

		Intent intent = getIntent();
		mTitle = intent.getStringExtra("Title");
		mPath = intent.getStringExtra("Path");
		loadControls();

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setScreenOnWhilePlaying(true);
		mediaPlayer.setOnPreparedListener(new MyPreparedListener());
		mediaPlayer.setOnCompletionListener(new MycompletionListener());

		m_videoView = (OsPlayerView) this.findViewById(R.id.video_view);
		// The data source is set here only indirectly: onCreated of this listener resets the
		// player and prepares it once the surface exists.
		m_videoView.setViewChangeListener(new VideoViewChangeListener());
		mediaPlayer.setOnVideoSizeChangedListener(new MyVideoSizeChangeListener());

		mVideocutView = (VideocutView) findViewById(R.id.video_cut_view);
		// Assigned before any prepare can finish, because onPrepared calls onChangeRegion on it.
		mCutChangeListener = new CutChangeListener();
		mVideocutView.setProgressChangeListener(mCutChangeListener);

		m_timer = new Timer();
		// The task runs on the Timer's own thread and only posts messages; the first tick comes
		// after PAUSE_DELAY ms.
		m_timer.scheduleAtFixedRate(new PlayerTimerTask(), PAUSE_DELAY, PAUSE_DELAY);
	}

	@Override
	protected void onDestroy() {
		// Clearing mPlaying makes any MSG_WHAT_TIMER already queued do nothing, and removing the
		// pending pause means neither message touches the player after release.
		mPlaying = false;
		if (mCutHandler != null)
			mCutHandler.removeMessages(MSG_WHAT_PAUSE);
		if (m_timer != null)
			m_timer.cancel();
		if (mediaPlayer != null)
			mediaPlayer.release();
		super.onDestroy();
	}

	public void onClick(View v1) {
		switch (v1.getId()) {
		case R.id.back:
			onKeyBack();
			break;
		case R.id.save:
			saveCutMedia();
			break;
		case R.id.media_switch:
			mediaSwitch();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here even when a dialog is shown instead of finishing.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onKeyBack();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void onKeyBack() {
		// Any bound moved away from 0 or MAX means there is an unsaved cut, so the user is asked
		// before leaving.
		if (0 < mVideocutView.getLeftBoundProgress() || mVideocutView.getRightBoundProgress() < VideocutView.MAX) {
			// "Yes" saves, and the activity then closes only if the clip succeeds; "No" closes
			// without saving; "Cancel" just dismisses.
			new AlertDialog.Builder(VideoCutAct.this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("保存提示:")
					.setMessage("是否保存当前剪辑的内容?").setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							saveCutMedia();
						}
					}).setNeutralButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("取消", null).show();
		} else
			finish();
	}

	private void loadControls() {
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setOnClickListener(this);
		Button save = (Button) findViewById(R.id.save);
		save.getPaint().setFakeBoldText(true);
		save.setOnClickListener(this);
		mMediaSwitch = (ImageButton) findViewById(R.id.media_switch);
		mMediaSwitch.setOnClickListener(this);
		mProgressTime = (TextView) findViewById(R.id.progress_time);
		mCutTime = (TextView) findViewById(R.id.cut_time);
	}

	private void mediaSwitch() {
		if (!mPlaying) {
			// On API levels below 5 a completed player is reset and prepared again synchronously
			// from mPath before restarting; any failure is only printed.
			if (mState == STATE.STATE_COMPLETED && MyEnvironment.API_LEVEL < 5) {// restart
				try {
					mediaPlayer.reset();
					mediaPlayer.setDataSource(mPath);
					mediaPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			mMediaSwitch.setImageResource(R.drawable.controlbar_pause);
			mPlaying = true;
			mVideocutView.setPlaying(true);
			// Playback always restarts at the left bound; for example, 60000 ms at a left bound of
			// 250 seeks to 15000 ms.
			int msec = (int) ((long) mDuration * mVideocutView.getLeftBoundProgress() / VideocutView.MAX);
			mediaPlayer.seekTo(msec);
			// The state is set before start so a pending MSG_WHAT_PAUSE or the timer sees a
			// started player.
			mState = STATE.STATE_STARTED;
			mediaPlayer.start();
		} else {
			// Pausing keeps the current position; the next start still seeks back to the left
			// bound.
			mMediaSwitch.setImageResource(R.drawable.controlbar_play);
			mPlaying = false;
			mVideocutView.setPlaying(false);
			mediaPlayer.pause();
		}
	}

	private void saveCutMedia() {
		if (Helper.isNullEmpty(mPath))
			Toast.makeText(this, "源视频文件不存在!", Toast.LENGTH_SHORT).show();
		else {
			int right = mVideocutView.getRightBoundProgress();
			// A right bound of 0 counts as unchanged, the same as MAX.
			if (0 == mVideocutView.getLeftBoundProgress() && (0 == right || VideocutView.MAX == right))
				Toast.makeText(this, "源视频文件未做改变,无需存储!", Toast.LENGTH_SHORT).show();
			else {
				MediaHelper helper = new MediaHelper();
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// The name holds month, day, hour, minute and second, each padded to two digits;
				// Calendar.MONTH counts from 0, hence the +1.
				String out = String.format(MyEnvironment.PATH_CAMERA + SkinDef.APP_NAME + "%1$02d%2$02d_%3$02d%4$02d%5$02d"
						+ ".3gp",
						calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
						calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
						calendar.get(Calendar.SECOND));
				// Bounds become milliseconds; bounds of 100 and 500 on 80000 ms clip 8000 to 40000
				// ms.
				boolean success = helper.mediaClip(mPath, out.toString(),
						(int) (mVideocutView.getLeftBoundProgress() * (long) mDuration / VideocutView.MAX),
						(int) (mVideocutView.getRightBoundProgress() * (long) mDuration / VideocutView.MAX));
				// On success the file is stored as a ModelVideo named after the source title,
				// cached under the class's simple name, and the activity closes; on failure it
				// stays open.
				if (success) {
					File file = new File(out.toString());
					Toast.makeText(this, "剪辑保存成功:" + file.getName(), Toast.LENGTH_SHORT).show();
					ModelVideo localVideo = new ModelVideo();
					localVideo.storePath = out.toString();
					localVideo.name = mTitle + "_" + "clip";
					// File length in bytes, narrowed to int.
					localVideo.length = (int) file.length();
					new ModelVideoDB().insert(localVideo);
					CacheService.set(ModelVideo.class.getSimpleName(), localVideo);
					finish();
				} else
					Toast.makeText(this, "剪辑过程中出错!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Acts only once both the video size and the view size are known. Mode 2 fits the video inside
	 * the view keeping its aspect ratio: a 480x800 view and a 320x240 video give 480/800 = 0.6,
	 * below 1.333, so the width becomes 480 and the height 480/1.333 = 360. Other modes leave the
	 * layout size unchanged.
	 */
	private void scale(int scale) {
		if (mImgH != 0 && mImgW != 0 && mViewW != 0 && mViewH != 0) {
			// 1. in portrait only the fitting mode is applied
			Configuration config = getResources().getConfiguration();
			if (config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
				// In portrait, modes 2 and 3 both become the fitting mode and anything else
				// becomes 1.
				if (scale == 2 || scale == 3)
					scale = 2;
				else
					scale = 1;
			}
			// 2. rescale
			OsPlayerView player_view = m_videoView;
			ViewGroup.LayoutParams lp = player_view.getLayoutParams();
			float wh_scale = ((float) mImgW) / mImgH;
			if (scale == 2) {
				if (((float) mViewW) / mViewH >= wh_scale) {
					lp.width = (int) (mViewH * wh_scale);
					lp.height = mViewH;
				} else {
					lp.width = mViewW;
					lp.height = (int) (mViewW / wh_scale);
				}
			}
			player_view.setLayoutParams(lp);
		}
	}

	private class MycompletionListener implements MediaPlayer.OnCompletionListener {
		public void onCompletion(MediaPlayer mp) {
			mState = STATE.STATE_COMPLETED;
		}
	}

	private class MyVideoSizeChangeListener implements MediaPlayer.OnVideoSizeChangedListener {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Rescales only when the reported size differs from the stored one.
			if (mImgW != width || mImgH != height) {
				mImgH = height;
				mImgW = width;
				scale(2);
			}
		}
	}

	private class MyPreparedListener implements MediaPlayer.OnPreparedListener {
		/**
		 * Synchronized on the listener object, which guards the mFirstPrepared check and update.
		 */
		public synchronized void onPrepared(MediaPlayer mp) {
			if (mFirstPrepared) {
				mFirstPrepared = false;
				mState = STATE.STATE_PREPARED;
				mImgW = mediaPlayer.getVideoWidth();
				mImgH = mediaPlayer.getVideoHeight();
				// The video starts, and the queued MSG_WHAT_PAUSE pauses it about PAUSE_DELAY ms
				// later if the state is still STARTED.
				mediaPlayer.start();
				mState = STATE.STATE_STARTED;
				mCutHandler.sendEmptyMessageDelayed(MSG_WHAT_PAUSE, PAUSE_DELAY);
				// Read before onChangeRegion, which uses it to print the total length.
				mDuration = mediaPlayer.getDuration();
				mCutChangeListener.onChangeRegion(0, VideocutView.MAX);
			}
		}
	}

	private class VideoViewChangeListener implements OnViewChangeListener {
		public void onCreated() {
			// Resetting returns the player to its idle state, which setDataSource requires; on any
			// error the player stays unprepared and mDuration stays 0.
			mediaPlayer.reset();
			mediaPlayer.setDisplay(m_videoView.getHolder());
			try {
				mediaPlayer.setDataSource(mPath);
				mediaPlayer.prepareAsync();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void onChange(int w, int h, int oldw, int oldh) {
			if (0 == mViewW) {
				mViewW = w;
				mViewH = h;
			}
		}
	}

	private class LocalHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_PAUSE:
				// Skips the pause when playback has already completed or the player never started.
				if (mState == STATE.STATE_STARTED) {
					mediaPlayer.pause();
				}
				break;
			case MSG_WHAT_TIMER:
				if (mPlaying) {
					int msec = mediaPlayer.getCurrentPosition();
					if (mDuration > 0) {// 计算进度
						// Position on the 0..MAX scale; 30000 ms of 60000 gives 500.
						int total = (int) (msec * (float) VideocutView.MAX / mDuration);
						// Passing click as false updates only the time label, without seeking.
						mCutChangeListener.onChangePlayProgress(total, false);
						mVideocutView.setProgress(total);
						// With mPlaying true, mediaSwitch takes its pause branch, so reaching the
						// right bound or the end stops playback and resets the button icon.
						if (mVideocutView.getRightBoundProgress() <= total || mState == STATE.STATE_COMPLETED)
							mediaSwitch();
					}
				}
				break;
			default:
				break;
			}

		}
	};

	public class PlayerTimerTask extends TimerTask {
		@Override
		public void run() {
			if (mPlaying)
				mCutHandler.sendEmptyMessage(MSG_WHAT_TIMER);
		}
	}

	private class CutChangeListener implements VideocutView.CutProgressChangeListener {
		/**
		 * Guards against this method being entered again while it is still updating.
		 */
		boolean busy;

		public void onChangePlayProgress(float pro, boolean click) {
			if (!busy) {
				busy = true;
				// The marker time never passes the right bound.
				if (pro >= mVideocutView.getRightBoundProgress())
					pro = mVideocutView.getRightBoundProgress();
				float nCurrent = mDuration * pro / VideocutView.MAX;
				// Seeks only for a user click during playback; while paused only the label
				// changes.
				if (click && mPlaying) {
					mediaPlayer.seekTo((int) nCurrent);
				}
				// Minutes and seconds of the marker; 95000 ms prints "01:35".
				mProgressTime.setText(String.format("%02d:%02d", (int) (nCurrent / 60000),
						(int) ((nCurrent / 1000) % 60)));
				busy = false;
			}
		}

		// The view's drag reports as a click, so it seeks during playback.
		public void onChangePlayProgress(int progress) {
			onChangePlayProgress(progress, true);
		}

		public void onStopChangeRegion() {
		}

		public void onStartSeekingTouch() {
		}

		public void onStopSeekingTouch(int progress) {
		}

		public void onChangeRegion(float start, float end) {
			// Dividing by MAX*1000 turns a 0..MAX share of milliseconds into seconds; 90000 ms at
			// 200 gives 18 s, shown as "00:18".
			float left = mDuration * start / (VideocutView.MAX * 1000f);
			float right = mDuration * end / (VideocutView.MAX * 1000f);
			// The total uses integer division of mDuration; 95000 ms prints "01:35".
			mCutTime.setText(String.format("%02d:%02d-%02d:%02d / %02d:%02d",
					(int) (left / 60), (int) (left % 60), (int) (right / 60), (int) (right % 60), mDuration
							/ 60000, (mDuration / 1000) % 60));

		}
	};

	CutChangeListener mCutChangeListener;
}
