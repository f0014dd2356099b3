package com.quatanix.model;

/**
 * Plain data holder; all fields are public and set directly.
 */
public class ActivityBean {
	
		//活动id
	    public long id;
	    //活动名称
	    public String name;
	    //活动简介
	    public String detail;
	    //活动宣传语
	    public String words;
	    //活动缩略图
	    public String thumbnail;
	    //活动类型
	    public int type;
	    //活动页面url
	    public String page_url;
	    
}
