/*
 * User profile with id, counters, account info, badges and a relation code. Equality and hashing
 * go by uId alone.
 */
package com.bravatro.weibo.model;

import com.bravatro.weibo.mall.Badge;

import java.util.List;

public class Userinfo{
	/**关系:陌生0,关注1,粉丝2,已关注粉丝3,好友4*/
	public static final int RELATION_NO=0,
	RELATION_ATTENTION=1,RELATION_FANS=2,RELATION_FANS_ATTENTION=3,RELATION_FRIEND=4,
	RELATION_BLACKED = 5,RELATION_BLACK_VS=6,RELATION_BLACK_BOTH=7;
	/**user id*/
	public long uId;
	/**
	 * relation holds one of the RELATION_ codes above.
	 */
	public int blogs,friends,attentions,fans,librarys,relation;
	public AccountInfo accountInfo;
	public List<Badge> badges;// 用户徽章

	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the id.
		return (int)uId;
	}
	@Override
	public boolean equals(Object o) {
		return uId==((Userinfo)o).uId;
	}
	/**
	 * True for relation 1, 3 or 4 (attention, fans plus attention, friend); fans-only and every
	 * blacked code give false.
	 */
	public static boolean hadAttention(int relation){
		return relation == RELATION_ATTENTION||relation==RELATION_FANS_ATTENTION||relation==RELATION_FRIEND;
		
	}
}
