/*
 * Queues low-priority background loads by service code and runs them in order on one worker
 * thread. put appends a code and starts a worker when none is alive. The worker pulls codes
 * through getNext until the list is empty; getNext then also clears the singleton, so the next
 * getService call builds a fresh instance.
 */
package com.bravatro.weibo.clientService;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;

import java.util.LinkedList;
import java.util.List;

/**
 * 异步服务，用于对速度要求不高的服务。
 *
 */
public class AsyncService {
	public static final int SERVIC_TOPICS=1;
	public static final int SERVIC_ATOBJECTS=2;
	public static final int SERVICE_USERINFO = 3;

	static AsyncService _service;
	
	List<Integer> ls=new LinkedList<Integer>();
	Thread thread;
	
	private AsyncService(){
		
	}
	
	public synchronized static AsyncService getService(){
		if(_service==null)
			_service=new AsyncService();
		return _service;
	}
	
	public synchronized void put(int service){
		ls.add(service);
		if(!Helper.isActive(thread)){
			thread = new MyThread();
			// Lowest priority, since these loads are not urgent.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}
	
	
	private synchronized int getNext(){
		if(ls.size()==0){
			_service=null;
			return -1;
		}
		return ls.remove(0);
	}
	
	private class MyThread extends Thread{
		
		public void run() {
			while(true){
				int p=getNext();
				if(p==-1)
					return ;
				
				// An unknown code is dequeued and skipped.
				switch(p){
				case SERVIC_TOPICS:
					new VBlogService().loadTopics(true);
					break;
				case SERVIC_ATOBJECTS:
					new UserService().loadATObject(true,true);
					break;
				case SERVICE_USERINFO:
					new UserService().loadUserInfo(CacheService.getUid(), null);
					break;
				}
			}
		}
		
	}
}
