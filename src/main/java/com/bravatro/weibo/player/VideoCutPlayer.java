/*
 * Couples a VideoView with an optional SeekBar and VideocutView, exchanging positions on a
 * 0..PROGRESS_MAX scale that is converted to milliseconds through the original clip's duration.
 * Timer ticks post to a Handler that clamps playback to the cut region and moves both controls,
 * while drags on either control seek the video. Clip limits apply only while the original path
 * plays and a cut view is attached.
 */
package com.bravatro.weibo.player;

import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;
import android.widget.TextView;

public class VideoCutPlayer {

	VideoView mVideoView;
	VideocutView mVideocutView;
	TextView mCutTimeView;
	SeekBar mSeekBar;
	OnVideoListener mOnVideoListener;
	CutViewChangeListener mCutViewChangeListener;
	String mVideoPath,mVideoInitPath;
	/**
	 * Milliseconds of the original video; it stays 0 until the first onPrepared, and every
	 * progress-to-time conversion here multiplies by it.
	 */
	int mInitDuration;//视频真实长度
	final int MSG_WHAT_TIMER=1;

	final int PROGRESS_MAX=1000;
	int mLeftBoundProgress, mRightBoundProgress=PROGRESS_MAX;
	boolean mEnableClipView;//拖动滑动条不能超出裁剪范围
	boolean mTrackingTouch;

	/**
	 * @param video 播放视图
	 * @param path 原始视频地址
	 */
	public VideoCutPlayer(VideoView video, String path)
	{
		mVideoView=video;
		mVideoPath=path;
		mVideoInitPath=mVideoPath;

		mVideoView.setOnVideoListener(new MyOnVideoListener());
		mVideoView.setVideoURI(path);
	}
	//滑动条和视频播放同步
	public void setVideoCut(SeekBar bar)
	{
		mSeekBar=bar;
		mSeekBar.setOnSeekBarChangeListener(new SeekBarChangeListenter());
	}
	//分段裁剪功能
	public void setVideoCut(VideocutView cutview,TextView cutTime)
	{
		mVideocutView=cutview;
		mCutTimeView=cutTime;
		mCutViewChangeListener=new CutViewChangeListener();
		mVideocutView.setProgressChangeListener(mCutViewChangeListener);
		mCutViewChangeListener.onChangeRegion(0, PROGRESS_MAX);
		mEnableClipView=true;
	}
	public void setOnVideoListener(OnVideoListener listener)
	{
		mOnVideoListener=listener;
	}
	public void setMediaPlay(String path)
	{
		if(path==null || path.equals(mVideoPath)) return;
		mVideoPath=path;
		mEnableClipView=mVideocutView!=null && mVideoInitPath.equals(path);
		//裁剪不支持多段，因此只有裁剪原片才和裁剪条关联
		mVideoView.setVideoURI(path);
		// Returns to the saved left bound in ms; the long cast keeps duration*progress from
		// overflowing int, e.g. 120000 ms at bound 250 gives 30000.
		if(mEnableClipView && mLeftBoundProgress>0)
			mVideoView.seekTo((int)((long)mInitDuration*mLeftBoundProgress/PROGRESS_MAX));
	}

