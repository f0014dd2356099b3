/*
 * A purchasable frame decoration. canUseDirect and requireBuy split the BUY_RIGHT_PERMIT state by
 * price, isSame detects a changed entry by id, timeModify and buyRight, and the natural order puts
 * larger timeModify first.
 */
package com.bravatro.weibo.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class FrameEffect implements Comparable<FrameEffect>,Serializable {
	private static final long serialVersionUID = -3690263006375281481L;
	
	public static final int BUY_RIGHT_FORBID = 0;//不可买，不可用
	public static final int BUY_RIGHT_PERMIT = 1;//根据vBeans展示是否可买
	public static final int BUY_RIGHT_HAD = 2;//already buy,可直接使用
	
	public int id;
	public String name;
	public String styleUrl;//json FrameAdornStyle数组
	public String thumbUlrl, coverUrl;//封面图片
	public int thumbRes;//内置边框的图片资源
	public int timeModify;
	public FrameAdornStyle[] styles;
	public int vBeans;//花费0，则为免费
	public int buyRight = BUY_RIGHT_PERMIT;
	public String itemId;
	public Drawable coverDrawable;

	public boolean canUseDirect() {
		// For example, PERMIT with vBeans 0 is usable without buying, PERMIT with vBeans 5
		// requires buying, and FORBID passes neither check.
		return buyRight == BUY_RIGHT_HAD
				|| (buyRight==BUY_RIGHT_PERMIT && vBeans==0);
	}
	public boolean requireBuy() {
		return buyRight==BUY_RIGHT_PERMIT && vBeans>0;
	}
	public boolean isLocal() {
		return thumbRes>0;
	}
	public boolean isCoverResReady() {
		// The cover counts as ready only when both the drawable and the parsed styles are present.
		return coverDrawable!=null && styles!=null;
	}
	public boolean isSame(FrameEffect one) {
		return id==one.id&&this.timeModify==one.timeModify&&this.buyRight==one.buyRight;
	}
	@Override
	public int compareTo(FrameEffect another) {
		// This is descending order: timeModify 9 sorts before 5 because 5-9 is negative.
		return another.timeModify-timeModify;
	}
}
