/*
 * Builds request URLs on ConstService.SER_URL for the video blog server's actions and sends them
 * through GenericService. The actions cover the square layout, channels, rankings, topics, video
 * lists, comments, likes, favourites, sharing, visibility and links. The returned XML is turned
 * into model objects by ParserFactory with one handler per result type. Most read methods build
 * the URL, look for a cached XML file, fetch on a miss, write the response back and then parse,
 * deleting the file when parsing fails; the home timeline uses VBlogDB instead of a file, and
 * single videos use BeanCache. Direct requests assign a new GenericService to the inherited
 * genericService field, and paged calls keep the value returned by GenericService.addPagination in
 * the inherited rowStartIndex, which then decides whether a response is cached. Comment and
 * favourite writes expire the matching cache before the request.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.AsyncService;
import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.http.HttpUrl;
import com.bravatro.weibo.model.Category;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.NoticePush;
import com.bravatro.weibo.model.SquareItem;
import com.bravatro.weibo.model.Topic;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.model.VBlogDynamic;
import com.bravatro.weibo.model.VLink;
import com.bravatro.weibo.model.VideoH5Attr;
import com.bravatro.weibo.parser.CategoryHandler;
import com.bravatro.weibo.parser.CommentHandler;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.PushHandler;
import com.bravatro.weibo.parser.RelatedVideoHandler;
import com.bravatro.weibo.parser.SquareHandler;
import com.bravatro.weibo.parser.StringArrayHandler;
import com.bravatro.weibo.parser.TopicHandler;
import com.bravatro.weibo.parser.UserGeneralHandler;
import com.bravatro.weibo.parser.VBlogAffixHandler;
import com.bravatro.weibo.parser.VBlogDynamicHandler;
import com.bravatro.weibo.parser.VBlogHandler;
import com.bravatro.weibo.parser.VLinkHandler;
import com.bravatro.weibo.parser.VideoOutterAttrHandler;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.widget.AutoCompletion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each call overwrites the inherited genericService and rowStartIndex fields, so after a call the
 * response XML and the pagination row belong to the most recent call made on this instance.
 */
public class VBlogService extends AbstractService {
	public VBlogService() {

	}

	/**
	 * 加载用户的广场数据
	 * 
	 * @param reset
	 *            重排
	 */
	public List<SquareItem> loadSquare(boolean freshen, boolean justCache,
			boolean reset) {
		// The URL always carries cpId and the fixed sub value; reset=true is added only when the
		// caller asks for the layout to be rearranged.
		final StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadSquare2.do?").append("cpId=")
				.append(SkinDef.APP_CP).append("&sub=")
				.append(10005);
		if (reset)
			sBuilder.append("&reset=true");

		String cachePath = initCachePath("Square_", true);
		// With justCache the cached file is accepted at any age (Long.MAX_VALUE), and the network
		// branch below is skipped. Otherwise 14400000 ms, which is four hours, is passed to
		// getCacheXml together with freshen.
		String xmlString = getCacheXml(cachePath, freshen, 0,
				justCache ? Long.MAX_VALUE : 14400000L);

		// The raw response is written to the cache before it is parsed, so a response that parses
		// to nothing is first stored and then removed by the delete below.
		if (xmlString == null && !justCache) {
			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				xmlString = genericService.getXml();
				FileIO.writeFile(xmlString, cachePath);
			}
		}

