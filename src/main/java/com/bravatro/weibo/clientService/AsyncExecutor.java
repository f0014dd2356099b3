/*
 * Lazily created singleton wrapping a one-thread pool, so submitted Runnables run one after
 * another, in order, off the caller's thread.
 */
package com.bravatro.weibo.clientService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncExecutor {
	static AsyncExecutor _executor;
	
	private ExecutorService mExecutorService;
	private AsyncExecutor(){
		mExecutorService=Executors.newFixedThreadPool(1);
	}
	
	public static AsyncExecutor get(){
		if(_executor==null)
			_executor=new AsyncExecutor();
		return _executor;
	}
	
	public void submit(Runnable cmd){
		mExecutorService.execute(cmd);
	}
}
