/*
 * Tracks one video publish job: the local video, storage path, file state, run state and progress,
 * plus posting options such as location, visibility, sync accounts and target users. getPercent
 * turns progress into a per-mille value, and getVideoLetter wraps the job as an outgoing letter
 * from the logged-in user. The static publish resolves the media id and hands the video and its
 * Param options to TransferService.
 */
package com.bravatro.weibo.model;

import android.content.Context;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.AppHelper;

import java.io.File;

/** 视频发布对象，记录发布进度
 * @see ModelVideo
 * 
 * */
public class PublishObject {
	/**运行状态*/
	public static final int 
		RUN_TYP_RUNING=1,		//自动发布状态
		RUN_TYP_PAUSE=2,
		RUN_TYP_WAIT=0,
		RUN_TYPE_OK = 3,
		RUN_TYPE_ERR = -2,		//http请求出错
		RUN_TYPE_ERR_MAX = -3;		//请求失败次数达到最大

	/**文件存在*/
	public static final int FILE_TYPE_EXIST = 0;
	/**正在录制文件*/
	public static final int FILE_TYPE_RECORDING = 1;
	/**录制好的视频*/
	public static final int FILE_TYPE_RECORDED = 2;
	
	public String mStatusDes;
	/**本地录好的视频或待处理的网络视频*/
	public ModelVideo mLocalVideo;
	public int ID;

	
	/**存储路径*/
	public String mStorePath;
	/**当前文件状态*/
	public int  mFileType;
	/***发布成功后的视频id*/
	public String mPostId,mPostUrl;
	/***总长度与进度*/
	public int mLen,
		mIndex,
		mRunningType,
		mEvaluateRunningIndex,
		mEvaluateTime;
	/***下次运行时间*/
	public long mNextRunAt;
	
	/***发布最大时间，默认5分钟*/
	public int mStep,mDurMax = 300000;
	
	/*地址：地点信息*/
	public String lbsInfo;
	
	/*保密类型*/
	public int visibility;
	
	/*同步账号列表,逗号分隔数字列表*/
	public String syncAccs;
	
	/**特定用户列表*/
	public String toUids;
	
	/*发布时,用于判别视频是否上传*/
	public String urlVal;
	
	/**
	 * Searches the comma-separated syncAccs text for the digits of the WeChat id; a null syncAccs
	 * gives false.
	 */
	public boolean containWXShare() {
		return syncAccs != null && syncAccs.indexOf(SyncAccount.ID_weixin + "") != -1;
	}
	
	/**进度，千分比*/
	public int getPercent(){
		// The estimated index is raised to real progress first and stays raised, because the field
		// itself is overwritten.
		if(mEvaluateRunningIndex<mIndex)
			mEvaluateRunningIndex = mIndex;
		// The long cast keeps index*1000 from overflowing; e.g. mLen 2000 and mIndex 500 give 250.
		// A zero length gives 0.
		int a = (mLen>0?(int)((long)mEvaluateRunningIndex*1000L/mLen):0);
		// While running, a job that already has a post id shows at least 10, and a full 1000 is
		// held at 990 until the run state changes.
		if(mRunningType==RUN_TYP_RUNING){
			if(a<10){
				if(mPostId!=null)
					a = 10;
			}else if(a>=1000)
				a = 990;
				
		}
		return a;
	}
	
	public Letter getVideoLetter(){
		Letter letter = new Letter();
		letter.direction = Letter.DIRECTION_OUT;
		letter.timeAt = System.currentTimeMillis();
		letter.profile = CacheService.getLoginUser().profile;
		letter.nickName = CacheService.getLoginUser().nickName;
		letter.videoUrl = mStorePath;
		if(mStorePath!=null)
			letter.videoLen = (int) new File(mStorePath).length();
		// A letter counts as a one-time video whenever urlVal is set.
		letter.onceVideo = urlVal!=null;
		letter.publishingAgent = this;
		return letter;
	};
	
	/**
	 * A media id of -1 is resolved from the store path first. A transfer is queued only when
	 * transferID is -1. Otherwise false is returned and releaseStatus becomes RELEASE_STATUS_ERR.
	 */
	public static boolean publish(int transferID,ModelVideo video,Param param, Context app){
		boolean b = false;
		// The resolved mediaId is written back into the caller's video even when no transfer is
		// queued.
		video.mediaId = video.mediaId==-1?AppHelper.getMediaID(app, video.storePath):video.mediaId;
		if(transferID == -1)
			b = TransferService.getService().addTransfer(video,param);
		if(!b)video.releaseStatus = ModelVideo.RELEASE_STATUS_ERR;
		return b;
	}
	
	/**
	 * Posting options passed to TransferService together with the video.
	 */
	public static class Param{
		
		public Param() {
		}
		public Param(int visi,String uids) {
			visibility = visi; toUids = uids;
		}
		public int visibility;
		/*同步账号列表,逗号分隔数字列表*/
		public String syncAccs,toUids,lbsInfo,urlVal;
	}

}
