/*
 * Holds one task as the task center shows it: its reward amounts, progress, completion flag and
 * icon. type decides which tab the task appears in. pageId, one of the SKIP_PAGE_* values, chooses
 * the screen opened on tap, and paramId supplies that screen's argument.
 */
package com.bravatro.weibo.mall;

public class VTask {
	
	/*
	 * 跳转页面常量
	 */
	public static final int SKIP_PAGE_SIGNIN = 1; 
	public static final int SKIP_PAGE_CAMERA_INTERFACE = 2; 
	public static final int SKIP_PAGE_SQUARE = 3; 
	public static final int SKIP_PAGE_HOME_PAGE = 4; 
	public static final int SKIP_PAGE_VIDEO_DETAIL = 5; 
	public static final int SKIP_PAGE_AD_DETAIL = 6;
	public static final int SKIP_PAGE_PERSONAL_INORMATION_MANAGEMENT = 7; 
	public static final int SKIP_PAGE_ACCOUNT_SHARE_MANAGEMENT = 8; 
	public static final int SKIP_PAGE_HOT_MAN_WEEK = 9; 
	public static final int SKIP_PAGE_FOLLOW_VLOOK_OFFICIAL = 10; 
	public static final int SKIP_PAGE_AWARD_ACTIVITY = 11; 
	public static final int SKIP_PAGE_APP_STORE = 12; 
	public static final int SKIP_PAGE_LOCAL_VIDEO = 13;
	public static final int SKIP_PAGE_NEWS = 14;
	public static final int SKIP_PAGE_THEME = 15;
	public static final int SKIP_PAGE_TOPIC_HOME = 16;
	public static final int SKIP_PAGE_VIDEO_FRAME_DETAIL = 17;
	public static final int SKIP_PAGE_VIDEO_FRAME_CREATE = 18;
	public static final int SKIP_PAGE_VIDEO_FRAME_HOME = 19;
	public static final int SKIP_PAGE_LIVE_HOME = 20;
	public static final int SKIP_PAGE_SQUARE_EDIT = 21;
	public static final int SKIP_PAGE_PHONE_BIND = 22;
	
	/**
	 * daily 日常任务
	 * grow  成长任务
	 */
	public static final String TYPE_DAILY = "daily";
	/**
	 * The only type value the task center checks; any other value puts the task in the daily tab.
	 */
	public static final String TYPE_GROW = "grow";
	
	public int id;
	public String title;
	public int vbean;
	public int exp;
	public String type;
	public String iconUrl;
	public String des;
	/**
	 * Shown as the status label of an unfinished task; "0/1" is replaced by a fixed "not finished"
	 * label.
	 */
	public String processGuide;
	public boolean isFinish;
	
	public int pageId;	//跳转页面, SKIP_PAGE_*
	/**
	 * For the ad detail page this is a URL, optionally followed by a comma and an ad id. For the
	 * album detail page it is the library id, passed on as a string.
	 */
	public String paramId;  //页面跳转的id,应用于视频详情,广告详情这一类需要id来跳转的页面
}
