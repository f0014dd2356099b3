/*
 * Video editing screen: it takes a ModelVideo from CacheService under "LocalVideo", plays it
 * through VideoCutPlayer, and hosts four tab fragments (cover, cut, music, dubbing) that record
 * edits into one shared EffectStorage. Before a tab switch or a submit, the current tab's edits
 * are collected; if the storage reports changes, doEffect starts an AlertDlgEffectProgress whose
 * handler receives player timer ticks through mUsingHandler until notifyProcessComplete clears it
 * and then submits, plays or reports failure. Submitting checks the duration limits, moves the
 * processed file into the camera folder, stores it in ModelVideoDB, then opens PublishAct or posts
 * the video into a letter group. The effect work directory is created in onCreate and emptied in
 * onDestroy.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseActivity;
import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.blog.PublishAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.info.LetterAct;
import com.bravatro.weibo.mall.BuyCounterDlg;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.player.OnVideoListener;
import com.bravatro.weibo.player.VideoCutPlayer;
import com.bravatro.weibo.player.VideoView;
import com.bravatro.weibo.player.VideocutView;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.widget.AlertDlg2;
import com.bravatro.weibo.widget.ListBaseAdapter;

import java.io.File;

import widget.TabGroupPanel;

// 视频编辑界面
public class CameraEffectAct extends FragmentActivity implements View.OnClickListener {
	/**
	 * Order matches the tab labels and the effectIndex values: 0 cover, 1 cut, 2 music, 3 dubbing;
	 * onClick compares the clicked id with tabIDs[effectIndex] so re-clicking the current tab does
	 * nothing.
	 */
	int[] tabIDs = { R.id.effect_tab_face, R.id.effect_tab_cut, R.id.effect_tab_music, R.id.effect_tab_sound };
	/**
	 * Set only by switchTab, to 0..3; collectEffectAction, showForPlay and switchTab branch on it.
	 */
	int effectIndex = 0; // ui index
	static final int TAB_INDEX_CUT = 1;
	TabGroupPanel tabGroupPanel;
	EffectCutFrg mEffectCutFrg; // 剪辑功能模块
	EffectFaceFrg mEffectFaceFrg; // 封面功能模块
	EffectMusicFrg mEffectMusicFrg; // 配乐功能模块
	EffectSoundFrg mEffectSoundFrg; // 配音功能模块
	
	/**
	 * show() hides this fragment before showing the next, so only one fragment is visible in
	 * layout_container.
	 */
	Fragment fragmentNow;
 
	EffectStorage mEffectStorage; // 编辑资料的独立存储区
	boolean mSubmiting; // 防止重复提交
	
	VideoCutPlayer mVideoPlayer; // 视频播放,有播放设置，容易
	VideoView mVideoView;
	SeekBar mPlaySeek;
	ImageView mVideoProfile;
	VideocutView mVideocutView;

	boolean mFromCamera; // 从CameraAct切换过来
	String mVideoPath; // 当前视频(处理前)
	ModelVideo mLocalVideo;// 设备本地视频
	ListBaseAdapter<ModelVideo> mPrevAdapter;
	/**
	 * -1 when the intent carries no "TransferID"; doSubmit cancels this transfer once a new
	 * processed file replaces the original, then resets it to -1.
	 */
	int mTransferId;
	/**
	 * 303000 ms is 5 min 3 s; onPayOk raises it to 600000 so the replayed submit passes this
	 * check.
	 */
	private int mDurationMaxCheck = 303000; // 检测视频最大5分钟，开机付费后变为10分钟。

    /**
     * Handler of the running progress dialog; while non-null, each player timer tick sends it
     * message 203, and notifyProcessComplete sets it back to null.
     */
    Handler mUsingHandler;

	/**
	 * Scratch directory for effect output, created by checkDir(true) and emptied by
	 * checkDir(false); DirMusic is only ever created, never cleared.
	 */
	public static final String workDir = MyEnvironment.PATH_OTHER + "effect/";
	public static final String DirMusic = MyEnvironment.PATH_OTHER + "music/";

	// [start: 系统初始化]

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyEnvironment.checkSdCardStatus("video effect edit...");
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 不锁屏
		new BaseFrameHead(this, R.layout.camera_effect, BaseFrameUser.BAR_VISIBLE_SUBMIT, "视频编辑");

		// Data Init
		Intent intent = getIntent();
		mTransferId = intent.getIntExtra("TransferID", -1);
		mFromCamera = intent.getBooleanExtra("FromCamera", false);
		// startAct puts the video here before launch; without it the activity finishes at once and
		// skips all setup, which is why onPause and onDestroy test for null.
		mLocalVideo = (ModelVideo)CacheService.get("LocalVideo", true);
		mPrevAdapter = (ListBaseAdapter<ModelVideo>)CacheService.get("PrevAdapter", true);
		if (mLocalVideo == null) {
			finish();
		} else {
			mVideoPath = mLocalVideo.storePath;
			// The cut, music and dubbing fragments get this same instance through setGlobalVar, so
			// their edits accumulate in one place.
			mEffectStorage = new EffectStorage(mVideoPath);

			mPauseIco = findViewById(R.id.pause_ico);
			mPlaySeek = (SeekBar)findViewById(R.id.play_seek);
			mVideoView = (VideoView)findViewById(R.id.video_view);
			mVideoPlayer = new VideoCutPlayer(mVideoView, mVideoPath);
			mVideoPlayer.setVideoCut(mPlaySeek);
			mVideoPlayer.setOnVideoListener(new MyOnVideoListener());

			// Must run after the video view exists, because loadControls calls getDuration, which
			// reads mVideoView.
			loadControls();
			checkDir(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Goes through onClick rather than pausing directly, so the music fragment's audio preview
		// is stopped as well.
		if (mVideoPlayer != null && mVideoView.isPlaying())
			onClick(findViewById(R.id.pause_ico));
	}
 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only clears the work directory when onCreate got past its early finish.
		if (null != mLocalVideo)
			checkDir(false);
	}

	/**
	 * Releases the video view before leaving; returns to CameraAct only when this screen was
	 * opened from the camera.
	 */
	private void backCamera() {
		if (mVideoView != null) {
			mVideoView.release(true);
		}
		if (mFromCamera){
			startActivity(new Intent(this, CameraAct.class));
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Reuses the back button handler so the keep-processed-video prompt also appears on
			// the hardware back key.
			onClick(findViewById(R.id.back));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// [end: ui-无效的控制处理 ]
	// [start: ui-底部控制与切换 ]

	@Override
	public void onClick(View v) {
		
		//stop music
		if(mEffectMusicFrg!=null){
			// Runs for every click, including play, pause and tab switches, so audio preview never
			// overlaps video playback.
			mEffectMusicFrg.stopAudioListen();
		}
		int viewID = v.getId();
		switch (viewID) {
		case R.id.effect_tab_face:
		case R.id.effect_tab_cut:
		case R.id.effect_tab_music:
		case R.id.effect_tab_sound: {
			if (viewID != tabIDs[effectIndex]){
				// The leaving tab's edits are collected before switching, otherwise they would not
				// reach mEffectStorage.
				collectEffectAction();
				switchTab(viewID);
			}
		}
			break;
		case R.id.play_ico: {
			// With pending edits, playback waits for rendering; notifyProcessComplete starts the
			// video once the effect run succeeds.
			if (mEffectStorage.isChanged()) {
				doEffect(R.id.play_ico);
			} else{
				mVideoView.start();
			}
		}
			break;
		case R.id.pause_ico: {
			mVideoView.pause();
		}
			break;
		case R.id.back: {
			if (mEffectStorage.isExistEffectVideo()) {
				new AlertDlg2(this, "是否保存您已经处理的视频？", true).setCancel("取消", true).setClickListener(new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// AlertDlg2 reports the chosen button through which; R.id.ok keeps the
						// processed file by moving it into the camera folder.
						if (R.id.ok == which) {
							if (mPrevAdapter != null) {
								// The moved file becomes a new model placed at the top of the
								// caller's list.
								mLocalVideo = ModelVideo.getModel(fileFormal(mEffectStorage.getCurEffectVideoPath()), false, false);
								mPrevAdapter.addItem(0, mLocalVideo);
								mPrevAdapter.notifyDataSetChanged();
							} else {
								fileFormal(mEffectStorage.getCurEffectVideoPath());
							}
							backCamera();
						} else {
							backCamera();
						}
					}
				}).show();
			} else {
				backCamera();
			}
		}
			break;
		case R.id.submit: {
			// Collects first so the clip range read below reflects the cut tab's current
			// selection.
			collectEffectAction();
			int duration = getDuration();
			EffectAction effectAction = mEffectStorage.getEffectClip();  
			if (effectAction != null) {
				// With a clip set, the clip length counts, e.g. begin 10000 and end 70000 give
				// 60000 ms.
				duration = effectAction.end - effectAction.begin;
			}
			if (duration>600000) { 
				// 600000 / 60000 gives 10 for the message; longer videos are always refused here.
				int maxMinute = 600000/(60*1000);
				Toast.makeText(this, "您的视频长度超过" + maxMinute + "分钟，请先" + "剪辑至" + maxMinute + "分钟以下。", Toast.LENGTH_SHORT).show();
			} else if (duration>mDurationMaxCheck && mLocalVideo.isNeedDurationMaxCheck()) {//对超过5分钟的视频，需要先购买后才可以使用。
				final View click = v;
				// After a successful purchase the limit becomes 600000 and the same click is
				// replayed, which then skips this branch.
				new BuyCounterDlg(this).setPayListener(new BuyCounterDlg.onPayListener() {

					public void onPayOk() {
						mDurationMaxCheck = 600000;
						onClick(click);
					}
				}).buyPublishLonger();
			} else if (duration> 0 && duration<2*1000) {
				Toast.makeText(this, "视频短于2秒,请调整", Toast.LENGTH_SHORT).show();
			} else if (!mSubmiting) { 
				mSubmiting = true; 

				mVideoView.pause();
				// Pending edits are rendered first; the submit then continues in
				// notifyProcessComplete.
				if (mEffectStorage.isChanged()) {
					doEffect(R.id.submit);
				} else {
					doSubmit();  
				}
				mSubmiting = false;
			}
		}
			break;
		default:
		    break;
		}
	}
	
	/**
	 * Lets another component take over mUsingHandler so it receives the timer ticks.
	 */
	public void setCurHandler(Handler handler){ 
	    mUsingHandler = handler;
	}
	

	private void show(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (fragmentNow != null)
			transaction.hide(fragmentNow);
		// A fragment is added on its first display and merely shown afterwards, so each fragment
		// keeps its state across tab switches.
		if (!fragment.isAdded()) {
			transaction.add(R.id.layout_container, fragment);
		} else {
			transaction.show(fragment);
		}
		fragmentNow = fragment;
		transaction.commit();
	}
 
	private int getDuration() {
		int ret = mVideoView.getDuration();
		// VideoView returns a negative value when the duration is unknown; the stored model
		// duration is used instead.
		if (ret < 0)
			ret = mLocalVideo.duration;
		return ret;
	}

    /**
     * Clearing mUsingHandler stops timer ticks from reaching the finished progress dialog. Only
     * TYPE_DO_EFFECT is acted on. A cancelled run neither plays nor shows the failure toast.
     */
    void notifyProcessComplete(int processType, boolean processOK, boolean cancel, int eventView){
        mUsingHandler = null;
        if (processType == AlertDlgEffectProgress.TYPE_DO_EFFECT){
            // The player is switched to the latest processed file even after a failure or cancel.
            mVideoPlayer.setMediaPlay(mEffectStorage.getCurEffectVideoPath());
            if (eventView == R.id.submit){
                // Submit continues here without checking processOK.
                doSubmit();
            } else if (eventView==R.id.tab2){
                // do nothing
            }else {
                if (processOK && !cancel) {
                    mVideoView.start();
                } else if (!cancel) {
                    Toast.makeText(CameraEffectAct.this, "视频处理失败！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

	private void loadControls() {
		BaseActivity.setNavigatorBack(this, mFromCamera? "返回" : "取消", this);
		TextView tv = (TextView)findViewById(R.id.submit);
		tv.setText("下一步");
		tv.setOnClickListener(this);

		int[] ids = new int[] { R.id.play_ico, R.id.pause_ico };
		for (int v : ids) {
			findViewById(v).setOnClickListener(this);
		}

		tabGroupPanel = new TabGroupPanel((LinearLayout)findViewById(R.id.tab_group), new String[] { "封面", "剪辑", "配乐", "配音" },
				this, tabIDs);
		tabGroupPanel.setNoSelectIndex(4);
		tabGroupPanel.initView();
		mVideoProfile = (ImageView)findViewById(R.id.vprofile);
		// The cover image stays until playback starts; onStateChagne hides it when the player
		// reaches STATE_PLAYING.
		Drawable drawable = LoaderService.getService().getVideoProfile(mVideoPath, "play", true);
		mVideoProfile.setImageDrawable(drawable);

		// The cover fragment is created eagerly because it is the first tab and doSubmit reads its
		// getFinalCover; the other fragments are created lazily in switchTab.
		mEffectFaceFrg = new EffectFaceFrg();
		mEffectFaceFrg.setDataSource(mVideoPath, workDir);
		
		show(mEffectFaceFrg);
		
		// Over 10 minutes, the dialog's listener jumps to the cut tab through the tab panel.
		if (getDuration()>600000) {
			int maxMinute = 600000/(60*1000);
			new AlertDlg2(this, "您的视频长度超过" + maxMinute + "分钟，请先" + "剪辑至" + maxMinute + "分钟以下。", true)
			.setOk("是").setCancel("否", false).setClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					tabGroupPanel.doClicked(TAB_INDEX_CUT);
				}
			}).show();
		}
	}

	private void checkDir(boolean isStart) {
		File dir = new File(workDir);
		if (isStart) {
			if (!dir.exists()){
				// mkdir creates only the last directory level, so PATH_OTHER must already exist.
				dir.mkdir();
			}
			
			dir= new File(DirMusic);
			if(!dir.exists()){
				dir.mkdir();
			}
		} else {
			// Only workDir is emptied; downloaded music in DirMusic is kept.
			FileIO.clearDir(dir);
		}
	}

	// [end: ui-底部控制与切换 ]
	// [start: ui-上传/播放/暂停]

	private void doSubmit() {
		String newVideoPath = mEffectStorage.getCurEffectVideoPath();
		// A null path means there is no video to submit, and nothing happens.
		if (newVideoPath != null) {
			String videoCover = mEffectFaceFrg.getFinalCover();
			File f = new File(newVideoPath);
			// A different, existing path means a new processed file: it is moved, given the cover
			// and the previous description, inserted into the database and listed; otherwise only
			// a changed cover is saved on the existing model.
			if (!mVideoPath.equals(newVideoPath) && f.exists()) { 
			    
			    ModelVideo prevVideo = mLocalVideo;
				mLocalVideo = ModelVideo.getModel(fileFormal(newVideoPath), false, false);
				
				if (null != videoCover)
					mLocalVideo.videoCover = videoCover;
				
				if(prevVideo!=null){
				    mLocalVideo.des = prevVideo.des;
				}
				new ModelVideoDB().insert(mLocalVideo);
				if (mPrevAdapter != null) {
					mPrevAdapter.addItem(0, mLocalVideo);
					mPrevAdapter.notifyDataSetChanged();
				}
				// 删除已存在传输任务
				if (mTransferId != -1) {
					TransferService.getService().cancelTransfer(mTransferId);
					mTransferId = -1;
				}
			} else if (null != videoCover) {
				mLocalVideo.videoCover = videoCover;
				new ModelVideoDB().update(mLocalVideo);
			}

			// Without a "LetterCamera" group the model goes to PublishAct through the cache and
			// this screen closes; with one, the video is posted into that group and the screen
			// stays open.
			MsgGroup letteGroup = (MsgGroup)CacheService.get("LetterCamera", false);
			if (letteGroup == null) {
				Intent intent = new Intent(this, PublishAct.class);
				CacheService.set("LocalVideo", mLocalVideo);
				startActivity(intent);
				finish();
			} else {
				LetterAct.doPostLetterVideo(this, null, mLocalVideo, letteGroup);
			}
		}
	}

	/**
	 * Keeps the play and pause controls in step with the player state, and forwards player timer
	 * ticks to the active progress handler.
	 */
	private class MyOnVideoListener implements OnVideoListener {
        Handler handler;

		public void onVideoSizeChanged(int width, int height) {
		}

		public void onPrepared() {
		}

		public void onBufferingUpdate(int percent) {
		}

		public void onStateChagne(int currentState) {
			if (currentState == VideoView.STATE_PAUSED) {
				showForPause();
			} else if (currentState == VideoView.STATE_PLAYING) {
				mVideoProfile.setVisibility(View.GONE);
				showForPlay();
			}
		}

		public void onInfo(int what) {
		}

		public void onCompletion() {
			showForPause();
		}

		public void onErr(int what, int extra, boolean handled) {
			showForPause();
		}

        @Override
        public void onTimer() {
            handler = mUsingHandler;
            if (handler != null)
                mUsingHandler.sendEmptyMessage(203);
        }
	}

	View mPauseIco;

	private void showForPlay() {
		findViewById(R.id.pause_ico).setVisibility(View.VISIBLE);
		// The seek bar stays hidden on the cut tab.
		if (effectIndex != TAB_INDEX_CUT) {
			mPlaySeek.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.play_ico).setVisibility(View.INVISIBLE);
	}

	private void showForPause() {
		findViewById(R.id.play_ico).setVisibility(View.VISIBLE);
		mPlaySeek.setVisibility(View.INVISIBLE);
		findViewById(R.id.pause_ico).setVisibility(View.INVISIBLE);
	}

	/**
	 * The dialog runs the stored edit actions; its handler is saved so timer ticks reach it.
	 * Callers pass the play, submit or dubbing tab id as fromView.
	 */
	public void doEffect(int fromView) {
        AlertDlgEffectProgress dlg = new AlertDlgEffectProgress(CameraEffectAct.this);
        dlg.executeEffectAction(mEffectStorage, fromView);
        mUsingHandler = dlg.getHandler();
	}

	private String fileFormal(String frompath) {
		File src = new File(frompath);
		// The processed file keeps its name but moves into PATH_CAMERA.
		File dst = new File(MyEnvironment.PATH_CAMERA + src.getName());
		// If the rename fails, the file is copied instead; the destination path is returned either
		// way, and is scanned only if it exists.
		if (!src.renameTo(dst))
			FileIO.copyFile(src, dst);
		if (dst.exists())
			MediaSannerClient.getClient().scan(dst.getAbsolutePath());
		return dst.getAbsolutePath();
	}

	// [end: ui-上传/播放/暂停]
	// [start: 特效预览]

	private void switchTab(int viewId) {
		switch (viewId) {
		case R.id.effect_tab_face: {
			mPlaySeek.setVisibility(!mVideoView.isPlaying() ? View.INVISIBLE : View.VISIBLE);
			// The play area is hidden only on the cover tab.
			findViewById(R.id.layout_play_view).setVisibility(View.GONE);
			show(mEffectFaceFrg);
			effectIndex = 0;
		}
			break;
		case R.id.effect_tab_cut: {
			if (mEffectCutFrg == null) {
				mEffectCutFrg = new EffectCutFrg();
				mEffectCutFrg.setGlobalVar(mVideoView, mVideoPlayer, mEffectStorage);
			}
			mPlaySeek.setVisibility(View.INVISIBLE);
			findViewById(R.id.layout_play_view).setVisibility(View.VISIBLE);
			show(mEffectCutFrg);
			effectIndex = TAB_INDEX_CUT;
		}
			break;
		case R.id.effect_tab_music: {
			if (mEffectMusicFrg == null) {
				mEffectMusicFrg = new EffectMusicFrg();
				mEffectMusicFrg.setGlobalVar(mVideoView, mVideoPlayer, mEffectStorage);
			}
			mPlaySeek.setVisibility(!mVideoView.isPlaying() ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.layout_play_view).setVisibility(View.VISIBLE);
			show(mEffectMusicFrg);
			effectIndex = 2;
		}
			break;
		case R.id.effect_tab_sound: {
			if (mEffectSoundFrg == null) {
				mEffectSoundFrg = new EffectSoundFrg();
				mEffectSoundFrg.setGlobalVar(mVideoView, mVideoPlayer, mEffectStorage, workDir);
			}

			mPlaySeek.setVisibility(!mVideoView.isPlaying() ? View.INVISIBLE : View.VISIBLE);
			findViewById(R.id.layout_play_view).setVisibility(View.VISIBLE);
			show(mEffectSoundFrg);
			effectIndex = 3;
		}
			break;
		default:
		    break;
		}

		// Entering the cover tab always pauses playback.
		if (effectIndex == 0) {
			mVideoView.pause();
		}

		// [重新设置播放源]
		if (mEffectStorage.isClipExist()) {
			// On the cut tab, once a clip exists, the player reloads the processed file.
			if (effectIndex == TAB_INDEX_CUT) {
				mVideoView.pause();
				mVideoPlayer.setMediaPlay(mEffectStorage.getCurEffectVideoPath());
			} else if (effectIndex == TAB_INDEX_CUT) {
				mVideoView.pause();
				mVideoPlayer.setMediaPlay(mEffectStorage.getOriVideo());
			}
		}
		// Entering the dubbing tab with a changed clip renders it first.
		if (effectIndex == 3) {
			if (mEffectStorage.isClipChanged()) {
				mVideoView.pause();
				doEffect(R.id.effect_tab_sound);
			}
		}
	}

	private void collectEffectAction() {
		// Only the cut and music tabs are collected; each fragment is created in switchTab before
		// effectIndex can point at it, so it is non-null here.
		if (effectIndex == TAB_INDEX_CUT) {
			mEffectCutFrg.collectEffectAction();
		} else if (effectIndex == 2) {
			mEffectMusicFrg.collectEffectAction();
		}
	}

	/**
	 * The video is passed through CacheService rather than the Intent; onCreate reads it back
	 * under the same key.
	 */
	public static void startAct(Activity act, ModelVideo video, boolean fromCamera) {
		Intent intent = new Intent(act, CameraEffectAct.class);
		if (fromCamera)
			intent.putExtra("FromCamera", true);
		CacheService.set("LocalVideo", video);
		act.startActivity(intent);
	}
}
