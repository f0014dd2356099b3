/*
 * Fetches a small video thumbnail bitmap for a media id through MediaStore's video thumbnail API.
 * The API is looked up by reflection once and cached in a field. It returns null when the call
 * yields nothing or throws.
 */
package com.bravatro.weibo.common;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.lang.reflect.Method;

public class BitmapHelper {
	ContentResolver mContentResolver;

	public BitmapHelper(ContentResolver contentResolver){
		mContentResolver = contentResolver;
	}

	Method methodGetThumbnails;
	
	/**
	 * Passing the declaring class as the target does no harm because getThumbnail is static, so
	 * invoke ignores it. Any failure is printed and null is returned.
	 */
	public Bitmap getThumbnail(long vid){
	    Bitmap thumbnail = null;
		try{
	        if(methodGetThumbnails == null){
	        	Class<?> Video_Thumbnails_class = Class.forName("android.provider.MediaStore$Video$Thumbnails");	
			    methodGetThumbnails = Video_Thumbnails_class.getMethod("getThumbnail", ContentResolver.class, long.class, int.class, BitmapFactory.Options.class);
	        }
	    	Object image = methodGetThumbnails.invoke(methodGetThumbnails.getDeclaringClass(), mContentResolver, vid, MediaStore.Video.Thumbnails.MINI_KIND, null);
	        if(image != null)
        	    thumbnail = (Bitmap) image;
	    	  
		}catch(Exception e){
			e.printStackTrace();
		}
	    return thumbnail;
	}
}
