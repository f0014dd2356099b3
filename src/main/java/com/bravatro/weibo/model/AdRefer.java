package com.bravatro.weibo.model;

//广告跳入或者跳出点的信息
public class AdRefer {

	public int positionId;//广告位ID； 1:悬浮广告，2：贴纸广告，3：弹出广告，4：闪屏
	public int adId;//广告ID
	public int playTimePoint;//播放首位置放广告（用于上传数据）
	/**
	 * The format depends on positionId, so parse it according to the position.
	 */
	public String destId;//根据广告位ID，填充不同ID。1:adID,2:adID,3:Id:size,4:adID,usId
}
