/*
 * Message codes passed to TransportListener.onChange to report received-data or status changes.
 */
package com.widget.http;

public class Transport {
	
	public static final int MSG_WHAT_BASE=300;
	public static final int MSG_WHAT_RECEIVE_CHANGE = 301;
	public static final int MSG_WHAT_STATUS_CHANGE = 302;
	
	public interface TransportListener{
		public void onChange(int msgWhat);
	}
}
