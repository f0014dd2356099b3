/*
 * A comment on a video or on another comment; setDefault fills its author and time from the
 * logged-in user in CacheService.
 */
package com.bravatro.weibo.model;

import com.bravatro.weibo.clientService.CacheService;

public class Comment extends Base {
	private static final long serialVersionUID = 7955052481324860272L;
	
	public static final int TYPE_TO_BLOG = 0;
	public static final int TYPE_TO_COMMENT = 1;
	
	
	
	public int typeTo;
	public long vid,commentId;
	public String srcTxt;//回复的评论
	
	public String txt;
	public long timeAt;
	
	public Comment() {
		
	}
	public void setDefault(String _txt,long id,long repliedCommentId) {
		vid = id;
		timeAt = System.currentTimeMillis();
		txt = _txt;
		uid = CacheService.getUid();
		nickName = CacheService.getLoginUser().nickName;
		profile = CacheService.getLoginUser().profile;
		// Any id other than -1 marks a reply; otherwise typeTo keeps its value, which is
		// TYPE_TO_BLOG on a new object. The replied id itself is not stored.
		if(repliedCommentId!=-1) {
			typeTo=TYPE_TO_COMMENT;
		}
	}
}
