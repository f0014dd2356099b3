package com.bravatro.weibo.service;

/** 网络连接框架，提供网络参数相应方法 */
public interface Service {

	/** 返回最后的数据 */
	String getXml();

	/** 全局错误码 */
	String getErrCode();

	/** 错误描述 */
	String getErrDes();

	/** 请求时停止，中断连接，导致后面的操作终止 */
	void requestStop();

	/** 检查错误编码 */
	boolean isErr(String errCode);

	/** 是否有错误 */
	boolean isErr();

	/** 是否是服务器错误 */
	boolean isServerErr();

	boolean listAfresh();

	/** 是否已经开始，连接是否已经发送，返回true，标识不是干净的 */
	boolean isInvoked();
}
