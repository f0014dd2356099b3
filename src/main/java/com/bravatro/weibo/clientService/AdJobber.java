/*
 * Lazily created singleton that owns the ad configuration and the home banner. The constructor
 * loads the global ad resources and the home position ad from cache only. checkNew reloads them
 * with CacheType.AUTO at most once an hour, swaps adResGlobal and clears adReferCache under the
 * instance lock, then re-initialises the banner. getAd resolves an ad by id, or falls back to a
 * per-action referral that is fetched on a background thread and cached. putEvent formats ad
 * events for AsyncRLogger.
 */
package com.bravatro.weibo.clientService;

import com.bravatro.weibo.model.Ad;
import com.bravatro.weibo.model.AdRefer;
import com.bravatro.weibo.model.AdResGlobal;
import com.bravatro.weibo.service.AppService;
import com.bravatro.weibo.service.CacheType;

import java.util.HashMap;

/**广告管理。
 * 1 广告资源采用缓存的方式加载。
 * 2 通过checkNew()判断是否需要更新广告信息。
 * 3 这个类提供切换广告图片的外部访问方法。
 */
public class AdJobber{
	private static AdJobber _jobber;

	AdBanner mAdBanner=new AdBanner();
	/**
	 * Sentinel stored in adReferCache, and compared by identity, for actions whose lookup returned
	 * adId 0 or less, so those actions are not requested again.
	 */
	AdRefer EMPTY_AD_REFER=new AdRefer();
	HashMap<String,AdRefer> adReferCache=new HashMap<String,AdRefer>();
	
	private boolean inited;
	
	
	long lastRefreshTime;
	
	private AdJobber(){
		if(!inited){
			inited=true;
			loadResJustCache();
		}
	}
		
	public static AdJobber getThis(){
		if(_jobber==null)
			_jobber=new AdJobber();
		return _jobber;
	}
	
	public static AdBanner getAdBanner(){
		return (_jobber!=null)?_jobber.mAdBanner:getThis().mAdBanner;
	}
	
	public void free(){
		// The next getThis then builds a new instance, which reloads from cache.
		_jobber=null;
	}
	
	
	/**
	 * 这个广告配置，每小时最多更新1次。
	 */
	public void checkNew(){
		// lastRefreshTime starts at 0, so the first call always loads; Math.abs also forces a
		// reload when the clock moves back an hour or more.
		if(Math.abs(System.currentTimeMillis()-lastRefreshTime) >= 1*3600*1000l){
			loadRes();
			lastRefreshTime=System.currentTimeMillis();
		}
	}
	
	AdResGlobal adResGlobal;
	private void loadRes(){
		AppService ser=new AppService();
		//1 广告资源缓存文件
		AdResGlobal ad=ser.loadAdResGlobal(CacheType.AUTO);
		if(ad==null)
			return ;
		
		ad.prepareLoadAdImg();
		//2 位置广告
		ser.loadPositionAd(1, null, CacheType.AUTO);
		//3 广告替换
		synchronized(this){
			adResGlobal=ad;
			// Cached referrals are dropped together with the old resources, so each action is
			// looked up again.
			adReferCache.clear();
		}
		//4 首页广告
		AdRefer rf=ser.loadPositionAd(2, null, CacheType.AUTO);
		if(rf!=null)
			mAdBanner.init(getAd(rf));
	}
	
	private void loadResJustCache(){
		AppService ser=new AppService();
		//1 广告资源缓存文件
		AdResGlobal ad=ser.loadAdResGlobal(CacheType.ONLY);
		if(ad!=null){
			synchronized(this){
				adResGlobal=ad;
				//4 首页广告
				AdRefer rf=ser.loadPositionAd(2, null, CacheType.ONLY);
				if(rf!=null)
					mAdBanner.init(getAd(rf));
			}
		}
	}
	
	
	
	public synchronized Ad getAd(long id, String action){
		if(adResGlobal==null)
			return null;
		Ad ad=adResGlobal.getAd(id);
		// The first call for an action usually gets null while a thread fetches the referral;
		// later calls are answered from adReferCache.
		if(ad==null&&action!=null){//id没有精确匹配时
			AdRefer rf=checkCarrierAd(action);
			if(rf==null)
				return null;
			
			ad=adResGlobal.getAd(rf.adId);
			if(ad!=null)
				ad.setTimeAtShow(rf.playTimePoint);
		}
		return ad;
	}

	public synchronized Ad getAd(AdRefer rf){
		if(rf==null||rf.adId==0)
			return null;
		if(adResGlobal==null)
			return null;
		Ad ad=adResGlobal.getAd(rf.adId);
		if(ad!=null)
			ad.setTimeAtShow(rf.playTimePoint);
		return ad;
	}
	
	Thread threadLoadPosAd;
	/**
	 * Only one lookup thread exists at a time, so a request for another action made while one runs
	 * starts nothing and returns null until it is asked again.
	 */
	public synchronized AdRefer checkCarrierAd(String action){
		AdRefer rf=adReferCache.get(action);
		if(rf==EMPTY_AD_REFER)//已查询过，没有广告
			rf=null;
		else if(rf==null && (threadLoadPosAd==null||!threadLoadPosAd.isAlive())){
			//在没有，且没在查询时，去请求网络
			threadLoadPosAd=new ThreadPosAd(action);
			threadLoadPosAd.start();
		}
		return rf;
	}
	
	private class ThreadPosAd extends Thread{
		String action;
		
		public ThreadPosAd(String action){
			this.action=action;
		}
		
		public void run() {
			AppService ser=new AppService();
			AdRefer rf=ser.loadPositionAd(3, action, CacheType.AUTO);
			// A null result caches nothing, so the action stays eligible for another lookup.
			if(rf!=null){
				synchronized(AdJobber.this){
					adReferCache.put(action, (rf.adId>0)?rf:EMPTY_AD_REFER);
				}
			}
			
			
		}
		
	}
	
	public void putEvent(int eventAdType,int adPos,String adAction,
			int adId,int imgPos,long nid){
		//格式：adpos,action,adid,imgPos,nid,0
		AsyncRLogger.getLogger().put(eventAdType, adPos+","+adAction+","+adId+","+imgPos+","+nid+",0");
	}

	
	
	
}
