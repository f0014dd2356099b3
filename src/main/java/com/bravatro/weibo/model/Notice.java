/*
 * Message record built on Base. It carries a numeric type code taken from the TYPE_ constants,
 * plus id, storage url, text, topic, receive time, request id and the parameters used when the
 * message is opened.
 */
package com.bravatro.weibo.model;

/**消息数据对象
 * */
public class Notice extends Base{
	
	private static final long serialVersionUID = 4073431754270440401L;
	/**好友请求与接受*/
	public static final int TYPE_FRIEND_REQUEST = 1,TYPE_FRIEND_ACCEPT=5;
	/**视频被收藏，点赞，分享到微信*/
	public static final int TYPE_VIDEO_COLLECTED=3,TYPE_VIDEO_LIKED=4,TYPE_VIDEO_SHARE_TO_WX=20;
	/**系统公告，视频库推广，广告和其他*/
	public static final int TYPE_SYSTEM_NOTICE=8,TYPE_VLOOK_AD = 2,TYPE_LIBRARY_VIDEO_PENGDING=9,TYPE_LIB_OFF_LINE=10;
	
	/**
	 * Codes 11 to 16 cover library events such as gene, top, commit results and a manager being
	 * added.
	 */
	public static final int TYPE_LIB_VIDEO_GENE=11,TYPE_LIB_VIDEO_TOP=12,TYPE_LIB_COMMIT_ACCEPT=13,TYPE_LIB_COMMIT_MY_VIDEO=14,TYPE_LIB_VIDEO_OTHER=15,TYPE_LIB_MANAGER_ADDED=16;
	
	/**
	 * Codes 17 to 19 cover mall events; the WeChat share code 20 sits in the video group above.
	 */
	public static final int TYPE_MALL_BADGE_RECEIVE=17,TYPE_MALL_VIDEO_TOP_ABSENT=18,TYPE_MALL_TASK_FINISH_SPECIAL_AWARD=19;
	
	/**消息id*/
	public String noticeID;
	/**类型：TYPE_xxx*/
	public int type;
	/**消息存储路径*/
	public String url;
	public String des;
	public String topic;
	/**消息接收时间*/
	public long timeAt;
	/**
	 * Kept as text beside noticeID.
	 */
	public String requestID;
	/**打开消息后处理的参数*/
	public String[] params;
}
