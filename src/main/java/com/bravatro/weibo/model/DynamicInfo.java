/*
 * Holds per-kind notification counts indexed by the NOTICE_* codes, and answers whether the
 * message, home feed and "more" areas have something new. isExistInMsg and countInMsg look at the
 * same eight kinds. Mall newness compares the update value passed to setMallUpdate with
 * "MallLastNew" in Prefers, and setMallUpdateEntered saves that value so the flag stays off until
 * a larger one arrives. notifySelfPublish marks the feed as new and posts message 202 to
 * LoadImgHandler.
 */
package com.bravatro.weibo.model;

import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.config.Prefers;

//通知动态。
public class DynamicInfo {
	//NotificationClass值
	/**
	 * 评论数
	 */
	public static final int NOTICE_COMMENT = 1;
	/**
	 * 关注数
	 */
	public static final int NOTICE_FOLLOWER = 2;
	/**
	 * 新接收到的私信数
	 */
	public static final int NOTICE_LETTER = 5;
	/**
	 * 系统公告数
	 */
	public static final int NOTICE_UPGRADE = 1000;
	/**
	 * 好友请求数
	 */
	public static final int NOTICE_FRIEND_REQUEST = 8;
	/**
	 * 新视频数
	 */
	public static final int NOTICE_BLOG = 9;
	
	/**
	 * 自己的视频被别人收到通知
	 */
	public static final int NOTICE_LIKE_MYVIDEO = 19;
	/**
	 * 别人喜欢了自己的视频（喜欢或者转发）
	 */
	public static final int NOTICE_LIKE_REHAND = 23;
	/**
	 * 自己的视频被转发
	 */
	public static final int NOTICE_REHAND_ED = 18;
	/**
	 * 好友动态被触发
	 */
	public static final int NOTICE_DYNAMIC = 21;
	/**
	 * 潜在好友的私密提醒
	 */
	public static final int NOTICE_SECRE = 20;
	/**
	 * 陌生人来信
	 */
	public static final int NOTICE_LETTER_STRANGE = 22;
	/**
	 * 提到我的信息
	 */
	public static final int NOTICE_ATME = 24;
	
	
	/**
	 * 视频收到“喜欢”通知
	 */
	public static final int VIDEO_TYPE_USER_LIKE = 0;
	/**
	 * 自己的视频收到“评论”通知
	 */
	public static final int VIDEO_TYPE_USER_COMMENT = 1;
	/**
	 * The 30 labels are indexed by NOTICE_* code. For example, index 2 (NOTICE_FOLLOWER) gives
	 * "个新粉丝" and index 24 (NOTICE_ATME) gives "条提到我的信息".
	 */
	public static final String[] noticeDes = {"", "条新评论", "个新粉丝", "", "",
			"条私信", "条系统公告", "", "条好友请求","条新视频", "", "", "", "", "", "",
			"", "", "条转发我的视频","人喜欢我的视频","条新通知","条好友动态提示","条陌生人来信"
			,"人喜欢了我的视频","条提到我的信息","","","","","" };


	/**
	 * There are NOTICE_MAX_BOUND+1 = 25 slots, 0..24, so only codes up to NOTICE_ATME can be
	 * counted here; NOTICE_UPGRADE (1000) and NOTICE_PUSH_BASE have no slot.
	 */
	public int[] counts = new int[NOTICE_MAX_BOUND+1];
	public int taskCount;//任务
	public boolean isSubmitPlayLog;//标记 是否已提交过
	
	public static final int NOTICE_MAX_BOUND = NOTICE_ATME;

	private int mallLastUpdate;
	public boolean isMallNew;

	public boolean isExistInMsg() {
		return counts[NOTICE_COMMENT]>0||counts[NOTICE_ATME]>0
				||counts[NOTICE_LIKE_REHAND]>0
				||counts[NOTICE_DYNAMIC]>0||counts[NOTICE_SECRE]>0
				||counts[NOTICE_FRIEND_REQUEST]>0
				||counts[NOTICE_LETTER_STRANGE]>0
				||counts[NOTICE_LETTER]>0
				;
	}
	public int countInMsg() {
		return counts[NOTICE_COMMENT]+counts[NOTICE_ATME]
				+counts[NOTICE_LIKE_REHAND]
				+counts[NOTICE_DYNAMIC]+counts[NOTICE_SECRE]
				+counts[NOTICE_FRIEND_REQUEST]
				+counts[NOTICE_LETTER_STRANGE]
				+counts[NOTICE_LETTER]
				;
	}
	public boolean isExistBlog() {
		return counts[NOTICE_BLOG]>0;
	}
	public boolean isExistInMore() {
		// Pending tasks only count when the "102TM" preference is true (default false); a new mall
		// item counts regardless.
		return (this.taskCount>0 && Prefers.getPrefers().isTrue("102TM",false))
				|| (isMallNew);
	}
	public void notifySelfPublish() {//自己发布了消息，需要通知home,但实际未必有新
		if(!isExistBlog()) {
			// The count is only set when it is zero, so a real count already present is kept, and
			// message 202 is sent at most once until the count is cleared.
			counts[NOTICE_BLOG] = 1;
			LoadImgHandler.get().sendEmptyMessage(202);
		}
	}
	public void setMallUpdate(int lastUpdate) {
		mallLastUpdate = lastUpdate;
		// The flag is true only when the value is strictly greater than the saved one (default 0).
		isMallNew = (mallLastUpdate > Prefers.getPrefers().getValue("MallLastNew", 0));
	}
	public void setMallUpdateEntered() {
		isMallNew=false;
		// This saves the value from the most recent setMallUpdate call.
		Prefers.getPrefers().setValue("MallLastNew", mallLastUpdate);
	}
	public static final int NOTICE_PUSH_BASE = 1100;
}
