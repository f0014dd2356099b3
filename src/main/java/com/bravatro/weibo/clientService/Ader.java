/*
 * Holds the activity list for the list-head ad, loaded once and then shared by all callers.
 */
package com.bravatro.weibo.clientService;

import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.service.AppService;

import java.io.File;
import java.util.List;

/** 列表头部的活动广告：取活动列表的第一项 */
public class Ader {
	static List<AdItem> values;

	public static List<AdItem> getValues() {
		// A null result is not cached, so every later call tries the load again.
		if (values == null)
			values = new AppService().loadActivitys(false);
		return values;
	}

	public static boolean toShow() {
		List<AdItem> ls = getValues();
		return ls != null && ls.size() > 0;
	}

	/** 头图已下载到本地时显示头图，否则显示标题 */
	public static boolean toShowHeadLogo() {
		// get(0) needs a non-empty list, so callers must see toShow() return true first. The file
		// name joins PATH_VIDEO, "ad_head_" and the id of the first item.
		return new File(MyEnvironment.PATH_VIDEO + "ad_head_" + getValues().get(0).id).exists();
	}
}
