/*
 * Shows a non-cancelable progress dialog while a worker thread either downloads missing
 * background-music files or clips a video and mixes sound and music into it. The constructor
 * builds and shows the dialog, and then exactly one of executeLoad or executeEffectAction starts
 * the matching thread. Worker and UI thread share plain fields (doingDes, doingComplete, doingOK,
 * mCanceld) and the helper objects. ProgressHandler reads those fields and helper progress on each
 * message it receives. The cancel button sets mCanceld and asks whichever helpers exist to stop.
 */
package com.bravatro.weibo.video;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravatro.FilterExecutor;
import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.common.MediaHelper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.http.HttpClientManager;

import java.io.File;
import java.util.List;

public class AlertDlgEffectProgress implements View.OnClickListener{
	//进度对话框：下载缺失的背景音乐，或执行视频特效处理
	public static final int TYPE_LOAD_MUSIC = 0;
	public static final int TYPE_DO_EFFECT = 1;
	int mType;
	FilterExecutor mFilterExecutor;
	
	MediaHelper mMediaHelper;
	HttpClientManager mHttpClientManager;
	AlertDialog dlg;
	boolean mCanceld;
	int mCancelCount;
	View.OnClickListener mListenerCancel;
	CameraEffectAct mCameraEffectAct;
	int mEventView;
	
	Button cancel;
	TextView txtProgressDes;
	TextView txtProgressValue;
	ProgressBar mProgressBar;
	final String music_download_prefix = "http://download.media-host.example/video/";
	String[] musicFiles;
	
