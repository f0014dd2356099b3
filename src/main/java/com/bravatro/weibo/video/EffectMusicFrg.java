/*
 * Lets the user pick background music for a video, preview it, and set how loud it is against the
 * original audio. A row of options is built from three parallel arrays. A click on an option
 * either clears the music, opens the system audio picker, or uses a bundled track copied from the
 * app assets. Each choice becomes a music EffectAction that is stored in EffectStorage. The inner
 * AudioListen class plays the chosen file with a MediaPlayer and pauses the video while it does.
 * setGlobalVar must supply the video view, the player and the storage before any option is
 * clicked.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.player.VideoCutPlayer;
import com.bravatro.weibo.player.VideoView;
import com.bravatro.weibo.player.VideocutView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EffectMusicFrg extends Fragment implements OnClickListener{
	/**
	 * Folder that bundled tracks are copied into; the click handler builds the same path by
	 * joining strings.
	 */
	public static final String DirMusic= MyEnvironment.PATH_OTHER+"music/";
	Activity hostActivity;
	
	LinearLayout layoutFragment;

	EffectStorage mEffectStorage;
	VideoCutPlayer mVideoPlayer;
	VideoView mVideoView;
	VideocutView mVideocutView;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity= getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutFragment= (LinearLayout)inflater.inflate(R.layout.effect_music_main, container, false);
		return layoutFragment;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadContrls();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the result of the picker started by the local-audio option. A content URI is
		// looked up for its DATA column to get a file path; if no row or column is found, nothing
		// is stored.
		if(requestCode==101){
			if(resultCode==Activity.RESULT_OK){
				Uri uri=data.getData();
				if(uri.getScheme().equals("content")){
					Cursor c=hostActivity.getContentResolver().query(uri, null, null, null, null);
					if(c!=null){
						int col=c.getColumnIndex(MediaStore.Audio.Media.DATA);
						if(col>=0 && c.moveToFirst()){
							mMusicPath=c.getString(col);
							collectEffectAction();
						}
						c.close();
					}
				}
			}else if(mViewMusicOptions!=null && mMusicIndex!=mMusicPrevIndex)
				mMusicOptionListener.onClick(mViewMusicOptions[mMusicPrevIndex]);
				
		}
	}

	public void setGlobalVar(VideoView videoView, VideoCutPlayer cutPlayer, EffectStorage storage){
		mVideoView= videoView;
		mVideoPlayer= cutPlayer;
		mEffectStorage= storage;
	}
	/**
	 * Lets the host stop the preview, for example when it leaves this screen.
	 */
	public void stopAudioListen(){mAudioListen.stop();}
	
	private void loadContrls() {
		initEffectMusicMainView();
	}
	
	/**
	 * Selected option and the option selected before the last click; both start at 0, the
	 * original-audio entry.
	 */
	int mMusicIndex, mMusicPrevIndex;
	/**
	 * Icons, labels and asset file names share one index. Entries 0 and 1 have no asset file
	 * because they do not use bundled tracks.
	 */
	final int music_icons[]= {R.drawable.effect_music_ori, R.drawable.effect_music_local, R.drawable.effect_music_fuwa, R.drawable.effect_music_fengxin, R.drawable.effect_music_gongti,
			R.drawable.effect_music_jiale, R.drawable.effect_music_haixing,	R.drawable.effect_music_yuanshan};
	final String music_names[]= {"视频原音", "本地音频", "福娃", "风信子", "工体西门", "加勒比", "海星", "远山"};
	final String music_file[]={"", "", "fuwa.aac", "fengxin.aac", "gongti.aac", "jiale.aac", "haixing.aac", "yuanshan.aac"};
	View mViewMusicOptions[];
	/**
	 * Mix slider value, kept so that a recreated view shows the same position; it starts at 50.
	 */
	int mScalueMusic= 50;
	ClickListenerMusicOption mMusicOptionListener;
	
	private void initEffectMusicMainView() {
		// The listener and the array are created only once; if the view is recreated, the array
		// slots are filled with the new option views.
		if(mMusicOptionListener==null){
			mMusicOptionListener= new ClickListenerMusicOption();
			mViewMusicOptions= new View[music_names.length];
		}
		
		SeekBar scaleSeek= (SeekBar)layoutFragment.findViewById(R.id.scale_seek);
		// Mode 2 makes the slider write its value into the stored music action.
		scaleSeek.setOnSeekBarChangeListener(new MusicSeekbarChangeListener(2));
		// Setting the progress in code calls onProgressChanged with fromUser false, so the labels
		// are refreshed but the storage is not touched.
		scaleSeek.setProgress(mScalueMusic);
		
		LinearLayout optionsLayout= (LinearLayout)layoutFragment.findViewById(R.id.layout_part_music_options);
		Resources res= getResources();
		View view;
		int i, j= music_icons.length;
		for(i=0; i<j; i++){
			view= LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.effect_music_options, null);
			((ImageView)view.findViewById(R.id.effect_mursic_icon)).setImageDrawable(res.getDrawable(music_icons[i]));
			((TextView)view.findViewById(R.id.effect_mursic_name)).setText(music_names[i]);
			optionsLayout.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			view.setOnClickListener(mMusicOptionListener);
			// The click listener reads this tag to find which option was clicked.
			view.setTag(i);
			
			// Highlights the option that was already selected, so it stays marked after the view
			// is rebuilt.
			if(mMusicIndex==i)
				((ImageView)view.findViewById(R.id.effect_mursic_icon)).setBackgroundResource(R.drawable.effect_music_bg_);
			
			mViewMusicOptions[i]= view;
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Copies the asset named music_file[index] into DirMusic. It returns false if the asset cannot
	 * be opened or the write fails.
	 */
	private boolean copyRawMusic(int index){
		File file= new File(DirMusic+music_file[index]);
		InputStream is= null;
		try {
			is = hostActivity.getAssets().open(music_file[index]);
		} catch (IOException e) {
			e.printStackTrace();
		}//从assets目录下获取音频文件
		
		boolean ret= false;
		if(is!=null){
			ret= FileIO.writeFile(is, file, false);
			Helper.closeInputStream(is);
		}
		return ret;
	}
	
	/**
	 * Builds the music action from the current path and slider value. EffectStorage drops it when
	 * the path is empty and keeps the old action when nothing differs.
	 */
	public void collectEffectAction(){
		EffectAction action= new EffectAction(EffectAction.EFFECT_MUSIC, 0);
		action.mixpath= mMusicPath;
		action.scale= ((SeekBar)layoutFragment.findViewById(R.id.scale_seek)).getProgress();
		mEffectStorage.setEffectMusic(action);
	}
	String mMusicPath;

	private class ClickListenerMusicOption implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Clears the old highlight by position, so this assumes the parent's child at
			// mMusicIndex is the option with that index.
			LinearLayout parent= (LinearLayout)v.getParent();
			int j;
			View ch;
			
			j= (Integer)v.getTag();
			ch= parent.getChildAt(mMusicIndex);
			((ImageView)ch.findViewById(R.id.effect_mursic_icon)).setBackgroundDrawable(null);
			
			
			((ImageView)v.findViewById(R.id.effect_mursic_icon)).setBackgroundResource(R.drawable.effect_music_bg_);
			
			mMusicPrevIndex= mMusicIndex;
			mMusicIndex= j;
			// Option 1 opens the audio picker; the chosen file is handled in onActivityResult.
			if(mMusicIndex==1){
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/*");
				startActivityForResult(intent, 101);
				mAudioListen.stop();
			}else if(mMusicIndex==0){
				mMusicPath= null;
				mEffectStorage.setEffectMusic(null);
				mAudioListen.stop();
			}else{
				File file= new File(MyEnvironment.PATH_OTHER+"music/"+music_file[mMusicIndex]);
				// A missing track is copied from the assets first. If it is still missing, a
				// progress dialog loads the files and the host sends its messages to that dialog's
				// handler.
				if(!file.exists())
					copyRawMusic(mMusicIndex);
				if(!file.exists()){
					AlertDlgEffectProgress dlg= new AlertDlgEffectProgress((CameraEffectAct)hostActivity);
					dlg.executeLoad(music_file);
					((CameraEffectAct)hostActivity).setCurHandler(dlg.getHandler());
					mAudioListen.stop();
				}else{
					mMusicPath= file.getAbsolutePath();
					collectEffectAction();
					// A first click on a track selects it and stops any preview. A second click on
					// the same track starts or stops the preview.
					if(mMusicIndex==mMusicPrevIndex)
						mAudioListen.switchPlay();
					else
						mAudioListen.stop();
				}
			}
		}
		
	}
	
	AudioListen mAudioListen= new AudioListen();
	
	/**
	 * Previews mMusicPath. While a preview runs, `audio` is non-null; stop releases it and sets it
	 * back to null.
	 */
	private class AudioListen implements OnCompletionListener{
		boolean playing;
		MediaPlayer audio;
		public void play(){
			// The video is paused so the preview is not heard over it.
			if(mVideoView.isPlaying())
				mVideoView.pause();
			if(audio==null)
				audio= new MediaPlayer();
			audio.setAudioStreamType(AudioManager.STREAM_MUSIC);
			audio.setOnCompletionListener(this);
			try {
				// reset lets a kept player take a new data source.
				audio.reset();
				audio.setDataSource(mMusicPath);
				audio.prepare();
				audio.start();
				playing= true;
				
				// Moves the play icon from the previous option to the current one.
				if(mMusicIndex!=mMusicPrevIndex){
					ImageView iconStop= (ImageView)mViewMusicOptions[mMusicPrevIndex].findViewById(R.id.play_ico);
					iconStop.setImageDrawable(null);
				}
				ImageView icon= (ImageView)mViewMusicOptions[mMusicIndex].findViewById(R.id.play_ico);
				icon.setImageResource(R.drawable.play_ico_effect);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		/**
		 * The player is released and set to null, so the next play builds a new one. An
		 * IllegalStateException from stop is caught and printed.
		 */
		public void stop(){
			try {
				if(audio!=null){
					audio.stop();
					audio.release();
					if(mMusicIndex!=mMusicPrevIndex){
						ImageView iconStop= (ImageView)mViewMusicOptions[mMusicPrevIndex].findViewById(R.id.play_ico);
						iconStop.setImageDrawable(null);
					}
					ImageView icon= (ImageView)mViewMusicOptions[mMusicIndex].findViewById(R.id.play_ico);
					icon.setImageDrawable(null);
				}
				audio= null;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		/**
		 * Toggles the preview; because stop nulls the player, a null `audio` counts as stopped.
		 */
		public void switchPlay(){
			if(audio!=null && playing)
				stop();
			else
				play();
		}
		@Override
		public void onCompletion(MediaPlayer mp) {
			// When a track ends, the player is released and its play icon is cleared.
			stop();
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
			// Only user drags in mix mode change the stored scale and the remembered value. Both
			// labels always update: left shows 100 minus the progress, right shows the progress,
			// so 30 gives 70% and 30%.
			if(fromUser && viewIndex==2){
				mEffectStorage.setEffectMusicScale(progress);
				mScalueMusic= progress;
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
