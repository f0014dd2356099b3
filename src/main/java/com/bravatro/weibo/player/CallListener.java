/*
 * One callback taking a Context and an Intent, with the same parameters as
 * BroadcastReceiver.onReceive.
 */
package com.bravatro.weibo.player;

import android.content.Context;
import android.content.Intent;

/**
 * 来电时通知正在播放的界面（见MyEnvironment.callListener）
 */
public interface CallListener {
	void onReceive(Context context, Intent intent);
}
