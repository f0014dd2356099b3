/*
 * Runs submitted tasks one at a time, in submission order, on a single background thread that all
 * callers share through one lazily created instance.
 */
package com.widget.clientservice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncExecutor {
	static AsyncExecutor _executor ;
	
	private AsyncExecutor(){ }
	
	public static AsyncExecutor get(){
		if( _executor == null ){
			_executor = new AsyncExecutor();
		}
		return _executor ;
	}
	
	private ExecutorService mExecutorService = Executors.newFixedThreadPool(1);
	
	public void submit( Runnable runnable ){
		mExecutorService.execute( runnable );
	}
}
