/*
 * Previews a just-recorded video and lets the user publish it, discard it or record again.
 * onCreate reads the video path and an optional transfer id from the launching Intent, builds a
 * VideoPlayer over the surface view and seek bar, and wires the buttons to onClick. Each exit path
 * calls release before finish, and the close and record-again paths also cancel the transfer when
 * one was passed. Publishing goes through the static doPost, which either opens CameraEffectAct
 * with the video left in CacheService or, when a cached Letter is present, publishes straight to
 * that letter's uid.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.VideoPlayer;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.widget.PlayerSurfaceView;

import java.io.File;

public class CameraPostAct extends Activity implements View.OnClickListener{
	String mMediaPath;
	/**
	 * Set to -1 when the Intent carried no TransferID; onClick checks for -1 before cancelling a
	 * transfer.
	 */
	int mTransferId;
	VideoPlayer mVideoPlayer;
	PlayerSurfaceView m_videoView;
	SeekBar mSeekBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_post);
		
		Intent i = getIntent();
		mMediaPath = i.getStringExtra("VideoPath");
		mTransferId = i.getIntExtra("TransferID", -1);
		m_videoView = (PlayerSurfaceView)findViewById(R.id.video_view);
		mSeekBar = (SeekBar) findViewById(R.id.play_seek); 
		TextView timeView = (TextView) findViewById(R.id.play_time);
		// loadControls must run after this line because it installs the player's state listener on
		// mVideoPlayer.
		mVideoPlayer = new VideoPlayer((PlayerSurfaceView)findViewById(R.id.video_view), mSeekBar,mMediaPath, true);
		mVideoPlayer.setProgressTimeView(timeView);
		
		loadControls();
		if (null!= mMediaPath)
			MediaSannerClient.getClient().scan(mMediaPath);
	}
	@Override
	protected void onDestroy() {
		release();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.play_ico:
			findViewById(R.id.layout_bar_play).setVisibility(View.VISIBLE);
			v.setVisibility(View.INVISIBLE);
			mVideoPlayer.start();
			break;
		case R.id.pause_ico:
			doPause();
			break;
		case R.id.layout_close:
			if (mTransferId != -1) {
				TransferService.getService().cancelTransfer(mTransferId);
			}
			release();
			finish();
			break;
		// Publishing releases the player first and, unlike the close and record-again cases,
		// leaves any transfer running.
		case R.id.camera_publish:
			release();
			doPost(this, mMediaPath);
			finish();
			break;
		case R.id.layout_camera_again:
			if (mTransferId != -1) {
				TransferService.getService().cancelTransfer(mTransferId);
			}
			release();
			Intent intent = new Intent(this,
					CameraAct.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back behaves exactly like the record-again button: it cancels any transfer, releases
			// the player and reopens CameraAct, and the key is always reported as handled.
			onClick(findViewById(R.id.layout_camera_again));
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
	private void loadControls(){
		View v = findViewById(R.id.layout_close);
		v.setBackgroundDrawable(MyEnvironment
				.getDrawable(R.drawable.bg_unit_words_del_selector));
		v.setOnClickListener(this);
		v = findViewById(R.id.layout_camera_again);
		v.setOnClickListener(this);
		v.setBackgroundDrawable(MyEnvironment
				.getDrawable(R.drawable.bg_unit_words_del_selector));
		
		findViewById(R.id.camera_publish).setOnClickListener(this);
		findViewById(R.id.play_ico).setOnClickListener(this);
		findViewById(R.id.pause_ico).setOnClickListener(this);
		
		v = findViewById(R.id.layout_bottom);
		v.setBackgroundDrawable(MyEnvironment.getDrawable(R.drawable.camera_console_bg_h));
		
		mVideoPlayer.setStateListener(new VideoPlayer.OnStateListener() {
			@Override
			public void onState(VideoPlayer.State state) {
				if (state == VideoPlayer.State.COMPLETED || state == VideoPlayer.State.ERR) { //播放完毕或出错时暂停
					doPause();
				}
			}
		});
	}
	
	/**
	 * Reverses the play_ico branch of onClick: pauses playback, hides the progress bar and shows
	 * the play icon again.
	 */
	private void doPause(){
		mVideoPlayer.pause();
		findViewById(R.id.layout_bar_play).setVisibility(View.GONE);
		findViewById(R.id.play_ico).setVisibility(View.VISIBLE);
	}
	private void release(){
		// Nulling the field makes a second call a no-op, so onDestroy after a button has already
		// released the player does nothing more.
		if (mVideoPlayer != null) {
			mVideoPlayer.release();
			mVideoPlayer = null;
		}
	}
	public static void doPost(Activity activity, String mediaPath) {
		ModelVideo video = new ModelVideo();
		video.storePath = mediaPath;
		// A null path becomes an empty File, which does not exist, so it falls through to the
		// failure toast.
		File file = new File(mediaPath == null ? "" : mediaPath);
		video.name = file.getName();
		video.length = (int) file.length();
		if(file.exists()){
			MediaSannerClient.getClient().scan(mediaPath);
			new ModelVideoDB().insert(video);
			//私频发送
			Letter letter = (Letter)CacheService.get("LetterCamera", true);
			if(letter == null){
				Intent intent = new Intent(activity, CameraEffectAct.class);
				CacheService.set("LocalVideo", video);
				activity.startActivity(intent);
			}else{
				video.name = "发给["+letter.nickName+"]的私频";
				video.des = "私频发送";
				// The Param carries VISIBILITY_LETTER and the recipient uid as a string, so only
				// that recipient is addressed.
				PublishObject.publish(-1, video, new PublishObject.Param(VBlog.VISIBILITY_LETTER, "" + letter.uid), activity);
				Toast.makeText(activity, "私频已经在发布中，请稍后查看！", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(activity, "您拍摄的视频存储失败！请检查", Toast.LENGTH_SHORT).show();
		}
	}
}
