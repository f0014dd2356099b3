/*
 * Holds the editing state of one video and the chain of files that processing produces from it:
 * clip, then music, then dubbing. Each setter for an effect sets the shared mChanged flag and
 * clears the output paths that depend on that effect. A new clip clears the later stages as well.
 * The getters for paths fall back stage by stage, so getCurEffectVideoPath returns the newest file
 * that exists, ending at the original. completeEffect clears the flag once processing is done.
 */
package com.bravatro.weibo.video;

import com.bravatro.weibo.common.Helper;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/****************************************************
 * 视频编辑存储类。<br>
 * 视频编辑步骤：<br>
 * 1.初始文件<br>
 * 2.剪切<br>
 * 3.配乐<br>
 * 4.配音<br>
 * 
 ****************************************************/
public class EffectStorage{
	/**
	 * 原始视频的全路径名。
	 */
	String mVideoOriPath;
	/**
	 * 分别代表处理之后的文件名。
	 */
	String mVideoClipPath, mVideoMusicedPath, mVideoSoundedPath;
	
	/**
	 * Clip and music settings; the list holds the recorded voice-over takes.
	 */
	EffectAction mActionClip, mActionMusic;
	List<EffectAction> mListSound= new LinkedList<EffectAction>();
	boolean mChanged;
	
	public EffectStorage(String videoPath){
		mVideoOriPath= videoPath;
	}
	
	public String getOriVideo(){return mVideoOriPath;}
	public String getVideoSuffix(){return Helper.getSuffixOfFile(mVideoOriPath);}
	
	/**
	 * A clip counts only when its begin or its end is nonzero.
	 */
	public boolean isExistEffectSet(){
		// A clip counts when its begin or its end is nonzero.
		return mActionMusic!=null || mListSound.size()>0 || (mActionClip!=null && (mActionClip.begin!=0 || mActionClip.end!=0));
	}
	
	public void setEffectClip(EffectAction action){
		int oldBegin=0, oldEnd=0;
		if(mActionClip!=null){
			oldBegin= mActionClip.begin;
			oldEnd= mActionClip.end;
		}
		int newBegin= action!=null?action.begin:0;
		int newEnd= action!=null?action.end:0;
		// Changes of 500 or less in both begin and end are ignored. For example, moving begin from
		// 0 to 400 keeps the old clip, while 0 to 600 replaces it and drops the music and sound
		// results built on the old cut.
		if((Math.abs(newBegin-oldBegin)>500 || Math.abs(newEnd-oldEnd)>500)){
			mChanged= true;
			mActionClip= action;
			mVideoClipPath= null;
			mVideoMusicedPath= null;
			resetEffectSound();
		}
	}
	public EffectAction getEffectClip(){return mActionClip;}
	public boolean isClipExist(){
		return mVideoClipPath!=null;
	}
	public boolean isClipChanged(){
		return mChanged && mActionClip!=null && mVideoClipPath==null;
	}
	
	public void setEffectMusic(EffectAction action){
		// An action with an empty path is treated as no music.
		if(action!=null && Helper.isNullEmpty(action.mixpath))
			action= null;
		if(action==null && mActionMusic==null)
			;
		else if(mActionMusic==null || action==null || !mActionMusic.mixpath.equals(action.mixpath) || mActionMusic.scale!=action.scale){
			mChanged= true;
			mActionMusic= action;
		}
		// mChanged is cleared only by completeEffect, so any pending change also clears the music
		// path here, even when this call altered nothing.
		if(mChanged)
			mVideoMusicedPath= null;
	}
	public void setEffectMusicScale(int scale){
		if(mActionMusic!=null && mActionMusic.scale!=scale){
			mActionMusic.scale= scale;
			mChanged= true;
			mVideoMusicedPath= null;
		}
	}
	public boolean isEffectMusicChanged(){
		return mChanged && mActionMusic!=null && mVideoMusicedPath==null;
	}
	public EffectAction getEffectMusic(){
		return mActionMusic;
	}
	
	public void addEffectSound(EffectAction action){
		int i, iConflic;
		iConflic= -1;
		i=0;
		for(EffectAction act: mListSound){
			// Takes count as overlapping when their begin-to-end ranges touch. A new take replaces
			// the first stored take it overlaps, otherwise it is appended.
			if(action.begin<=act.end && action.end>=act.begin){
				iConflic= i;
				break;
			}
			i++;
		}
		if(iConflic==-1)
			mListSound.add(action);
		else
			mListSound.set(iConflic, action);
		mChanged= true;
		if(mChanged)
			mVideoSoundedPath= null;
	}
	public List<EffectAction> getEffectSound(){
		return mListSound;
	}
	public void resetEffectSound(){
		if(mListSound.size()>0){
			mListSound.clear();
			mVideoSoundedPath= null;
			mChanged= true;
		}
	}
	public boolean isChanged(){return mChanged;}
	public boolean isExistEffectVideo(){
		String path= getCurEffectVideoPath();
		return path!=null && !path.equals(mVideoOriPath) && new File(path).exists();
	}
	public void completeEffect(){
		mChanged= false;
	}
	public void setVideoClipPath(String path){mVideoClipPath= path;}
	public String getVideoClipPath(){return (mVideoClipPath!=null)?mVideoClipPath:mVideoOriPath;}
	public void setVideoMusicPath(String path){mVideoMusicedPath= path;}
	public void setVideoSoundPath(String path){mVideoSoundedPath= path;}
	public String getEffectMusicPath(){return (mVideoMusicedPath!=null)?mVideoMusicedPath:getVideoClipPath();}
	/**
	 * Falls back from the dubbed file to the music file, then the clipped file, then the original.
	 * For example, with only a clip file set, the clip file is returned.
	 */
	public String getCurEffectVideoPath(){return (mVideoSoundedPath!=null)?mVideoSoundedPath:getEffectMusicPath();}
}
