/*
 * Keeps lists in a small in-memory map keyed by tag and mirrors them to per-user serialized files
 * under the cache directory, so a lookup that misses memory falls back to disk. put stores a list
 * in memory and can start a low-priority background write. getValues checks memory first, then
 * reads the file, optionally rejecting it by age, and puts what it read into memory. expireCache
 * removes both copies, and a shared instance is exposed through get().
 */
package com.widget.service;

import com.widget.Const;
import com.widget.LibApp;
import com.widget.Session;
import com.widget.util.Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 缓存
 * 
 * 
 */
public class XmlCache {

	static XmlCache _xmlCache = new XmlCache();

	HashMap<String, List<?>> map;
	/**
	 * Not a strict cap: the map is emptied only once it already holds more than 10 entries, so it
	 * can reach 11 before the next insert clears it.
	 */
	final int MAX_SIZE = 10;

	public static XmlCache get() {
		return _xmlCache;
	}

	public XmlCache() {
		map = new HashMap<String, List<?>>();
	}

	public void clean() {
		map.clear();
	}


	public void put(String key, List<?> arr, boolean isNeedSave) {
			if (map.size() > MAX_SIZE) {
				map.clear();
			}
			// A null or empty list counts as a removal, so it deletes the memory entry and the
			// file instead of caching nothing.
			if (arr == null || arr.size() == 0) {
				expireCache(key);
				return;
			}
			map.put(key, arr);
			if(isNeedSave){
				toSaveCache( key,arr);
			}
	}

	public List<?> getValues(String key) {
		return getValues(key, -1);
	}
	/**
	 * cacheExpire is a maximum file age in milliseconds, and -1 turns the age check off.
	 */
	public List<?> getValues(String key, long cacheExpire) {
		List<?> arr = map.get(key);
		if (arr == null) {
			arr = readCache(key, cacheExpire);
			if (arr != null) {
				if (map.size() > MAX_SIZE) {
					map.clear();
				}

				map.put(key, arr);
			}
		}
		return arr;
	}

	public void expireCache(String tag) {
		File cfile = new File(LibApp.CACHE_DIR + Const.PATH_XML_TAG + tag + Session.getUid() + ".obj");
		cfile.delete();
		map.remove(tag);
	}


	/**
	 * @category 缓存
	 */
	private void toSaveCache(final String tag, final List<?> arr) {
		// Read before the thread starts, so the file name uses the user id current when put was
		// called.
		final long uid = Session.getUid();
		Thread t = new Thread() {
			public void run() {
				File cfile = new File(LibApp.CACHE_DIR + Const.PATH_XML_TAG
						+ tag + uid + ".obj");
				FileOutputStream fos = null;
				try {
					if (!cfile.exists()) {
						cfile.createNewFile();
					}
					fos = new FileOutputStream(cfile);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					// The file holds a count followed by that many serialized objects, and
					// readCache reads them back in the same order.
					oos.writeInt(arr.size());
					for (Object obj : arr) {
						oos.writeObject(obj);
					}
					Helper.closeOutputStream(oos);
				} catch (Exception e1) {
					e1.printStackTrace();
					cfile.delete();
				} finally {
					Helper.closeOutputStream(fos);
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}


	/**
	 * 获取缓存
	 */
	private List<?> readCache(String tag, long cacheExpire) {
		File cfile = new File(LibApp.CACHE_DIR + Const.PATH_XML_TAG + tag
				+ Session.getUid() + ".obj");
		// For example, with cacheExpire 60000 a file last modified 90000 ms ago is rejected and
		// null is returned.
		if (!cfile.exists()
				|| (cacheExpire != -1 && Math.abs(System.currentTimeMillis()
						- cfile.lastModified()) > cacheExpire)) {
			return null;
		}

		FileInputStream fis = null;

		try {
			fis = new FileInputStream(cfile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			List<Object> arr = new ArrayList<Object>();
			int len = ois.readInt();
			for (int i = 0; i < len; i++) {
				Object obj = ois.readObject();
				// Null elements are dropped, so the returned list can be shorter than the stored
				// count.
				if (obj == null) {
					continue;
				}
				arr.add(obj);
			}

			return arr;
		} catch (Exception e1) {
			e1.printStackTrace();
			// A file that fails to deserialize is deleted, so later reads go straight to the
			// missing-file case.
			cfile.delete();
		} finally {
			Helper.closeInputStream(fis);
		}
		return null;
	}

}
