/*
 * Holds a shared file name and the user-facing text constants used across the screens.
 */
package com.bravatro.weibo;

public class DefineRes {
	
	/** 本地文件 - 微博话题 */
	public static final String FILE_TOPIC = "Topics.xml";


	/** 没有数据时, 标题栏下方===|===的提示格式 */
	public static final String STR_LIST_EMPTY_TIP = "暂无数据,下拉刷新看看...";
	public static final String STR_NICK_EXIST = "此昵称已被抢占了,改一个吧！";
	/** 收益明细 */
	public static final String STR_MALL_FUND_INCOME_DETAIL = "账单";
	public static final String STR_MALL_FUND_INCOME_DETAIL_ = "收益明细";
	/** 消费记录 */
	public static final String STR_MALL_VDOU_BILL = "消费记录";
	/** 我的  */
	public static final String STR_MALL_MINE = "我的";
	/** 任务中心 */
	public static final String STR_MALL_TASK_CENTER = "任务中心";
	/** 更多关注引导 */
	public static final String STR_LIB_GUIDE = "\u66f4\u591a\u5173\u6ce8 ,\u53bb\u89c6\u9891\u7b50\u4e13\u533a\u770b\u770b";
	/** 原视频在微博上已删除或隐私了 */
	public static final String STR_BLOG_SRC_DEL_NOTICE = "原视频已删除或取消公开权限.";
	/** 当前视频在微博上已删除或隐私了 */
	public static final String STR_BLOG_DEL_NOTICE = "本视频已删除或不可见.";
	/**
	 * A format string whose %d takes an integer; String.format with 3 gives " 翼分享 [3] ".
	 */
	public static final String STR_189_SHARE = " 翼分享 [%d] ";
}
