/*
 * Records a voice-over from the microphone while the video plays muted. When the user presses the
 * record button, the video starts and the recorder begins writing a timestamped file into the work
 * directory. When the press ends, recording stops and a take longer than one second is added to
 * EffectStorage as a sound EffectAction that starts at the video position where the press began.
 * Other buttons clear all takes and reload the player, or play the result: if the storage has
 * changed, the host activity processes the effects first. setGlobalVar must supply the views, the
 * storage and the work directory before the controls are used.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.player.VideoCutPlayer;
import com.bravatro.weibo.player.VideoView;
import com.bravatro.weibo.player.VideocutView;

public class EffectSoundFrg extends Fragment implements OnClickListener, OnTouchListener{
	Activity hostActivity;
	
	LinearLayout layoutFragment;

	EffectStorage mEffectStorage;
	VideoCutPlayer mVideoPlayer;
	VideoView mVideoView;
	VideocutView mVideocutView;

	/**
	 * Folder for recorded files; the file name is appended to it directly, so it must end with a
	 * separator.
	 */
	String mWorkDir;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity= getActivity();
	}

	@Override
	public void onDestroy() {
		// Frees the recorder if the fragment is destroyed while one still exists.
		if(mRecorder!=null){
			mRecorder.release();
			mRecorder=null;
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutFragment= (LinearLayout)inflater.inflate(R.layout.effect_sound_main, container, false);
		return layoutFragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadContrls();
	}

	public void setGlobalVar(VideoView videoView, VideoCutPlayer cutPlayer, EffectStorage storage, String workDir){
		mVideoView= videoView;
		mVideoPlayer= cutPlayer;
		mEffectStorage= storage;
		mWorkDir= workDir;
	}
	
	private void loadContrls() {
		initEffectSoundMainView();
	}
	
	/**
	 * Dub slider value, kept across view rebuilds; it starts at 100.
	 */
	int mScaleSound= 100;
	private void initEffectSoundMainView() {
		//录音按钮
		Button btnPress= (Button)layoutFragment.findViewById(R.id.btn_presss);
		btnPress.setOnTouchListener(this);
		layoutFragment.findViewById(R.id.btn_rerecord).setOnClickListener(this);
		layoutFragment.findViewById(R.id.btn_listen).setOnClickListener(this);
		
		SeekBar scaleSeek= (SeekBar)layoutFragment.findViewById(R.id.scale_seek);
		// Mode 3 selects the dub wording for the right-hand label.
		scaleSeek.setOnSeekBarChangeListener(new MusicSeekbarChangeListener(3));
		scaleSeek.setProgress(mScaleSound);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_rerecord:
			// Clears every take and reloads the player with the current result file. Dropping the
			// takes also drops the dubbed path, so the player falls back to the music, clip or
			// original file.
			mVideoView.pause();
			mEffectStorage.resetEffectSound();
			mVideoPlayer.setMediaPlay(mEffectStorage.getCurEffectVideoPath());
			break;
		case R.id.btn_listen:
			// The host is asked to build the output only when the storage reports changes;
			// otherwise the existing video just plays.
			if(mEffectStorage.isChanged()){
				if(mVideoView.isPlaying())
					mVideoView.pause();
				((CameraEffectAct)hostActivity).doEffect(R.id.btn_listen);
			}else
				mVideoView.start();
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.btn_presss:// 0.ACTION_DOWN，1.ACTION_UP 2.ACTION_MOVE
			Button btn= (Button)v;
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				btn.setText("松手结束录音");
				layoutFragment.findViewById(R.id.layout_part_scale).setVisibility(View.INVISIBLE);
				layoutFragment.findViewById(R.id.layout_recording).setVisibility(View.VISIBLE);
				// The video plays muted during recording so that its sound does not leak into the
				// microphone.
				mVideoView.setMute(true);
				mVideoView.start();
				recordSound();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				btn.setText("按住   录音");
				layoutFragment.findViewById(R.id.layout_part_scale).setVisibility(View.VISIBLE);
				layoutFragment.findViewById(R.id.layout_recording).setVisibility(View.GONE);
				stopRecord();
				mVideoView.setMute(false);
				break;
			}
		break;
		}
		// Returning false leaves the event unconsumed, so the button's own touch handling still
		// runs.
		return false;
	}
	MediaRecorder mRecorder;
	
	long mSoundStart;
	EffectAction mEffectSound;
	
	private void recordSound(){
		
		// One recorder is reused across takes; reset clears its previous setup.
		if(mRecorder==null)
			mRecorder= new MediaRecorder();
		try{
			mRecorder.reset();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			RecordProfile profile= RecordProfile.getRecordProfile(0);
			String path;
			// When the profile's videoFrameWidthH is positive, the take is recorded as 3GP with
			// the profile's audio codec; otherwise it is recorded as AMR-NB in an .amr file.
			if(profile.videoFrameWidthH>0){
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				mRecorder.setAudioEncoder(profile.audioCodecH);
				path= mWorkDir+"record_"+Helper.getFileNameTimeStamp()+".3gp";
			}else{
				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				path= mWorkDir+"record_"+Helper.getFileNameTimeStamp()+".amr";
			}
			mRecorder.setOutputFile(path);
			mRecorder.prepare();
			mRecorder.start();
			
			mSoundStart= System.currentTimeMillis();
			// The action's begin is the video position when recording starts, which lines the take
			// up with the footage.
			mEffectSound= new EffectAction(EffectAction.EFFECT_SOUND, mVideoView.getCurrentPosition());
			mEffectSound.mixpath= path;
			mEffectSound.scale= ((SeekBar)layoutFragment.findViewById(R.id.scale_seek)).getProgress();
		}catch(Exception e){
			e.printStackTrace();
			// On failure the recorder is dropped, so stopRecord skips it and no take is added.
			mRecorder=null;
			mSoundStart= 0;
		}
	}
	
	private void stopRecord(){
		try{
			if(mRecorder!=null){
				mRecorder.stop();
				// Takes of one second or less are not added to the storage.
				if(System.currentTimeMillis()-mSoundStart>1000){
					mEffectStorage.addEffectSound(mEffectSound);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private class MusicSeekbarChangeListener implements OnSeekBarChangeListener{
		int viewIndex;
		/**
		 * 
		 * @param view 2-mix, 3-recording
		 */
		public MusicSeekbarChangeListener(int view){
			viewIndex= view;
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags change the remembered volume; code-set progress refreshes only the
			// labels. The left label shows 100 minus the progress and the right shows the
			// progress.
			if(fromUser){
				mScaleSound= progress;
			}
			((TextView)layoutFragment.findViewById(R.id.scale_show_left)).setText("原音音量:"+(100-progress)+"%");
			((TextView)layoutFragment.findViewById(R.id.scale_show_right)).setText((viewIndex==3?"配音音量:":"配乐音量:")+progress+"%");
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	}

}
