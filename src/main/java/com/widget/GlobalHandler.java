/*
 * Lazily created shared Handler that redraws the Gallery when a WHAT_IMAGE_LOAD_OK message arrives
 * and ignores other codes. It binds to the Looper of the thread that first calls get().
 */
package com.widget;

import android.os.Handler;
import android.os.Message;

import com.widget.image.Gallery;

/**
 * 全局handler 子线程不能更新UI 提供全局处理对象
 */
public class GlobalHandler extends Handler {

	static GlobalHandler handler;

	public static GlobalHandler get() {
		if (handler == null) {
			handler = new GlobalHandler();
		}
		return handler;
	}

	/**
	 * 全局handler 是否已创建
	 */
	public static boolean isExistHandler() {
		return handler != null;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case Const.WHAT_IMAGE_LOAD_OK:
			Gallery.get().drawView(null);
			break;
		}
	}

}
