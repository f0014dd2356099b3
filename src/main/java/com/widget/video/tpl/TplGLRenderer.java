/*
 * Plays a frame template on a GLSurfaceView, driving playback from the GL thread through
 * `onDrawFrame`. `playStart`, `playSeek` and `playStop` only set flags and request a render. Each
 * draw then reads the next frame from `TplReader` into a `TplFrame`, sleeps so frame timestamps
 * keep pace with the wall clock, starts audio at that timestamp, draws, and requests another
 * render while playing. `reset` stops playback and waits, through `wait`/`notifyAll` on this
 * object, until the current draw finishes before releasing the frame and rewinding the reader.
 */
package com.widget.video.tpl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.widget.util.Helper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TplGLRenderer implements GLSurfaceView.Renderer , PreviewPlayer{
	
	private TplFrame tplFrame;
	public TplReader tplReader;
	/**
	 * While true, the next drawn frame becomes the time base (`timeUsFrameFirst`, `timeDrawFirst`)
	 * for pacing, and `onRenderStart` fires.
	 */
	private boolean isFirstTimeInit=true;
	private boolean isSeeking=false;
	private int timeUsFrameSeek;
	private volatile boolean isPlaying=false;
	private volatile boolean isDrawing=false;
	private volatile boolean isPlayCompleted=false;
	private GLSurfaceView glSurfaceView;
	private OnFrameCall onFrameCall;
	private TplCodecAudioPlayer tplAudioPlayer;
	private long timeDrawFirst;//时间戳
	private int timeUsFrameFirst;
	
	/**
	 * Lets one frame be read and drawn after a seek even though `isPlaying` is false.
	 */
	private boolean isGetingFrame;
	public TplGLRenderer(Context context,GLSurfaceView glSurfaceView,TplReader tplReader){
		this.glSurfaceView=glSurfaceView;
		this.tplReader=tplReader;
		tplAudioPlayer=new TplCodecAudioPlayer(tplReader.getBaseVideoPath());
	}
	

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES20.glClearColor(0,0,0,0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA,GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// A recreated surface first releases the old frame and rewinds the reader, so the new
		// `TplFrame` starts from the beginning.
		if(tplFrame!=null){
			reset();
		}
		tplFrame=new TplFrame(tplReader.getBoxes());
		tplFrame.setAudioPlayer(tplAudioPlayer);
		if(onFrameCall!=null){
			onFrameCall.onFrameSurfaceCreated();
		}
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}
	
	public void setOnFrameCall(OnFrameCall onFrameCall) {
		this.onFrameCall = onFrameCall;
	}
	
	
	
	
	public void release(){
		if(tplFrame!=null){
			tplFrame.release();
		}
		tplAudioPlayer.release();
	}
	
	@Override
	public void reset() {
		if(isDrawing){
			waitDrawingOver();
		}
		if(tplFrame!=null){
			tplFrame.release();
		}
		tplReader.resetRead();
		isPlayCompleted=false;
	}
	
	public void onDrawFrame(GL10 gl) {
		//1.校正时间戳 2.画图
		isDrawing=true;
		// The seek runs here on the GL thread: it moves reader and audio, clears playing and
		// fetches one frame, so the target frame is drawn once and playback stops.
		if(isSeeking){
			isSeeking=false;
			tplReader.seek(timeUsFrameSeek);
			tplAudioPlayer.seek(timeUsFrameSeek);
			tplAudioPlayer.setBgMusic(null, 0, 0, 0, 0);
			isPlaying=false;
			isGetingFrame=true;
		}
		if(isPlaying||isGetingFrame){
			if(tplReader.GetNextFrame(tplFrame)==false){
				//播放完成
				isPlaying=false;
				isPlayCompleted=true;
				tplFrame.printUnusualInfo();
				isGetingFrame=false;
			}
		}
		// 按帧时间戳控制播放节奏
		int delay=(int) (tplFrame.frameTimeUs-timeUsFrameFirst-(System.currentTimeMillis()-timeDrawFirst)*1000-7*1000);
		if(delay>200*1000){
			delay=0;
		}
		
		if(delay>0){
			Helper.threadSleep(delay/1000);
		}
		if(isPlaying){
			tplAudioPlayer.play(tplFrame.frameTimeUs);
		}
		tplFrame.draw();
		if(onFrameCall!=null) {
			onFrameCall.onFrame(tplFrame.frameTimeUs/1000);
		}
		// The base is taken after the first draw, so later frames are paced relative to this
		// frame's timestamp and clock.
		if(isFirstTimeInit){
			isFirstTimeInit=false;
			timeUsFrameFirst=tplFrame.frameTimeUs;
			timeDrawFirst=System.currentTimeMillis();
			if(onFrameCall!=null){
				onFrameCall.onRenderStart();
			}
		}
		// Rendering continues only by re-requesting while playing; otherwise the listener hears
		// `onFrameOver` and any `waitDrawingOver` caller is woken.
		if(isPlaying){
			glSurfaceView.requestRender();
		}else{
			if(onFrameCall!=null) {
				onFrameCall.onFrameOver();
			}
			notifyPlayingOver();
		}
		isDrawing=false;
	}
	
	/**
	 * Stops playback, then waits at most 40 × 50 ms = 2 s for the current draw to end;
	 * `notifyPlayingOver` can wake it earlier.
	 */
	private void waitDrawingOver(){
		synchronized(this){
			playStop();
			for(int i=0;i<40;i++){
				try{
					if(isDrawing){
						wait(50);
					}else{
						break;
					}
				}catch(Exception e){
					e.printStackTrace();
					break;
				}
			}
		}
	}
	
	private synchronized void notifyPlayingOver(){
		notifyAll();
	}
	
	public void playStop() {
		isPlaying=false;
	}
	
	public void playStart() {
		if (isPlaying) {
			return;
		}
		isPlaying = true;
		isFirstTimeInit = true;
		// After a completed run, reader, frame and audio are rewound to zero before rendering
		// again.
		if (isPlayCompleted == false) {
			glSurfaceView.requestRender();
		} else {
			isPlayCompleted = false;
			timeUsFrameFirst = 0;
			timeDrawFirst = 0;
			tplReader.resetRead();
			tplFrame.seekZero();
			tplAudioPlayer.seekZero();
			glSurfaceView.requestRender();
		}
	}
	
	@Override
	public void playSeek(int timeUs){
		// Only records the target; the seek itself happens at the next `onDrawFrame`.
		isSeeking=true;
		timeUsFrameSeek=timeUs;
		if(!isPlaying){
			playStart();
		}
	}
	
	public void playToggle(){
		if(isPlaying){
			playStop();
		}else{
			playStart();
		}
	}
	
	/**
	 * 是否开始播放
	 */
	public boolean isPlaying() {
		return isPlaying;
	}
	
	public interface OnFrameCall {
		void onRenderStart();
		
		void onFrame(int timeMs);
		
		void onFrameSurfaceCreated();
		
		void onFrameOver();
	}
	
	
}
