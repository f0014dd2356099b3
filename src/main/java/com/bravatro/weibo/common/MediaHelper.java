/*
 * Wraps native routines from a library that the first constructor call loads, recording success in
 * a static flag shared by all instances. Each public wrapper checks that flag and returns a
 * fallback (false, an empty string, null or nothing) instead of calling native code when loading
 * failed.
 */
package com.bravatro.weibo.common;

import android.content.Context;

public class MediaHelper {

	private native boolean videoClip(String src, String output, int start_time,
			int end_time);

	public native int videoClipProcess();

	public native boolean videoClipStop();

	private native String presidentCode(Context ctx);

	private native void vlkCode(Context ctx, byte[] key1, int length1,
			byte[] codeTable3, int length2, byte[] decodeTable4, int length3);

	private native String vdataPostId(String file);

	private static boolean _InitialLibOk = false;

	public MediaHelper() {
		// Once loaded, later constructions skip the load; after a failure each new instance tries
		// again.
		if (!_InitialLibOk) {
			try {
				System.loadLibrary("fun_3gpclip");
				_InitialLibOk = true;
			} catch (Throwable e) {
				Logger.e("load fun_3gpclip err" + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public boolean mediaClip(String src, String output, int start_time,
			int end_time) {
		if (!_InitialLibOk)
			return false;
		return videoClip(src, output, start_time, end_time);
	}

	public String getPresidentCode(Context ctx) {
		if (!_InitialLibOk)
			return "";
		return presidentCode(ctx);
	}

	public void initVlkCode(Context ctx, byte[] codeTable1, byte[] codeTable3,
			byte[] decodeTable4) {
		if (!_InitialLibOk)
			return;
		// Each array is passed with its length, so none may be null.
		vlkCode(ctx, codeTable1, codeTable1.length, codeTable3,
				codeTable3.length, decodeTable4, decodeTable4.length);
	}

	public String getVdataPostId(String file) {
		if (!_InitialLibOk)
			return null;
		if (file == null)
			return null;
		return vdataPostId(file);
	}

}
