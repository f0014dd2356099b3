/*
 * Holds a reward tip's audit status, notice text and document text.
 */
package com.bravatro.weibo.model;

public class RewardTip {
	public int auditStatus;
	public String notice,document;
}