	private class SeekBarChangeListenter implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,	boolean fromUser) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mTrackingTouch=true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mTrackingTouch=false;
			if(mVideoView.canSeekForward())
			{
				int progress=seekBar.getProgress();
				if(mEnableClipView){//如果裁剪状态，鼠标拖动不能超出裁剪边界
					if(progress>=mVideocutView.getRightBoundProgress())
						progress=mVideocutView.getRightBoundProgress();
					else if(progress<mVideocutView.getLeftBoundProgress())
						progress=mVideocutView.getLeftBoundProgress();
				}
	            mVideoView.seekTo((int)((long)mVideoView.getDuration()*progress/PROGRESS_MAX));
				mVideoView.start();
			}else{
				//防止bar跳动
				seekBar.setProgress(0);
			}
		}
	}

	private class CutViewChangeListener implements VideocutView.CutProgressChangeListener
	{
		@Override
		public void onChangeRegion(float progressLeft, float progressRight) {
			//开始和结束都会触发
			float dur1=(mInitDuration*progressLeft/PROGRESS_MAX/1000);//单位秒
			float dur2=(mInitDuration*progressRight/PROGRESS_MAX/1000);
			mCutTimeView.setText(
					String.format("%02d:%02d-%02d:%02d / %02d:%02d"
							,(int)(dur1/60),(int)(dur1%60)
							,(int)(dur2/60),(int)(dur2%60)
							,mInitDuration/1000/60,mInitDuration/1000%60)
			);
		}
		@Override
		public void onStopChangeRegion() {
			mLeftBoundProgress = mVideocutView.getLeftBoundProgress();
			mRightBoundProgress = mVideocutView.getRightBoundProgress();
			if (mEnableClipView) {
				int curPos = mVideoView.getCurrentPosition();
				// There is a 500 ms tolerance on each side: playback that falls before the left
				// bound or past the right bound is moved to the left bound, and otherwise it
				// continues where it is.
				if (((long)mInitDuration*mLeftBoundProgress/PROGRESS_MAX) > curPos + 500)
					mVideoView.seekTo((int)((long)mInitDuration*mLeftBoundProgress/PROGRESS_MAX));
				else if (((long)mInitDuration*mRightBoundProgress/PROGRESS_MAX) + 500 < curPos)
					mVideoView.seekTo((int)((long)mInitDuration*mLeftBoundProgress/PROGRESS_MAX));
			}
		}
		
		@Override
		public void onChangePlayProgress(int progress) {
		}
		@Override
		public void onStartSeekingTouch() {
			mTrackingTouch=true;
		}
		@Override
		public void onStopSeekingTouch(int progress) {
			if (mEnableClipView)
				mVideoView.seekTo((int)((long)mInitDuration*progress/PROGRESS_MAX));
			mTrackingTouch=false;
		}
	}


	private class MyOnVideoListener implements OnVideoListener  
	{
		@Override
		public void onPrepared() {
			//准备好后获取总时长
			if(mInitDuration==0){
				// The duration is taken only on the first prepare, so later setMediaPlay paths
				// never overwrite the original length that the cut bounds refer to.
				mInitDuration=mVideoView.getDuration();
				//获取到时长后刷新一次选区时间
				if(mVideocutView!=null)
					mCutViewChangeListener.onChangeRegion(0,PROGRESS_MAX);
			}
		}
		@Override
		public void onVideoSizeChanged(int w, int h) {
		}
		
		@Override
		public void onBufferingUpdate(int percent) {
		}

		@Override//state已经是改变后的新状态
		public void onStateChagne(int state) {
			// mOnVideoListener is called without a null check here and in the other forwarders, so
			// setOnVideoListener must run before playback events arrive.
			mOnVideoListener.onStateChagne(state);
			if(mVideocutView!=null)
				mVideocutView.setPlaying(mVideoView.isPlaying());
		}
		@Override
		public void onInfo(int paramInt) {
		}
		@Override
		public void onCompletion() {
			mOnVideoListener.onCompletion();
			//裁剪条切换为非播放状态
			if(mVideocutView!=null)
				mVideocutView.setPlaying(false);
			//返回裁剪起始点
			if (mEnableClipView) {
				// After completion the video rests at the cut start, or at 0 without clip limits,
				// ready for the next play.
				mVideoView.seekTo((int)((long)mInitDuration*mLeftBoundProgress/PROGRESS_MAX));
			} else {
				mVideoView.seekTo(0);
			}
		}
		@Override
		public void onErr(int what, int extra,boolean handled) {
			mOnVideoListener.onErr(what, extra, handled);
			//裁剪条切换为非播放状态
			if(mVideocutView!=null)
				mVideocutView.setPlaying(false);
		}
		/**
		 * While the user drags either control, ticks skip the UI update so the handle is not
		 * pulled back to the playing position.
		 */
		@Override
		public void onTimer() {
			//发送给Handler处理
			if(!mTrackingTouch)
				mVideoPlayHandler.sendEmptyMessage(0);
			mOnVideoListener.onTimer();
		}
	}

	/**
	 * Created in a field initializer with the no-argument constructor, so it is bound to the
	 * Looper of the thread that builds this object, and handleMessage runs there.
	 */
	Handler mVideoPlayHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int progress = mVideoView.getProgress();
			if(mEnableClipView){
				if (progress < mLeftBoundProgress) 
					progress=mLeftBoundProgress;
				else if (mRightBoundProgress <= progress) {
					// Reaching the right bound pauses and rewinds to the left bound, so the cut
					// region plays once rather than running past it.
					progress=mRightBoundProgress;
					//播放到了裁剪区末尾，重新定位到起始位置
					mVideoView.pause();
					mVideoView.seekTo((int)((long)mInitDuration*mLeftBoundProgress/PROGRESS_MAX));
				}
				if (mVideocutView != null){
					mCutViewChangeListener.onChangePlayProgress(progress);
					mVideocutView.setProgress(progress);
				}
			}
			if(mSeekBar!=null)
				mSeekBar.setProgress(progress);
		}
	};


}
