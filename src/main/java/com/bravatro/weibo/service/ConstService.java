/*
 * Shared constants: the server base URL that request paths are appended to, the XML declaration,
 * element names read from server responses, and the error code for a deleted object.
 */
package com.bravatro.weibo.service;

/** 服务器地址及返回数据的元素名 */
public class ConstService {
	public static final String SER_URL = "http://service.videoapp.example:8080/EApp/";
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/** 返回值：ok 或错误码 */
	public static final String ELE_RET_VALUE = "ret_value";
	/** 错误描述 */
	public static final String ELE_RET_DES = "ret_des";
	public static final String ELE_USER_TOKEN = "user_tocken";
	public static final String ELE_USER_ID = "user_id";
	public static final String ELE_USER_PROFILE = "user_image";
	/** 对象(视频盒子)已删除 */
	public static final String ERR_CODE_LIB_DELED = "40200";
}
