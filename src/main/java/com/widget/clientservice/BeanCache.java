package com.widget.clientservice;

import android.support.v4.util.LruCache;

/**
 * Data memory Cache, encapsulation the android
 * {@link android.support.v4.util.LruCache}
 */
public class BeanCache {
	/**usage
	A a = new A();
	BeanCache.get().put( a ) ;
	BeanCache.get().put( "ObjectKey", b ) ;
	BeanCache.get().putWithAge( "ObjectKey", b ) ;
	 */
	static BeanCache cache = new BeanCache();
	
	LruCache<String,Object> lruCache = new LruCache<String,Object>(40);
	
	public static BeanCache get(){
		return cache ;
	}
	
	public void put( Object obj ){
		put( obj.getClass().getSimpleName(), obj );
	}
	
	public <T> void put( Class<T> clazz, Object obj ){
		put( clazz.getSimpleName(), obj ) ;
	}
	
	public <T> T get( Class<T> clazz ){
		String key = clazz.getSimpleName();
		return (T) get( key );
	}

	public <T> T getOnce( Class<T> clazz ){
		String key = clazz.getSimpleName();
		return (T) lruCache.remove( key );
	}
	
	/**
	 * Remove data from Cache
	 */
	public void remove( String key ){
		lruCache.remove( key );
	}
	
	/**
	 * Same as {@link #remove(String)}
	 */
	public void invalidCache( String key ){
		lruCache.remove( key );
	}
	public void clean( ){
		lruCache.evictAll();
	}

	public void put( String key, Object value ){
		if( value != null )
			lruCache.put( key, value );
		else{
			remove( key );
		}
	}
	
	public Object get( String key ){
		return lruCache.get( key ) ;
	}

	/**
	 * The key with the life cycle
	 * 带有时间标记，让缓存生命具备得生命周期
	 * 
	 * @param key
	 * @param value
	 */
	public void putWithAge(String key, Object value) {

		final String keyAge = key + "_age";
		if (value != null) {
			Object objects[] = new Object[2];
			objects[0] = value;
			objects[1] = System.currentTimeMillis();
			lruCache.put(keyAge, objects);
		} else {
			remove(keyAge);
		}
	}

	public Object get(String key, int recentTime) {
		final String keyAge = key + "_age";
		Object objects[] = (Object[]) lruCache.get(keyAge);
		if (objects != null && objects.length == 2) {
			final long lLastPutTime = (Long) objects[1];
			final long lElapsedTime = Math.abs(System.currentTimeMillis()
					- lLastPutTime);
			// Only return objects put within the recent time
			if (lElapsedTime < recentTime) {
				return objects[0];
			}
		}
		return null;
	}
}
