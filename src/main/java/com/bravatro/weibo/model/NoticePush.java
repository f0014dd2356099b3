package com.bravatro.weibo.model;

/**
 * 推送通知 json 
 * @see #TYPE_AD
 * @see #TYPE_LIB
 * @see #TYPE_HOT
 * @see #TYPE_NOTICE
 * @see #TYPE_RANK
 * @see #TYPE_USER
 * @see #TYPE_VIDEO_DETAIL
 * */
public class NoticePush {
	
	/**广告：param[] = 地址*/
	public static final String
		TYPE_AD = "vlook_ad",
		TYPE_HOT = "video_hot",
		TYPE_LIB = "lib_detail",
		TYPE_VIDEO_DETAIL = "video_detail",
		TYPE_RANK = "video_rank",
		TYPE_USER = "user_detail",
		TYPE_NOTICE = "notice_count",
		TYPE_MALL = "vlook_mall";
		
			
	/**消息类型，使用{@linkplain #TYPE_AD}*/
	public String type;
	public int id;
	public String desc;
	/**
	 * Arguments for the push action. For TYPE_AD they carry the address, as the constant's note
	 * says.
	 */
	public String[] param;
}
