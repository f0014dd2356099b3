/*
 * Decides whether one ad banner may be shown and feeds its image to up to two ImageSwitcher slots.
 * init takes a new Ad and enables showing while a stored count stays below 3. toShow waits for the
 * image and counts one display per show cycle, and hide ends the cycle. addAdPos and removeAdPos
 * attach or detach slots and start or cancel the delayed switch message. showAdNext advances the
 * ad.
 */
package com.bravatro.weibo.clientService;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageSwitcher;

import com.bravatro.weibo.Const;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Ad;

/**
 * 广告横幅，每个广告只显示有限次数，所以需要判断防止重复显示
 */
public class AdBanner {
	public static final int AD_POS_HOME=0;
	public static final int AD_POS_SQUARE=1;

	int mCountCheckDrawable;
	boolean mShowDrawableOk;
	volatile boolean mShow;
	Ad mAd;
	boolean counted;
	
	
	public void init(Ad ad){
		if(ad == null)
			return;
		Prefers pf=Prefers.getPrefers();
		// The id stored under key "70" marks which ad the count under "80" belongs to, so a
		// different id restarts that count at 0.
		if(ad.id != pf.getValue("70",-1)){
			pf.setValue("70", ad.id);
			pf.setValue("80", 0);
		}
		
		if(mAd==null || mAd.id!=ad.id){
			mAd=ad;
			mShowDrawableOk=false;
			mCountCheckDrawable=0;
		}
			
		// Count 2 allows one more showing, while count 3 leaves mShow off.
		if(!mShow 
				&& pf.getValue("80", 0)<3
				){
			mShow=true;
		}
	}
	
	/**
	 * The drawable is checked at most 4 times per ad; if it is still null after that, this keeps
	 * returning false.
	 */
	public boolean toShow(){
		if(mShow){
			//检查广告图片是否已加载
			if(!mShowDrawableOk 
						&& mCountCheckDrawable < 4
						&& mAd!=null){
					mCountCheckDrawable++;
					mShowDrawableOk = mAd.getAdDrawable()!=null;
			}
			
			if(!mShowDrawableOk)
				return false;
			
			// counted keeps the stored count and the ACT_AD_SHOWED event to once per cycle, until
			// hide() resets it.
			if(!counted){
				counted=true;
				//仅显示三次
				Prefers.getPrefers().addValue("80");
				AdJobber.getThis().putEvent(AsyncRLogger.ACT_AD_SHOWED, 2, "0", mAd.id, 0, 0);
			}
			return true;
		}
		return false;
	}

	ImageSwitcher[] adSwitcher=new ImageSwitcher[2];
	public synchronized int showAdNext(){
		if(!mShow)
			return 0;
	   mAd.next();
	   Drawable d=mAd.getAdDrawable();
	   if(d!=null){
		   if(adSwitcher[0]!=null)
			   adSwitcher[0].setImageDrawable(d);
		   if(adSwitcher[1]!=null)
			   adSwitcher[1].setImageDrawable(d);
	   }
	   return mAd.getTimeSegment();
 }
	public Ad getCurrentAd(){
		return mAd;
	}
	
	public void hide(){
		mShow=false;
		counted=false;
	}
	
	public synchronized void removeAdPos(int pos){
		adSwitcher[pos]=null;
		// The switching message is cancelled only once both positions are empty.
		if(adSwitcher[0]==null && adSwitcher[1]==null)
			LoadImgHandler.get().removeMessages(Const.MSG_WHAT_AD_SWITCH);
	}
	
	public void addAdPos(int pos,ImageSwitcher is){
		adSwitcher[pos]=is;
		if(mAd==null)
			return ;
		Ad ad=mAd;
		Drawable d=ad.getAdDrawable();
		if(d!=null)
			adSwitcher[pos].setImageDrawable(d);
		
		//启动广告切换
		Handler handler=LoadImgHandler.get();
		if(!handler.hasMessages(Const.MSG_WHAT_AD_SWITCH))
			handler.sendEmptyMessageDelayed(Const.MSG_WHAT_AD_SWITCH, ad.getTimeSegment());
	}
}
