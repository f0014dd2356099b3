/*
 * Rotates through the ad's image resources: getNow picks the current one, next advances with
 * wrap-around, and hasNextShow says whether the current one is not the last. An ad with a
 * non-positive id or no resources is invalid, and then getNow and getAdDrawable return null and
 * next does nothing. timeAtShow is a bit mask tested by isShowAt.
 */
package com.bravatro.weibo.model;

import android.graphics.drawable.Drawable;

import com.bravatro.weibo.clientService.LoaderService;

//广告：一组图片资源轮流显示，duration秒内显示完
public class Ad {
	public int id;
	public int duration;//秒
	public AdRes[] adResArr;
	int index;
	int timeAtShow = 4;//显示时机位：4开始，2暂停，1结束

	public static class AdRes {
		public int resId;
		public int resType;//0图片
		public String resUrl;
		public String adUrl;
	}

	public boolean isValid() {
		return id > 0 && adResArr != null && adResArr.length > 0;
	}

	public AdRes getNow() {
		// The modulo keeps the index in range even if adResArr was replaced by a shorter array.
		return isValid() ? adResArr[index % adResArr.length] : null;
	}

	public Drawable getAdDrawable() {
		AdRes res = getNow();
		return res == null ? null : LoaderService.getService().getUrlProfile(res.resUrl);
	}

	public void next() {
		if (isValid())
			index = (index + 1) % adResArr.length;
	}

	public boolean hasNextShow() {
		return isValid() && index < adResArr.length - 1;
	}

	public void resetShow() {
		index = 0;
	}

	/** 每张图的显示毫秒数 */
	public int getTimeSegment() {
		int n = isValid() ? adResArr.length : 1;
		// Example: duration 9 with 3 images gives 3000 ms each; a duration of 0 counts as 1 s.
		return Math.max(duration, 1) * 1000 / n;
	}

	public void setTimeAtShow(int time) {
		timeAtShow = time;
	}

	public int getTimeAtShow() {
		return timeAtShow;
	}

	public boolean isShowAt(int time) {
		// Example: timeAtShow 6 (4|2) matches start and pause but not end.
		return (timeAtShow & time) != 0;
	}
}
