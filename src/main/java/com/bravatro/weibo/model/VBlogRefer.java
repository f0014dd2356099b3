/*
 * Record, extending Base, of one reference to a video: its kind as one of the three TYPE_ strings,
 * plus id, image, length and reference time.
 */
package com.bravatro.weibo.model;

public class VBlogRefer extends Base{
	
	private static final long serialVersionUID = 1482532836723567860L;

	public static final String TYPE_COMMENT = "comment";
	public static final String TYPE_REHAND = "trans";
	public static final String TYPE_ORIGIN = "original";
		
	public String type;	//引用类型：TYPE_ORIGIN 原视频，TYPE_REHAND 转手视频，TYPE_COMMENT 评论视频
	public String des;	//描述
	public long vid;
	public String vimg;
	public int vlen;	//时间
	public long timeRefer;	//被引用时间
}
