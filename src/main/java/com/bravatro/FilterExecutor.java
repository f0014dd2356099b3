/*
 * Runs native audio processing (dubbing and background-music mixing) on a video through the
 * "fun_filter" library, and lets callers cancel or poll progress. The library is loaded once, by
 * the first constructor call, and the outcome is kept in a static flag that every instance shares.
 * When loading failed, every wrapper falls back: apply_all_audio returns -1, cancel does nothing
 * and progress reports 0.
 */
package com.bravatro;

import com.bravatro.weibo.common.Logger;

/**
 * 视频声音特效（配音、配乐混音）的native执行器；库未加载时apply_all_audio返回-1
 */
public class FilterExecutor {
	/**
	 * Static, so one successful load serves all later instances; a failed load leaves it false,
	 * and each new instance tries again.
	 */
	private static boolean _InitialLibOk = false;

	private native int applyAllAudio(String src, String dest, int scaleSound, String[] soundPath, int[] soundBegin,
			String musicPath, int scaleMusic, boolean keepVideo);

	private native void applyCancel();

	private native int applyProgress();

	public FilterExecutor() {
		if (!_InitialLibOk) {
			try {
				System.loadLibrary("fun_filter");
				_InitialLibOk = true;
			} catch (Throwable e) {
				Logger.e("load fun_filter err" + e.getMessage());
			}
		}
	}

	/** @return 0成功 */
	public int apply_all_audio(String src, String dest, int scaleSound, String[] soundPath, int[] soundBegin,
			String musicPath, int scaleMusic, boolean keepVideo) {
		if (!_InitialLibOk)
			return -1;
		return applyAllAudio(src, dest, scaleSound, soundPath, soundBegin, musicPath, scaleMusic, keepVideo);
	}

	public void cancel() {
		if (_InitialLibOk)
			applyCancel();
	}

	/** 处理进度0..100 */
	public int progress() {
		return _InitialLibOk ? applyProgress() : 0;
	}
}
