/*
 * Status and control methods that callers use to stop a service call and to read its result and
 * errors.
 */
package com.widget.service;

public interface Service {
	 boolean isInvoked();
	void requestStop();
	String getXml();
	int getErrCode();
	String getErrDes();
	boolean isErr(String errCode);
	boolean isErr();
	/** 返回true：若服务器返回异常，code!=0 */
	boolean isServerErr();
	/**返回true：列表从第一页重新加载*/
	boolean listAfresh();
}
