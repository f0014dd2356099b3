/*
 * Client-side access to the server's video-box ("library") actions: creating and editing boxes,
 * uploading logos, listing and searching boxes, moderating and committing their videos, handling
 * followers and managers, and sending or reading group chat. Each method builds a request URL on
 * ConstService.SER_URL, or on ServerConst.PORTRAIT_URL for the upload, and sends it through a new
 * GenericService. List results are parsed from the returned XML by a ParserFactory handler. Paged
 * lists store the value returned by GenericService.addPagination in rowStartIndex. Some lists also
 * keep XML cache files, which the write methods expire or flag through CacheService before they
 * send their request.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.clientService.BeanCache;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.GroupChat;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.parser.GroupChatHandler;
import com.bravatro.weibo.parser.LibraryHandler;
import com.bravatro.weibo.parser.ParserFactory;
import com.bravatro.weibo.parser.UserGeneralHandler;
import com.bravatro.weibo.parser.UserOfLibHandler;
import com.bravatro.weibo.parser.VBlogHandler;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

/**
 * Inherits the genericService and rowStartIndex fields. Every request method replaces
 * genericService with a new instance, so after any call that field and its getXml() describe only
 * the most recent request.
 */
public class LibraryService extends AbstractService {

	/**
	 * Asks the server whether a box name is already taken. The name is URL-encoded, so a null name
	 * makes URLEncoder.encode throw NullPointerException.
	 */
	public boolean checkNameExist(String libName) {
		StringBuilder sbUrl = new StringBuilder(ConstService.SER_URL)
				.append("oVideoboxAction!verifyLibraryName.do?").append("name=")
				.append(URLEncoder.encode(libName));
		genericService = new GenericService();
		// 名称已存在时服务器返回失败
		boolean result = genericService.invoke(sbUrl.toString(), null, null);
		// Reports true only when the server replied but with a failure. A failed request that left
		// getXml() null gives false, not "exists".
		return !result && genericService.getXml() != null;
	}

