/*
 * Runs a full-screen video player built on an IPlayer that renders into a FunplayerView, with a
 * control bar for play and pause, seeking and changing the scale mode. onCreate wires the player,
 * views and listeners. onResume starts playback of the PlayItemInfo passed in the intent, once
 * only, and starts a one-second Timer. Timer ticks and player events both arrive as messages on
 * MyHandler on the main thread. There, message 101 refreshes the time labels, seek bar,
 * control-bar auto-hide and buffering status, and message 100 (with arg2) reacts to playback
 * start, pause or completion. The scale mode is cycled by the user and translated by orientation
 * before it reaches the player.
 */
package com.bravatro.weibo.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.widget.ImageButtonView;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLContext;

public class ActFullFunPlayer extends Activity implements View.OnClickListener {
	/**
	 * Created anew in each onResume and cancelled in onPause, because a cancelled java.util.Timer
	 * cannot schedule again.
	 */
	Timer          m_timer;
	View 		   m_layoutTopView;
	FunplayerView  m_videoView;
	SeekBar        m_SeekBar;
	TextView       m_tViewPlaytime,m_tViewTotaltime;
	TextView       m_tViewStatus;
	ImageButtonView m_buttonPlay,m_buttonScale;
	PlayItemInfo   mNewPlayItemInfo;
	ImageView	   mVideoBgImageView;
	String 		   mMediaTitle;
	Handler		   m_handler;
	
	/**
	 * Gates the timer task: message 101 is posted from the timer only while the control bar is
	 * shown.
	 */
	boolean        m_bContrlbarVisible;
	IPlayer        m_player;
	
	/**
	 * Kept apart from the player's message codes 100 and 101 so MyHandler can tell a scale refresh
	 * from player and timer messages.
	 */
	final int MSG_WHAT_SCALE = 10000 ;
	
