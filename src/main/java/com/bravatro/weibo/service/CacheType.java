/*
 * Chooses whether a load may ask the server or reads only cached files.
 */
package com.bravatro.weibo.service;

/** AUTO：缓存未过期用缓存，否则请求服务器；ONLY：只读缓存 */
public enum CacheType {
	AUTO, ONLY
}