	Handler mHandler = new ProgressHandler();
	String doingDes;
	boolean doingComplete;
	boolean doingOK;
	public AlertDlgEffectProgress(CameraEffectAct parent){
		mCameraEffectAct = parent;
		dlg = new AlertDialog.Builder(parent).create();
        dlg.setCancelable(false);
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.alert_dlg_effect_progress);
        cancel = (Button)window.findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        txtProgressDes = (TextView)window.findViewById(R.id.progress_des);
        txtProgressValue = (TextView)window.findViewById(R.id.progress_value);
        mProgressBar = (ProgressBar)window.findViewById(R.id.progress_bar);
	}
	
	public void executeLoad(String [] _musicFiles){
		mType=TYPE_LOAD_MUSIC;
		txtProgressDes.setText("正在下载音乐资源...");
		this.musicFiles = _musicFiles;
		new LoadMusicThread().start();
	}
	
	public void executeEffectAction(EffectStorage effectStorage,int eventView){
		mType=TYPE_DO_EFFECT;
		mEventView = eventView;
		txtProgressDes.setText("正在处理...");
		new DoEffectThread(effectStorage).start();
	}
	
	private class DoEffectThread extends Thread{
		EffectStorage effectStorage;
		public DoEffectThread(EffectStorage storage){
			effectStorage = storage;
		}
		public void run(){
			int ret = 0;
			//不处理声音
			int scaleSound = 0;
			//不处理音乐
			int scaleMusic = 0;
			int[] soundBegin = new int[0];
			String[] soundPath = new String[0];
			String musicPath="";
			// Music is mixed only when it changed; otherwise musicPath stays empty and scaleMusic
			// stays 0, which disables the music part.
			if(effectStorage.isEffectMusicChanged()){
				EffectAction actionMusic = effectStorage.getEffectMusic();
				musicPath = actionMusic.mixpath;
				scaleMusic = actionMusic.scale;
			}
			//配音列表
			List<EffectAction> lsSound = effectStorage.getEffectSound();
			int i=0;
			if(lsSound.size()>0){
				soundPath = new String[lsSound.size()];
				soundBegin = new int[lsSound.size()];
				// Only the last action's scale survives in scaleSound. Each begin is
				// integer-divided by 1000, so 2500 becomes 2.
				for(EffectAction action:lsSound){
					scaleSound = action.scale;
					soundBegin[i]=action.begin/1000;
					soundPath[i]=action.mixpath;
					i++;
				}
			}
			//有音乐或者声音,以此来判断是否有更改,或者处理
			
			//先处理裁剪
			if(effectStorage.isClipChanged()){
				doingDes = "正在剪辑...";
				EffectAction actionClip = effectStorage.getEffectClip();
				mMediaHelper = new MediaHelper();
				String out = CameraEffectAct.workDir+"Vclip_"+Helper.getFileNameTimeStamp()+effectStorage.getVideoSuffix();
				boolean ok = mMediaHelper.mediaClip(effectStorage.getOriVideo(), out, actionClip.begin, actionClip.end);
				// A failed clip falls back to the original video and deletes the partial output,
				// so later steps always have a valid input path.
				effectStorage.setVideoClipPath(ok?out:effectStorage.getOriVideo());
				if(!ok){
					new File(out).delete();
				}
			}
			// With both scales zero the audio step is skipped and ret stays 0, so completeEffect
			// still runs.
			if(scaleSound!=0 || scaleMusic!=0){
				if(!mCanceld){
					mFilterExecutor = new FilterExecutor();
					String dest = CameraEffectAct.workDir+"effect_"+Helper.getFileNameTimeStamp()+effectStorage.getVideoSuffix();
					doingDes = "正在处理声音...";
					// The source is the stored music path when scaleMusic is 0, and the clip path
					// otherwise. The result is recorded as the music path when scaleSound is 0,
					// and as the sound path otherwise.
					ret = mFilterExecutor.apply_all_audio(scaleMusic==0?effectStorage.getEffectMusicPath():effectStorage.getVideoClipPath(),
						dest, scaleSound, soundPath, soundBegin, 
						musicPath, scaleMusic, true);
					if(ret==0 && !mCanceld && scaleSound==0)effectStorage.setVideoMusicPath(dest);
					if(ret==0 && !mCanceld && scaleSound!=0)effectStorage.setVideoSoundPath(dest);
					if(ret != 0)Logger.w("apply music..."+"musicpath..."+musicPath);
				}
			}
			// doingOK depends only on ret, so a cancelled run with ret 0 still reports OK,
			// alongside mCanceld. doingComplete is set before the 203 message so the handler
			// dismisses and notifies.
			if(ret==0 && !mCanceld)effectStorage.completeEffect();
			if(ret==0 )doingOK =true;
			doingComplete =true;
			//发送完成消息
			mHandler.sendEmptyMessage(203);
		}
	}
	
	private class LoadMusicThread extends Thread{
		public void run(){
			mHttpClientManager = new HttpClientManager();
			// Downloads start at index 2, so the first two entries are never fetched.
			for(int i=2,j=musicFiles.length;i<j && !mCanceld;i++){
				//音乐文件，如果不存在，则下载
				String path = MyEnvironment.PATH_OTHER+"music/"+musicFiles[i];
				File file = new File(path);
				if(!file.exists()){
					//不存在则下载
					String tmpPath = path+".tmp";
					doingDes = "下载背景音乐"+musicFiles[i]+"...";
					// Downloading to a .tmp name and renaming afterwards keeps a partial file from
					// appearing under the final name. doingOK becomes true once any download
					// succeeds, and stays false if nothing needed downloading.
					boolean ok = mHttpClientManager.downloadUrl(music_download_prefix+musicFiles[i], tmpPath,false);
					if(ok){
						File tmp = new File(tmpPath);
						tmp.renameTo(file);
						doingOK = true;
					}
				}
			}
			// Set before cleanup, so a handler message arriving during cleanup already dismisses
			// the dialog.
			doingComplete = true;
			//去掉以前多余的背景音乐文件.
			File diffMusic = new File(CameraEffectAct.DirMusic);
			File[] files = diffMusic.listFiles();
			// Cleanup runs only when the directory holds more files than musicFiles.length-2. The
			// kept-name test is a substring search on the joined names: with "a.mp3;b.mp3;", a
			// file named "b.mp3" is kept.
			if(files!=null && files.length>musicFiles.length-2){
				StringBuilder knownNames = new StringBuilder();
				for(int i=0,j=musicFiles.length;i<j;i++){
					knownNames.append(musicFiles[i]).append(";");
				}			
				for(int i=0,j=files.length;i<j;i++){
					if(knownNames.indexOf(files[i].getName())==-1){
						files[i].delete();
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cancel:
			//取消
			if(mListenerCancel!=null){
				mListenerCancel.onClick(v);
			}
			mCanceld = true;
			if(mHttpClientManager!=null){
				mHttpClientManager.requestStop();
			}
			if(mFilterExecutor!=null){
				mFilterExecutor.cancel();
			}
			if(mMediaHelper!=null){
				mMediaHelper.videoClipStop();
			}
			mCancelCount++;
			break;
		}
		//多次取消之后关闭对话框
		if(mCancelCount>4){
			dlg.dismiss();
		}
	}
	
	private class ProgressHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			// Completion wins over progress updates, and notifyProcessComplete receives the type,
			// the success flag and the cancel flag.
			if(doingComplete){
				dlg.dismiss();
				mCameraEffectAct.notifyProcessComplete(mType, doingOK, mCanceld,mEventView);
			}else if(mType == TYPE_DO_EFFECT){
				//其它情况就更新
				txtProgressDes.setText(doingDes);
				// mMediaHelper is created before mFilterExecutor. So during clipping the clip
				// progress is shown, and once mixing starts the executor's progress takes over.
				if(mFilterExecutor!=null){
					int progress = mFilterExecutor.progress();
					mProgressBar.setProgress(progress);
					txtProgressValue.setText(progress+"%");
				}else if(mMediaHelper!=null){
					int progress = mMediaHelper.videoClipProcess();
					mProgressBar.setProgress(progress);
					txtProgressValue.setText(progress+"%");
				}
			}else if(mType == TYPE_LOAD_MUSIC){
				if(mHttpClientManager!=null){
					txtProgressDes.setText(doingDes);
					int progress = mHttpClientManager.getProgress();
					mProgressBar.setProgress(progress);
					txtProgressValue.setText(progress+"%");
				}
			}
		}
	}
	
	/**
	 * Exposes the handler so progress updates arrive only when messages are posted to it.
	 */
	public Handler getHandler(){
		return mHandler;
	}
}