	/**
	 * Returns -1 if the request fails; otherwise it returns the parsed content of the library_id
	 * element in the reply.
	 */
	public long createLibraryID() {
		long id = -1;
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL).append("oVideoboxAction!createLibraryId.do?");
		genericService = new GenericService();
		genericService.setCheckUrl();
		boolean result = genericService.invoke(sb.toString(), null, null);
		if (result) {
			String sId = Helper.getXmlContent(genericService.getXml(),
					"library_id");
			id = Helper.parseLong(sId);
		}
		return id;
	}

	/**
	 * 创建或更新一个视频盒子。
	 * 
	 * @param lib
	 *            视频盒子信息。
	 * @param isCreate
	 *            是否创建新的盒子。
	 */
	public boolean editLibrary(Library lib, boolean isCreate) {
		// Flags Library data as changed before the request is sent, so the flag is set even if the
		// create or update then fails.
		CacheService.getService().notifyDataChange(Library.class);
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL);
		if (isCreate)
			sb.append("oVideoboxAction!createLibrary.do?");
		else
			sb.append("oVideoboxAction!updateLibrary.do?");

		// lname, tag and ldes go through URLEncoder.encode, which throws NullPointerException on
		// null, so all three must be set before calling. lid and passStyle are appended as they
		// are.
		sb.append("library_id=").append(lib.lid);
		sb.append("&library_name=").append(URLEncoder.encode(lib.lname));
		sb.append("&library_tag=").append(URLEncoder.encode(lib.tag));
		sb.append("&library_des=").append(URLEncoder.encode(lib.ldes));
		sb.append("&library_accept=").append(lib.passStyle);

		// Automatic capture is sent only when deliverStyle is "auto" and deliverTopic is
		// non-empty. For example, "auto" with an empty topic falls back to library_capture=man.
		boolean isAuto = "auto".equals(lib.deliverStyle);
		if (isAuto && lib.deliverTopic != null && lib.deliverTopic.length() > 0) {
			sb.append("&library_capture=auto").append("&library_capture_rule=")
					.append(URLEncoder.encode(lib.deliverTopic));
		} else {
			sb.append("&library_capture=man");
		}

		// The logo id and the default splash type are optional. They are sent only when the logo
		// id is non-null and the splash type is above zero.
		if (lib.profileImgID != null)
			sb.append("&logo_id=").append(URLEncoder.encode(lib.profileImgID));

		// splash:
		if (lib.lSplashDefaultType > 0)
			sb.append("&library_splash_default=").append(
					lib.lSplashDefaultType);

		genericService = new GenericService();
		return genericService.invoke(sb.toString(), null, null);
	}

	public boolean updateLibraryProfile(byte[] data, long libID, String preLogo) {
		// A null image gives false before any URL is built or request sent.
		if (data == null)
			return false;

		StringBuilder sb = new StringBuilder();
		// Uploads the logo bytes to the portrait server's PicUploadM endpoint as class videoframe,
		// keyed by the box id. pre_id carries the previous logo id when one is given.
		sb.append(ServerConst.PORTRAIT_URL).append("PicUploadM?")
				.append("class_name=videoframe")
				.append("&object_id=").append(libID);

		if (preLogo != null) {
			sb.append("&pre_id=").append(URLEncoder.encode(preLogo));
		}

		genericService = new GenericService();
		// The image bytes go as the third argument of invoke, where the other requests in this
		// class pass null.
		return genericService.invoke(sb.toString(), null, data);
	}

	/**
	 * 获取视频盒子详细信息。
	 * 
	 * @param id
	 */
	public Library loadLibrary(long id) {
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL).append("oVideoboxAction!loadLibraryInfo.do?");
		sb.append("library_id=").append(id);

		Library lib = null;
		genericService = new GenericService();
		boolean result = genericService.invoke(sb.toString(), null, null);
		if (result) {
			LibraryHandler handler = new LibraryHandler();
			result = ParserFactory.parse(genericService.getXml(), handler);
			if (result) {
				List<Library> ls = handler.getValues();
				// A box is returned, and put into BeanCache, only when exactly one Library is
				// parsed. Zero or several entries give null, as do a failed request or parse.
				if (ls != null && ls.size() == 1) {
					lib = ls.get(0);
					BeanCache.get().put(lib);
				}
			}
		}
		return lib;
	}

	/**
	 * 
	 * @param type
	 *            列表类型，如 createfollow。
	 * @param blogId
	 *            -1 表示不限定视频。
	 * @param userId
	 *            -1 表示不限定用户。
	 * @param startIndex
	 */
	public List<Library> loadList(String type, long blogId, long userId,
			int startIndex) {
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL)
				.append("oVideoboxAction!loadLibraryList.do?");
		sb.append("type=").append(type);
		// -1 for either id leaves that filter out of the query, so type alone decides the list.
		if (userId != -1)
			sb.append("&user_id=").append(userId);
		if (blogId != -1)
			sb.append("&blog_id=").append(blogId);
		// addPagination adds the paging parameters for startIndex, and its return value is kept in
		// rowStartIndex for the cache and parse steps that follow.
		rowStartIndex = GenericService.addPagination(sb, startIndex);
		genericService = new GenericService();

		List<Library> ls = null;
		boolean result = genericService.invoke(sb.toString(), null, null);
		if (result) {
			LibraryHandler handler = new LibraryHandler();
			result = ParserFactory.parse(genericService.getXml(), handler);
			if (result)
				ls = handler.getValues();
		}
		return ls;
	}

	/**
	 * 读取创建广场时可选的视频盒子
	 * 
	 * @param refresh
	 * @param startIndex
	 */
	public List<Library> loadSquareOptionalLibs(boolean refresh, int startIndex) {
		StringBuilder sb = new StringBuilder(ConstService.SER_URL)
				.append("oVideoboxAction!loadLibraryList.do?");
		sb.append("type=").append("createfollow");
		// 分页
		rowStartIndex = GenericService.addPagination(sb, startIndex);

		// 1.从缓存读取
		String cachePath = new StringBuilder(MyEnvironment.APP_TMP_PATH)
				.append("square_optional_lib_").append(CacheService.getUid())
				.append(".xml").toString();

		// The cache file is per user (CacheService.getUid()). The age limit passed is 20 * 60000 =
		// 1,200,000, which is twenty minutes counted in milliseconds. A null result means the
		// server must be asked.
		String xml = getCacheXml(cachePath, refresh, rowStartIndex,
				20 * 60000l);

		// 2.从服务器加载
		if (xml == null) {
			genericService = new GenericService();
			if (genericService
					.invoke(sb.toString(), null, null)) {
				xml = genericService.getXml();
				// Only the first page (rowStartIndex 0) is written to the cache file, so later
				// pages are always fetched from the server.
				if (rowStartIndex == 0)
					FileIO.writeFile(xml, cachePath);
			}
		}

		// 3.解析
		LibraryHandler handler = new LibraryHandler();
		// Parses whichever XML was obtained, from cache or server, and returns null when parsing
		// fails.
		if (ParserFactory.parse(xml, handler)) {
			return handler.getValues();
		}
		return null;
	}

	/**
	 * 搜索视频盒子。
	 * 
	 * @param key
	 *            关键词。
	 */
	public List<Library> search(boolean isGame, String key, int startIndex) {
		StringBuilder sb = new StringBuilder();
		// isGame picks the game-box search endpoint; otherwise the general box search is used. The
		// key is URL-encoded and must not be null.
		sb.append(ConstService.SER_URL)
				.append(isGame ? "oVideoboxAction!searchGameLibrary.do?"
						: "oVideoboxAction!searchLibrary.do?")
				.append("text=").append(URLEncoder.encode(key));

		rowStartIndex = GenericService.addPagination(sb, startIndex);
		genericService = new GenericService();
		boolean result = genericService.invoke(sb.toString(), null, null);
		if (result) {
			LibraryHandler handler = new LibraryHandler();
			result = ParserFactory.parse(genericService.getXml(), handler);
			if (result)
				return handler.getValues();
		}
		return null;
	}

	public void delCacheBlogs(long libID) {
		String cachePath = new StringBuilder(MyEnvironment.PATH_XML)
				.append("library_video_").append(libID)
				.append(".xml").toString();
		File file = new File(cachePath);
		// Deletes only the plain video-list cache file for the box. The elite list written by
		// loadBlogs uses a separate library_video_elite_ file, which this leaves in place.
		file.delete();
	}

	/**
	 * 载入视频盒子的视频列表。
	 * 
	 * @param libID
	 * @param isEliteOnly
	 *            是否只加载精华视频
	 * @param refresh
	 *            是否刷新盒子视频列表
	 */
	public List<VBlog> loadBlogs(long libID, boolean isEliteOnly,
			int blogStartIndex, boolean refresh) {

		StringBuilder sbUrl = new StringBuilder(ConstService.SER_URL)
				.append("oVideoboxAction!loadLibraryVideos.do?");
		sbUrl.append("library_id=").append(libID);

		String cachePath = new StringBuilder(MyEnvironment.PATH_XML)
				.append("library_video_").append(libID)
				.append(".xml").toString();
		// Elite-only lists add elite=1 and switch to their own cache file, so elite and full lists
		// never overwrite each other.
		if (isEliteOnly) {
			sbUrl.append("&elite=1");
			cachePath = new StringBuilder(MyEnvironment.PATH_XML)
					.append("library_video_elite_")
					.append(libID).append(".xml").toString();
		}

		VBlogHandler handler = new VBlogHandler();
		// The inherited invoke takes the URL, page index, refresh flag, cache file and an age of 4
		// * 60 * 60000 = 14,400,000, which is four hours in milliseconds, then fills the handler.
		boolean result = invoke(sbUrl, blogStartIndex, refresh, cachePath,
				4 * 60 * 60000l, handler);
		if (result)
			return handler.getValues();
		return null;
	}

	/**
	 * 加载视频盒子的待审批视频
	 * 
	 * @param libID
	 * @param blogStartIndex
	 */
	public List<VBlog> loadPendingBlogs(long libID, int blogStartIndex,
			boolean refresh) {
		StringBuilder sbUrl = new StringBuilder(ConstService.SER_URL)
				.append("oVideoboxAction!loadLibraryApprovalVideos.do?");
		sbUrl.append("library_id=").append(libID);

		VBlogHandler handler = new VBlogHandler();
		// The cache key puts the box id first, e.g. box 42 gives "42PendBlog_", which is passed to
		// initCachePath.
		String cachePath = initCachePath(new StringBuilder().append(libID)
				.append("PendBlog_").toString(), false);
		// Pending videos use an age of 4 * 24 * 60 * 60000 = 345,600,000, four days in
		// milliseconds.
		boolean result = invoke(sbUrl, blogStartIndex, refresh, cachePath,
				4 * 24 * 60 * 60000l, handler);

		return result ? handler.getValues() : null;
	}

	public List<VBlog> loadUnAcceptBlogs(long libID, int blogStartIndex,
			boolean refresh) {
		StringBuilder sbUrl = new StringBuilder(ConstService.SER_URL)
				.append("loadLibraryUnApprovalVideos.do?");
		sbUrl.append("library_id=").append(libID);

		VBlogHandler handler = new VBlogHandler();
		// Rejected videos have their own cache key, e.g. "UnAccLibBlog_42", with the same four-day
		// age.
		String cachePath = initCachePath("UnAccLibBlog_" + libID, false);
		boolean result = invoke(sbUrl, blogStartIndex, refresh, cachePath,
				4 * 24 * 60 * 60000l, handler);

		return result ? handler.getValues() : null;
	}

	public int getPendingBlogCount(long libID) {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(ConstService.SER_URL)
				.append("oVideoboxAction!loadLibraryApprovalCount.do?")
				.append("library_id=").append(libID);

		genericService = new GenericService();
		boolean result = genericService.invoke(sbUrl.toString(), null,
				null);
		if (result) {
			String countString = Helper.getXmlContent(genericService.getXml(),
					"count");
			// A missing or empty count element gives 0. A non-numeric one makes Integer.parseInt
			// throw NumberFormatException.
			if (countString != null && countString.length() > 0)
				return Integer.parseInt(countString);
		}
		return 0;
	}

	/**
	 * 视频审核操作。
	 * 
	 * @param desEdit
	 *            审核意见，可以为null
	 */
	public boolean doVideoAction(long libId, long vBlogId, String action,
			String desEdit) {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(ConstService.SER_URL).append("oVideoboxAction!setLibraryVideo.do?")
				.append("library_id=").append(libId)
				.append("&blog_id=").append(vBlogId).append("&operation=")
				.append(action);

		// 如果是ignore，那缓存就不用删除。
		if (!"ignore".equals(action))
			GenericService.expireCache("library_video_" + libId, false);

		genericService = new GenericService();
		// With a note, the URL-encoded note= text goes as the second argument of the two-argument
		// invoke. With a null or empty note, the plain three-argument form is used.
		return desEdit == null || desEdit.length() == 0 ? genericService
				.invoke(sbUrl.toString(), null, null)
				: genericService.invoke(sbUrl.toString(),
						"note=" + URLEncoder.encode(desEdit));
	}

	public boolean commit(long libId, long vBlogId) {
		return commit(libId, new long[] { vBlogId });
	}

	/**
	 * Joins the ids into blog_id_str. An empty array leaves the parameter empty but still sends
	 * the request.
	 */
	public boolean commit(long libId, long[] vBlogIds) {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(ConstService.SER_URL)
				.append("oVideoboxAction!commitLibraryVideo.do?")
				.append("library_id=").append(libId).append("&blog_id_str=");

		// 一个或多个
		if (vBlogIds.length == 1)
			sbUrl.append(vBlogIds[0]);
		else if (vBlogIds.length > 1) {
			// For several ids each one is followed by a comma, and the last comma is then cut. For
			// example, {5, 7} builds "5,7," and becomes "5,7".
			for (long vb : vBlogIds)
				sbUrl.append(vb).append(",");
			sbUrl.setLength(sbUrl.length() - 1);
		}

		genericService = new GenericService();
		genericService.setCheckUrl();
		return genericService.invoke(sbUrl.toString(), null, null);
	}

	// ////////////////////////////////////////////
	// 关注视频盒子
	// ////////////////////////////////////////////

	public boolean follow(long libId) {
		// Following and unfollowing both flag Library data as changed before the request, so
		// cached box lists are treated as stale whatever the server answers.
		CacheService.getService().notifyDataChange(Library.class);
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL).append("oVideoboxAction!fellowLibrary.do?")
				.append("library_id=").append(libId);
		genericService = new GenericService();
		return genericService.invoke(sb.toString(), null, null);
	}

	public boolean followCancel(long libId) {
		CacheService.getService().notifyDataChange(Library.class);
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL)
				.append("oVideoboxAction!unfellowLibrary.do?")
				.append("library_id=").append(libId);
		genericService = new GenericService();
		return genericService.invoke(sb.toString(), null, null);
	}

	// /////////////////////////////////////////////////
	// fan操作
	// /////////////////////////////////////////////////
	/**
	 * 删除关注该盒子的粉丝。
	 * 
	 * @param userId
	 * @param libId
	 */
	public boolean cancelLibFans(long userId, long libId) {
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL)
				.append("oVideoboxAction!libFollowerDel.do?")
				.append("library_id=").append(libId).append("&user_id=")
				.append(userId);
		genericService = new GenericService();
		return genericService.invoke(sb.toString(), null, null);
	}

	/**
	 * 获取关注视频盒子用户列表。
	 * 
	 * @param startIndex
	 *            用户序列。
	 */
	public List<UserGeneral> loadFollowers(long libId, int startIndex) {
		// Returns the box's followers for the page at startIndex. It gives null when the request
		// or parsing fails.
		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL).append("oVideoboxAction!loadLibraryFollower.do?")
				.append("&library_id=").append(libId);

		rowStartIndex = GenericService.addPagination(sb, startIndex);
		genericService = new GenericService();
		boolean result = genericService.invoke(sb.toString(), null, null);

		List<UserGeneral> ls = null;
		if (result) {
			UserGeneralHandler handler = new UserGeneralHandler();
			result = ParserFactory.parse(genericService.getXml(), handler);
			if (result)
				ls = handler.getValues();
		}
		return ls;
	}

	/**
	 * 视频盒子行为操作
	 * 
	 * @param action
	 *            操作类型。
	 */
	public boolean doAction(long libId, String action) {
		// Sends action unchanged as the type parameter, so callers must pass a value the server
		// accepts. Library data is flagged as changed first.
		CacheService.getService().notifyDataChange(Library.class);

		StringBuilder sb = new StringBuilder();
		sb.append(ConstService.SER_URL).append("oVideoboxAction!setLibrary.do?")
				.append("library_id=").append(libId)
				.append("&type=").append(action);
		genericService = new GenericService();
		return genericService.invoke(sb.toString(), null, null);
	}

	/**
	 * 获得视频盒子的管理员列表。
	 * 
	 * @param needCandidate
	 *            是否包含候选管理员。
	 */
	public List<UserGeneral> loadManager(long libId, boolean needCandidate,
			String searchKey, int userShowIndex, boolean refresh) {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(ConstService.SER_URL)
				.append("getLibraryAdminList.do?")
				.append("library_id=").append(libId).append("&type=")
				.append(needCandidate ? "all" : "admin");

		// A keyword search always runs with refresh set to true. The keyword is not part of the
		// cache key, so a filtered list would otherwise share the cache of the unfiltered one.
		if (searchKey != null && searchKey.length() > 0) {
			sbUrl.append("&key=").append(URLEncoder.encode(searchKey));
			refresh = true;
		}

		UserOfLibHandler handler = new UserOfLibHandler();
		// The cache key adds "_all" when candidates are included, e.g. box 42 gives "UserOfLib_42"
		// or "UserOfLib_42_all".
		String cachePath = initCachePath("UserOfLib_" + libId
				+ (needCandidate ? "_all" : ""), false);
		boolean result = invoke(sbUrl, userShowIndex, refresh, cachePath,
				4 * 24 * 60 * 60000l, handler);

		return result ? handler.getValues() : null;
	}

	public boolean addManager(long libId, long newAdminId) {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(ConstService.SER_URL)
				.append("addLibraryAdmin.do?")
				.append("library_id=").append(libId).append("&user_id=")
				.append(newAdminId);

		// Both manager-list caches are expired before the request, whether or not it succeeds,
		// since either list may include the new admin.
		GenericService.expireCache("UserOfLib_" + libId, false);
		GenericService.expireCache("UserOfLib_" + libId + "_all", false);

		genericService = new GenericService();
		return genericService.invoke(sbUrl.toString(), null, null);
	}

	public boolean delManager(long libId, long userId) {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(ConstService.SER_URL)
				.append("removeLibraryAdmin.do?")
				.append("library_id=").append(libId).append("&user_id=")
				.append(userId);
		// Same double expiry as addManager, so neither the admin-only nor the candidate list keeps
		// the removed user.
		GenericService.expireCache("UserOfLib_" + libId, false);
		GenericService.expireCache("UserOfLib_" + libId + "_all", false);
		genericService = new GenericService();
		return genericService.invoke(sbUrl.toString(), null, null);
	}

	// //////////////////////////////////////////
	// groupchat
	// //////////////////////////////////////////

	/**
	 * 发送群聊消息。
	 */
	public boolean sendGroupChat(long libID, String chatString) {
		// A null message gives false without a request. The text is sent URL-encoded as the
		// message= argument.
		if (chatString == null)
			return false;

		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(ConstService.SER_URL)
				.append("sendChatMessage.do?")
				.append("library_id=").append(libID);

		// 发送新消息后删除缓存
		GenericService.expireCache("GChatOfLib_" + libID, false);

		// The chat cache for the box is expired before sending, so the next initial load fetches
		// fresh messages.
		genericService = new GenericService();
		return genericService.invoke(sbUrl.toString(),
				"message=" + URLEncoder.encode(chatString));
	}

	/**
	 * 读取视频盒群聊列表。
	 */
	public List<GroupChat> loadGroupChats(long libID, int startIndex,
			boolean refresh, long deltaID, boolean isOlder) {
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(ConstService.SER_URL)
				.append("loadChatMessages.do?")
				.append("library_id=").append(libID);
		// A positive deltaID asks for messages around that id: type 0 means older, type 1 means
		// newer. Zero or a negative deltaID sends no message_id.
		if (deltaID > 0) {
			sbUrl.append("&message_id=").append(deltaID).append("&type=")
					.append(isOlder ? "0" : "1");
		}

		GroupChatHandler handler = new GroupChatHandler();
		// Only deltaID 0 uses the cached, one-day list (24 * 60 * 60000 = 86,400,000 ms). Every
		// other value, including negatives, goes straight to the server without caching.
		if (deltaID == 0) { // 初始化，有缓存。
			String cachePath = initCachePath("GChatOfLib_" + libID, false);
			boolean result = invoke(sbUrl, startIndex, refresh, cachePath,
					24 * 60 * 60000l, handler);
			return result ? handler.getValues() : null;
		} else { // 分批读取的，没有缓存。
			genericService = new GenericService();
			boolean result = genericService.invoke(sbUrl.toString(), null, null);
			if (result) {
				result = ParserFactory.parse(genericService.getXml(), handler);
				if (result) {
					List<GroupChat> chats = handler.getValues();
					if (chats != null && chats.size() > 0) {
						// A batch that returns at least one message expires the cached initial
						// list, since that list no longer matches what the user has loaded.
						GenericService.expireCache("GChatOfLib_" + libID, false);
					}
					return chats;
				}
			}
			return null;
		}
	}

	/**
	 * 读取id标识的盒子的动态。
	 * 
	 * @param libID
	 */
	public List<GroupChat> loadLibraryDynamic(long libID) {
		// Reads the box's activity feed with no cache and no paging. The result is parsed as
		// GroupChat entries and is null when the request or parsing fails.
		StringBuilder sbUrl = new StringBuilder();
		sbUrl.append(ConstService.SER_URL)
				.append("loadLibraryDynamic.do?")
				.append("library_id=").append(libID);

		List<GroupChat> ls = null;
		genericService = new GenericService();
		boolean result = genericService.invoke(sbUrl.toString(), null, null);
		if (result) {
			GroupChatHandler handler = new GroupChatHandler();
			result = ParserFactory.parse(genericService.getXml(), handler);
			if (result)
				ls = handler.getValues();
		}
		return ls;
	}

}
