/*
 * Base for request services that fetch XML over HTTP, cache it as files or as parsed values, and
 * feed it to a SAX handler. Each invoke variant keeps the GenericService it creates in
 * genericService, and the error and state getters read from it, so they describe only the most
 * recent network call. Paged variants record rowStartIndex, and only the first page (index 0) is
 * read from or written to the cache. If parsing fails on a cached path, the file is deleted so the
 * next call goes to the server again.
 */
package com.bravatro.weibo.service;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.XmlCache;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.http.HttpClientManager;
import com.bravatro.weibo.parser.AbstractHandler;
import com.bravatro.weibo.parser.ParserFactory;

import java.io.File;
import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

/**
 * 各业务Service的基类：保存最后一次请求(genericService/client)，提供xml文件缓存的请求方法。
 * 分页请求只有第一页(rowStartIndex==0)读写缓存。
 */
public abstract class AbstractService implements Service {
	/**
	 * Only stopped in requestStop and checked in isInvoked here.
	 */
	protected HttpClientManager client;
	protected GenericService genericService;
	/**
	 * Start row of the last paged request, as returned by GenericService.addPagination; 0 means
	 * the first page.
	 */
	protected int rowStartIndex;
	protected String errDes;

	/** 缓存文件：PATH_XML+tag(+uid)+".xml"，与GenericService.expireCache一致 */
	protected String initCachePath(String tag, boolean isUserRelate) {
		// Example: tag "AdRes" that is not user related gives PATH_XML + "AdRes.xml"; a
		// user-related tag with uid 42 gives PATH_XML + "AdRes42.xml".
		return MyEnvironment.PATH_XML + tag + (isUserRelate ? String.valueOf(CacheService.getUid()) : "") + ".xml";
	}

	/** 刷新、非第一页、文件不存在或过期时返回null */
	protected String getCacheXml(String path, boolean refresh, int startIndex, long expires) {
		if (!refresh && startIndex <= 0) {
			File file = new File(path);
			// The absolute difference also accepts a modification time slightly in the future;
			// with expires 3600000, a file written 30 minutes ago is read and one written 2 hours
			// ago is not.
			if (file.exists() && Math.abs(System.currentTimeMillis() - file.lastModified()) <= expires)
				return FileIO.readFile(file.getAbsolutePath(), "utf-8");
		}
		return null;
	}

	/** 分页列表，第一页缓存到path */
	protected boolean invoke(StringBuilder url, int startIndex, boolean refresh, String path, long expires, DefaultHandler handler) {
		rowStartIndex = GenericService.addPagination(url, startIndex);
		String xml = getCacheXml(path, refresh, rowStartIndex, expires);
		if (xml == null) {
			genericService = new GenericService();
			if (!genericService.invoke(url.toString(), null, null))
				return false;
			xml = genericService.getXml();
			// Only page 0 is written, so later pages never overwrite the first-page cache.
			if (rowStartIndex == 0)
				FileIO.writeFile(xml, path);
		}
		boolean ok = ParserFactory.parse(xml, handler);
		// Removing the file keeps a bad cached copy from being parsed again on the next call.
		if (!ok && rowStartIndex == 0)
			new File(path).delete();
		return ok;
	}

	/** 分页列表，不缓存 */
	protected boolean invoke(StringBuilder url, int startIndex, DefaultHandler handler) {
		rowStartIndex = GenericService.addPagination(url, startIndex);
		genericService = new GenericService();
		return genericService.invoke(url.toString(), null, null)
				&& ParserFactory.parse(genericService.getXml(), handler);
	}

	/** 单个对象，缓存到path */
	protected boolean invoke(StringBuilder url, boolean refresh, String path, long expires, DefaultHandler handler) {
		// startIndex is fixed at 0 so a single object always uses the cache unless refresh is set.
		String xml = getCacheXml(path, refresh, 0, expires);
		if (xml == null) {
			genericService = new GenericService();
			if (!genericService.invoke(url.toString(), null, null))
				return false;
			xml = genericService.getXml();
			FileIO.writeFile(xml, path);
		}
		boolean ok = ParserFactory.parse(xml, handler);
		if (!ok)
			new File(path).delete();
		return ok;
	}

	/** 分页列表，第一页的解析结果以tag存入XmlCache(内存及对象文件) */
	protected boolean invoke2(StringBuilder url, int startIndex, boolean refresh, String tag, long expires, AbstractHandler handler) {
		rowStartIndex = GenericService.addPagination(url, startIndex);
		// The handler is reset first so cached values or parsed rows do not mix with results from
		// an earlier call.
		handler.init();
		if (!refresh && rowStartIndex == 0) {
			// Cached values are used only for the first page and only when not refreshing; a null
			// result falls through to the server.
			List<?> values = XmlCache.get().getValues(tag, expires);
			if (values != null) {
				handler.setValues(values);
				return true;
			}
		}
		genericService = new GenericService();
		if (!genericService.invoke(url.toString(), null, null)
				|| !ParserFactory.parse(genericService.getXml(), handler))
			return false;
		if (rowStartIndex == 0)
			XmlCache.get().put(tag, handler.getValues(), true);
		return true;
	}

	/**
	 * A cache hit does not replace genericService, so this returns the previous network response,
	 * or null if none was made.
	 */
	public String getXml() {
		return genericService != null ? genericService.getXml() : null;
	}

	public String getErrCode() {
		return genericService != null ? genericService.getErrCode() : null;
	}

	public String getErrDes() {
		// Prefers the server's description; otherwise the errDes field is returned.
		if (genericService != null && genericService.getErrDes() != null)
			return genericService.getErrDes();
		return errDes;
	}

	public void requestStop() {
		if (genericService != null)
			genericService.requestStop();
		if (client != null)
			client.requestStop();
	}

	public boolean isErr(String errCode) {
		return genericService != null && genericService.isErr(errCode);
	}

	public boolean isErr() {
		// Any error description, from the server or from the errDes field, counts as an error.
		return getErrDes() != null;
	}

	/** 服务器返回了错误码 */
	public boolean isServerErr() {
		return getErrCode() != null;
	}

	/**
	 * True when the last paged request asked for the first page.
	 */
	public boolean listAfresh() {
		return rowStartIndex == 0;
	}

	public boolean isInvoked() {
		// True once any request object exists, even if that request failed.
		return genericService != null || client != null;
	}
}
