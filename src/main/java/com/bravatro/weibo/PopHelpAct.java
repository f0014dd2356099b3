/*
 * Full-screen help picture that closes when a touch ends anywhere on it; pop starts it with a
 * fade-in from the host.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * 新功能帮助图, 点击任意处关闭。
 */
public class PopHelpAct extends Activity {

	public static void pop(Intent intent, Activity host) {
		host.startActivity(intent);
		// 0 for the exit animation keeps the host screen still while the help fades in.
		host.overridePendingTransition(android.R.anim.fade_in, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_help);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			finish();
		// Returning true claims the whole gesture, so the ACTION_UP that closes the screen is
		// delivered.
		return true;
	}
}
