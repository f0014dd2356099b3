/*
 * Message group entry; sorting puts a group with a positive count ahead of a zero-count one,
 * otherwise the newer timeAt first.
 */
package com.bravatro.weibo.model;

/**
 * 消息分组
 * */
public class MsgGroup extends Base implements Comparable<MsgGroup>{
	private static final long serialVersionUID = 1L;
	public int count,type;
	public int imgRes;
	public String txt;
	public long timeAt;
	@Override
	public int compareTo(MsgGroup msg) {
		// Equal timestamps return 1, never 0, so two groups never compare as equal.
		if(count==msg.count||count*msg.count!=0)
			return timeAt<=msg.timeAt?1:-1;
		return count>0?-1:1;
	}
}
