/*
 * Holds one editing action: one of the four EFFECT_ kinds and a start position, while end, scale
 * and mixpath are left at their defaults by the constructor.
 */
package com.bravatro.weibo.video;

public class EffectAction {
	public static final int EFFECT_FACE  = 0;
	public static final int EFFECT_CUT = 1;
	public static final int EFFECT_MUSIC = 2;
	public static final int EFFECT_SOUND = 3;
	
	public int action;
	public int begin,end,scale;
	public String mixpath;
	
	public EffectAction(int _action,int _begin)
	{
		action = _action;
		begin = _begin;
	}
}
