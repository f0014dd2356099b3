/*
 * Plays one video full screen from a PlayItemInfo passed in the launching Intent, with a control
 * bar for pause, seek, volume and three display scales. Playback starts only once the OsPlayerView
 * surface reports that it was created. That callback resets the MediaPlayer, sets its source and
 * prepares it asynchronously, and onPrepared starts it and seeks back to any saved position.
 * Player callbacks, the one-second Timer and clicks all read and write the shared mState field,
 * and UI changes go through MyHandler messages: 100 for the play/pause icon, 101 for the control
 * bar refresh, MSG_WHAT_SCALE for a resize. Completion, errors and the back button all end the
 * activity through finishAct.
 */
package com.bravatro.weibo.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.Define;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.widget.ImageButtonView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频播放界面
 */
public class ActFullOsplayer extends Activity implements View.OnClickListener {
    /**
     * Message code that makes MyHandler call scale(mScale); it is posted from
     * onConfigurationChanged.
     */
    final int MSG_WHAT_SCALE = 10000;
    /**
     * Playback states kept in mState; clicks, seeks, the call listener and the control bar refresh
     * all check it before touching the player.
     */
    public static enum STATE {
        STATE_IDLE, STATE_PREPARED, STATE_STARTED, STATE_PAUSED, STATE_COMPLETED, STATE_ERR
    }

    MediaPlayer mediaPlayer;
    OsPlayerView m_videoView;
    ImageView mVideoBgImageView;
    /**
     * Current playback state. The surface callback sets it to IDLE, onPrepared to PREPARED then
     * STARTED, the pause paths to PAUSED, and completion or error to COMPLETED or ERR.
     */
    STATE mState = STATE.STATE_IDLE;
    /**
     * Requested display mode passed to scale: 1 original size, 2 fit to screen, 3 stretch to fill.
     */
    int mScale = 2;
    TextView m_tViewPlaytime, m_tViewTotaltime, m_tViewStatus;
    PlayItemInfo mNewPlayItemInfo;
    /**
     * mSeekable starts true and is cleared only when the player reports MEDIA_INFO_NOT_SEEKABLE;
     * nothing here sets it back.
     */
    boolean m_bContrlbarVisible, mSeekable = true;
    View m_layoutTopView;
    /**
     * Video size in pixels; it stays 0 until onPrepared or onVideoSizeChanged, and scale does
     * nothing while either value is 0.
     */
    int mImgW = 0, mImgH = 0;
    /**
     * Position in milliseconds saved by onPause; onPrepared seeks to it when the surface is
     * recreated and the player is prepared again.
     */
    int mPrevPlayPos = 0;
    Timer m_timer;
    SeekBar m_SeekBar;
    ImageButtonView m_buttonPlay, m_buttonScale;
    Handler m_handler;

    /**
     * Set once the activity is finishing or destroyed, so that MyErrListener shows no error toast
     * during teardown.
     */
    boolean mFinishOP = false;

