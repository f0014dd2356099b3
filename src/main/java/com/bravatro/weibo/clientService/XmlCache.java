/*
 * Caches lists of parsed objects in memory by tag, backed by Java-serialized files named tag plus
 * current user id plus ".obj" under MyEnvironment.PATH_XML. put stores a list and can write it to
 * disk on a low-priority background thread. getValues falls back to the file when the tag is not
 * in memory, with an optional age limit. The file holds an int count followed by that many
 * objects. Files that fail to read or write are deleted.
 */
package com.bravatro.weibo.clientService;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XmlCache {
	static XmlCache _xmlCache = new XmlCache();
	final int MAX_SIZE = 10;

	HashMap<String, List<?>> map = new HashMap<String, List<?>>();

	public XmlCache() {
	}

	public static XmlCache get() {
		return _xmlCache;
	}

	public void clean() {
		map.clear();
	}
	/**
	 * 如果size为0，则过期此数据。
	 * @param tag
	 * @param values
	 * @param toSave
	 */
	public void put(final String tag, List<?> values, boolean toSave) {
		// The map is cleared entirely rather than trimmed: at 10 entries a put adds an 11th, and
		// the next put empties the map first.
		if (map.size() > MAX_SIZE)
			map.clear();
		if (values == null || values.size() == 0)
			expireCache(tag);
		else {
			map.put(tag, values);
			if (toSave) {
				toSaveCache(tag, values);
			}
		}
	}

	public List<?> getValues(String tag) {
		return getValues(tag, -1);
	}
	/**
	 * 获取缓存中的数据列表。
	 * @param tag
	 * @param expireMIllis 过期时间，-1表示不过期。
	 * @return
	 */
	public List<?> getValues(String tag, long expireMIllis) {
		// A memory hit ignores expireMIllis; the age limit applies only when reading the file.
		List<?> values = map.get(tag);
		if (values == null) {
			values = readCache(tag, expireMIllis);
			if (values != null) {
				if (map.size() > MAX_SIZE)
					map.clear();
				map.put(tag, values);
			}
		}
		return values;
	}

	public void expireCache(String tag) {
		File f = new File(MyEnvironment.PATH_XML+tag+CacheService.getUid()+".obj");
		f.delete();
		map.remove(tag);
	}

	private void toSaveCache(final String tag, final List<?> values) {
		// The uid is read on the calling thread, so the file belongs to the user current at put
		// time; the list itself is passed by reference and written later.
		final long uid = CacheService.getUid();
		Thread t = new Thread() {
			public void run() {
				FileOutputStream fos = null;
				try {
					File file = new File(MyEnvironment.PATH_XML+tag+uid+".obj");
					if (!file.exists())
						file.createNewFile();
					fos = new FileOutputStream(file);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeInt(values.size());
					for (Object value : values) {
						oos.writeObject(value);
					}
					Helper.closeOutputStream(oos);
				} catch (Exception e) {
					e.printStackTrace();
					File file = new File(MyEnvironment.PATH_XML+tag+uid+".obj");
					file.delete();
				} finally {
					Helper.closeOutputStream(fos);
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	private List<?> readCache(String tag, long expireMIllis) {
		File file = new File(MyEnvironment.PATH_XML+tag+CacheService.getUid()+".obj");
		if (!file.exists()
				|| (expireMIllis != -1 && Math.abs(System.currentTimeMillis() - file.lastModified()) > expireMIllis)) {
			return null;
		}
		List<Object> values = null;
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			ois = new ObjectInputStream(fis);
			values = new ArrayList<Object>();
			int s = ois.readInt();
			for (int i = 0; i < s; i++) {
				Object ob = ois.readObject();
				// Null entries are dropped, so the returned list may be shorter than the stored
				// count.
				if (ob != null)
					values.add(ob);
			}
		} catch (Exception e) {
			e.printStackTrace();
			values = null;
			file.delete();
		}finally{
			Helper.closeInputStream(fis);
		}
		return values;
	}
}
