/*
 * Wraps android.media.MediaMetadataRetriever through reflection, around one instance created in
 * the constructor. Each method looks up the platform method by name and invokes it on that
 * instance; all but getFrameAtTime print and swallow exceptions, so a failed load or call leaves
 * defaults instead of throwing.
 */
package com.bravatro.weibo.video.util;

import android.graphics.Bitmap;

import com.bravatro.weibo.common.Helper;

import java.lang.reflect.Method;

/**
 * 通过反射调用android.media.MediaMetadataRetriever
 * */
public class MediaMetadataRetrieverWraper {
    Class<?> innerClass;
    Object instance;
    public MediaMetadataRetrieverWraper(){
        try {
            innerClass = Class.forName("android.media.MediaMetadataRetriever");
            instance = innerClass.newInstance();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 设置视频文件
     * @param path 视频文件路径
     * */
    public void setDataSource(String path){
        try {
            Method method = innerClass.getMethod("setDataSource",new Class[]{String.class} );
            method.invoke(instance,path);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**获取时长*/
    public int getDuration(){
        int i=0;
        // Key for the duration, which extractMetadata returns as a string of milliseconds; 0 is
        // returned when it is null or any step fails.
        int METADATA_KEY_DURATION = 9;
        try {
            Method method = innerClass.getMethod("extractMetadata",new Class[]{int.class} );
            String value = (String)method.invoke(instance,METADATA_KEY_DURATION);
            if(value!=null)i = Helper.parseInteger(value);
        }catch (Exception e){
            e.printStackTrace();
        }
        return i;
    }

    /**释放资源*/
    public void release(){
        try {
            Method method = innerClass.getMethod("release" );
            method.invoke(instance);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 获得帧
     * @param timeUs microseconds 微秒
     * */
    Method methodGetFrame;
    public Bitmap getFrameAtTime(long timeUs)throws Exception{
        // The Method is looked up once and cached, since MediaExtractor calls this once per frame;
        // exceptions reach the caller.
        if(methodGetFrame==null){
            methodGetFrame = innerClass.getMethod("getFrameAtTime",new Class[]{long.class} );
        }
        return (Bitmap)methodGetFrame.invoke(instance,timeUs);
    }
}
