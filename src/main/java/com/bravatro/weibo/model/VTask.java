package com.bravatro.weibo.model;

/**
 * type holds TYPE_GROW or TYPE_DAILY. pageId is matched against the SKIP_PAGE_ constants.
 */
public class VTask {
	public static final String TYPE_GROW = "grow";
	public static final String TYPE_DAILY = "daily";

	public static final int SKIP_PAGE_SIGNIN = 1; // 签到
	public static final int SKIP_PAGE_SQUARE_EDIT = 21; // 广场编辑

	public int id;
	public String type; // daily or grow
	public int pageId; // 对应页面
	public String title; // 任务标题
	public String iconUrl;
	public String des; // 任务描述
	public String process; // 任务进度
	public String content;
	public String paramId;
	public String relatedUrl; // 跳转链接
	public boolean isFinish; //是否完成任务

}
