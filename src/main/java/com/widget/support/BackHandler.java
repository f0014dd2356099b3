package com.widget.support;

/**
 * 检测是否要退出
 * 
 * 
 */
public interface BackHandler {
	/**
	 * 
	 * @return 是否已处理返回键
	 */
	public boolean onBackPressed();
}
