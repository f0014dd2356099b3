/*
 * Holds a user's privacy scope for comments, reposts, messages and friends, each starting at
 * SCOPE_ALL. Two parallel arrays, in the same order, translate between a scope constant and its
 * server string.
 */
package com.bravatro.weibo.model;

/**
 * 用户隐私设置
 * */
public class UPrivate {
	public static final int SCOPE_ALL = 0,SCOPE_FOLLOW = 1,SCOPE_FANS = 2,SCOPE_FRIEND=3,SCOPE_NONE = 4;
	public int commentScope=SCOPE_ALL,rehandScope=SCOPE_ALL,msgScope=SCOPE_ALL,friendScope=SCOPE_ALL;
	
	String SCOPE_SERV_ARR[] = new String[]{"all","follow","fans","friend","none"};
	int SCOPE_ARR[] = new int[]{SCOPE_ALL,SCOPE_FOLLOW,SCOPE_FANS,SCOPE_FRIEND,SCOPE_NONE};
	/**
	 * An unknown or null string maps to SCOPE_ALL; e.g. "fans" gives 2.
	 */
	public int getScope(String s){
		for(int i=0,n=SCOPE_SERV_ARR.length;i<n;i++){
			if(SCOPE_SERV_ARR[i].equals(s))
				return SCOPE_ARR[i];
		}return SCOPE_ALL;
	}
	
	/**
	 * An unknown code maps to "all".
	 */
	public String getScope(int i){
		for(int k=0,n=SCOPE_ARR.length;k<n;k++){
			if(SCOPE_ARR[k]==i)
				return SCOPE_SERV_ARR[k];
		}return SCOPE_SERV_ARR[SCOPE_ALL];
	}
}
