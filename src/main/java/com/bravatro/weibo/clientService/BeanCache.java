/*
 * Process-wide LRU cache of model objects, keyed by a type prefix plus an id: "l" for a library,
 * "v" for a video, "vd" for video dynamics. Putting null removes the key. putWithAge stores the
 * value and a timestamp under key plus "_age", and only get(key, maxAgeInMs) reads that entry.
 */
package com.bravatro.weibo.clientService;

import android.support.v4.util.LruCache;

import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.model.VBlogDynamic;

public class BeanCache{
	static  BeanCache cache=new BeanCache();
	public static  BeanCache get(){
		return cache;
	}

	/**
	 * sizeOf is not overridden, so each entry counts as 1 and at most 40 entries are kept.
	 */
	LruCache<String,Object> lruCache=new LruCache<String,Object>(40);

	public void put(Library lib) {
		if(lib!=null)
			put("l"+lib.lid,lib);
	}
	
	public Library getLib(long libId){
		return (Library)lruCache.get("l"+libId);
	}
	
	public void put(VBlog vb){
		if(vb!=null)
			put("v"+vb.vId,vb);
	}
	public VBlog getVideo(long vid){
		return (VBlog)lruCache.get("v"+vid);
	}
	
	
	public void put(VBlogDynamic dyn, long vid) {
		if(dyn!=null)
			put("vd"+vid,dyn);
	}
	public VBlogDynamic getVBlogDynamic(long vid){
		return (VBlogDynamic)lruCache.get("vd"+vid);
	}
	
	public void remove(String key){
		lruCache.remove(key);
	}
	public void invalidCache(String key){
		lruCache.remove(key);
	}
	public void clean(){
		lruCache.evictAll();
	}
	public void put(String key,Object val){
		if(val!=null)
			lruCache.put(key, val);
		else
			remove(key);
	}
	public Object get(String key){
		return lruCache.get(key);
	}
	
	public void putWithAge(String key,Object val){
		final String key1=key+"_age";
		if(val!=null){
			lruCache.put(key1, new Object[]{val,System.currentTimeMillis()});
		}else
			remove(key1);
	}
	
	public Object get(String key, int maxAgeInMs){
		final String key1=key+"_age";
		Object[] obs=(Object[]) lruCache.get(key1);
		if(obs==null||obs.length!=2)
			return null;
		long curTime=System.currentTimeMillis();
			// If the value was stored 5000 ms ago and maxAgeInMs is 3000, this returns null but
			// the entry stays cached.
			if(Math.abs(curTime-(Long)obs[1])<maxAgeInMs)
				return obs[0];
		return null;
	}

	
	
	
}
