package com.bravatro.weibo.parser;

/**
 * 
 * Xml Data 过滤接口
 * 
 *
 */
public interface DataHadler {

	/**
	 * 获取多少条数据
	 */
	public int getCount();
}
