/*
 * Describes one text style of a frame: font, size, hex color, alignment, length limit, outline and
 * position. setColor ignores any string whose length is not 6 or 8 and keeps the previous color.
 */
package com.bravatro.weibo.model;

//文字显示的格式啊，样式，最多三个格式
public class FrameAdornStyle {
	public String name;
	public String font;// simsun;kaiti;
	public int size;// 字号大小
	public String color;// "f4eade"/"ffffffff"
	public static final String ALIGN_CENTER = "center";
	public static final String ALIGN_LEFT = "left";
	public static final String ALIGN_RIGHT = "right";
	public String align;//: left|right|center,
	public int lengthLimt;//能显示的文字长度
	public boolean shadow;//  描边
	public int posX =-1,posY =-1;
	public void setColor(String colorStr) {
		if(colorStr.length()==6||colorStr.length()==8)
			color = colorStr;
	}
}