    String mMediaTitle;
    /**
     * Number of control bar refreshes since the bar was shown or a view was clicked; MyHandler
     * hides the bar once it passes 3 while playing.
     */
    int m_nContrlbarVisiCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.playerfull_os);
        // The player is created and wired here, but it gets no data source until
        // VideoViewChangeListener.onCreated runs for the surface.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnPreparedListener(new MyPreparedListener());// 准备播放
        mediaPlayer.setOnCompletionListener(new MycompletionListener());// 播放结束
        mediaPlayer.setOnBufferingUpdateListener(new MyBufferingUpdateListener());
        mediaPlayer.setOnInfoListener(new MyInfoListener());
        mediaPlayer.setOnErrorListener(new MyErrListener());
        mediaPlayer.setOnVideoSizeChangedListener(new MyVideoSizeChangeListener());
        // Registers the pause-on-call handler in a static slot; onDestroy clears it so the slot
        // does not keep holding this activity.
        MyEnvironment.callListener = new MyCallListener();
        // The Handler is created on the main thread, so the Timer thread can post messages that
        // then update views on the UI thread.
        m_handler = new MyHandler();

        m_videoView = (OsPlayerView) this.findViewById(R.id.player_videofull);
        m_videoView.setViewChangeListener(new VideoViewChangeListener());
        // Must run before the orientation check below, because that check uses m_buttonScale,
        // which initClickListener assigns.
        initClickListener();

        m_SeekBar = (SeekBar) findViewById(R.id.controlbar_seek);
        m_SeekBar.setOnSeekBarChangeListener(new PlayProgressChangeListenter());
        m_tViewPlaytime = (TextView) findViewById(R.id.controlbar_playtime);
        m_tViewTotaltime = (TextView) findViewById(R.id.controlbar_totaltime);
        m_tViewStatus = (TextView) findViewById(R.id.controlbar_status);
        m_layoutTopView = findViewById(R.id.layout_top);
        mVideoBgImageView = (ImageView) findViewById(R.id.player_videoback);

        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mScale = 2;
            m_buttonScale.setBitmap(R.drawable.controlbar_sfull);
        }
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // The Intent is expected to carry this extra; the next line calls getUrl on it without
            // a null check.
            mNewPlayItemInfo = (PlayItemInfo) bundle.getSerializable("PlayItemInfo");
            Logger.d("playing url=" + mNewPlayItemInfo.getUrl());
            mMediaTitle = mNewPlayItemInfo.getTitle();
            // Titles longer than 11 characters are cut to their first 10 plus "...": a
            // 15-character title shows as 10 characters and "...", while an 11-character title is
            // kept whole.
            if (mMediaTitle != null && mMediaTitle.length() > 11)
                mMediaTitle = mMediaTitle.substring(0, 10) + "...";
        }
    }

    @Override
    protected void onPause() {
        // A cancelled Timer cannot be reused, which is why onResume builds a new one each time.
        if (m_timer != null)
            m_timer.cancel();
        // The position is saved only while started or paused, so a player that was never
        // prepared is not queried; onPrepared seeks back to it when the surface is recreated.
        if (mState == STATE.STATE_STARTED || mState == STATE.STATE_PAUSED) {// 正在播放，则保存播放位置
            mPrevPlayPos = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            mState = STATE.STATE_PAUSED;
        }
        // Message 100 with arg2 2 switches the button to the play icon and shows the paused
        // status; arg1 13 is not read by the handler.
        m_handler.obtainMessage(100, 13, 2).sendToTarget();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        m_timer = new Timer();
        // Fires every second after an initial one-second delay, and posts refresh messages only
        // while the control bar is visible.
        m_timer.scheduleAtFixedRate(new PlayerTimerTask(), 1000, 1000);
        displayControlbar(true);
    }

    @Override
    protected void onDestroy() {
        mState = STATE.STATE_IDLE;
        mFinishOP = true;
        // release runs on a background thread and the field is nulled there; mState is set to IDLE
        // first, so the state checks in other paths skip the player after this.
        Thread thread = new Thread() {
            public void run() {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        };
        thread.start();
        MyEnvironment.callListener = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Any click restarts the auto-hide count, so the bar stays up while the user is
        // interacting with it.
        m_nContrlbarVisiCount = 0;
        int id = v.getId();
        switch (id) {
            case R.id.layout_screen:
            case R.id.player_videofull:
                // The bar is hidden by a click only while playing, so while paused or loading
                // every click shows it.
                if (m_bContrlbarVisible && mState == STATE.STATE_STARTED)
                    displayControlbar(false);
                else
                    displayControlbar(true);
                break;

            case R.id.controlbar_back:
                finishAct();
                break;
            case R.id.cotrolbar_play:
                if (mState == STATE.STATE_STARTED) {
                    // Pausing is allowed only when the player reports a positive duration.
                    if (mediaPlayer.getDuration() > 0) {
                        mediaPlayer.pause();
                        mState = STATE.STATE_PAUSED;
                        m_handler.obtainMessage(100, 13, 2).sendToTarget();
                    }
                } else if (mState == STATE.STATE_PAUSED) {
                    mediaPlayer.start();
                    mState = STATE.STATE_STARTED;
                    m_handler.obtainMessage(100, 13, 1).sendToTarget();
                }
                break;
            // Each press moves through fit (2), stretch (3), original (1) and back to fit; the
            // icon set before each call shows the mode that the next press will pick.
            case R.id.controlbar_scale:
                if (mScale == 2) {
                    m_buttonScale.setBitmap(R.drawable.controlbar_sori);
                    scale(3);
                } else if (mScale == 3) {
                    m_buttonScale.setBitmap(R.drawable.controlbar_sfit);
                    scale(1);
                } else if (mScale == 1) {
                    m_buttonScale.setBitmap(R.drawable.controlbar_sfull);
                    scale(2);
                }
                break;
            case R.id.controlbar_audio_dec:
                ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                break;
            case R.id.controlbar_audio_inc:
                ((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(
                        AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // scale reads the orientation and display size when the message is handled, so this resize
        // uses the values seen one second after the change.
        m_handler.sendEmptyMessageDelayed(MSG_WHAT_SCALE, 1000);// 需有延迟
    }

    /**
     * Resets the auto-hide count and sends one refresh right away, so the time labels and seek bar
     * update as soon as the bar appears.
     */
    private synchronized void displayControlbar(boolean bVisible) {
        View view = findViewById(R.id.layout_contrlbar);
        view.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
        m_nContrlbarVisiCount = 0;
        m_bContrlbarVisible = bVisible;
        m_handler.sendEmptyMessage(101);
    }

    private void initClickListener() {
        View viewLayout = findViewById(R.id.layout_screen);
        viewLayout.setOnClickListener(this);
        m_videoView.setOnClickListener(this);
        findViewById(R.id.controlbar_audio_dec).setOnClickListener(this);
        findViewById(R.id.controlbar_audio_inc).setOnClickListener(this);
        findViewById(R.id.controlbar_back).setOnClickListener(this);

        m_buttonScale = (ImageButtonView) findViewById(R.id.controlbar_scale);
        m_buttonScale.setOnClickListener(this);
        m_buttonPlay = (ImageButtonView) findViewById(R.id.cotrolbar_play);
        m_buttonPlay.setOnClickListener(this);
    }

    /**
     * Puts the title, when present, in front of the notice: with notice "播放暂停" the line reads
     * title, two spaces, then the notice. If both title and notice are null, the top status bar is
     * hidden.
     */
    private void setStatus(String notice) {
        if (mMediaTitle != null) {
            if (notice == null)
                notice = mMediaTitle;
            else
                notice = mMediaTitle + "  " + notice;
        }
        if (notice != null) {
            m_tViewStatus.setText(notice);
            if (m_layoutTopView.getVisibility() == View.INVISIBLE)// 有消息要显示状态frame
                m_layoutTopView.setVisibility(View.VISIBLE);
        } else
            // 无消息时，隐藏状态frame
            m_layoutTopView.setVisibility(View.INVISIBLE);
    }

    /**
     * Resizes the video view for the requested mode. It returns early, leaving mScale unchanged,
     * until the video size is known.
     */
    private void scale(final int scale) {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int nScreenW = display.getWidth();
        int nScreenH = display.getHeight();

        if (mImgH == 0 || mImgW == 0) {// 未初始化完
            return;
        }

        Configuration configuration = getResources().getConfiguration();
        int orientation = configuration.orientation;

        // Portrait allows only original or fit: a request for 2 or 3 is shown as fit, but mScale
        // still records the request, so a later landscape resize applies it.
        int newScale = 1;// 1.原始大小; 2. 全屏幕; 3. stretch;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            newScale = scale;
        else if (scale == 2 || scale == 3)
            newScale = 2;

        ViewGroup.LayoutParams layoutParam = m_videoView.getLayoutParams();

        // Fit example: on a 1280x720 screen (ratio 1.78) a 640x480 video (ratio 1.33) gets height
        // 720 and width 720*1.333=960. On a 720x1280 portrait screen a 640x360 video gets width
        // 720 and height 720/1.778=405.
        float whScale = (float) mImgW / mImgH;// 视频宽高比例
        // A video larger than the screen in either dimension fills the screen in original-size mode.
        if (newScale == 3 || (newScale == 1 && (mImgH > nScreenH || mImgW > nScreenW))) {// 拉伸图片或原始图片超宽高
            layoutParam.width = nScreenW;
            layoutParam.height = nScreenH;
        } else {
            if (newScale == 2) {// 适用屏幕大小
                if ((float) nScreenW / nScreenH >= whScale) {// 屏幕较宽
                    layoutParam.width = (int) (nScreenH * whScale);
                    layoutParam.height = nScreenH;
                } else {// 屏幕较高
                    layoutParam.width = nScreenW;
                    layoutParam.height = (int) (nScreenW / whScale);
                }
            } else if (newScale == 1) {// 原始大小
                layoutParam.width = mImgW;
                layoutParam.height = mImgH;
            }
        }
        m_videoView.setLayoutParams(layoutParam);
        mScale = scale;
    }

    private void finishAct() {
        mFinishOP = true;
        finish();
    }

    private class MyBufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Below 100% the status shows the buffering percentage; once buffering is complete it
            // shows the paused notice or only the title.
            if (percent >= 100) {
                if (mState == STATE.STATE_PAUSED)
                    setStatus("播放暂停");
                else
                    setStatus(null);
            } else
                setStatus("缓冲.." + percent + "%");
        }
    }

    private class MyCallListener implements CallListener {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a playing video is paused here; a paused or not yet prepared player is left
            // alone.
            if (mState == STATE.STATE_STARTED) {
                mediaPlayer.pause();
                mState = STATE.STATE_PAUSED;
                m_handler.obtainMessage(100, 13, 2).sendToTarget();
            }
        }
    }

    private class MyErrListener implements MediaPlayer.OnErrorListener {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // The error toast is shown only for network sources, and only when the network is down
            // or a WAP network is in use; other errors finish silently.
            if (!mFinishOP) {
                StringBuilder sBuilder = new StringBuilder("播放出错:");
                if (mNewPlayItemInfo != null && Helper.isNetFile(mNewPlayItemInfo.getUrl())) {
                    if (!NetManager.checkNetWork()) {
                        sBuilder.append("检查一下 您的网络吧!");
                        Toast.makeText(ActFullOsplayer.this, sBuilder.toString(),
                                Toast.LENGTH_LONG).show();
                    } else if (NetManager.isWapNet()) {
                        sBuilder.append("可能为当前wap网络不支持或格式解析错误!");
                        Toast.makeText(ActFullOsplayer.this, sBuilder.toString(),
                                Toast.LENGTH_LONG).show();
                    }
                    Logger.e("play err:" + mNewPlayItemInfo.mUrl);
                }
            }
            mState = STATE.STATE_ERR;
            finishAct();
            // Returning false makes MediaPlayer also call the completion listener, which sets
            // COMPLETED and calls finishAct a second time.
            return false;
        }
    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    if (msg.arg2 == 1) {// 继续播放
                        m_buttonPlay.setBitmap(R.drawable.controlbar_pause);
                        setStatus(null);
                    } else if (msg.arg2 == 2) {// 暂停播放
                        m_buttonPlay.setBitmap(R.drawable.controlbar_play);
                        setStatus("播放暂停");
                    }
                    break;
                case 101: // update controlbar
                    // Refreshes run only while the bar is visible and the player is started or
                    // paused, so getCurrentPosition is never called on an unprepared or released
                    // player.
                    if (m_bContrlbarVisible && (mState == STATE.STATE_PAUSED ||
                            mState == STATE.STATE_STARTED)) {
                        m_nContrlbarVisiCount++;
                        // With one refresh sent when the bar is shown and then one per timer tick,
                        // the fourth refresh hides the bar, which is about three to four seconds
                        // without a click while playing.
                        if (m_nContrlbarVisiCount > 3 && mState == STATE.STATE_STARTED)
                            displayControlbar(false);// 隐藏
                        // Times are in whole seconds: 125 s is shown as "02:05". Progress is a
                        // percentage, so 30 s of a 120 s video gives 25.
                        int nCurrent = mediaPlayer.getCurrentPosition() / 1000;
                        int nDuration = mediaPlayer.getDuration() / 1000;
                        m_tViewPlaytime.setText(String.format("%1$02d:%2$02d", nCurrent / 60,
                                nCurrent % 60));
                        // Live or unknown-length streams report no positive duration, so the total
                        // time and seek bar are left unchanged for them.
                        if (nDuration > 0) {
                            m_tViewTotaltime.setText(String.format("%1$02d:%2$02d", nDuration / 60,
                                    nDuration % 60));
                            m_SeekBar.setProgress((int) (nCurrent * 100.0f / nDuration));
                        }
                    }
                    break;
                case MSG_WHAT_SCALE:
                    scale(mScale);
                    break;
            }
        }
    }

    private class MyInfoListener implements MediaPlayer.OnInfoListener {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // A source that reports it cannot seek stops both the resume seek in onPrepared and
            // seek bar seeking.
            if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE)
                mSeekable = false;
            return false;
        }
    }

    private class MyPreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public synchronized void onPrepared(MediaPlayer mp) {
            mState = STATE.STATE_PREPARED;
            // A zero width or height means there is no video size yet; MyVideoSizeChangeListener
            // stores the size later if the player reports it.
            mImgW = mediaPlayer.getVideoWidth();
            mImgH = mediaPlayer.getVideoHeight();
            if (mImgW != 0 && mImgH != 0) {
                if (m_videoView != null)
                    m_videoView.getHolder().setFixedSize(mImgW, mImgH);
            }
            // Seeks back only when a position was saved and the source allows seeking; otherwise
            // the video starts from the beginning.
            if (mPrevPlayPos > 0 && mSeekable)
                mediaPlayer.seekTo(mPrevPlayPos);
            setStatus(null);
            mediaPlayer.start();
            mState = STATE.STATE_STARTED;
            m_handler.obtainMessage(100, 13, 1).sendToTarget();
            // Hides the placeholder image behind the video once playback has started.
            mVideoBgImageView.setVisibility(View.INVISIBLE);
        }
    }

    private class MyVideoSizeChangeListener implements MediaPlayer.OnVideoSizeChangedListener {

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            mImgH = height;
            mImgW = width;
            // Re-applies the current mode now that the size is known, which is how the first
            // resize happens after scale returned early.
            scale(mScale);
        }
    }

    private class MycompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Playing to the end closes the player; the saved position is not kept for a later
            // visit.
            mState = STATE.STATE_COMPLETED;
            finishAct();
        }
    }

    private class PlayProgressChangeListenter implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks only after the user releases the thumb. The target is duration times progress
            // over 100: a 200000 ms video at 40 seeks to 80000 ms. If seeking is not possible, the
            // bar snaps back to 0.
            if (mSeekable &&
                    (mState == STATE.STATE_STARTED || mState == STATE.STATE_PAUSED) &&
                    mediaPlayer.getDuration() > 0) {
                mediaPlayer.seekTo((mediaPlayer.getDuration()) * seekBar.getProgress() / 100);
            } else
                seekBar.setProgress(0);
        }
    }

    /**
     * Runs on the Timer thread, so it only posts to the handler and touches no views itself.
     */
    public class PlayerTimerTask extends TimerTask {
        @Override
        public void run() {
            if (m_bContrlbarVisible)
                m_handler.sendEmptyMessage(101);// update controlbar
        }
    }

    private class VideoViewChangeListener implements OnViewChangeListener {
        @Override
        public void onChange(int w, int h, int oldw, int oldh) {

        }

        @Override
        public void onCreated() {
            setStatus("资源加载中...");
            mState = STATE.STATE_IDLE;
            mediaPlayer.reset();
            mediaPlayer.setDisplay(m_videoView.getHolder());
            try {
                if (mNewPlayItemInfo != null) {
                    // When the streamer option is on, rtsp URLs are played through a fixed local
                    // rtsp address instead of the item's own URL.
                    if (Define.USE_STREAMER &&
                            Helper.getUrlProtocol(mNewPlayItemInfo.getUrl()).equals("rtsp:")) {
                        mediaPlayer.setDataSource("rtsp://127.0.0.1:10020/test.sdp/");
                    } else
                        mediaPlayer.setDataSource(mNewPlayItemInfo.getUrl());
                    // Asynchronous preparation keeps the UI thread free; MyPreparedListener starts
                    // playback when it completes.
                    mediaPlayer.prepareAsync();
                }
            } catch (Exception e) {
                // A failure here is only printed: mState stays IDLE and the status keeps showing
                // the loading notice.
                e.printStackTrace();
            }
        } // end onCreated()
    }//end class VideoViewChangeListener
}
