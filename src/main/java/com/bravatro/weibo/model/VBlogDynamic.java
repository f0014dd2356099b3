/*
 * Holds a server snapshot of a video post's counters and the viewer's flags, and merges them into
 * a VBlog through copyOnDiff, which reports whether anything changed.
 */
package com.bravatro.weibo.model;

public class VBlogDynamic {
	public static final int ACTION_OWNER_DO = 0;
	public static final int ACTION_OWNER_UNDO = 1;
	public static final int ACTION_OWNER_NONE = 2;
	public static final int BUY_NOT_ALLOWED = 0;
	public static final int BUY_ALLOWED = 1;
	public static final int BUY_HAVED = 2;
	
	public String itemId;
	public  int vbean;
	public int buy; //0:不可购买   1：可购买  2：已购买
	public boolean rewardAble = false;
	public int comment;
	public int praise;
	public int playback;
	public boolean collected;
	public boolean liked;
	
	public int recomAction = ACTION_OWNER_NONE;
	public int eliteAction = ACTION_OWNER_NONE;
	
	/**
	 * A snapshot whose play count is below blog's is treated as stale, and nothing is copied:
	 * playback 90 against plays 100 returns false.
	 */
	public boolean copyOnDiff(VBlog blog){
		if (playback < blog.plays){
			return false;
		}
		boolean diff = false;
		if (comment != blog.comments){
			diff = true;
			blog.comments = comment;
		}
		if (praise != blog.likes){
			diff = true;
			blog.likes = praise;
		}
		if (playback != blog.plays){
			diff = true;
			blog.plays = playback;
		}
		// Collected and liked are only ever switched on here, so a false flag in the snapshot
		// never clears the blog's flag.
		if (collected && (collected != blog.collected)){
			diff = true;
			blog.collected = collected;
		}
		if (liked && (!blog.isLiked())){
			diff = true;
			blog.setLiked();
		}
		return diff;
	}
	
}
