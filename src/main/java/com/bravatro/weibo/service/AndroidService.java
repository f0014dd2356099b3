/*
 * Android service that runs a NoticePushWorker when started with a missing or zero "Type" extra;
 * any other type only starts the service, which keeps running until stopThis. The running instance
 * is kept in _service between onCreate and onDestroy, so stopThis can stop it from anywhere and
 * does nothing when no instance exists.
 */
package com.bravatro.weibo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bravatro.weibo.component.NoticePushWorker;
import com.bravatro.weibo.config.MyEnvironment;

/**
 * 后台服务：让进程在上传(Type 1)时保持运行；无Type启动时(网络变化)检查推送资讯，完成后自行停止。
 */
public class AndroidService extends Service {
	static AndroidService _service;

	public static void startThis(int type) {
		MyEnvironment.context.startService(new Intent(MyEnvironment.context, AndroidService.class).putExtra("Type", type));
	}

	public static void stopThis() {
		if (_service != null)
			_service.stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_service = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getIntExtra("Type", 0) == 0)
			new NoticePushWorker(true).start();
		// Not sticky: if the process is killed, the system does not recreate the service just to
		// deliver a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		_service = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
