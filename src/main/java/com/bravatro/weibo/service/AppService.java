/*
 * Builds app-level server requests (server constants, upgrade check, ads, activities, events,
 * client logs) on top of AbstractService's helpers. Each method appends its query parameters to
 * SER_URL, then either calls a cached or uncached invoke or creates its own GenericService. Ad
 * requests go through load, which either reads only the cache file (CacheType.ONLY) or uses the
 * one-hour file cache (AUTO). Rows from StringArraysHandler are mapped onto model objects by
 * column index.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.http.HttpUrl;
import com.bravatro.weibo.model.AdItem;
import com.bravatro.weibo.model.AdRefer;
import com.bravatro.weibo.model.AdResGlobal;
import com.bravatro.weibo.model.VEvent;
import com.bravatro.weibo.parser.AdGlobalResHandler;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.ServerConstHandler;
import com.bravatro.weibo.parser.StringArraysHandler;
import com.bravatro.weibo.parser.VEventHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

/** 应用级请求：服务器常量、升级、广告、活动、事件和日志 */
public class AppService extends AbstractService {

	/** 服务器常量(含url盐值)，请求本身不加校验和 */
	public boolean loadServerConsts(boolean freshen) {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("loadServerConst.do?").append("cpId=").append(SkinDef.APP_CP)
				.append("&client=").append(HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER));
		String path = initCachePath("ServerConst", false);
		// 24-hour file cache (86400000 ms); freshen bypasses it.
		String xml = getCacheXml(path, freshen, 0, 86400000L);
		if (xml == null) {
			genericService = new GenericService();
			// The GenericService is set up by hand here because these settings differ from what
			// the shared invoke helpers use.
			genericService.setCheckUrl(false);
			genericService.setNoToken();
			if (!genericService.invoke(sb.toString(), null, null))
				return false;
			xml = genericService.getXml();
			FileIO.writeFile(xml, path);
		}
		return ParserFactory.parse(xml, new ServerConstHandler());
	}

	public boolean checkUpgradeInfo() {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("checkUpdate.do?").append("client=").append(HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&sub=").append(SkinDef.APP_SUB).append("&cpId=").append(SkinDef.APP_CP);
		genericService = new GenericService();
		return genericService.invoke(sb.toString(), null, null);
	}

	public AdResGlobal loadAdResGlobal(CacheType type) {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("oAdAction!loadAdRes.do?").append("cpId=").append(SkinDef.APP_CP);
		AdGlobalResHandler handler = new AdGlobalResHandler();
		// One-hour cache (3600000 ms); a failed load returns null rather than an empty object.
		return load(sb, initCachePath("AdRes", false), type, 3600000L, handler) ? handler.getAdResGlobal() : null;
	}

	/**
	 * 广告位的广告。pos：1闪屏，2首页横幅，3视频(按action)
	 */
	public AdRefer loadPositionAd(int pos, String action, CacheType type) {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("oAdAction!loadPositionAd.do?").append("pos=").append(pos);
		String tag = "AdPos_" + pos;
		if (action != null) {
			sb.append("&action=").append(HttpUrl.encode(action));
			// The action's hash becomes part of the tag, so each action for the same position gets
			// its own cache file, e.g. AdPos_3_ followed by the hash.
			tag += "_" + Helper.getUrlHashFileName(action);
		}
		StringArraysHandler handler = new StringArraysHandler(
				new String[] { "pos_id", "ad_id", "time_point", "dest_id" }, "position");
		if (!load(sb, initCachePath(tag, false), type, 3600000L, handler))
			return null;
		AdRefer rf = new AdRefer();
		rf.positionId = pos;
		List<String[]> ls = handler.getValues();
		// Only the first row is used; with no rows the result carries just positionId = pos.
		if (ls.size() > 0) {
			String[] v = ls.get(0);
			// A missing pos_id keeps the requested pos.
			if (v[0] != null)
				rf.positionId = Helper.parseInteger(v[0]);
			rf.adId = Helper.parseInteger(v[1]);
			rf.playTimePoint = Helper.parseInteger(v[2]);
			rf.destId = v[3];
		}
		return rf;
	}

	/** 有奖活动列表 */
	public List<AdItem> loadActivitys(boolean freshen) {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("oAdAction!loadActivitys.do?").append("cpId=").append(SkinDef.APP_CP);
		StringArraysHandler handler = new StringArraysHandler(
				new String[] { "id", "title", "des", "url", "topic", "topic_id", "logo" }, "activity");
		// Cached in Activitys.xml for one hour unless freshen is set.
		if (!invoke(sb, -1, freshen, initCachePath("Activitys", false), 3600000L, handler))
			return null;
		List<AdItem> ls = new ArrayList<AdItem>();
		for (String[] v : handler.getValues()) {
			AdItem item = new AdItem();
			item.id = Helper.parseInteger(v[0]);
			item.title = v[1];
			item.des = v[2];
			item.url = v[3];
			item.topic = v[4];
			item.topicID = v[5];
			item.logoMini = v[6];
			ls.add(item);
		}
		return ls;
	}

	/** 待通知用户的事件，按next串成链表 */
	public VEvent queryEvents() {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("oMessageAction!queryEvents.do?").append("cpId=").append(SkinDef.APP_CP);
		VEventHandler handler = new VEventHandler();
		VEvent first = null;
		if (invoke(sb, -1, handler)) {
			List<VEvent> ls = handler.getValues();
			// Walks backwards so list order is kept: [a, b, c] becomes a -> b -> c with c.next
			// null; a failed request or an empty list returns null.
			for (int i = ls.size() - 1; i >= 0; i--) {
				ls.get(i).next = first;
				first = ls.get(i);
			}
		}
		return first;
	}

	public boolean putLog(int act, String des) {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("putClientLogs.do?").append("act=").append(act)
				.append("&imei=").append(HttpUrl.encode(SkinDef.IMEI))
				.append("&user_id=").append(CacheService.getUid())
				.append("&client=").append(HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER))
				.append("&net=").append(NetManager.getTelNetWrokType());
		genericService = new GenericService();
		// des is passed as the second argument of invoke, separately from the query string.
		return genericService.invoke(sb.toString(), des, null);
	}

	private boolean load(StringBuilder sb, String path, CacheType type, long expires, DefaultHandler handler) {
		if (type == CacheType.ONLY) {
			// Long.MAX_VALUE expiry makes any existing file count, whatever its age; no request is
			// made.
			String xml = getCacheXml(path, false, 0, Long.MAX_VALUE);
			return ParserFactory.parse(xml, handler);
		}
		// AUTO uses the cached single-object invoke, which deletes the file if parsing fails.
		return invoke(sb, false, path, expires, handler);
	}
}
