/*
 * Runs submitted tasks one at a time, in order, on a single low-priority thread created on first
 * use. The unbounded queue accepts every task. The thread exits after 120 idle seconds, and the
 * next execute creates a new one.
 */
package com.bravatro.weibo.component;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SoloThreadExecutor {
	private static ExecutorService _ExecutorService;

	public static void submit(Runnable cmd) {
		if (_ExecutorService == null) {
			_ExecutorService = new ThreadPoolExecutor(0, 1, 120, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new DefaultThreadFactory());
		}
		_ExecutorService.execute(cmd);
	}

	static class DefaultThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			Thread ret = new Thread(r);
			ret.setPriority(Thread.MIN_PRIORITY);
			return ret;
		}

	}
}
