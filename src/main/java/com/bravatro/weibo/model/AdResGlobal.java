/*
 * Keeps ads by id, plus an optional mapping from blog id to ad id. getAd(long) resolves a blog
 * through that mapping and then through adsAll. prepareLoadAdImg asks LoaderService to fetch every
 * image resource (resType 0) of the stored ads.
 */
package com.bravatro.weibo.model;

import android.util.SparseArray;

import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.common.MapLongIntArray;

//存储广告资源相关的信息
public class AdResGlobal {
	/**
	 * 博客和广告的映射关系(弹窗/挂贴等广告)
	 */
	MapLongIntArray blogVsAdsMap;
	/**
	 * 广告ID映射实体;（视频贴片&&图片闪屏）
	 */
	SparseArray<Ad> adsAll = new SparseArray<Ad>();

	public void setBlogsVsAds(long[] blogIDs, int[] adIds) {
		// Null arrays or arrays of different lengths leave any earlier mapping in place.
		if(blogIDs!=null&&adIds!=null&&blogIDs.length==adIds.length) {
			blogVsAdsMap = new MapLongIntArray();
			blogVsAdsMap.setValues(blogIDs, adIds);
		} 
	}
	public void addAd(Ad ad) {
		// Ads that fail isValid are logged and never stored, so later lookups for them return
		// null.
		if(ad.isValid())
			adsAll.put(ad.id, ad);
		else
			Logger.w("find invalid ad...");
	}
	public Ad getAd(long blogId) {
		if(blogVsAdsMap!=null) {
			int adId = blogVsAdsMap.get(blogId);
			// Only a positive mapped id is looked up; any other value returns null.
			if(adId>0)
				return getAd(adId);
		}
		return null;
	}
	public Ad getAd(int adId) {
		Ad ad = adsAll.get(adId);
		if(ad==null) {
			Logger.w("Not found Ad for adid="+adId);
		}
		return ad;
	}
	public void prepareLoadAdImg() {
		LoaderService loadSrv = LoaderService.getService();
		for(int i=0,N=adsAll.size();i<N;i++) {
			Ad ad = adsAll.valueAt(i);
			for(Ad.AdRes res:ad.adResArr) {
				if(res.resType==0) {//图片资源
					loadSrv.getUrlProfile(res.resUrl);
				}
			}
		}
	}
}
