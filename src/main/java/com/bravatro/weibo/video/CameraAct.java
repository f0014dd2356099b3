/*
 * Runs a full-screen video recording screen on the legacy android.hardware.Camera and
 * MediaRecorder APIs. Once the preview surface exists, a posted message opens the first camera in
 * switchCamera, which sets up preview size, color effects, zoom and flash. The record button runs
 * startRecord, which walks a table of encoder pairs until prepareRecorder succeeds; stopRecord
 * then passes the file to CameraEffectAct or falls back to CameraLocalConfirmAct. A Timer thread
 * only posts messages, so the clock, the ten-minute auto-stop and the focus feedback all run on
 * the main thread in CameraHandler, and onPause always ends with release freeing the listeners,
 * recorder and camera.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.blog.AsyncRightVerify;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.CameraParamExt;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.widget.ZoomSurfaceView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraAct extends Activity implements View.OnClickListener {
	/**
	 * Message codes for CameraHandler: TIMER is posted once a second while recording, CAMERA_INIT
	 * once the surface is created, FOCUS asks for a manual autofocus and FOCUS_OVER hides the
	 * focus icon.
	 */
	static final int MSG_WHAT_TIMER = 100;
	static final int MSG_WHAT_CAMERA_INIT = 101, MSG_WHAT_FOCUS = 102, MSG_WHAT_FOCUS_OVER = 103;

	int mSwitchCount;
	/**
	 * Row of mCameraHelper.RecordEncoders that startRecord tries first; startRecord moves it
	 * forward on each failed row, so after a success it keeps the working row for the next
	 * recording.
	 */
	int mParamIndex = 0; // 录制参数索引
	ZoomSurfaceView mSurfaceView;
	TextView mRecordTime;

	/**
	 * Wall-clock milliseconds when recording began, set back to 0 by stopRecord; the timer display
	 * and the two-second stop guard measure from it.
	 */
	long mRecordStartTime;
	boolean mCapturing, mFlashModeOn;
	boolean mBlanking;// 暗屏幕状态

	/**
	 * Output file built in prepareRecorder; stopRecord reads it to check the file size and to
	 * build the video model.
	 */
	String mRecordPath;

	Camera mCamera;// 相机对象
	MediaRecorder mRecorder;
	Timer mTimer;

	boolean mUploadNow = false;
	int mTransferId = -1;
	/**
	 * Cached group read once in onCreate; when present, a right check runs and the cache entry is
	 * removed only on back press.
	 */
	MsgGroup mLetterCamera;

	CameraHelper mCameraHelper;
	CameraParamExt mCameraParamExt;
	CameraHandler mHandler = new CameraHandler();
	AutoFocusCallbackImple mAutoFocusCallbackImple = new AutoFocusCallbackImple();

	ImageButton mRecordButtonView;// 录制按钮
	HorizontalScrollView mEffectSlider;// 特效展示区域
	int mNumCamera, mCurCamera;// 相机数量,当前相机标识

	ViewOrientionListener mOrientionListener;
	OrientionListener mOrientionProcessor;
	CameraSensor mCameraSensor;
	/**
	 * Sampled once in onCreate; it picks the higher video bit rate in prepareRecorder.
	 */
	boolean mWifiEnable;
	/**
	 * Time of the last tap on the screen while blanked, used to detect a double tap.
	 */
	long mBlankTabTime;

	boolean mHD = true;
	/**
	 * mEffectIndex indexes Effects, EffectDrawables and EffectName in mCameraHelper and is reset
	 * to 0 on a camera switch; mZoomValue stays within 0..100.
	 */
	int mEffectIndex, mZoomValue;

	/**
	 * Static, so once dismissed the help stays dismissed for later instances in the same process.
	 */
	static boolean HelpVisible = true;// 是否显示帮助信息

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持屏幕常亮

		setContentView(R.layout.camera);

		// 是否为私信接赞
		mLetterCamera = (MsgGroup) CacheService.get("LetterCamera", false);
		if (mLetterCamera != null) {
			new AsyncRightVerify(this, mLetterCamera.uid, "lockMessage").execute();
		}

		mCameraHelper = new CameraHelper();
		// mCurCamera is still 0 here, so the first index is computed for camera 0 with HD on.
		mParamIndex = mCameraHelper.resetParamIndex(mHD, mCurCamera);

		mSurfaceView = (ZoomSurfaceView) findViewById(R.id.camera_surface);
		// The camera is not opened here; surfaceCreated posts MSG_WHAT_CAMERA_INIT, so
		// switchCamera(0) runs only after the preview surface exists.
		mSurfaceView.getHolder().addCallback(new LocalSurfaceHolderCallback());
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Must follow the creation of mCameraHelper, since loadControls asks it for the camera
		// count.
		loadControls();
		mWifiEnable = NetManager.isWifiConnected();

		// 相机方向监视
		mOrientionListener = new ViewOrientionListener(this, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mOrientionProcessor = new OrientionListener();
		mOrientionListener.setOrientionChangeListener(mOrientionProcessor);
		mOrientionListener.enable();
		// The sensor is given the handler; startRecord unregisters it for the length of a
		// recording and release unregisters it for good.
		mCameraSensor = new CameraSensor((SensorManager) getSystemService(SENSOR_SERVICE), mHandler);
		mCameraSensor.regist();
	}

	@Override
	protected void onPause() {
		// Leaving the screen always ends it: a live recording is stopped first, then the activity
		// finishes and release frees the hardware even when it was already finishing.
		if (!this.isFinishing()) {
			if (mCapturing) {
				stopRecord();
			}
			this.finish();
		}
		release();
		// The HD flag is stored only while camera 0 is active.
		if (mCurCamera == 0) {
			Prefers.getPrefers().setValue("5001", mHD ? 1 : 0);
		}

		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_camera:
			// 跳转到系统相机录制
			this.toLocalCamera(false);
			break;
		case R.id.layout_videos:
			// 展示录制过的视频文件列表
			this.finish();
			startActivity(new Intent(this, ModelVideoAct.class));
			break;
		case R.id.layout_black:
			// 暗屏省电
			mBlanking = true;
			this.findViewById(R.id.layout_right).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.layout_surface).setVisibility(View.INVISIBLE);
			this.findViewById(R.id.view_blank).setVisibility(View.VISIBLE);
			Toast.makeText(this, "双击可退出黑屏...", Toast.LENGTH_SHORT).show();
			break;
		case R.id.layout_screen:
			// 恢复显示
			if (mEffectSlider.getVisibility() == View.VISIBLE) {
				effectFrameSlide(false);
			} else if (mBlanking) {
				// Double-tap check: the first tap only stamps mBlankTabTime, and a second tap
				// within 1000 ms brings the panels back. Taps at 0 and 600 ms exit the dark
				// screen; taps at 0 and 1500 ms just restart the window.
				if (System.currentTimeMillis() - mBlankTabTime < 1000) {
					mBlanking = false;
					this.findViewById(R.id.layout_right).setVisibility(View.VISIBLE);
					this.findViewById(R.id.layout_surface).setVisibility(View.VISIBLE);
					this.findViewById(R.id.view_blank).setVisibility(View.GONE);
				} else {
					mBlankTabTime = System.currentTimeMillis();
				}
			}
			break;
		case R.id.camera_switch:
			// 前后相机切换
			if (mNumCamera > 1) {
				// Toggles between ids 0 and 1 only; the encoder row and the effect are reset for
				// the new camera before it is reopened.
				int camera = mCurCamera > 0 ? 0 : 1;
				mParamIndex = mCameraHelper.resetParamIndex(mHD, camera);
				mEffectIndex = 0;
				switchCamera(camera);
			}
			break;
		case R.id.img_flash:
			// 闪光灯开启关闭
			mFlashModeOn = !mFlashModeOn;
			Camera.Parameters params = mCamera.getParameters();
			if (mFlashModeOn) {
				// Torch mode keeps the LED lit throughout, as video needs, rather than firing
				// once.
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				((ImageView) v).setImageResource(R.drawable.flash_yes_selector);
			} else {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				((ImageView) v).setImageResource(R.drawable.flash_no_selector);
			}
			mCamera.setParameters(params);
			break;
		case R.id.camera_record:
			// 录制
			if (mCamera != null) {
				if (!mCapturing) {
					mRecordButtonView.setImageResource(R.drawable.camera_donging);
					startRecord();
				} else if (Math.abs(System.currentTimeMillis() - mRecordStartTime) > 2000) {
					mRecordButtonView.setImageResource(R.drawable.camera_preview);
					stopRecord();
				}
			}
			break;
		case R.id.effect_handle:
			effectFrameSlide(mEffectSlider.getVisibility() == View.VISIBLE ? false : true);
			break;
		case R.id.img_help:
			findViewById(R.id.img_help).setVisibility(View.GONE);
			HelpVisible = false;
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back while recording acts like the record button, so within the first two seconds it is
		// consumed with no effect; back while help shows only hides it; otherwise default handling
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCapturing) {
				this.onClick(mRecordButtonView);
				return true;
			} else if (HelpVisible) {
				findViewById(R.id.img_help).setVisibility(View.GONE);
				HelpVisible = false;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// The cached entry is cleared only on this path; other exits leave it in place.
		if (mLetterCamera != null) {
			CacheService.remove("LetterCamera");
		}
	}

	private void loadControls() {
		// The panel is inflated with the theme context so it takes the themed resources.
		LinearLayout layoutRight = (LinearLayout) findViewById(R.id.layout_right);
		LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.camera_right, layoutRight);

		View videos = layoutRight.findViewById(R.id.layout_videos);
		// The videos tile is measured before layout so its natural height is known; the three
		// tiles then use that height as both width and height, which makes them square.
		AppHelper.measureView(videos);
		int size = videos.getMeasuredHeight();
		int[] ids = new int[] { R.id.layout_camera, R.id.layout_videos, R.id.layout_black };
		ViewGroup.LayoutParams params;
		for (int id : ids) {
			params = layoutRight.findViewById(id).getLayoutParams();
			params.width = size;
			params.height = size;
		}

		mEffectSlider = (HorizontalScrollView) findViewById(R.id.effect_scroll_view);
		mRecordButtonView = (ImageButton) findViewById(R.id.camera_record);
		mRecordTime = (TextView) findViewById(R.id.camera_record_time);
		AppHelper.RoateImage(R.drawable.videoback, -90F, (ImageView) findViewById(R.id.view_icon));

		mRecordButtonView.setOnClickListener(this);
		ids = new int[] { R.id.layout_camera, R.id.layout_videos, R.id.layout_black, R.id.layout_screen, R.id.camera_switch,
				R.id.img_help, R.id.img_flash, R.id.effect_handle };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		// The switch button is shown only when there is more than one camera, and startRecord and
		// stopRecord check the same count before touching it.
		mNumCamera = mCameraHelper.getNumberOfCamers();
		if (mNumCamera > 1) {
			findViewById(R.id.camera_switch).setVisibility(View.VISIBLE);
		}
	}

	private void initSurfaceDimension(int videoW, int videoH) {
		// Takes ScreenH minus 60 dp as the available width and ScreenW as the height, and raises
		// the video aspect ratio to at least 1.4. Example: an area of 1220x720 (1.694) with
		// 640x480 video (1.333, raised to 1.4) gives destW = 720 * 1.4 = 1008, so the surface gets
		// 212 px of left padding; 1920x1080 video (1.778) fills the full 1220 width with no
		// padding.
		int w = MyEnvironment.ScreenH - AppHelper.dip2px(60);
		int h = MyEnvironment.ScreenW;
		float wh = 1F * w / h, vwh = 1F * videoW / videoH;
		vwh = vwh < 1.4F ? 1.4F : vwh;
		int destW;
		if (wh > vwh) {
			destW = (int) (h * vwh);
		} else {
			destW = w;
			h = (int) (w / vwh);
		}

		// 改变视频view控件尺寸
		View view = this.findViewById(R.id.layout_surface);
		if (destW < w) {
			view.setPadding(w - destW, 0, 0, 0);
		} else {
			view.setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * 开始录制
	 */
	private void startRecord() {
		// Does nothing without a camera or while already recording.
		if (mCamera == null || mCapturing) {
			return;
		}
		// Less than 10 MB free only triggers a warning; recording still goes ahead.
		if (Helper.getAvailableExternalMemorySize() < 10 * 1024 * 1024) {
			Toast.makeText(this, "SD卡存储空间不足！", Toast.LENGTH_SHORT).show();
		}

		findViewById(R.id.layout_camera).clearAnimation();
		findViewById(R.id.layout_videos).clearAnimation();
		findViewById(R.id.img_flash).clearAnimation();
		if (mNumCamera > 1) {
			findViewById(R.id.camera_switch).clearAnimation();
		}
		findViewById(R.id.effect_layout).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_camera).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_videos).setVisibility(View.GONE);
		findViewById(R.id.img_flash).setVisibility(View.INVISIBLE);
		findViewById(R.id.layout_black).setVisibility(View.VISIBLE);
		// The orientation listener ignores changes during capture, so the timer and dark-screen
		// button are rotated once here to the current angle.
		mOrientionProcessor.setCaptureAnimation();

		if (mNumCamera > 1) {
			findViewById(R.id.camera_switch).setVisibility(View.INVISIBLE);
		}
		mRecordTime.setText("00:00");
		mRecordTime.setVisibility(View.VISIBLE);

		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
		}

		boolean prepared = true;
		// 逐级降级尝试录制参数
		mCameraParamExt.switchContinusFocusMode(mCamera, true);
		// An out-of-range index, such as -1 or the table length, restarts at row 1, not row 0.
		mParamIndex = (mParamIndex >= mCameraHelper.RecordEncoders.length || mParamIndex < 0) ? 1 : mParamIndex;
		// Each row is tried first with explicit settings and then through a CamcorderProfile. If
		// rows 1 and 2 fail both ways and row 3 succeeds, four attempts fail and mParamIndex ends
		// at 3; if all rows fail, the loop ends with prepared false and the index equal to the
		// length, which the next call resets to 1.
		while (mParamIndex < mCameraHelper.RecordEncoders.length) {
			// 首先调用设置音视频编码,帧率,尺寸等录制参数
			prepared = prepareRecorder(mCameraHelper.RecordEncoders[mParamIndex][0], mCameraHelper.RecordEncoders[mParamIndex][1], false);
			if (prepared) {
				break;
			} else // 再尝试通过profile取尺寸等参数
			{
				prepared = prepareRecorder(mCameraHelper.RecordEncoders[mParamIndex][0], mCameraHelper.RecordEncoders[mParamIndex][1], true);
			}

			if (prepared) {
				break;
			}
			mParamIndex++;
		}

		// With no working setting, control passes to the system camera screen.
		if (!prepared) {
			this.toLocalCamera(true);
			return;
		}
		mCapturing = true;
		mRecordStartTime = System.currentTimeMillis();

		// The Timer runs on its own thread and only posts messages; the first tick comes after one
		// second and ticks stop once mCapturing is false.
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				if (mCapturing) {
					mHandler.sendEmptyMessage(CameraAct.MSG_WHAT_TIMER);
				}
			}
		}, 1000, 1000);
		// Hides the focus icon in case a manual focus was still showing.
		mHandler.sendEmptyMessage(MSG_WHAT_FOCUS_OVER);
		mCameraSensor.unregist();// 录制过程中取消传感器监听
	}

	/**
	 * 结束录制
	 */
	private void stopRecord() {
		if (mCamera == null || !mCapturing) {
			return;
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		// Failures here are logged but do not abort; the duration and file-size check still runs.
		try {
			mRecorder.stop();// 结束录像
			mRecorder.reset();// 重置录像
			mCameraParamExt.switchContinusFocusMode(mCamera, false);
			// Lock takes the camera back from the recorder after the unlock in prepareRecorder.
			mCamera.lock();
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e("stop record err:" + e.getMessage());
		}

		// Whole seconds, truncated: 2.9 s gives 2.
		long duration = (System.currentTimeMillis() - mRecordStartTime) / 1000;
		mRecordStartTime = 0;
		mCapturing = false;

		File file = new File(mRecordPath);
		// A run is treated as failed when it lasted more than one second but wrote under 30 KB
		// (30720 bytes), for example 5 s producing 20 KB; the controls are restored and the system
		// camera screen opens. A stop forced by onPause within two seconds gives a duration of 0
		// or 1 and goes to the success branch.
		if (duration > 1 && file.length() < 30 * 1024) {
			Logger.e(this.getCameraInfo("StopRecord"));
			Toast.makeText(this, "本次录制失败,建议您使用手机自带拍摄功能一样可分享！", Toast.LENGTH_LONG).show();
			((View) mRecordTime.getParent()).clearAnimation();
			findViewById(R.id.layout_black).clearAnimation();
			findViewById(R.id.effect_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_camera).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_videos).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_black).setVisibility(View.GONE);
			if (mCameraParamExt.mSupportFlash) {
				findViewById(R.id.img_flash).setVisibility(View.VISIBLE);
			}
			if (mNumCamera > 1) {
				findViewById(R.id.camera_switch).setVisibility(View.VISIBLE);
			}
			mRecordTime.setVisibility(View.INVISIBLE);
			this.toLocalCamera(true);
		} else {
			ModelVideo model = ModelVideo.getModel(mRecordPath, true, true);
			// Stored in milliseconds from the whole seconds: 7 s becomes 7000.
			model.duration = (int) duration * 1000;
			CameraEffectAct.startAct(this, model, true);
			this.finish();
		}
	}

	/**
	 * prepare record settings
	 */
	private boolean prepareRecorder(int videoencoder, int audioencoder, boolean useprofile) {
		// Returns true only when the recorder was both prepared and started; on any exception it
		// resets the recorder and locks the camera again so the next attempt starts clean.
		boolean success = true;
		try {
			// Clears settings left by an earlier failed attempt.
			mRecorder.reset();
			mRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
			// The camera must be unlocked before MediaRecorder can take it; stopRecord and the
			// catch below lock it again.
			mCamera.unlock();
			mRecorder.setCamera(mCamera);

			// MediaRecorder needs its sources set before the output format or profile.
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			RecordProfile recordProfile = RecordProfile.getRecordProfile(mCurCamera);
			int frameRate = recordProfile.videoFrameRate;
			// Frame rates outside 10..35 become 30: a reported 0 or 60 gives 30, while 24 stays.
			frameRate = frameRate < 10 || frameRate > 35 ? 30 : frameRate;
			// In bits per second: 524288 on Wi-Fi and 389120 otherwise, doubled in HD to 1048576
			// and 778240.
			int bitRate = mWifiEnable ? 500 * 1024 : 380 * 1024;

			// 使用profile的录制参数
			if (useprofile) {
				// The profile supplies the format and codecs, so the encoder arguments matter only
				// in the explicit branch; the bit rate and frame size are overridden from the
				// helper.
				CamcorderProfile profile = recordProfile.get(mCameraHelper.getReferQulityProfile());
				profile.videoBitRate = mHD ? bitRate * 2 : bitRate;
				profile.videoFrameWidth = mCameraHelper.getVideoW();
				profile.videoFrameHeight = mCameraHelper.getVideoH();
				mRecorder.setProfile(profile);
			} else {
				// Output format comes before size, rate and encoders, as MediaRecorder requires.
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setVideoSize(mCameraHelper.getVideoW(), mCameraHelper.getVideoH());
				mRecorder.setVideoFrameRate(frameRate);
				mRecorder.setVideoEncodingBitRate(mHD ? bitRate * 2 : bitRate);
				mRecorder.setVideoEncoder(videoencoder);
				mRecorder.setAudioEncoder(audioencoder);
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			// The name is APP_NAME followed by zero-padded month, day, hour, minute and second; a
			// start on 3 March at 09:05:07 ends in 0303_090507.3gp.
			mRecordPath = String.format(MyEnvironment.PATH_CAMERA + SkinDef.APP_NAME + "%1$02d%2$02d_%3$02d%4$02d%5$02d" + ".3gp",
					calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
			mRecorder.setOutputFile(mRecordPath);
			// The orientation hint has to be set before prepare to take effect.
			mCameraHelper.setRecorderOrientationHint(mRecorder, mOrientionListener.getOrientation(), mCurCamera);

			mRecorder.prepare();
			// Start is inside the try, so a failure to start also counts as a failed attempt and
			// moves on to the next fallback.
			mRecorder.start();
		} catch (Exception e) {
			Logger.e(this.getCameraInfo("prepareRecorder"));
			Logger.e("prepareRecorder code:" + videoencoder + "," + audioencoder + " index=" + mParamIndex + ",useProfile=" + useprofile);
			Logger.e(e);
			try {
				mRecorder.reset();
				mCamera.lock();
			} catch (Exception er) {
				er.printStackTrace();
			}
			success = false;
		}
		return success;
	}

	private String getCameraInfo(String signal) {
		RecordProfile recordProfile = RecordProfile.getRecordProfile(mCurCamera);
		StringBuilder builder = new StringBuilder(signal);
		builder.append("  ").append(recordProfile.toString()).append(",camera=").append(mCurCamera).append(",w=").append(mCameraHelper.getVideoW()).append(",h=")
				.append(mCameraHelper.getVideoH()).append(",index=").append(mParamIndex).append(",video=").append(mCameraHelper.RecordEncoders[0][0])
				.append(",audio=").append(mCameraHelper.RecordEncoders[0][1]).append(",hd=").append(mHD).append("  ");
		// The null check covers calls made before the first switchCamera.
		if (mCameraParamExt != null) {
			builder.append(mCameraParamExt.toString());
		}
		return builder.toString();
	}

	private void toLocalCamera(boolean autoFinish) {
		// False means the user chose the system camera, so hardware is freed now and
		// VIEW_INVISIBLE is passed; true is the fallback after a failure, and freeing is left to
		// onPause.
		if (!autoFinish) {
			release();
		}
		finish();
		Intent intent = new Intent(this, CameraLocalConfirmAct.class);
		if (!autoFinish) {
			intent.putExtra("VIEW_INVISIBLE", "1");
		}
		startActivity(intent);
	}

	/**
	 * Can run more than once: each field is nulled after it is freed, and cancelling a Timer again
	 * has no effect. The recorder is released before the camera it was using.
	 */
	private void release() {
		if (mOrientionListener != null) {
			mOrientionListener.disable();
			mOrientionListener = null;
		}
		if (mCameraSensor != null) {
			mCameraSensor.unregist();
			mCameraSensor = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
		}
		if (mRecorder != null) {
			mRecorder.reset();
			mRecorder.release();
			mRecorder = null;
		}
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void initEffectOptions(Camera.Parameters params) {
		List<String> lsEffect = params.getSupportedColorEffects();
		// The strip appears only when the camera reports more than one color effect.
		if (lsEffect != null && lsEffect.size() > 1) {
			this.findViewById(R.id.effect_layout).setVisibility(View.VISIBLE);
			HashSet<String> set = new HashSet<String>();
			set.addAll(lsEffect);
			int[] Effects = mCameraHelper.EffectDrawables;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.layout_effect_options);
			layout.removeAllViews();

			// Three tenths of PxDip10 on each side of every icon.
			int padding = MyEnvironment.PxDip10 * 3 / 10;
			EffectOptionClickListener listener = new EffectOptionClickListener();
			// Every drawable gets a view, tagged with its index, and unsupported ones are hidden
			// rather than skipped, so a child's position equals its effect index, which
			// EffectOptionClickListener relies on.
			for (int i = 0, s = Effects.length; i < s; i++) {
				ImageView imageView = new ImageView(this);
				imageView.setPadding(padding, padding, padding, padding);
				imageView.setImageResource(Effects[i]);
				imageView.setTag(i);
				imageView.setOnClickListener(listener);
				layout.addView(imageView);

				if (mEffectIndex == i) {
					imageView.setBackgroundResource(R.drawable.filter_sel);
				}
				if (!set.contains(mCameraHelper.Effects[i])) {
					imageView.setVisibility(View.GONE);
				}
			}
		} else {
			this.findViewById(R.id.effect_layout).setVisibility(View.GONE);
		}
	}

	private void effectFrameSlide(boolean show) {
		TranslateAnimation animation = null;
		if (show) {
			// Slides from or to the left by the strip width plus 150 px over 500 ms, holding the
			// end position.
			animation = new TranslateAnimation(-1 * mEffectSlider.getWidth() - 150, 0, 0, 0);
		} else {
			animation = new TranslateAnimation(0, -1 * mEffectSlider.getWidth() - 150, 0, 0);
		}
		animation.setDuration(500);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		mEffectSlider.startAnimation(animation);

		mEffectSlider.setVisibility(show ? View.VISIBLE : View.GONE);
		// Pinch zoom is off while the strip is showing, so gestures there don't zoom the camera.
		mSurfaceView.setZoomEnable(!show);
		if (show) {
			mOrientionProcessor.setEffectOptionsAnimation();
		}
	}

	private void switchCamera(int camera) {
		if (this.isFinishing()) {
			return;
		}
		++mSwitchCount;
		// A fresh CameraParamExt per switch, so support flags always match the camera just opened.
		mCameraParamExt = new CameraParamExt();
		try {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}

			if (camera == 0) {
				// The no-argument open gives the first back-facing camera; for other ids, or when
				// it returns null, open(int) is called through reflection.
				mCamera = Camera.open();
			}
			if (mCamera == null) {
				Method method = Camera.class.getMethod("open", int.class);
				mCamera = (Camera) method.invoke(null, camera);
			}

			// Order matters: effects come from the raw parameters, the helper then applies its
			// settings and video size, the surface is sized from that, and CameraParamExt reads
			// the final parameters.
			initEffectOptions(mCamera.getParameters());
			mCameraHelper.setCamParameterInit(mCamera, mHD);
			initSurfaceDimension(mCameraHelper.getVideoW(), mCameraHelper.getVideoH());// 在此进行参数设置预览尺寸

			mCameraParamExt.setParams(mCamera.getParameters());
			mCameraHelper.setCameraDisplayOrientation(camera, mCamera, this);
			mCamera.setPreviewDisplay(mSurfaceView.getHolder());
			mCamera.startPreview();
			// Set only after the preview starts, so on failure mCurCamera keeps its old value.
			mCurCamera = camera;
		} catch (Exception e) {
			// Any camera opened is released; the permission hint shows only when camera 0 could
			// not be opened at all, and the activity finishes either way.
			if (mCamera != null) {
				mCamera.release();
			} else if (camera == 0) {
				Toast.makeText(this, "获取拍摄设备失败,请检查是否授予权限.", Toast.LENGTH_LONG).show();
			}
			mCamera = null;
			Logger.e(this.getCameraInfo("switchCamera"));
			Logger.e(e);
			e.printStackTrace();
			finish();
		}
		if (Logger.isDebug()) {
			Logger.d(getCameraInfo("switchCamera"));
		}

		// The zoom listener is attached and the flash button shown only when the camera supports
		// them; nothing here hides the flash button again.
		if (mCameraParamExt.mSupportdZoom) {
			mSurfaceView.setZoomListener(new ZoomChangeListenter());
		}
		if (mCameraParamExt.mSupportFlash) {
			findViewById(R.id.img_flash).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 相机方向监听处理器
	 * 
	 */
	private class OrientionListener implements ViewOrientionListener.OnOrientionChangeListener {
		/**
		 * orientionNow is the last orientation accepted; previousD is the angle the controls were
		 * left at, where the next rotation starts.
		 */
		int orientionNow;
		int previousD;

		@Override
		public void onOrientionChange(int oriention) {
			// Changes are ignored while recording and for reverse portrait, so the controls keep
			// their angle. Example: landscape to portrait rotates 0 to -90, and back to landscape
			// goes -90 to 0.
			if (mCapturing || oriention == ViewOrientionListener.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
				return;
			}
			orientionNow = oriention;
			// Optional controls rotate only while visible; the camera and videos tiles always
			// rotate.
			View view = findViewById(R.id.effect_handle);
			if (view.getVisibility() == View.VISIBLE) {
				view.startAnimation(getAnimation());
			}
			view = findViewById(R.id.img_flash);
			if (view.getVisibility() == View.VISIBLE) {
				view.startAnimation(getAnimation());
			}
			view = findViewById(R.id.camera_switch);
			if (view.getVisibility() == View.VISIBLE) {
				view.startAnimation(getAnimation());
			}
			findViewById(R.id.layout_camera).startAnimation(getAnimation());
			findViewById(R.id.layout_videos).startAnimation(getAnimation());
			if (mEffectSlider.getVisibility() == View.VISIBLE) {
				setEffectOptionsAnimation();
			}
			// The angle reached is kept so the next rotation starts from it. Portrait maps to -90,
			// landscape to 0, and anything else to -180.
			previousD = orientionNow == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? -90 : (orientionNow == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? 0 : -180);
		}

		protected void setEffectOptionsAnimation() {
			LinearLayout layout = ((LinearLayout) findViewById(R.id.layout_effect_options));
			// Every effect icon rotates, hidden ones included, so they are already at the right
			// angle when shown.
			for (int i = 0; i < layout.getChildCount(); i++) {
				layout.getChildAt(i).startAnimation(getAnimation());
			}
		}

		protected void setCaptureAnimation() {
			((View) mRecordTime.getParent()).startAnimation(getAnimation());
			findViewById(R.id.layout_black).startAnimation(getAnimation());
		}

		/**
		 * Builds a new rotation about the view's centre from previousD to the target for each
		 * call, lasting 500 ms and holding the end angle.
		 */
		private RotateAnimation getAnimation() {
			RotateAnimation animation = null;
			if (orientionNow == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				animation = new RotateAnimation(previousD, -90F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			} else if (orientionNow == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				animation = new RotateAnimation(previousD, 0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			} else {
				animation = new RotateAnimation(previousD, -180, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
			}
			animation.setDuration(500);
			animation.setFillEnabled(true);
			animation.setFillAfter(true);
			return animation;
		}

	}

	/**
	 * Built as a field on the main thread, so messages from the Timer thread are handled there.
	 */
	private class CameraHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			View view;
			switch (msg.what) {
			case MSG_WHAT_TIMER:
				long duration = (System.currentTimeMillis() - mRecordStartTime) / 1000;
				if (duration > 0) {
					// Example: 75 s shows 01:15; the record image switches each second, which
					// makes the button blink.
					mRecordTime.setText(String.format("%1$02d:%2$02d", (duration / 60), (duration % 60)));
					mRecordButtonView.setImageResource(duration % 2 == 1 ? R.drawable.camera_preview : R.drawable.camera_donging);
					if (duration < 3) {
						((View) mRecordTime.getParent()).invalidate();
					}
				}
				// Recording stops on its own at 600 s through the same path as the record button,
				// but not while the screen is dark.
				if (duration >= 10 * 60 && mCapturing && mRecordStartTime > 0 && !mBlanking) {
					onClick(mRecordButtonView);
					Toast.makeText(CameraAct.this, "录制超过时长限制,自动转入待发布流程!", Toast.LENGTH_SHORT).show();
				}
				// While dark the phone vibrates instead, every 30 s: at 30, 60, 90 and so on.
				if (mBlanking && duration % 30 == 0 && duration > 0) {
					Vibrator vibrator = (Vibrator) CameraAct.this.getSystemService(VIBRATOR_SERVICE);
					if (vibrator != null) {
						vibrator.vibrate(100);
					}
				}
				break;
			case MSG_WHAT_CAMERA_INIT:
				// The first camera opens here, after the surface exists, and the startup icon is
				// hidden.
				switchCamera(0);
				view = findViewById(R.id.view_icon);
				view.setVisibility(View.GONE);
				break;
			case MSG_WHAT_FOCUS:
				// 手动对焦
				if (mCamera != null && !mCapturing && mCameraParamExt.mSupportAutoFocus) {
					try {
						mCamera.autoFocus(mAutoFocusCallbackImple);
						view = findViewById(R.id.view_icon);
						view.setVisibility(View.VISIBLE);
						((ImageView) view).setImageResource(R.drawable.autofocus_ing);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			case MSG_WHAT_FOCUS_OVER:
				view = findViewById(R.id.view_icon);
				view.setVisibility(View.GONE);
				break;
			}
		}
	}

	/** 自动对焦结果的处理 */
	private class AutoFocusCallbackImple implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Success shows the finished icon for 300 ms before FOCUS_OVER hides it; failure hides
			// it at once.
			if (success) {
				((ImageView) findViewById(R.id.view_icon)).setImageResource(R.drawable.autofocus_finish);
				mHandler.sendEmptyMessageDelayed(MSG_WHAT_FOCUS_OVER, 300);
			} else {
				findViewById(R.id.view_icon).setVisibility(View.GONE);
			}
		}
	}

	/** 初始化之后才可用 */
	private class ZoomChangeListenter implements ZoomSurfaceView.ZoomListener {
		@Override
		public void zoomChanged(int zoomIn) {
			if (mCamera == null || mCapturing) {
				return;
			}
			// Each gesture step moves zoom by 10 on a 0..100 scale, clamped: at 95, zooming in
			// gives 100, and a further zoom-in leaves 100 so nothing is sent to the camera.
			int zoom = mZoomValue;
			if (zoomIn > 0) {
				zoom += 10;
			} else {
				zoom -= 10;
			}
			zoom = zoom < 0 ? 0 : (zoom > 100 ? 100 : zoom);
			if (zoom != mZoomValue) {
				mZoomValue = zoom;
				mCameraParamExt.setZoomValue(mCamera, mZoomValue);
			}
		}
	}

	/** Surface创建后通过消息初始化相机 */
	private class LocalSurfaceHolderCallback implements SurfaceHolder.Callback {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Posting, not calling, opens the camera after this callback returns.
			mHandler.sendEmptyMessage(MSG_WHAT_CAMERA_INIT);
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}
	}

	private class EffectOptionClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag is the effect index, which matches the child position; tapping the selected
			// effect does nothing.
			int id = (Integer) v.getTag();
			if (id != mEffectIndex) {
				ImageView imageView = (ImageView) v;
				LinearLayout layout = (LinearLayout) findViewById(R.id.layout_effect_options);
				((ImageView) layout.getChildAt(mEffectIndex)).setBackgroundDrawable(null);
				imageView.setBackgroundResource(R.drawable.filter_sel);
				mEffectIndex = id;

				// Effect 0 shows the wand icon in place of a name.
				if (mEffectIndex == 0) {
					findViewById(R.id.effect_name).setVisibility(View.GONE);
					findViewById(R.id.effect_wand).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.effect_wand).setVisibility(View.GONE);
					TextView tvName = ((TextView) findViewById(R.id.effect_name));
					tvName.setVisibility(View.VISIBLE);
					tvName.setText(mCameraHelper.EffectName[mEffectIndex]);
				}
				mCameraHelper.setCamEffect(mCamera, mEffectIndex);
			}
		}
	}

	public static void resetCameraSessionVar() {
		// Clears the two cached session values by setting them to null.
		CacheService.set("CameraTopic", null);
		CacheService.set("CameraCommitLib", null);
	}
}