		List<SquareItem> ls = null;
		if (xmlString != null) {
			SquareHandler handler = new SquareHandler();
			ls = ParserFactory.parse(xmlString, handler) ? handler.getValue()
					: null;
			// A failed or empty parse deletes the Square_ file so the next call fetches again; a
			// non-empty list is sorted by SquareItem's natural order, which requires SquareItem to
			// be Comparable. When no XML was obtained the method returns null.
			if(ls==null || ls.size()==0)
				new File(cachePath).delete();
			else
				Collections.sort(ls);
		}
		return ls;
	}

	/**
	 * Returns false without sending anything for a null or empty list. Otherwise it serialises the
	 * list into a ret/cols/square/item XML document and sends it to uploadSquare2.
	 */
	public boolean putSquare(List<SquareItem> ls) {
		if (ls == null || ls.size() == 0)
			return false;
		final StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("oSquareAction!uploadSquare2.do?");
		// The URL is captured here because setLength(0) below reuses the same builder for the
		// request body.
		String url = sBuilder.toString();
		String cachePath = initCachePath("Square_", true);

		sBuilder.setLength(0);
		sBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sBuilder.append("<ret>").append("<cols>").append(SquareItem.cols)
				.append("</cols><square>");
		// Null subType, param and title are written as empty text. The param, logo and title
		// values are wrapped in CDATA so that characters such as & and < do not break the
		// document.
		for (SquareItem item : ls) {
			sBuilder.append("<item>").append("<id>").append(item.serverID)
					.append("</id>").append("<type>").append(item.type)
					.append("</type>").append("<subtype>")
					.append(item.subType == null ? "" : item.subType)
					.append("</subtype>").append("<param><![CDATA[")
					.append(item.param == null ? "" : item.param)
					.append("]]></param>");
			sBuilder.append("<logo><![CDATA[");
			// Logos are joined with ';' and no trailing separator, so {a, b, c} becomes "a;b;c"; a
			// null or empty array leaves the CDATA section empty.
			if (item.logos != null && item.logos.length > 0) {
				int j = item.logos.length;
				for (int i = 0; i < j; i++)
					sBuilder.append(item.logos[i]).append(i < j - 1 ? ";" : "");
			}
			sBuilder.append("]]></logo>");
			sBuilder.append("<title><![CDATA[")
					.append(item.title == null ? "" : item.title)
					.append("]]></title>");
			// Both flags are sent as 1 or 0.
			sBuilder.append("<show>").append(item.showTile ? 1 : 0)
					.append("</show>");
			sBuilder.append("<edit>").append(item.editAble ? 1 : 0)
					.append("</edit>");

			// appendLocation writes the item's position content inside the element named postion.
			sBuilder.append("<postion>");
			item.appendLocation(sBuilder);
			sBuilder.append("</postion>");
			sBuilder.append("</item>");
		}
		sBuilder.append("</square></ret>");

		genericService = new GenericService();
		// The XML document goes in the second invoke argument, the same place other methods in
		// this class put form data.
		boolean ret = genericService.invoke(url, sBuilder.toString(), null);
		// After a successful upload the sent XML becomes the Square_ cache file, which is the same
		// path loadSquare reads. loadSquare can therefore return the uploaded layout without a
		// fetch.
		if (ret)
			FileIO.writeFile(sBuilder.toString(), cachePath);
		// In debug mode a copy with an extra .xml suffix is written whether or not the upload
		// succeeded.
		if (Logger.isDebug())
			FileIO.writeFile(sBuilder.toString(), cachePath + ".xml");
		return ret;
	}

	/**
	 * 可供用户操作的广场数据.
	 */
	public List<SquareItem> loadSquareOptional(boolean freshen, int startIndex) {
		// Paging, caching and parsing are handed to the inherited invoke with the SquareOptional_
		// path; handler.getValue is read only when invoke returns true, and null is returned
		// otherwise.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadSquareItem.do?").append("cpId=")
				.append(SkinDef.APP_CP);
		String cachePath = initCachePath("SquareOptional_", true);
		SquareHandler handler = new SquareHandler();
		return invoke(sBuilder, startIndex, freshen, cachePath,
				10800000L, handler) ? handler.getValue()
				: null;
	}

	/**
	 * 频道工厂
	 */
	public List<Category> loadVBCactory(boolean freshen) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadClassificationOptions.do?")
				.append("cpId=").append(SkinDef.APP_CP);

		File file = new File(
				initCachePath("VBCactory", false));

		// File.lastModified returns 0 for a missing file, so a missing cache always counts as
		// expired. Math.abs also treats a timestamp more than a day in the future as expired, so a
		// clock moved backwards cannot keep a file fresh indefinitely.
		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file.lastModified()) > 86400000L;
		String xmlString = null;

		// The cached file is used only when it exists, freshen is false and it is younger than
		// 86400000 ms, which is one day.
		if (file.exists() && !freshen && !timeExpire)
			xmlString = FileIO.readFile(file.getAbsolutePath(), "utf-8");

		// On a miss the response is fetched and written over the file before parsing.
		if (xmlString == null) {
			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				xmlString = genericService.getXml();
				FileIO.writeFile(xmlString, file.getAbsolutePath());
			}
		}

		List<Category> value;
		CategoryHandler handler = new CategoryHandler((short) 0);
		// CategoryHandler is built with mode 0 here and mode 2 in loadRankCactory. A parse failure
		// deletes the file so that a bad response is not served again from the cache.
		if (ParserFactory.parse(xmlString, handler)) {
			value = handler.getValue();
		} else {
			value = null;
			file.delete();
		}
		return value;
	}
	
	/**
	 * 入围排行
	 */
	public List<Category> loadRankCactory(boolean freshen) {
		// Follows the same one-day file cache flow as loadVBCactory, using the VBRank file and
		// handler mode 2. This action URL has no oSquareAction! prefix.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("loadVideoRank.do?")
				.append("cpId=").append(SkinDef.APP_CP);

		File file = new File(
				initCachePath("VBRank", false));

		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file.lastModified()) > 86400000L;
		String xmlString = null;

		if (file.exists() && !freshen && !timeExpire)
			xmlString = FileIO.readFile(file.getAbsolutePath(), "utf-8");

		if (xmlString == null) {
			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				xmlString = genericService.getXml();
				FileIO.writeFile(xmlString, file.getAbsolutePath());
			}
		}

		List<Category> value;
		CategoryHandler handler = new CategoryHandler((short) 2);
		if (ParserFactory.parse(xmlString, handler)) {
			value = handler.getValue();
		} else {
			file.delete();
			value = null;
		}
		return value;
	}

	/**
	 * 热门搜索发布
	 */
	public List<String> loadSearchKeys(boolean freshen, int[] countSearchKeyHook) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadSearchHotKey.do?");
		File file = new File(
				initCachePath("ServeHotKeys", false));

		// Unlike the other file caches, the file is read without an age check. Staleness is
		// handled after the list is built: a file older than four hours is deleted there, so it is
		// still used for this call and refetched on the next one.
		String xmlString = null;
		if (!freshen && file.exists())
			xmlString = FileIO.readFile(file.getAbsolutePath(), "utf-8");
		if (xmlString == null) {
			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				xmlString = genericService.getXml();
				FileIO.writeFile(xmlString, file.getAbsolutePath());
			}
		}

		StringArrayHandler handler = new StringArrayHandler("key");
		// A parse failure removes the cached file, but the handler's value is still appended
		// below.
		if (!ParserFactory.parse(xmlString, handler))
			file.delete();

		// Up to 8 locally remembered search keys from AutoCompletion are placed first in the list,
		// ahead of the server's hot keys.
		String[] autos = AutoCompletion.getInstance(AutoCompletion.AUTO_TYPE_SEARCH_KEY).getAutos();
		ArrayList<String> arr = new ArrayList<String>(20);
		if (autos != null)
			for (int i = 0; i < autos.length && arr.size() < 8; i++)
				arr.add(autos[i]);
		// The caller's array receives the count of local entries at the front. For example, 10
		// local autos give 8 here, and the server keys start at index 8. The array must have at
		// least one element.
		countSearchKeyHook[0] = arr.size();
		arr.addAll(handler.getValue());

		// 失效热门搜索关键词
		if (Math.abs(System.currentTimeMillis() - file.lastModified()) > 14400000L)
			file.delete();

		return arr;
	}

	/**
	 * 轮询未读的信息
	 */
	public List<NoticePush> loadNoticePushs(final int seqId) {
		// No cache is involved: each poll goes to the network with the caller's sequence id.
		// setNoToken is applied before invoke, and null is returned on a request or parse failure.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("pushNotification.do?").append("seqid=").append(seqId);

		genericService = new GenericService();
		genericService.setNoToken();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			PushHandler handler = new PushHandler();
			if (ParserFactory.parse(genericService.getXml(), handler))
				return handler.getValue();
		}
		return null;
	}

	/**
	 * 加载话题
	 * 
	 * @param sync
	 *            是否同步，非同步要先尝试读取缓存数据，如果过期则再重新读取数据
	 */
	public List<String> loadTopics(boolean sync) {
		// Uses a fixed file under MyEnvironment.PATH_XML rather than initCachePath, with an age
		// limit of 14400000 ms, which is four hours.
		File file = new File(MyEnvironment.PATH_XML + "Topics.xml");
		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file.lastModified()) > 14400000L;

		String xmlString = null;
		// A sync call reads the file only while it is fresh; a missing file has lastModified 0 and
		// so counts as expired. A non-sync call reads any existing file regardless of age. For
		// example, a non-sync call with a five-hour-old file returns those topics and also queues
		// the background job below.
		if ((sync && !timeExpire) || (!sync && file.exists()))
			xmlString = FileIO.readFile(file.getAbsolutePath(), "utf-8");

		// Only sync calls go to the network.
		if (xmlString == null && sync) {
			StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
					.append("oSquareAction!loadTrendsKey.do?");
			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				xmlString = genericService.getXml();
				FileIO.writeFile(xmlString, file.getAbsolutePath());
			}
		}

		// A non-sync call on a stale or missing file queues the topics background work instead
		// of fetching.
		if (!sync && timeExpire)
			AsyncService.getService().put(AsyncService.SERVIC_TOPICS);

		List<String> topics = null;
		// When nothing was read the result is null; a file that fails to parse is deleted.
		if (xmlString != null) {
			StringArrayHandler handler = new StringArrayHandler("key");
			if (ParserFactory.parse(xmlString, handler))
				topics = handler.getValue();
			else
				file.delete();
		}

		return topics;
	}

	/**
	 * 加载广场话题
	 */
	public List<Topic> loadSquareTopics(boolean freshen) {
		// Follows the same one-day file cache flow as loadVBCactory, using the SquareTopic file
		// and TopicHandler.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("loadSquareTrends.do?").append("cpId=")
				.append(SkinDef.APP_CP);

		File file = new File(
				initCachePath("SquareTopic", false));

		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file.lastModified()) > 86400000L;
		String xmlString = null;

		if (file.exists() && !freshen && !timeExpire)
			xmlString = FileIO.readFile(file.getAbsolutePath(), "utf-8");

		if (xmlString == null) {
			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				xmlString = genericService.getXml();
				FileIO.writeFile(xmlString, file.getAbsolutePath());
			}
		}

		List<Topic> value;
		TopicHandler handler = new TopicHandler();
		if (ParserFactory.parse(xmlString, handler)) {
			value = handler.getValue();
		} else {
			value = null;
			file.delete();
		}
		return value;
	}

	/**
	 * 渠道视频
	 */
	public List<VBlog> loadCategoryBlogs(final int category,
			final String catSub, final int startIndex, final long max_id,
			final boolean freshen) {

		final StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadClassificationVideos.do?")
				.append("classification=").append(category);

		// catSub is optional, and a max_id of -1 means no max_id parameter is sent.
		if (catSub != null)
			sBuilder.append("&subType=").append(catSub);
		if (max_id != -1)
			sBuilder.append("&max_id=").append(max_id);

		// The cache name joins category and catSub as strings, so category 3 with a null catSub
		// gives "cat_3null".
		String cachePath = initCachePath(
				"cat_" + category + catSub, false);

		VBlogHandler handler = new VBlogHandler();
		return invoke(sBuilder, startIndex, freshen, cachePath,
				14400000L, handler) ? handler.getValues()
				: null;
	}

	/**
	 * 加载用户动态视频
	 * 
	 * @param videoType
	 *            0：收藏 1：参与 其他：入围
	 */
	public List<VBlog> loadUserBlogs(final int startIndex, final long uid,
			final int videoType) {
		// No cache is used. videoType 0 asks for type=prise, 1 for type=comment, and any other
		// value sends no type parameter.
		final StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oTimelineAction!loadDynamicVideos.do?")
				.append("user_id=").append(uid);

		VBlogHandler handler = new VBlogHandler();
		switch (videoType) {
		case 0: // 收藏
			sBuilder.append("&type=prise");
			break;
		case 1: // 参与
			sBuilder.append("&type=comment");
			// For the comment list the handler is also told to read comment_text for each entry.
			handler.setAttachParseKey("comment_text");
			break;
		default: // 入围
		}

		return invoke(sBuilder, startIndex, handler) ? handler.getValues()
				: null;
	}

	/**
	 * 加载排行数据
	 */
	public List<VBlog> loadRankBlogs(final int type, final int startIndex,
			final long max_id, final boolean freshen) {
		// The cache file is kept per rank type; max_id is added only when it is not -1.
		final StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oTimelineAction!loadRankVideos.do?")
				.append("videoType=").append(type).append("&cpId=")
				.append(SkinDef.APP_CP);

		if (max_id != -1)
			sBuilder.append("&max_id=").append(max_id);

		VBlogHandler handler = new VBlogHandler();
		String cachePath = initCachePath(
				"rank_" + type, false);
		return invoke(sBuilder, startIndex, freshen, cachePath,
				14400000L, handler) ? handler.getValues()
				: null;
	}

	/**
	 * 加载键字话题视频
	 */
	public List<VBlog> loadTopicBlogs(final String topicID,
			final String topicKey, final int startIndex, final long max_id,
			final boolean freshen) {
		final StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oSquareAction!loadTrendVideos.do?");
		// topicID wins over topicKey; when both are null neither parameter is sent.
		if (topicID != null) {
			sBuilder.append("topic_id=").append(topicID);
		} else if (topicKey != null) {
			sBuilder.append("topic=").append(HttpUrl.encode(topicKey));
		}

		rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		if (max_id != -1)
			sBuilder.append("&max_id=").append(max_id);

		// The cache name uses topicID, which can be "null", and the hash of the key. For example,
		// a null topicID and null key give "topic_null_" plus "no".hashCode(), that is
		// "topic_null_3521".
		String key = topicKey == null ? "no" : topicKey;
		File file = new File(initCachePath("topic_"
				+ topicID + "_" + key.hashCode(), false));

		boolean timeExpire = Math.abs(System.currentTimeMillis()
				- file.lastModified()) > 14400000L;
		String xmlString = null;

		// Only the first page (rowStartIndex 0) is read from or written to the cache; a missing
		// file counts as expired through lastModified 0, so no exists check is needed.
		if (!freshen && !timeExpire && rowStartIndex == 0)
			xmlString = FileIO.readFile(file.getAbsolutePath(), "utf-8");

		if (xmlString == null) {
			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				xmlString = genericService.getXml();

				if (rowStartIndex == 0) // 分页不缓存
					FileIO.writeFile(xmlString, file.getAbsolutePath());
			}
		}

		if (xmlString != null) {
			VBlogHandler handler = new VBlogHandler();
			if (ParserFactory.parse(xmlString, handler))
				return handler.getValues();
			// The file is deleted on a parse failure only when the first page was involved,
			// because later pages never touch the file.
			if (rowStartIndex == 0)
				file.delete();
		}
		return null;
	}

	/**
	 * 相关短视频
	 */
	public List<Object> loadRelatedVideos(long blogID, boolean freshen) {
		// Related videos are always requested as a single unpaged list (start index 0), cached per
		// blog id.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oTimelineAction!loadRelatedVideos.do?")
				.append("blog_id=").append(blogID);

		RelatedVideoHandler handler = new RelatedVideoHandler();
		String path = initCachePath(
				"RelateVideos_" + blogID, false);
		return invoke(sBuilder, 0, freshen, path,
				1800000L, handler) ? handler.getValues()
				: null;
	}

	/**
	 * 推送每天短视频，不处理返回的数据
	 */
	public boolean loadPushVideo() {
		// Only the success of the request is reported; the response body is not parsed.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oTimelineAction!loadDayVideoPush.do?");
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	/**
	 * 加载主页视频
	 */
	public List<VBlog> loadVBlog(final int owner, final int startIndex,
			final boolean freshen, final long max_id) {
		final StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL);
		// OWNER_ALL and OWNER_MY select original-video timelines; any other owner value gets the
		// public videos action with no videoType.
		if (owner == VBlog.OWNER_ALL) {
			sBuilder.append("oTimelineAction!loadAllVideos.do?videoType=orig");
		} else if (owner == VBlog.OWNER_MY) {
			sBuilder.append("oTimelineAction!loadMyVideos.do?videoType=orig");
		} else { // 用户站
			sBuilder.append("oTimelineAction!loadPublicVideos.do?");
		}
		sBuilder.append("&cpId=").append(SkinDef.APP_CP);

		rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		if (max_id != -1)
			sBuilder.append("&max_id=").append(max_id);

		// A first page requested without freshen is served from VBlogDB for this owner; an empty
		// or null result there falls through to the network.
		if (!freshen && rowStartIndex == 0) { // 起始数据且不刷新则读数据库缓存
			VBlogDB vbdb = new VBlogDB();
			List<VBlog> blogs = vbdb.getBlogs(owner);
			if (blogs != null && blogs.size() > 0)
				return blogs;
		}

		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			VBlogHandler handler = new VBlogHandler();
			if (ParserFactory.parse(genericService.getXml(), handler)) {
				// The blog notice is cancelled only after a successful parse of the first page
				// of all videos.
				if (owner == VBlog.OWNER_ALL && rowStartIndex == 0) // 温馨提醒回来
					CheckService.getThis().mDynamicProcessor.cancelNotice(DynamicInfo.NOTICE_BLOG);

				List<VBlog> blogs = handler.getValues();
				// A null or empty parse result skips the database update and ends in null.
				if (blogs != null && blogs.size() > 0) {
					// Only the first page replaces the stored rows. Deleting before inserting
					// keeps an older first page from mixing with the new one, and the work runs on
					// a minimum-priority background thread so the caller gets the list at once.
					if (rowStartIndex == 0) {
						final List<VBlog> ls = blogs;
						Thread thread = new Thread() {
							@Override
							public void run() {
								VBlogDB vBlogDB = new VBlogDB();
								vBlogDB.delete(owner);
								vBlogDB.insert(ls, owner);
							}
						};
						thread.setPriority(Thread.MIN_PRIORITY);
						thread.start();
					}
					return blogs;
				}
			}
		} else {
			// When a forced refresh of the first page fails at the request stage, the stored rows
			// are returned instead, and they may be null or empty. A parse failure does not reach
			// this fallback.
			if (freshen && rowStartIndex == 0) { // 起始数据且刷新失败则读数据库缓存
				VBlogDB vbdb = new VBlogDB();
				return vbdb.getBlogs(owner);
			}
		}
		return null;
	}

	/**
	 * 喜欢评论的视频
	 */
	public List<VBlog> loadCompositeVideos(int startIndex, boolean freshen) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("oTimelineAction!loadCompositeVideos.do?");

		// Uses VBlogAffixHandler rather than VBlogHandler, cached under LikeCommed_.
		VBlogAffixHandler handler = new VBlogAffixHandler();
		String cachePath = initCachePath("LikeCommed_", true);
		return invoke(sBuilder, startIndex, freshen, cachePath,
				14400000L, handler) ? handler.getValues()
				: null;
	}

	/**
	 * 用户发布新视频列表，（主页视频都是原创的）
	 */
	public List<VBlog> loadUserBlogs(long uid, final int startIndex,
			final boolean freshen) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("loadVideos.do?")
				.append("user_id=").append(uid).append("&videoType=new");

		// Cached per user id with 86400000 ms, which is one day, passed to invoke.
		VBlogHandler handler = new VBlogHandler();
		String cachePath = initCachePath(
				"userVideos_" + uid, true);
		return invoke(sBuilder, startIndex, freshen, cachePath,
				86400000L, handler) ? handler.getValues()
				: null;
	}

	/**
	 * 瞄一瞄库未上传视频
	 */
	public List<VBlog> loadUncommitBlogs(long librarydID, final int startIndex) {
		// Not cached; only the pagination row is recorded before the request.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("oVideoboxAction!loadLibraryUncommitVideos.do?")
				.append("library_id=").append(librarydID);
		rowStartIndex = GenericService.addPagination(sBuilder, startIndex);

		List<VBlog> list = null;

		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			VBlogHandler handler = new VBlogHandler();
			if (ParserFactory.parse(genericService.getXml(), handler))
				list = handler.getValues();
		}
		return list;
	}

	/**
	 * 加载视频
	 */
	public VBlog loadBlogById(long vid) {
		// This overload always skips BeanCache and goes to the server.
		return loadBlogById(vid, true);
	}

	public VBlog loadBlogById(long vid, boolean freshen) {
		VBlog video;
		// Without freshen a video already in BeanCache is returned without a request.
		if (!freshen) {
			video = BeanCache.get().getVideo(vid);
			if (video != null)
				return video;
		}

		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("loadVideoInfo.do?")
				.append("videoblog_id=").append(vid);

		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			VBlogHandler handler = new VBlogHandler();
			if (ParserFactory.parse(genericService.getXml(), handler)) {
				List<VBlog> ls = handler.getValues();
				// The response is accepted only when it holds exactly one video, which is then
				// stored in BeanCache for later non-fresh lookups; zero or several videos give
				// null.
				if (ls != null && ls.size() == 1) {
					video = ls.get(0);
					BeanCache.get().put(video);
					return video;
				}
			}
		}
		return null;
	}

	/**
	 * 转发我的
	 */
	public List<VBlog> loadBlogRehandme(final int startIndex) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append(
				"oTimelineAction!loadRelayVideos.do?");
		rowStartIndex = GenericService.addPagination(sBuilder, startIndex);

		List<VBlog> list = null;

		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			VBlogHandler handler = new VBlogHandler();
			// The rehand notice is cancelled only when the response parses, and that cancel
			// happens before the list is read.
			if (ParserFactory.parse(genericService.getXml(), handler)) {
				// The rehand notice is cancelled only after a successful parse.
				CheckService.getThis().mDynamicProcessor.cancelNotice(DynamicInfo.NOTICE_REHAND_ED);
				list = handler.getValues();
			}
		}
		return list;
	}

	/**
	 * 动态数据
	 */
	public VBlogDynamic loadVBlogDetailDynamic(long blogId, String fromSub,
			boolean freshen) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("loadVideoDynamic.do?")
				.append("videoblog_id=").append(blogId);
		if (fromSub != null)
			sBuilder.append("&fromType=").append(fromSub);

		VBlogDynamicHandler handler = new VBlogDynamicHandler();
		String cachePath = initCachePath(
				"DynamicVideo_" + blogId, true);
		// This invoke overload takes no start index, so the dynamic data is one unpaged result
		// cached per blog id.
		return invoke(sBuilder, freshen, cachePath, 10000L, handler) ? handler
				.getValues() : null;
	}

	/**
	 * 异步搜索视频
	 */
	public List<VBlog> searchBlogs(String key, final int startIndex) {
		List<VBlog> list = null;
		// A null, empty or all-whitespace key returns null without a request.
		if (key != null && key.trim().length() != 0) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(ConstService.SER_URL).append("searchVideo.do?")
					.append("text=").append(HttpUrl.encode(key));
			rowStartIndex = GenericService.addPagination(sBuilder, startIndex);

			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				VBlogHandler handler = new VBlogHandler();
				if (ParserFactory.parse(genericService.getXml(), handler))
					list = handler.getValues();
			}
		}
		return list;
	}

	/**
	 * 搜索用户 -无缓存
	 */
	public List<UserGeneral> searUsers(String key, int startIndex) {
		List<UserGeneral> list = null;
		// Keys that Helper.isNullEmpty rejects return null; unlike searchBlogs, the key is not
		// trimmed here before the check.
		if (!Helper.isNullEmpty(key)) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(ConstService.SER_URL)
					.append("searchUser.do?text=").append(HttpUrl.encode(key));
			rowStartIndex = GenericService.addPagination(sBuilder, startIndex);

			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				UserGeneralHandler handler = new UserGeneralHandler();
				if (ParserFactory.parse(genericService.getXml(), handler))
					list = handler.getValues();
			}
		}
		return list;
	}

	public long commentBlog(long id, String content, long replyed_comment) {
		long commentID = -1;
		// The video's comment cache directory is expired before anything else, even when content
		// is null and no request follows. This forces loadComments to refetch.
		GenericService.expireCacheDir(
				"Comments_" + id, false);
		if (content != null) {
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append(ConstService.SER_URL).append("commentVideo.do?")
					.append("videoblog_id=").append(id);
			if (replyed_comment != -1)
				sBuilder.append("&replyed_comment_id=").append(replyed_comment);
			genericService = new GenericService();
			// setCheckUrl is applied, and the comment text goes as an encoded form body. The new
			// comment_id is read from the response XML; commentID stays -1 when content is null or
			// the request fails.
			genericService.setCheckUrl();
			if (genericService.invoke(sBuilder.toString(),
					"text=" + HttpUrl.encode(content))) {
				String xml = genericService.getXml();
				commentID = Helper.parseLong(Helper.getXmlContent(xml,
						"comment_id"));
			}
		}
		return commentID;
	}

	/**
	 * 评论删除
	 * 
	 * @param comment
	 */
	public boolean commentDel(Comment comment) {
		// Expires the Comments_ directory of the comment's video, where loadComments keeps one
		// file per comment count.
		GenericService.expireCacheDir(
				"Comments_" + comment.vid, false);
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("deleteComment.do?")
				.append("comment_id=").append(comment.commentId);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	/**
	 * 转发视频
	 */
	public boolean relayBlog(long id, String content, String accountIds,
			String position) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("relayVideo.do?").append("videoblog_id=").append(id);
		// account_id is sent only when non-empty, and position only when non-null. The client
		// identifier is always URL-encoded.
		if (!Helper.isNullEmpty(accountIds))
			sBuilder.append("&account_id=").append(accountIds);
		if (position != null)
			sBuilder.append("&position=").append(position);
		sBuilder.append("&client=").append(
				HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER));

		genericService = new GenericService();
		// With content the text is sent as an encoded form body; with null content the
		// three-argument invoke is used and no body is sent.
		return content != null ? genericService.invoke(sBuilder.toString(),
				"text=" + HttpUrl.encode(content)) : genericService.invoke(
				sBuilder.toString(), null, null);
	}

	/**
	 * 上传到天翼分享
	 * 
	 * @param id
	 * @param title
	 */
	public boolean shareBlog189(long id, String title, String destTels) {
		// Titles longer than 50 characters are cut to their first 50, so an 80-character title
		// sends 50. A null title throws NullPointerException here.
		title = title.length() > 50 ? title.substring(0, 50) : title;
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("shareTianyiFriend.do?").append("videoblog_id=")
				.append(id).append("&friends=").append(destTels).append(
						"&content=").append(HttpUrl.encode(title));

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean emailShareBlog(long id, String emails) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("emailShare.do?").append("blog_id=").append(id)
				.append("&email=").append(emails);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	/**
	 * 读取视频权限
	 * 
	 * @param blog
	 */
	public boolean loadBlogVisibility(long blog) {
		// Returns only whether the request succeeded; the response XML stays reachable through the
		// genericService field.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oVideoAction!getVideoVisibility.do?")
				.append("videoBlogId=").append(blog);
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	/**
	 * 修改视频的可见性
	 * 
	 * @param visibility
	 *            3 为指定用户
	 */
	public boolean modifyBlogVisibility(long id, int visibility,
			String toUserIds) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oVideoAction!modifyVideoVisibility.do?");
		// The URL is captured before the builder is reused for the form body sent by the
		// two-argument invoke.
		String url = sBuilder.toString();

		sBuilder.setLength(0);
		sBuilder.append("videoBlogId=").append(id).append("&visibility=")
				.append(visibility);
		// toUserIds is sent only for special visibility and only when non-empty.
		if (visibility == VBlog.VISIBILITY_SPECIAL
				&& !Helper.isNullEmpty(toUserIds))
			sBuilder.append("&toUserIds=").append(toUserIds);

		genericService = new GenericService();
		return genericService.invoke(url, sBuilder.toString());
	}

	/**
	 * 关于自己的评论
	 * 
	 * @param startIndex
	 * @param freshen
	 */
	public List<Comment> loadCommentsMe(final int startIndex,
			final boolean freshen) {
		StringBuilder sBuilder = new StringBuilder();
		// The user id comes from CacheService.getUid, and the cache file is per the Comments-me
		// name with 172800000 ms, which is two days, passed to invoke.
		sBuilder.append(ConstService.SER_URL)
				.append("oTimelineAction!loadComments.do?").append("user_id=")
				.append(CacheService.getUid());

		CommentHandler handler = new CommentHandler();
		String cachePath = initCachePath(
				"CommMe_", true);
		return invoke(sBuilder, startIndex, freshen, cachePath,
				172800000L, handler) ? handler.getList()
				: null;
	}

	/**
	 * 加载评论
	 * 
	 * @param blogId
	 * @param startIndex
	 */
	public List<Comment> loadComments(int commentCount, long blogId,
			final int startIndex, final int count, final boolean freshen) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("oTimelineAction!loadComments.do?").append("blog_id=")
				.append(blogId);

		String cachePath;
		// A positive count on the first page requests page 1 with that count directly; every other
		// case goes through addPagination.
		if (count > 0 && startIndex == 0) {
			sBuilder.append("&page=1").append("&count=").append(count);
		} else {
			rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		}

		// commentCount is a subdirectory level under Comments_<blogId>, so a changed comment count
		// looks for a different file.
		cachePath = initCachePath(
				"Comments_" + blogId + "/" + commentCount,
				false);

		// The cached XML is looked up with 3600000 ms, one hour, passed to getCacheXml.
		String xml = getCacheXml(cachePath, freshen, rowStartIndex,
				3600000L);
		// On a miss the parent directory is created, with mkdir making only the last level, or it
		// is emptied. Emptying removes the files kept for other comment counts of this video.
		if (xml == null) {
			File f = new File(cachePath);
			File fileParent = f.getParentFile();
			if (!fileParent.exists())
				fileParent.mkdir();
			else
				FileIO.clearDir(fileParent);

			genericService = new GenericService();
			if (genericService.invoke(sBuilder.toString(), null, null)) {
				xml = genericService.getXml();
				// Only the first page is written to the cache.
				if (rowStartIndex == 0)
					FileIO.writeFile(xml, cachePath);
			}
		}
		CommentHandler handler = new CommentHandler();
		return ParserFactory.parse(xml, handler) ? handler.getList() : null;
	}

	/**
	 * 喜欢视频
	 */
	public boolean likeBlog(long id) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("addPraise.do?").append("videoblog_id=").append(id);

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	/**
	 * 加载喜欢视频列表
	 */
	public List<VBlog> getLikes(final int startIndex,
			final boolean freshen) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("loadPriseVideos.do?");

		// The Likes_ cache is passed to invoke with 1000 ms; liking or unliking a video does not
		// expire it.
		String cachePath = initCachePath("Likes_", true);
		VBlogHandler handler = new VBlogHandler();
		return invoke(sBuilder, startIndex, freshen, cachePath,
				1000L, handler) ? handler.getValues()
				: null;
	}

	/**
	 * 取消喜欢视频
	 */
	public boolean delLikeBlog(long id) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("cancelPraise.do?").append("videoblog_id=").append(id);

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	/**
	 * 移动视频到指定的频道
	 * 
	 * @param classId
	 * @param vid
	 * @param action
	 */
	public boolean setClassVideo(String classId, long vid, String action) {
		// classId and action are appended as given, without URL encoding.
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("setClassificationVideo.do?").append("blog_id=")
				.append(vid).append("&operation=").append(action).append(
						"&classification=").append(classId);

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	/**
	 * 我的收藏
	 */
	public boolean favoriteBlog(long blogId) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("favoritesAdd.do?").append("videoblog_id=")
				.append(blogId);
		// The Favors_ cache used by getFavorites is expired before the request, whether or not the
		// request then succeeds.
		GenericService.expireCache("Favors_", true);

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public boolean favoriteDel(long blogId) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL)
				.append("favoritesDelete.do?");
		sBuilder.append("videoblog_id=").append(blogId);
		// Expires the same Favors_ cache as favoriteBlog, so the list refetches after a removal.
		GenericService.expireCache("Favors_", true);

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}

	public List<VBlog> getFavorites(final int startIndex,
			final boolean freshen) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("favoritesList.do?");

		// Shares the Favors_ name with the two write methods above, which is what lets their
		// expireCache calls reach this list.
		String cachePath = initCachePath("Favors_", true);
		VBlogHandler handler = new VBlogHandler();
		return invoke(sBuilder, startIndex, freshen, cachePath,
				86400000L, handler) ? handler.getValues() : null;
	}

	/**
	 * 举报视频
	 * 
	 * @param blogId
	 * @param txt
	 */
	public boolean reportBlog(final long blogId, String txt) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("oVideoAction!reportVideo.do?").append("videoBlogId=")
				.append(blogId);

		genericService = new GenericService();
		// The report text is URL-encoded and sent as a form body.
		return genericService.invoke(sBuilder.toString(), "text=" + HttpUrl.encode(txt));
	}
	
	/**
	 * 举报评论
	 * 
	 * @param commentId
	 * @param txt
	 */
	public boolean reportComment(final long commentId, String txt) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("oMessageAction!reportComment.do?").append("commentId=")
		.append(commentId);
		
		genericService = new GenericService();
		// Same body format as reportBlog, sent to the comment report action.
		return genericService.invoke(sBuilder.toString(), "text=" + HttpUrl.encode(txt));
	}

	
	/**
	 * 删除自己发布的短视频
	 */
	public boolean delBlog(final long blogId) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(ConstService.SER_URL).append("oVideoAction!videoDelete.do?").append("videoBlogId=")
				.append(blogId);

		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}
	
	/**
	 * 新增或修改链接
	 * @param link
	 */
	public boolean vLinkEdit(VLink link) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL);
		// A negative id creates a new link; any other id updates that link through link_id.
		if(link.id<0)
			sBuilder.append("oLinkAction!createHyperLink.do?");
		else
			sBuilder.append("oLinkAction!updateHyperLink.do?").append("link_id=").append(link.id);
		
		// Only non-null fields are sent, each URL-encoded.
		if(link.title!=null)
			sBuilder.append("&text=").append(HttpUrl.encode(link.title));
		if(link.androidLink!=null)
			sBuilder.append("&android_link=").append(HttpUrl.encode(link.androidLink));
		if(link.webLink!=null)
			sBuilder.append("&web_link=").append(HttpUrl.encode(link.webLink));
		if(link.iosLink!=null)
			sBuilder.append("&ios_link=").append(HttpUrl.encode(link.iosLink));
		if(link.iosBreakLink!=null)
			sBuilder.append("&ios_break_link=").append(HttpUrl.encode(link.iosBreakLink));
		
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}
	
	/**
	 * 删除链接
	 * @param id
	 */
	public boolean vlinkDel(final int id) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL)
				.append("oLinkAction!deleteHyperLink.do?").append("link_id=").append(id);
		
		genericService = new GenericService();
		return genericService.invoke(sBuilder.toString(), null, null);
	}
	
	/**
	 * 加载自己创建的指向链接
	 */
	public List<VLink> vLinkLoad(final int startIndex) {
		List<VLink> list = null;
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL).append("oLinkAction!loadHyperLinkList.do?");

		// Not cached; the pagination row is recorded and the XML is parsed straight from the
		// response.
		rowStartIndex = GenericService.addPagination(sBuilder, startIndex);
		
		genericService = new GenericService();
		if (genericService.invoke(sBuilder.toString(), null, null)) {
			String xml = genericService.getXml();
			VLinkHandler handler = new VLinkHandler();
			if (ParserFactory.parse(xml, handler))
				list = handler.getValues();
		}
		return list;
	}
	
	public VideoH5Attr videoH5AttrLoad(String outUrl, long blogID, boolean freshen) {
		StringBuilder sBuilder = new StringBuilder(ConstService.SER_URL).append("videoOutsite.do?")
				.append("out_url=").append(HttpUrl.encode(outUrl));
		// blog_id is sent only for positive ids.
		if(blogID>0)
			sBuilder.append("&blog_id=").append(blogID);
		
		// The cache file name is derived from the outside URL by Helper.getUrlHashFileName, so
		// each URL has its own file; 900000 ms, fifteen minutes, is passed to invoke.
		String cachePath = initCachePath("VOutterAttr_"+Helper.getUrlHashFileName(outUrl), false);
		VideoOutterAttrHandler handler  = new VideoOutterAttrHandler();
		return invoke(sBuilder, freshen, cachePath, 900000L, handler)? handler.getValues():null;
	}
}
