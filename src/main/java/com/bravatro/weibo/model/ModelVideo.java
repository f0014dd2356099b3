/*
 * Describes a local video: file path, metadata, library link and publish status. getModel builds
 * one from a path and, only when the file exists, can ask the media scanner and insert it into
 * ModelVideoDB. setAffix and getAffix convert libraryID, linkId and videoCover to and from one
 * JSON string with keys LibID, LinkID and VideoCover.
 */
package com.bravatro.weibo.model;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.video.MediaSannerClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelVideo {
	public int ID = -1;//== index
	
	public String storePath;
	public String name, des;
	public long libraryID = 0,blogID, timeAt;
	public int length;
	public int duration, linkId;
	/** 1: a video of another app, found in the media store */
	public int storeType;
	public static final int LBS_TYPE_GPS = 0;
	public static final int LBS_TYPE_IP = 1;
	public static final int LBS_TYPE_TXT = 2;
	public String videoCover;
	public String thumbPath;
	public int releaseStatus = RELEASE_STATUS_UNKNOW;
	public static final int RELEASE_STATUS_UNKNOW = -1;
	public static final int RELEASE_STATUS_NOT = 0;
	public static final int RELEASE_STATUS_ING = 1;
	public static final int RELEASE_STATUS_ED = 2;
	public static final int RELEASE_STATUS_ERR = -2;
	public static final int RELEASE_STATUS_ERR_MAX = -3;
	
	public int transferId = -1;//infact the taskKey
	public int mediaId = -1;
	public PublishObject publishObject;
	
	public boolean isPrivate() {
		// A video counts as private when SkinDef.APP_NAME appears anywhere in the path.
		return storePath!=null&&storePath.indexOf(SkinDef.APP_NAME)!=-1;
	}

	public boolean isPulishEver() {// 是否发布过
		// Every status except UNKNOW counts here, including NOT, ING and both error states.
		return releaseStatus != RELEASE_STATUS_UNKNOW;
	}
	public Boolean isNeedDurationMaxCheck() {
		// The check is needed for UNKNOW and ED; NOT, ING, ERR and ERR_MAX skip it.
		if (releaseStatus == RELEASE_STATUS_UNKNOW
				|| releaseStatus == RELEASE_STATUS_ED) {
			return true;
		}
		return false;
	}
	public static ModelVideo getModel(String path,boolean scan, boolean saveToDB) {
		ModelVideo model = new ModelVideo();
		model.storePath = path;
		File file = new File(path);
		model.name = Helper.getUrlTitle(file.getName(), false);
		// For a missing file, File.length and lastModified return 0, so length and timeAt become
		// 0.
		model.length =  (int)file.length();
		model.timeAt = file.lastModified();
		// The model is returned even when the file is missing, but it is then neither scanned nor
		// saved.
		if(file.exists()) {
			if(scan)
				MediaSannerClient.getClient().scan(path);//scan db
			if(saveToDB)
				new ModelVideoDB().insert(model);
		}
		return model;
	}
	public void setAffix(String affix) {
		if(affix!=null&&affix.length()!=0) {
			try {
				JSONObject obj = new JSONObject(affix);
				// The opt* getters give 0 or "" for missing keys, so a missing VideoCover becomes
				// "", not null. If the string fails to parse, the exception is printed and all
				// three fields keep their previous values.
				this.libraryID=obj.optLong("LibID");
				this.linkId=obj.optInt("LinkID");
				this.videoCover=obj.optString("VideoCover");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public String getAffix() {
		// Returns null when there is nothing to record. For example, libraryID 5, linkId 0 and a
		// null cover give {"LibID":5}, while a cover of "" passes this check but adds no key,
		// giving "{}".
		if(this.libraryID>0||this.linkId>0||videoCover!=null) {
			try {
				JSONObject obj = new JSONObject();
				if(this.libraryID>0)obj.put("LibID", this.libraryID);
				if(this.linkId>0)obj.put("LinkID", this.linkId);
				if(videoCover!=null&&videoCover.length()>0)obj.put("VideoCover", this.videoCover);
				return obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
