/*
 * Defines message codes 300 to 302 and a listener that receives a task flag when a transfer's
 * state changes.
 */
package com.bravatro.weibo.http;

public class Transport {

	public static final int MSG_WHAT_BASE=300;
	public static final int MSG_WHAT_RECEIVE_CHANGE=301;
	public static final int MSG_WHAT_STATUS_CHANGE=302;
	
    public interface TransportListener{	
        
    	/**
    	 * 传输状态变化时回调
    	 */
        public void onChange(int taskFlag);
    }

}
