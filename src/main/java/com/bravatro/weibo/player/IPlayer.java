/*
 * Contract for the full-screen player: init and uninit bracket its use, a view and a message
 * handler are attached, and then play, pause, resume and seek commands run while status, duration,
 * position and buffering can be queried.
 */
package com.bravatro.weibo.player;

import android.content.Context;
import android.os.Handler;

/**
 * 全屏播放器接口。getStatus：0空闲,1播放,2暂停,3缓冲；
 * 状态变化以what=100、arg2(0完成或出错,1开始播放,2暂停)发给setMsgHandler的Handler
 */
public interface IPlayer {
	void fvi_init(Context context);

	void fvi_uninit();

	void setVideoView(FunplayerView view);

	void setMsgHandler(Handler handler);

	/** @param scale 1原始大小,2适应屏幕,3拉伸满屏 */
	void fvi_setViewPro(int scale);

	void fvi_play(PlayItemInfo item);

	void fvi_pause();

	void fvi_palyFromPause();

	/**
	 * Target position in milliseconds.
	 */
	void fvi_playSeek(int ms);

	boolean fvi_bVideo();

	boolean fvi_bSeekAble();

	int fvi_getDuration();

	int fvi_getStreamPercent();

	int getCurrentTime();

	int getStatus();

	PlayItemInfo getItemInfo();
}