	/**
	 * Cycled 2 to 3 to 1 to 2 by the scale button, then mapped by getScaleTransfer before it
	 * reaches the player.
	 */
	int mScale = 2;				//1,原始；2,全屏；3,画布
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , 
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.playerfull_fun);
        
        m_handler = new MyHandler();
        
        m_videoView   = (FunplayerView)findViewById(R.id.player_videofull);
        m_player 	  = new FunVvInterface();
        m_player.fvi_init(this);
        m_player.setVideoView(m_videoView);
        m_player.setMsgHandler(m_handler);
        // The initial mode 2 maps to 2 in either orientation, so the player starts in full-screen
        // scaling.
        m_player.fvi_setViewPro(getScaleTransfer(mScale));		//initValue,mScale满屏
        
        // Shared static hook: while this activity lives, the listener pauses playback when it
        // fires. onDestroy clears it.
        MyEnvironment.callListener = new MyCallListener();
        
        initClickListener();
        
        m_SeekBar = (SeekBar)findViewById(R.id.controlbar_seek);
        m_SeekBar.setOnSeekBarChangeListener(new PlayProgressChangeListenter());
        m_tViewPlaytime  = (TextView)findViewById(R.id.controlbar_playtime);
        m_tViewTotaltime = (TextView)findViewById(R.id.controlbar_totaltime);
        
        m_tViewStatus    = (TextView)findViewById(R.id.controlbar_status);
        
        m_layoutTopView	 = findViewById(R.id.layout_top);
        
        mVideoBgImageView= (ImageView)findViewById(R.id.player_videoback);
        
        Configuration configuration = getResources().getConfiguration();
        // scaleInView uses m_buttonScale, so this must run after initClickListener has assigned
        // it.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
        	mScale = 2;
        	scaleInView();
        }
        
    	Intent intent = getIntent();
    	Bundle bd = intent.getExtras();
    	if (bd != null){
   			mNewPlayItemInfo = (PlayItemInfo) bd.getSerializable("PlayItemInfo");
   			mMediaTitle = mNewPlayItemInfo.getTitle();
   			// Titles longer than 11 characters are cut to their first 10, so a 15-character title
   			// becomes 10 characters, while an 11-character title is kept whole.
   			if (mMediaTitle != null && mMediaTitle.length() > 11)
   				mMediaTitle = mMediaTitle.substring(0, 10);
    	}
    	
    }

	@Override
	protected void onResume() {
		m_videoView.onResume();
		super.onResume();
		// Checked after the GL view resumes: if the EGL context was lost and the content is video,
		// the activity closes rather than playing.
		int err = ((EGL10) EGLContext.getEGL()).eglGetError();
		if (err == EGL11.EGL_CONTEXT_LOST) {
			if (m_player.fvi_bVideo()) {
				finish();
				return;
			}
		} else if (mNewPlayItemInfo != null) {
			setStatus("媒体资源加载中...");
			// Under BE_OMS on a WAP network, playback starts on a background thread after
			// NetManager.waitConnect(2). tmpInfo holds the item because the field is cleared just
			// below.
			if (MyEnvironment.BE_OMS && NetManager.isWapNet()){
				final PlayItemInfo tmpInfo = mNewPlayItemInfo;
		    	new Thread(){
		    		@Override
		    		public void run() {
		    			NetManager.waitConnect(2);
		    			m_player.fvi_play(tmpInfo);
		    		}
		    	}.start();
			}
			else
				m_player.fvi_play(mNewPlayItemInfo);
			// Clearing the item means later resumes, such as after onPause, do not restart
			// playback. Resuming is left to the play button.
			mNewPlayItemInfo = null;
		}

		m_timer = new Timer();
		m_timer.scheduleAtFixedRate(new PlayerTimerTask(),1000,1000);
		
		displayControlbar(true);
	}

	@Override
	protected void onPause() {
		// Only video content is paused when the activity leaves the foreground.
		if (m_player.fvi_bVideo())
			m_player.fvi_pause();
		if (m_timer != null)
			m_timer.cancel();
		m_videoView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		m_player.fvi_uninit();
		MyEnvironment.callListener = null;
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		
		// The scale is reapplied one second later through the handler, where getScaleTransfer
		// reads the orientation again.
		m_handler.sendEmptyMessageDelayed(MSG_WHAT_SCALE, 1000);
	}

	@Override
    public void onClick(View v) {
    	// Any click restarts the control bar's auto-hide countdown.
    	m_nContrlbarVisiCount = 0;
    	
    	switch(v.getId()){
    	case R.id.player_videofull:
    	case R.id.layout_screen:
    		// A tap hides the bar only while it is visible and the status is 1. In every other
    		// case the tap shows it.
    		if (m_bContrlbarVisible && (m_player.getStatus() == 1)) 
        		displayControlbar(false);
    		else
    			displayControlbar(true);
    		break;
    	case R.id.controlbar_back:
    		finish();
    		break;
    	case R.id.cotrolbar_play:
    		int nStatus = m_player.getStatus();
    		// Status 1 or 3 pauses, 2 resumes from pause, and 0 replays the player's last item if
    		// it has one.
    		if (nStatus == 1 || nStatus == 3)
    			m_player.fvi_pause();
    		else if(nStatus == 2)
    			m_player.fvi_palyFromPause();
    		else if(nStatus == 0 && m_player.getItemInfo() != null)
    			m_player.fvi_play(m_player.getItemInfo());
    		break;
    	case R.id.controlbar_scale:
    		if(mScale == 3)
    			mScale = 1;
    		else if (mScale == 2)
    			mScale = 3;
    		else if(mScale == 1)
    			mScale = 2;
    		scaleInView();
    		break;
    	}
    }
	
    public class PlayerTimerTask extends TimerTask{
		@Override
		public void run() {
			// Runs on the timer thread, so it only posts to m_handler and does not touch views.
			if (m_bContrlbarVisible)
				m_handler.sendEmptyMessage(101);
		}
    }

    int    m_nContrlbarVisiCount=0;
    /**
     * Posting 101 right away refreshes the times and seek bar without waiting for the next timer
     * tick.
     */
    private synchronized void displayControlbar(boolean bVisible){
    	View view = this.findViewById(R.id.layout_contrlbar);
    	view.setVisibility(bVisible? View.VISIBLE : View.GONE);
    	
    	m_nContrlbarVisiCount = 0;
    	m_bContrlbarVisible = bVisible;
    	
    	m_handler.sendEmptyMessage(101);
    }

    private void initClickListener(){
    	View viewLayout = this.findViewById(R.id.layout_screen);
    	viewLayout.setOnClickListener(this);
    	m_videoView.setOnClickListener(this);
    	
        ImageButtonView imageButtonView = (ImageButtonView)findViewById(R.id.controlbar_back);
        imageButtonView.setOnClickListener(this);
        
        m_buttonScale = (ImageButtonView)findViewById(R.id.controlbar_scale);
        m_buttonScale.setOnClickListener(this);
        m_buttonPlay = (ImageButtonView)findViewById(R.id.cotrolbar_play);
        m_buttonPlay.setOnClickListener(this);
    }
    
    private void setStatus(String notice){
    	// With a title of "Clip", setStatus("x") shows "Clip  x" and setStatus(null) shows just
    	// "Clip". With no title and a null notice, the top layout is hidden.
    	if (mMediaTitle != null)
    		notice = notice == null ? mMediaTitle : mMediaTitle + "  "+notice;
    	if (notice != null){
    		m_tViewStatus.setText(notice);
    		if (m_layoutTopView.getVisibility() == View.INVISIBLE)
    			m_layoutTopView.setVisibility(View.VISIBLE);
    	}
    	else
    		m_layoutTopView.setVisibility(View.INVISIBLE);
    }
    
    /* 设置显示模式和按钮 在screen切换，用户手动点击时调用此方法*/
    private void scaleInView(){
    	// The icon reflects mode 3, 2 or 1, and the player then receives the orientation-adjusted
    	// value.
    	if(mScale == 3)
    		m_buttonScale.setBitmap(R.drawable.controlbar_sori);
    	else if (mScale == 2)
    		m_buttonScale.setBitmap(R.drawable.controlbar_sfull);
    	else
    		m_buttonScale.setBitmap(R.drawable.controlbar_sfit);
    	
    	m_player.fvi_setViewPro(getScaleTransfer(mScale));
    }
    
    private int getScaleTransfer(int scale){
		Configuration configuration = getResources().getConfiguration();
		//1,原始；2,全屏；3,画布
		int retScale = 1;
		// Landscape passes the mode through unchanged. In portrait, modes 2 and 3 both become 2
		// and mode 1 stays 1, so portrait mode 3 gives 2.
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
			retScale = scale;
    	else if (scale == 2 || scale == 3)
    		retScale = 2;
    	return retScale;
    }
    
    private class PlayProgressChangeListenter implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The progress is a percentage of the duration: with a duration of 200000 and progress
			// 25, the seek target is 50000. A stream that cannot seek snaps the bar back to 0.
			if (m_player.fvi_bSeekAble()){
				if (m_player.getStatus() != 0){		/*空闲状态下不可拖动*/
					int cur = m_player.fvi_getDuration() *  seekBar.getProgress()/100;
					m_player.fvi_playSeek(cur);
				}
			} else
				seekBar.setProgress(0);
		}
    }
    
    private class MyCallListener implements CallListener{
		@Override
		public void onReceive(Context context, Intent intent) {
			m_player.fvi_pause();
		}
    	
    }
    private class MyHandler extends Handler{
    	@Override
    	public void handleMessage(Message msg) {
    		switch(msg.what){
    		case 100:
        		// For message 100, arg2 0 closes the activity, 1 hides the background image for
        		// video and shows the pause icon, and 2 shows the play icon and a pause notice.
        		if (msg.arg2 == 0)	//播放完成
        			finish();
    			else if (msg.arg2 == 1){//播放开始
    				if (m_player.fvi_bVideo())
    					mVideoBgImageView.setVisibility(View.GONE);
    				m_buttonPlay.setBitmap(R.drawable.controlbar_pause);
    				setStatus(null);
    				m_player.getCurrentTime();
    			}
    			else if (msg.arg2 == 2){//播放暂停
    				m_buttonPlay.setBitmap(R.drawable.controlbar_play);
    				setStatus("播放暂停");
    			}
    			break;
    		case 101:
    			if (m_bContrlbarVisible){
    				// Counts one-second ticks. On the sixth tick, if the status is 1, the bar
    				// hides, and displayControlbar resets the count.
    				m_nContrlbarVisiCount ++;
    				if(m_nContrlbarVisiCount > 5)
    					if (m_player.getStatus() == 1)
    						displayControlbar(false);
    				
    				// Times are divided from milliseconds to seconds and shown as mm:ss, so 125 s
    				// reads "02:05". Against a 250 s duration, the seek bar is set to 50.
    				int nCurrent = m_player.getCurrentTime()/1000;
    				int nDuration= m_player.fvi_getDuration()/1000;
    				
    				m_tViewPlaytime.setText(String.format("%1$02d:%2$02d", nCurrent/60, nCurrent % 60));
    				if (nDuration > 0){
    					m_tViewTotaltime.setText(String.format("%1$02d:%2$02d", nDuration/60, nDuration%60));
    					m_SeekBar.setProgress((int)(nCurrent*100f/nDuration));
    				}
    			}
    			// Status 3 shows the stream percentage. When 101 comes only from
    			// displayControlbar, this still runs while the bar is hidden.
    			if (m_player.getStatus() == 3){
    				int per = m_player.fvi_getStreamPercent();
    				setStatus("缓冲.."+per+"%");
    			}
    			break;
    		// Posted by onConfigurationChanged, so the scale is recomputed for the new
    		// orientation.
    		case MSG_WHAT_SCALE:
    			scaleInView();
    			break;
    		}
    	}
    }
}
