package com.bravatro.weibo.config;

//a long life memory . defaultValue=0;
public class ResetType {
	//task page indicator.it is reset to 0 everyday.
	public static final int DAILY_TASK_INDI=60;
}
