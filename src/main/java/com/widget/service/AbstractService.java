/*
 * Base for services that fetch JSON over HTTP through a GenericService created per call by
 * generateGenericService, with an optional per-user file cache. The cached invoke variants read
 * the cache when not refreshing and when the file is fresh enough. Otherwise they call the
 * network, write the reply to the cache on success and fall back to the cached file on failure.
 * Status getters forward to the latest GenericService, so they describe only the most recent call.
 */
package com.widget.service;

import com.widget.http.HttpUrlClient;
import com.widget.util.FileIO;

import java.io.File;
import java.util.List;

public abstract class AbstractService implements Service {

	protected HttpUrlClient client;

	protected GenericService genericService;

	/**
	 * Offset of the page last requested by the list invoke; 0 means the first page, which
	 * listAfresh reports.
	 */
	int rowStartIndex;
	String errDes;

	protected String getCacheXml(String cacheTag, boolean isRefresh, int offset, long expires) {
		if (!isRefresh && offset <= 0) {
			File cache = new File(cacheTag);
			// A missing file has lastModified 0, so its age exceeds any realistic expires value;
			// abs also lets a future timestamp count as fresh when within expires.
			if (cache.exists() && Math.abs(System.currentTimeMillis() - cache.lastModified()) <= expires) {
				return FileIO.readFile(cache.getAbsolutePath(), "utf-8");
			}
		}
		return null;
	}

	protected <T> List<T> invoke(StringBuilder url, int offset, boolean isRefresh, String cacheTag, Class<T> clazz) {
		// cache lifetime: 4 hours
		return invoke(url, offset, isRefresh, cacheTag, 14400000L, clazz);
	}

	protected <T> List<T> invoke(StringBuilder url, int offset, boolean isRefresh, String cacheTag, long expires, Class<T> clazz) {
		String fileCachePath = GenericService.getCachePath(cacheTag);
		// A negative offset yields 0 and adds no paging parameters; only page 0 reads or writes
		// the cache.
		rowStartIndex = GenericService.addPagination(url, offset);
		File cache = new File(fileCachePath);
		String reponseContent = null;
		if (!isRefresh && rowStartIndex == 0 && Math.abs(System.currentTimeMillis() - cache.lastModified()) <= expires)
			reponseContent =  FileIO.readFile(cache.getAbsolutePath(), "utf-8");
		
		if (reponseContent == null) {
			genericService = generateGenericService();
			if (genericService.invoke(url.toString(), null, null)) {
				reponseContent =  genericService.getXml();
				if (rowStartIndex == 0)
					FileIO.writeFile(reponseContent, cache.getAbsolutePath());
			} else {
				// Falls back to the cached first page whatever its age, so a stale list is still
				// returned when the request fails.
				if(rowStartIndex == 0)
					reponseContent = FileIO.readFile(cache.getAbsolutePath(), "utf-8");
			}
		}
		
		if (reponseContent != null) {
			List<T> array = JsonHelper.parseArray(reponseContent, clazz);
			// An empty or unparsable first page deletes its cache file, so the next call goes to
			// the network.
			if ((array == null || array.size() == 0) && rowStartIndex == 0) {
				cache.delete();
			}
			return array;
		}
		return null;
	}

	protected <T> T invoke(StringBuilder url, boolean isRefresh, String cacheTag, Class<T> clazz) {
		// cache lifetime: 4 hours
		return invoke(url, isRefresh, 14400000L, cacheTag, clazz);
	}

	protected <T> T invoke(StringBuilder url, boolean isRefresh, long expires, String cacheTag, Class<T> clazz) {
		String fileCachePath = GenericService.getCachePath(cacheTag);
		File cache = new File(fileCachePath);
		String reponseContent = null;
		if (!isRefresh && Math.abs(System.currentTimeMillis() - cache.lastModified()) <= expires)
			reponseContent = FileIO.readFile(cache.getAbsolutePath(), "utf-8");
		
		if (reponseContent == null) {
			genericService = generateGenericService();

			if (genericService.invoke(url.toString(), null, null)) {
				reponseContent = genericService.getXml();
				FileIO.writeFile(reponseContent, cache.getAbsolutePath());
			} else {
				reponseContent = FileIO.readFile(cache.getAbsolutePath(), "utf-8");
			}
		}
		
		if (reponseContent != null) {
			T t = JsonHelper.parseObject(reponseContent, clazz);
			// Any parse failure deletes the cache file, including one just written from the
			// network.
			if (t == null) {
				cache.delete();
			}
			return t;
		}
		return null;
	}

	/**
	 * Same cache flow as the object variant, but returns the raw reply without parsing, so nothing
	 * is deleted on bad content.
	 */
	protected String invoke(StringBuilder url, boolean isRefresh, long expires, String cacheTag) {
		String fileCachePath = GenericService.getCachePath(cacheTag);
		File cache = new File(fileCachePath);
		String reponseContent = null;
		if (!isRefresh && Math.abs(System.currentTimeMillis() - cache.lastModified()) <= expires)
			reponseContent = FileIO.readFile(cache.getAbsolutePath(), "utf-8");

		if (reponseContent == null) {
			genericService = generateGenericService();
			if (genericService.invoke(url.toString(), null, null)) {
				reponseContent = genericService.getXml();
				FileIO.writeFile(reponseContent, cache.getAbsolutePath());
			} else {
				reponseContent = FileIO.readFile(cache.getAbsolutePath(), "utf-8");
			}
		}
		return reponseContent;
	}

	/**
	 * Uncached: a failed request or parse returns null, and the error details stay readable
	 * through the getters.
	 */
	protected <T> T invoke(StringBuilder url, Class<T> clazz) {
		genericService = generateGenericService();
		if (genericService.invoke(url.toString(), null, null)) {
			return JsonHelper.parseObject(genericService.getXml(), clazz);
		}
		return null;
	}

	protected boolean invoke(StringBuilder url) {
		genericService = generateGenericService();
		if (genericService.invoke(url.toString(), null, null)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Sends form as an x-www-form-urlencoded body through GenericService.invoke(String, String).
	 */
	protected boolean invokeFormSubmit(String url, String form) {
		genericService = generateGenericService();
		if (genericService.invoke(url, form)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isInvoked() {
		// True once any invoke has created a GenericService or a client has been set.
		return genericService != null || client != null;
	}

	@Override
	public void requestStop() {
		if (genericService != null) {
			genericService.requestStop();
		}
		if (client != null) {
			client.requestStop();
		}
	}

	@Override
	public String getXml() {
		if (genericService != null)
			return genericService.getXml();
		return null;
	}

	@Override
	public String getErrDes() {
		// Prefers the message of the last GenericService and falls back to this class's own
		// errDes.
		if (genericService != null && genericService.getErrDes() != null)
			return genericService.getErrDes();
		return errDes;
	}

	@Override
	public int getErrCode() {
		if(genericService != null)
			return genericService.getErrCode();
		return 0;
	}

	@Override
	public boolean isErr(String errCode) {
		if(genericService != null)
			return genericService.isErr(errCode);
		return false;
	}
	@Override
	public boolean isErr() {
		if(genericService != null)
			return genericService.isErr();
		return false;
	}

	@Override
	public boolean isServerErr() {
		if(genericService != null)
			return genericService.getErrCode() != 0;
		return false;
	}

	@Override
	public boolean listAfresh() {
		return rowStartIndex == 0;
	}

	protected abstract GenericService generateGenericService();
}
