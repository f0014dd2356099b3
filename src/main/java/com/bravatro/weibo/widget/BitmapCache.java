/*
 * Decodes drawable resources into Bitmaps, keeping one shared decoded copy for each resource ID in
 * cacheImgSrcId and decoding any other ID afresh on every call. The ID set is built once when the
 * class loads, while hashMap fills lazily on first request.
 */
package com.bravatro.weibo.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Logger;

import java.util.HashMap;
import java.util.HashSet;

public class BitmapCache {
	static HashMap<Integer,Bitmap> hashMap;
	static HashSet<Integer> hashSet;
	static int[] cacheImgSrcId = new int[] {
		R.drawable.clock ,
		R.drawable.duration ,
		R.drawable.count_play,
		R.drawable.visible_all,
		R.drawable.visible_friend,
		R.drawable.visible_me,
		R.drawable.visible_special,
		R.drawable.check_left,
		R.drawable.check_right,
		R.drawable.uncheck,
		R.drawable.play_ico,
		R.drawable.video_profile,
		R.drawable.profile
	};
	
	static{
		hashMap = new HashMap<Integer, Bitmap>();
		hashSet = new HashSet<Integer>();
		for(int i=0,j=cacheImgSrcId.length;i<j;i++)
			hashSet.add(cacheImgSrcId[i]);
	}
	
	public static Bitmap getBitmap(int srcId,Resources resources){
		Bitmap bitmap = null;
		// A failed decode is not stored, so the next call for that ID tries again.
		if(hashSet.contains(srcId)){
			bitmap = hashMap.get(srcId);
			if(bitmap==null){
				bitmap = BitmapFactory.decodeResource(resources, srcId);
				if(bitmap!=null){
					hashMap.put(srcId, bitmap);
				}
			}
		}else{
			// Uncached IDs give the caller a new Bitmap on every call, and a debug log line notes
			// the miss.
			bitmap = BitmapFactory.decodeResource(resources, srcId);
			if (Logger.isDebug()) {
			    Logger.d("notice: not in cache.....srcId="+srcId);
			}
		}
		return bitmap;
	}
	
}
